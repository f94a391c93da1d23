package com.linkedin.kafka.cruisecontrol.common;

/**
 * The resources whose utilization a model holds.
 */
public enum Resource {
    CPU
}
