package com.linkedin.kafka.cruisecontrol.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The brokers of the cluster at one moment, by id.
 */
public class ClusterModel {

    private final Map<Integer, Broker> brokers = new HashMap<>();

    public void addBroker(Broker broker) {
        brokers.put(broker.id(), broker);
    }

    public Set<Broker> allBrokers() {
        return new HashSet<>(brokers.values());
    }

    /**
     * @return the broker with this id, or null if the model has none.
     */
    public Broker broker(int brokerId) {
        return brokers.get(brokerId);
    }
}
