package io.confluent.databalancer.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the pending broker additions. Thread-safe: gauges read it outside the detection run.
 */
public class BrokerAdditionV2StateManager {

    private final Map<Integer, PendingAddition> pendingAdditions = new LinkedHashMap<>();

    public synchronized void addPendingAddition(int brokerId, long createdTimeMs) {
        pendingAdditions.put(brokerId, new PendingAddition(brokerId, createdTimeMs));
    }

    public synchronized List<PendingAddition> pendingBrokerAdditions() {
        return new ArrayList<>(pendingAdditions.values());
    }

    public synchronized void completeAddition(int brokerId) {
        pendingAdditions.remove(brokerId);
    }

    /**
     * Cancels the broker's pending addition for the given reason; refused if it has none.
     */
    public synchronized CancellationResult maybeCancelAddition(int brokerId, String reason) {
        if (pendingAdditions.remove(brokerId) == null) {
            return new CancellationResult(false, "broker " + brokerId + " has no pending addition");
        }
        return new CancellationResult(true, null);
    }

    /**
     * A broker whose addition has not completed yet, and when it was created.
     */
    public static class PendingAddition {
        public final Integer brokerId;
        public final long createdTimeMs;

        PendingAddition(Integer brokerId, long createdTimeMs) {
            this.brokerId = brokerId;
            this.createdTimeMs = createdTimeMs;
        }

        @Override
        public String toString() {
            return "PendingAddition(brokerId=" + brokerId + ", createdTimeMs=" + createdTimeMs + ")";
        }
    }

    /**
     * Whether a cancellation took place, and why not if it did not.
     */
    public static class CancellationResult {
        public final boolean cancelled;
        public final String failureReason;

        CancellationResult(boolean cancelled, String failureReason) {
            this.cancelled = cancelled;
            this.failureReason = failureReason;
        }
    }
}
