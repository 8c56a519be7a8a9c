/*
 * Per-body store for wheel leases, the latest solved diagnostics and a cached set of bodies joined
 * to the root by constraints. Leases are keyed by node id, so upserting the same node replaces its
 * entry. Reads that take a game tick first drop expired leases. Concurrent maps and volatile
 * fields let physics and game threads share one instance.
 */
package com.brabefen.gearwork.wheel.attachment;

import com.brabefen.gearwork.wheel.model.WheelDiagnostics;
import com.brabefen.gearwork.wheel.model.WheelNodeId;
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

public final class WheelBodyAttachment {
    /**
     * ignoredBodies reuses a cached cluster for fewer than this many sequences before rebuilding
     * it.
     */
    private static final long CLUSTER_REFRESH_INTERVAL_SEQUENCES = 20;
    private final ConcurrentHashMap<WheelNodeId, WheelLease> leases = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<WheelNodeId, WheelDiagnostics> diagnostics = new ConcurrentHashMap<>();
    /**
     * Stores the sequence passed to the latest publishDiagnostics call.
     */
    private volatile long lastSolvedSequence;
    /**
     * clusterRoot, clusterRefreshedAtSequence and connectedCluster together make the cache read by
     * ignoredBodies. The starting value Long.MIN_VALUE and the empty set both force a rebuild on
     * the first call.
     */
    private volatile BodyId clusterRoot;
    private volatile long clusterRefreshedAtSequence = Long.MIN_VALUE;
    private volatile Set<BodyId> connectedCluster = Set.of();

    public void upsertLease(WheelLease lease) {
        leases.put(lease.nodeId(), lease);
    }

    public void removeLease(WheelNodeId nodeId) {
        leases.remove(nodeId);
        diagnostics.remove(nodeId);
    }

    /**
     * Expired leases are removed from the live map before the copy is taken, so they are gone for
     * every later caller too.
     */
    public Collection<WheelLease> activeLeases(long gameTick) {
        leases.entrySet().removeIf(entry -> entry.getValue().expired(gameTick));
        return List.copyOf(leases.values());
    }

    /**
     * Unlike activeLeases, this copy keeps expired leases.
     */
    public Collection<WheelLease> leasesSnapshot() {
        return List.copyOf(leases.values());
    }

    public boolean hasActiveLeases(long gameTick) {
        leases.entrySet().removeIf(entry -> entry.getValue().expired(gameTick));
        return !leases.isEmpty();
    }

    public Optional<WheelDiagnostics> diagnostics(WheelNodeId nodeId) {
        return Optional.ofNullable(diagnostics.get(nodeId));
    }

    public Map<WheelNodeId, WheelDiagnostics> diagnosticsSnapshot() {
        return Map.copyOf(diagnostics);
    }

    /**
     * A null root or the ground body gives an empty set. The cache is reused only for the same
     * root, a non-empty set and an age under the interval. For example, a set built at sequence
     * 100 is returned for 101 to 119 and rebuilt at 120.
     */
    public Set<BodyId> ignoredBodies(BodyId root, long sequence, ConstraintTopologyView topology) {
        if (root == null || root.isGround()) {
            return Set.of();
        }
        Set<BodyId> snapshot = connectedCluster;
        if (root.equals(clusterRoot)
                && !snapshot.isEmpty()
                && sequence - clusterRefreshedAtSequence < CLUSTER_REFRESH_INTERVAL_SEQUENCES) {
            return snapshot;
        }
        // The three fields are written one by one, so a concurrent reader may briefly pair the new
        // root with the old set.
        Set<BodyId> next = connectedCluster(root, topology);
        clusterRoot = root;
        clusterRefreshedAtSequence = sequence;
        connectedCluster = next;
        return next;
    }

    /**
     * Replaces the whole map, so any node missing from nextDiagnostics loses its entry. A reader
     * running between clear and putAll can see an empty or partial map.
     */
    public void publishDiagnostics(Map<WheelNodeId, WheelDiagnostics> nextDiagnostics, long sequence) {
        diagnostics.clear();
        diagnostics.putAll(nextDiagnostics);
        lastSolvedSequence = sequence;
    }

    public long lastSolvedSequence() {
        return lastSolvedSequence;
    }

    /**
     * Does a breadth-first walk over constraint edges from root. It skips the ground and bodies in
     * other dimensions, and the result always contains root. Without a topology, only the root is
     * returned.
     */
    private static Set<BodyId> connectedCluster(BodyId root, ConstraintTopologyView topology) {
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
                    if (other == null || other.isGround() || !root.dimension().equals(other.dimension())) {
                        return;
                    }
                    if (visited.add(other)) {
                        queue.add(other);
                    }
                });
            }
        }
        return Set.copyOf(visited);
    }
}
