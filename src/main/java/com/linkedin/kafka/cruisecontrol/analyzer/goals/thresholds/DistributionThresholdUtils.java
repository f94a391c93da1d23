package com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;

/**
 * Utilization figures of a whole cluster model.
 */
public final class DistributionThresholdUtils {

    private DistributionThresholdUtils() {
    }

    /**
     * @return the mean over the model's brokers of their expected utilization of the resource, as a
     * fraction (0.45 for 45%), or 0 for a model with no brokers.
     */
    public static double clusterUtilizationAverage(ClusterModel clusterModel, Resource resource) {
        return clusterModel.allBrokers().stream()
                .mapToDouble(broker -> broker.load().expectedUtilizationFor(resource) / 100.0)
                .average().orElse(0.0);
    }
}
