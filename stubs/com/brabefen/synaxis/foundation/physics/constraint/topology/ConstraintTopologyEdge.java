// Stand-in for Synaxis's ConstraintTopologyEdge: a constraint joining two bodies.
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

public record ConstraintTopologyEdge(BodyId first, BodyId second) {
    /** The body at the other end from {@code self}; empty when {@code self} is not on this edge. */
    public Optional<BodyId> other(BodyId self) {
        if (first.equals(self)) {
            return Optional.of(second);
        }
        return second.equals(self) ? Optional.of(first) : Optional.empty();
    }
}
