package io.confluent.databalancer.metrics;

import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.function.Supplier;

/**
 * The registry of the data balancer's metrics.
 */
public class DataBalancerMetricsRegistry extends MetricsRegistry {

    /**
     * Registers a gauge whose value is the supplier's.
     */
    public <T> Gauge<T> newGauge(Class<?> klass, String name, Supplier<T> supplier) {
        return newGauge(klass, name, new Gauge<T>() {
            @Override
            public T value() {
                return supplier.get();
            }
        });
    }
}
