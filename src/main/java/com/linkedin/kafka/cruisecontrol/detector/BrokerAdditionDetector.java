/*
 * Decides, each time a cluster model is analysed, whether pending broker additions have finished.
 * It reads the pending additions from the state manager and compares each added broker's expected
 * CPU against a fraction of the cluster's mean CPU. An addition that reaches that level is
 * completed. One that has been pending past a configured time is cancelled instead. If no broker
 * reaches the low CPU threshold, all pending additions are completed at once. Mean and desired CPU
 * are kept in fields that registered gauges read. The completion histogram records elapsed time
 * only for additions completed by the CPU check.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlOperationMetricsTracker;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.DistributionThresholdUtils;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.yammer.metrics.core.Histogram;

import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;
import io.confluent.databalancer.operation.BrokerAdditionV2StateManager;
import io.confluent.databalancer.operation.BrokerAdditionV2StateManager.CancellationResult;
import io.confluent.databalancer.operation.BrokerAdditionV2StateManager.PendingAddition;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.utils.Time;

public class BrokerAdditionDetector implements ResourceUtilizationDetector {

    private static final Logger LOG = LoggerFactory.getLogger(BrokerAdditionDetector.class);

    public static final String BROKER_ADDITION_COMPLETION_TIMER_METRIC_NAME = "broker-addition-completion-timer";

    public static final String BROKER_ADDITION_DESIRED_NEW_BROKER_CPU_GAUGE_METRIC_NAME = "broker-addition-desired-new-broker-cpu";

    public static final String BROKER_ADDITION_COMPUTED_MEAN_CPU_GAUGE_METRIC_NAME = "broker-addition-computed-mean-cluster-cpu";

    public static final String IN_PROGRESS_ADDITIONS_METRIC_NAME = "in-progress-additions";

    /**
     * Fraction of the cluster mean CPU that an added broker must reach before its addition counts
     * as complete.
     */
    private final double cpuPercentCompletionThreshold;
    private final Time time;
    /**
     * Elapsed time in milliseconds after which an addition that has not reached the desired CPU is
     * cancelled.
     */
    private final int brokerAdditionCompletionDurationThresholdMs;
    /**
     * Compared against broker CPU divided by 100, so it is read as a fraction rather than a
     * percentage.
     */
    private final double lowCpuUtilizationThreshold;
    private final Histogram brokerAdditionCompletionTimer;
    private final BrokerAdditionV2StateManager brokerAdditionV2StateManager;
    private final KafkaCruiseControlOperationMetricsTracker operationMetricsTracker;

    /**
     * Volatile so gauge reads see the latest value written by detectResourceUtilization without
     * locking; it stays 0.0 until the first run that gets past the low-utilization check.
     */
    private volatile double clusterMeanCpuUsage;

    private volatile double desiredBrokerCpuUsage;

    private double clusterMeanCpuUsage() {
        return clusterMeanCpuUsage;
    }

    private double desiredBrokerCpuUsage() {
        return desiredBrokerCpuUsage;
    }

    /**
     * Asks the state manager on every call, so the gauge and the early exit in
     * detectResourceUtilization always reflect the current pending list.
     */
    private int numInProgressAdditions() {
        return brokerAdditionV2StateManager.pendingBrokerAdditions().size();
    }


    public BrokerAdditionDetector(KafkaCruiseControlConfig kccConfig,
                                  Time time,
                                  DataBalancerMetricsRegistry metricsRegistry,
                                  BrokerAdditionV2StateManager brokerAdditionV2StateManager,
                                  KafkaCruiseControlOperationMetricsTracker operationMetricsTracker) {
        // The gauges take method references, so each metric read returns the field values at read
        // time rather than a snapshot from construction.
        this.brokerAdditionCompletionTimer = metricsRegistry.newHistogram(BrokerAdditionDetector.class,
                BROKER_ADDITION_COMPLETION_TIMER_METRIC_NAME);
        metricsRegistry.newGauge(BrokerAdditionDetector.class,
                BROKER_ADDITION_DESIRED_NEW_BROKER_CPU_GAUGE_METRIC_NAME,
                this::desiredBrokerCpuUsage);
        metricsRegistry.newGauge(BrokerAdditionDetector.class,
                BROKER_ADDITION_COMPUTED_MEAN_CPU_GAUGE_METRIC_NAME,
                this::clusterMeanCpuUsage);
        metricsRegistry.newGauge(BrokerAdditionDetector.class, IN_PROGRESS_ADDITIONS_METRIC_NAME,
            this::numInProgressAdditions);

        // Thresholds are read once here; a config change takes effect only on a new detector.
        cpuPercentCompletionThreshold = kccConfig.getDouble("broker.addition.mean.cpu.percent.completion.threshold");
        brokerAdditionCompletionDurationThresholdMs = kccConfig.getInt("broker.addition.elapsed.time.ms.completion.threshold");
        lowCpuUtilizationThreshold = kccConfig.getDouble("cpu.low.utilization.threshold");
        this.brokerAdditionV2StateManager = brokerAdditionV2StateManager;
        this.operationMetricsTracker = operationMetricsTracker;
        this.time = time;
    }


    @Override
    public void detectResourceUtilization(ClusterModel clusterModel) {
        try {
            // The operation is marked complete on every run with nothing pending, and begun again
            // on each run that finds pending additions.
            if (numInProgressAdditions() == 0) {
                operationMetricsTracker.completeOperation(KafkaCruiseControlOperationMetricsTracker.Operation.BROKER_ADDITION);
                // Nothing to do
                return;
            }

            operationMetricsTracker.beginOperation(KafkaCruiseControlOperationMetricsTracker.Operation.BROKER_ADDITION);

            // Step 0: check if existing brokers are at a lower utilization that we can simply mark the pending brokers complete
            Set<Broker> brokerSet = clusterModel.allBrokers();
            // Dividing by 100 turns a percentage into a fraction, so a broker at 15 against a
            // threshold of 0.2 gives 0.15 and does not count. On an empty broker set anyMatch is
            // false, so the completion branch below is taken.
            boolean brokerExistsAboveLowUtil = brokerSet.stream().anyMatch(candidate -> {
                final double utilization = candidate.load().expectedUtilizationFor(Resource.CPU) / 100.0;
                return utilization >= lowCpuUtilizationThreshold;
            });
            // Fetched once and reused for both the bulk completion and the per-broker loop, so
            // additions registered after this point wait for the next run.
            List<PendingAddition> pendingBrokers = brokerAdditionV2StateManager.pendingBrokerAdditions();
            // When the whole cluster is nearly idle, no added broker could reach a share of the
            // mean. All pending additions are therefore completed here, without updating the
            // completion histogram.
            if (!brokerExistsAboveLowUtil) {
                LOG.info("Marking all pending broker additions as complete, as all brokers have CPU "
                                + "Utilization less than minimum CPU Utilization threshold: {}. Broker Ids are: {}.",
                        lowCpuUtilizationThreshold, Arrays.toString(pendingBrokers.stream().map(b -> b.brokerId).toArray()));
                for (PendingAddition brokerToAdd : pendingBrokers) {
                    // Remove the broker from brokers pending addition
                    brokerAdditionV2StateManager.completeAddition(brokerToAdd.brokerId);
                }
                // Returning here skips the mean calculation, so the gauges keep the values from
                // the last run that reached it.
                return;
            }

            Resource primaryResource = Resource.CPU;


            //Step1: Compute Expected utilization of broker-addition.
            clusterMeanCpuUsage = DistributionThresholdUtils.clusterUtilizationAverage(clusterModel, primaryResource);

            // For example, a mean of 0.5 and a threshold of 0.9 give a desired value of 0.45 that
            // each pending broker is compared against.
            desiredBrokerCpuUsage = clusterMeanCpuUsage * cpuPercentCompletionThreshold;

            LOG.debug("Expected CPU Utilization for broker addition operation to complete is : {} " +
                            "({}% of mean Utilization {}) ", desiredBrokerCpuUsage, cpuPercentCompletionThreshold,
                    clusterMeanCpuUsage);

            //Step2: Compute # seconds of broker addition operation
            for (PendingAddition brokerToAdd : pendingBrokers) {

                //Step3: Compute current CPU Utilization
                try {
                    // A pending broker absent from the model is skipped and left pending. It is
                    // neither completed nor timed out on this run, however long it has waited.
                    Broker broker = clusterModel.broker(brokerToAdd.brokerId);
                    if (broker == null) {
                        LOG.warn("Unable to find appropriate broker from cluster model for broker id: {}", brokerToAdd.brokerId);
                        continue;
                    }
                    // Same percent-to-fraction scaling as the low-utilization check above.
                    double brokerCpuUsage = broker.load().expectedUtilizationFor(primaryResource) / 100.0;

                    // Step 4: Check broker addition completion criteria.
                    long brokerCreationTime = brokerToAdd.createdTimeMs;
                    // The clock is read per broker, so elapsed times can differ slightly within
                    // one run.
                    long currentTime = time.milliseconds();
                    // createdTimeMs is compared with the injected Time, so tests can drive
                    // timeouts by advancing a mock clock.
                    long timeSinceCreation = currentTime - brokerCreationTime;

                    // Mark broker addition as successful. Criteria (Utilization specified above)
                    if (brokerCpuUsage >= desiredBrokerCpuUsage) {
                        // Completed additions leave the pending list, so later runs neither time
                        // them out nor count them in the gauge.
                        markBrokerAdditionCompleted(brokerToAdd.brokerId, timeSinceCreation);
                        LOG.info("Marking the broker addition operation for broker: {} as complete. "
                                        + "Time taken for completion is: {}ms. "
                                        + "Current CPU of Broker:{}, Mean CPU of Cluster:{}, Desired CPU of Broker:{}.",
                                brokerToAdd,
                                timeSinceCreation, brokerCpuUsage, clusterMeanCpuUsage, desiredBrokerCpuUsage);
                    } else if (timeSinceCreation >= brokerAdditionCompletionDurationThresholdMs) {
                        // Reached only when the CPU target is missed and the time limit has
                        // passed. A broker that meets the target late is still completed, because
                        // the CPU check runs first.
                        timeoutV2BrokerAddition(brokerToAdd.brokerId, brokerCpuUsage);
                    }
                } catch (Exception e) {
                    // Catching per broker keeps one failing addition from stopping evaluation of
                    // the rest.
                    LOG.error("Broker Addition Detector encountered an unexpected exception, while evaluating the "
                            + "completion of the broker addition operations for broker Id:{}.", brokerToAdd.brokerId, e);
                }
            }
        } catch (Exception e) {
            // Failures from the model or the state manager outside the loop are logged, so this
            // method never throws to its caller.
            LOG.error("Broker Addition Detector encountered an unexpected exception, while evaluating the "
                    + "completion of the broker addition operations for brokers.", e);
        }
    }

    /**
     * Removes the broker from the pending additions and records its elapsed milliseconds in the
     * histogram. An InterruptedException reaches the per-broker catch in the caller.
     */
    private void markBrokerAdditionCompleted(Integer brokerId, long timeSinceCreation)
            throws InterruptedException {
        brokerAdditionV2StateManager.completeAddition(brokerId);
        brokerAdditionCompletionTimer.update(timeSinceCreation);
    }

    private synchronized void timeoutV2BrokerAddition(int brokerId, double brokerCPUUsage) throws InterruptedException {
        // getSeconds truncates, so a threshold of 90500 ms is reported as 90 seconds in the cause
        // and the logs.
        long timeoutInSeconds = Duration.ofMillis(brokerAdditionCompletionDurationThresholdMs).getSeconds();
        // I know this is the timeout because it's only called at that point, no need to check.
        String cause = "Broker Addition Timeout Occurred (" + timeoutInSeconds + " seconds)";
        // The state manager decides whether cancellation is still possible; this method only logs
        // the outcome.
        CancellationResult cancellationResult = brokerAdditionV2StateManager.maybeCancelAddition(brokerId, cause);

        // When cancellation is refused, the failure reason from the state manager is logged and
        // the addition is left as it is.
        if (cancellationResult.cancelled) {
            LOG.warn("Broker Addition Detector detected an addition timeout for broker {}, it took more than allocated time"
                            + " of {} seconds to reach the expected cpu utilization threshold of {} -- the broker is still at {} ",
                    brokerId, timeoutInSeconds, desiredBrokerCpuUsage, brokerCPUUsage);
        } else {
            LOG.warn("Broker Addition Detector detected a timeout for broker {} but it could not cancel it because of {}. (the reason for cancellation was: {}). It's possible that the "
                            + "addition was in a terminal state (already cancelled or completed).",
                    brokerId, cancellationResult.failureReason, cause);
        }
    }

}
