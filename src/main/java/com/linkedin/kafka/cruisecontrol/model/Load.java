package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.EnumMap;
import java.util.Map;

/**
 * The expected utilization of each resource of a broker, in percent.
 */
public class Load {

    private final Map<Resource, Double> expectedUtilization;

    public Load(Map<Resource, Double> expectedUtilization) {
        this.expectedUtilization = new EnumMap<>(expectedUtilization);
    }

    public double expectedUtilizationFor(Resource resource) {
        return expectedUtilization.get(resource);
    }
}
