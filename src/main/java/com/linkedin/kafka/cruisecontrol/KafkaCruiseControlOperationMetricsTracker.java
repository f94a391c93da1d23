/*
 * Publishes one gauge for each Operation constant, registered at construction. Each gauge reads
 * the shared concurrent set that beginOperation fills and completeOperation empties, so it shows 1
 * while the operation is marked and 0 after.
 */
package com.linkedin.kafka.cruisecontrol;

import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Publishes a gauge per operation that reads 1 while the operation is in progress, else 0.
 */
public class KafkaCruiseControlOperationMetricsTracker {

    public enum Operation {
        BROKER_ADDITION
    }

    private final Set<Operation> inProgress = ConcurrentHashMap.newKeySet();

    public KafkaCruiseControlOperationMetricsTracker(DataBalancerMetricsRegistry metricsRegistry) {
        for (Operation operation : Operation.values()) {
            // BROKER_ADDITION becomes broker-addition-in-progress; Locale.ROOT keeps the
            // lowercasing the same whatever the default locale is.
            String name = operation.name().toLowerCase(Locale.ROOT).replace('_', '-') + "-in-progress";
            metricsRegistry.newGauge(KafkaCruiseControlOperationMetricsTracker.class, name,
                    () -> inProgress.contains(operation) ? 1 : 0);
        }
    }

    public void beginOperation(Operation operation) {
        // A set, not a count: two begins followed by one complete already reads 0.
        inProgress.add(operation);
    }

    public void completeOperation(Operation operation) {
        inProgress.remove(operation);
    }
}
