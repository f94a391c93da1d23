package com.linkedin.kafka.cruisecontrol.detector;

import com.linkedin.kafka.cruisecontrol.model.ClusterModel;

/**
 * Looks at the resource utilization of each new cluster model.
 */
public interface ResourceUtilizationDetector {

    void detectResourceUtilization(ClusterModel clusterModel);
}
