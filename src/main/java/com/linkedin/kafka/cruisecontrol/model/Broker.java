package com.linkedin.kafka.cruisecontrol.model;

/**
 * A broker of the cluster model and its load.
 */
public class Broker {

    private final int id;
    private final Load load;

    public Broker(int id, Load load) {
        this.id = id;
        this.load = load;
    }

    public int id() {
        return id;
    }

    public Load load() {
        return load;
    }
}
