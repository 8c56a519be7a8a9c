/*
 * Holds per-body track state: leases and solved diagnostics, both keyed by node id, plus a cached
 * set of bodies linked to a root through constraints. Leases arrive through upsertLease and leave
 * through removeLease, which also drops that node's diagnostics. publishDiagnostics swaps in a
 * whole new diagnostics map and records its sequence. ignoredBodies answers from the cached
 * cluster while the root matches and fewer than twenty sequences have passed; otherwise it walks
 * the constraint topology breadth-first and caches the result.
 */
package com.brabefen.gearwork.track.attachment;

import com.brabefen.gearwork.track.model.TrackDiagnostics;
import com.brabefen.gearwork.track.model.TrackNodeId;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TrackBodyAttachment {
    /**
     * Cluster reuse window, counted in sequences: a cluster computed at sequence 100 serves calls
     * through 119 and is rebuilt at 120.
     */
    private static final long CLUSTER_REFRESH_INTERVAL_SEQUENCES = 20L;

    private final ConcurrentHashMap<TrackNodeId, TrackLease> leases = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<TrackNodeId, TrackDiagnostics> diagnostics = new ConcurrentHashMap<>();
    private volatile long lastSolvedSequence;
    private volatile BodyId clusterRoot;
    private volatile long clusterRefreshedAtSequence = Long.MIN_VALUE;
    /**
     * Empty until the first computation, and ignoredBodies treats an empty cluster as no cache at
     * all.
     */
    private volatile Set<BodyId> connectedCluster = Set.of();

    public void upsertLease(TrackLease lease) {
        // A later lease for the same node id replaces the earlier one.
        this.leases.put(lease.nodeId(), lease);
    }

    public void removeLease(TrackNodeId nodeId) {
        this.leases.remove(nodeId);
        this.diagnostics.remove(nodeId);
    }

    public Collection<TrackLease> leasesSnapshot() {
        // Copies the current values into an immutable list, so callers iterate a fixed view while
        // leases keep changing.
        return List.copyOf(this.leases.values());
    }

    public Optional<TrackDiagnostics> diagnostics(TrackNodeId nodeId) {
        return Optional.ofNullable(this.diagnostics.get(nodeId));
    }

    public Set<BodyId> ignoredBodies(BodyId root, long sequence, ConstraintTopologyView topology) {
        // Null or ground roots yield an empty set; any computed cluster contains its own root, so
        // it is never empty.
        if (root == null || root.isGround()) {
            return Set.of();
        }
        // Reuse the cached cluster for the same root until the refresh interval has passed.
        Set<BodyId> snapshot = this.connectedCluster;
        if (root.equals(this.clusterRoot)
                && !snapshot.isEmpty()
                && sequence - this.clusterRefreshedAtSequence < CLUSTER_REFRESH_INTERVAL_SEQUENCES) {
            return snapshot;
        }
        Set<BodyId> next = connectedCluster(root, topology);
        this.clusterRoot = root;
        this.clusterRefreshedAtSequence = sequence;
        this.connectedCluster = next;
        return next;
    }

    public void publishDiagnostics(Map<TrackNodeId, TrackDiagnostics> nextDiagnostics, long sequence) {
        // Clearing first means nodes absent from nextDiagnostics lose their old entries instead of
        // keeping stale readings.
        this.diagnostics.clear();
        this.diagnostics.putAll(nextDiagnostics);
        this.lastSolvedSequence = sequence;
    }

    public long lastSolvedSequence() {
        return this.lastSolvedSequence;
    }

    private static Set<BodyId> connectedCluster(BodyId root, ConstraintTopologyView topology) {
        // Without a topology, the cluster is just the root.
        if (topology == null) {
            return Set.of(root);
        }
        LinkedHashSet<BodyId> visited = new LinkedHashSet<>();
        ArrayDeque<BodyId> queue = new ArrayDeque<>();
        visited.add(root);
        queue.add(root);
        while (!queue.isEmpty()) {
            BodyId current = queue.removeFirst();
            for (ConstraintTopologyEdge edge : topology.edgesOf(current)) {
                edge.other(current).ifPresent(other -> {
                    // Ground bodies and bodies in a different dimension from the root are neither
                    // collected nor expanded, so the walk cannot reach further bodies through
                    // them.
                    if (other == null || other.isGround() || !root.dimension().equals(other.dimension())) {
                        return;
                    }
                    // The visited set doubles as the result and ensures each body is queued once,
                    // so cycles in the constraint graph end the walk.
                    if (visited.add(other)) {
                        queue.add(other);
                    }
                });
            }
        }
        return Set.copyOf(visited);
    }
}
