/*
 * Declares the three settings the broker addition detector reads, and checks a given key-value map
 * against them when constructed.
 */
package com.linkedin.kafka.cruisecontrol.config;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * The settings the broker addition detector reads. Each is required.
 */
public class KafkaCruiseControlConfig extends AbstractConfig {

    /**
     * No define call gives a default, so AbstractConfig treats every key as required and throws
     * ConfigException when one is absent; values arrive as strings such as "600000" and are parsed
     * to the declared DOUBLE or INT type.
     */
    private static final ConfigDef CONFIG = new ConfigDef()
            .define("broker.addition.mean.cpu.percent.completion.threshold", Type.DOUBLE, Importance.HIGH,
                    "Share of the cluster's mean CPU that a new broker must reach for its addition to complete.")
            .define("broker.addition.elapsed.time.ms.completion.threshold", Type.INT, Importance.HIGH,
                    "Time in ms after which a broker addition that has not completed is cancelled.")
            .define("cpu.low.utilization.threshold", Type.DOUBLE, Importance.HIGH,
                    "CPU fraction under which every broker counts as idle, so all pending additions complete.");

    public KafkaCruiseControlConfig(Map<?, ?> originals) {
        super(CONFIG, originals);
    }
}
