// Stands in for the host's detection loop: builds the detector and hands it cluster models from standard input.
package com.linkedin.kafka.cruisecontrol.detector;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlOperationMetricsTracker;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Load;
import com.yammer.metrics.core.MetricPredicate;
import com.yammer.metrics.reporting.ConsoleReporter;

import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;
import io.confluent.databalancer.operation.BrokerAdditionV2StateManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.utils.Time;

/**
 * Reads {@code add <brokerId> <ageMs>} and {@code model <brokerId>=<cpuPercent> ...} lines; after each
 * model it prints the pending additions and every metric.
 */
public final class BrokerAdditionDetectorExample {

    private BrokerAdditionDetectorExample() {
    }

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        // The single argument is the path of a properties file holding the three detector
        // settings; without it, args[0] throws.
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            properties.load(reader);
        }
        DataBalancerMetricsRegistry registry = new DataBalancerMetricsRegistry();
        // The same state manager goes to the detector and to the add command, so the additions
        // read from input are the ones the detector completes or cancels.
        BrokerAdditionV2StateManager stateManager = new BrokerAdditionV2StateManager();
        BrokerAdditionDetector detector = new BrokerAdditionDetector(new KafkaCruiseControlConfig(properties),
                Time.SYSTEM, registry, stateManager, new KafkaCruiseControlOperationMetricsTracker(registry));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // A blank line splits to one empty word, which matches neither command, so it is
            // skipped.
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("add")) {
                // Creation time is now minus the given age, so "add 4 700000" registers broker 4
                // as pending since 700000 ms ago; repeating an id replaces its entry.
                stateManager.addPendingAddition(Integer.parseInt(words[1]),
                        Time.SYSTEM.milliseconds() - Long.parseLong(words[2]));
            } else if (words[0].equals("model")) {
                // Each model line builds a new model, so brokers left off the line are absent from
                // it.
                ClusterModel clusterModel = new ClusterModel();
                for (int i = 1; i < words.length; i++) {
                    // "3=40" gives broker 3 an expected CPU of 40 percent, which the cluster
                    // average divides by 100 to 0.4.
                    String[] broker = words[i].split("=");
                    clusterModel.addBroker(new Broker(Integer.parseInt(broker[0]),
                            new Load(Map.of(Resource.CPU, Double.parseDouble(broker[1])))));
                }
                detector.detectResourceUtilization(clusterModel);
                System.out.println("Pending additions: " + stateManager.pendingBrokerAdditions());
                // The tracker's gauge was registered in this same registry, so its in-progress
                // value is printed along with the detector's metrics.
                new ConsoleReporter(registry, System.out, MetricPredicate.ALL).run();
            }
        }
    }
}
