/*
 * Drives BrokerAdditionDetector with a CPU completion threshold of 0.8, an elapsed-time threshold
 * of 600000 ms and a low-utilization threshold of 0.1. Each test registers pending additions with
 * an age, runs detection on a model built from CPU percents, then checks the pending broker ids
 * left and the metrics in the shared registry. JUnit builds fresh fields for each test, so no test
 * sees another's additions or metrics.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlOperationMetricsTracker;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Load;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.MetricName;

import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;
import io.confluent.databalancer.operation.BrokerAdditionV2StateManager;
import io.confluent.databalancer.operation.BrokerAdditionV2StateManager.CancellationResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Test;

class BrokerAdditionDetectorTest {

    private static final Map<String, String> CONFIG = Map.of(
            "broker.addition.mean.cpu.percent.completion.threshold", "0.8",
            "broker.addition.elapsed.time.ms.completion.threshold", "600000",
            "cpu.low.utilization.threshold", "0.1");

    private final DataBalancerMetricsRegistry registry = new DataBalancerMetricsRegistry();
    private final BrokerAdditionV2StateManager stateManager = new BrokerAdditionV2StateManager();
    private final BrokerAdditionDetector detector = new BrokerAdditionDetector(new KafkaCruiseControlConfig(CONFIG),
            Time.SYSTEM, registry, stateManager, new KafkaCruiseControlOperationMetricsTracker(registry));

    private void add(int brokerId, long ageMs) {
        // Setting creation time to now minus ageMs makes the addition exactly that old, e.g.
        // 700000 ms, which is past the 600000 ms threshold.
        stateManager.addPendingAddition(brokerId, Time.SYSTEM.milliseconds() - ageMs);
    }

    /** Runs the detector on a model of brokers 1, 2, 3... with these CPU percents. */
    private List<Integer> detect(double... cpuPercents) {
        ClusterModel clusterModel = new ClusterModel();
        for (int i = 0; i < cpuPercents.length; i++) {
            clusterModel.addBroker(new Broker(i + 1, new Load(Map.of(Resource.CPU, cpuPercents[i]))));
        }
        detector.detectResourceUtilization(clusterModel);
        // Pending ids come back in the order they were added.
        return stateManager.pendingBrokerAdditions().stream().map(p -> p.brokerId).collect(Collectors.toList());
    }

    private Object metric(Class<?> klass, String name) {
        Object metric = registry.allMetrics().get(new MetricName(klass, name));
        // Gauges give their value, which for the tracker is an Integer 1 or 0; any other metric is
        // read as a histogram's long count, hence the 1L and 0L in the timer checks.
        return metric instanceof Gauge ? ((Gauge<?>) metric).value() : ((Histogram) metric).count();
    }

    private Object detectorMetric(String name) {
        return metric(BrokerAdditionDetector.class, name);
    }

    @Test
    void completesBrokerAtDesiredCpuAndKeepsYoungBrokerBelowIt() {
        add(3, 0);
        add(4, 0);
        // Mean 0.4, desired 0.32: broker 3 is at 0.4, broker 4 at 0.2.
        assertEquals(List.of(4), detect(50, 50, 40, 20));
        assertEquals(1L, detectorMetric(BrokerAdditionDetector.BROKER_ADDITION_COMPLETION_TIMER_METRIC_NAME));
    }

    @Test
    void cancelsAdditionOlderThanElapsedTimeThreshold() {
        // Broker 4 stays at 0.2, under the desired 0.32, but 700000 ms exceeds 600000 ms, so it is
        // removed and no completion is counted.
        add(4, 700_000);
        assertEquals(List.of(), detect(50, 50, 40, 20));
        assertEquals(0L, detectorMetric(BrokerAdditionDetector.BROKER_ADDITION_COMPLETION_TIMER_METRIC_NAME));
    }

    @Test
    void completesEveryAdditionWhenNoBrokerIsAboveLowThreshold() {
        add(3, 0);
        add(4, 700_000);
        // The highest CPU is 9.9 percent, or 0.099, under 0.1, so both additions leave, including
        // broker 4 past the time threshold; the empty model that follows, whose mean is 0, also
        // clears broker 5.
        assertEquals(List.of(), detect(5, 5, 9.9, 0));
        add(5, 0);
        assertEquals(List.of(), detect());
    }

    @Test
    void publishesComputedCpuAndInProgressMetrics() {
        Class<?> tracker = KafkaCruiseControlOperationMetricsTracker.class;
        add(4, 0);
        detect(50, 50, 40, 20);
        assertEquals(0.4, (double) detectorMetric(BrokerAdditionDetector.BROKER_ADDITION_COMPUTED_MEAN_CPU_GAUGE_METRIC_NAME), 1e-9);
        // 0.32 is the 0.8 completion threshold times the 0.4 mean of 50, 50, 40 and 20 percent.
        assertEquals(0.32, (double) detectorMetric(BrokerAdditionDetector.BROKER_ADDITION_DESIRED_NEW_BROKER_CPU_GAUGE_METRIC_NAME), 1e-9);
        assertEquals(1, detectorMetric(BrokerAdditionDetector.IN_PROGRESS_ADDITIONS_METRIC_NAME));
        assertEquals(1, metric(tracker, "broker-addition-in-progress"));
        // Now the mean is 0.45 and the desired value 0.36, which broker 4 at 0.4 reaches; the
        // in-progress values are checked after a second run.
        detect(50, 50, 40, 40);
        detect(50, 50, 40, 40);
        assertEquals(0, detectorMetric(BrokerAdditionDetector.IN_PROGRESS_ADDITIONS_METRIC_NAME));
        assertEquals(0, metric(tracker, "broker-addition-in-progress"));
    }

    @Test
    void keepsBrokerMissingFromModelPendingPastThreshold() {
        add(9, 700_000);
        // Broker 9 is absent from the two-broker model, and although it is older than 600000 ms it
        // stays pending.
        assertEquals(List.of(9), detect(50, 50));
    }

    @Test
    void refusesCancellingBrokerWithNoPendingAddition() {
        // No addition exists for broker 7, so the removal finds nothing and the result carries a
        // reason.
        CancellationResult result = stateManager.maybeCancelAddition(7, "test");
        assertFalse(result.cancelled);
        assertNotNull(result.failureReason);
    }

    @Test
    void refusesConfigMissingAKey() {
        Map<String, String> config = new HashMap<>(CONFIG);
        config.remove("cpu.low.utilization.threshold");
        assertThrows(ConfigException.class, () -> new KafkaCruiseControlConfig(config));
    }
}
