// Stand-in for Synaxis's ConstraintTopologyView: the constraints that join bodies to each other.
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import com.brabefen.synaxis.foundation.physics.BodyId;

public interface ConstraintTopologyView {
    Iterable<ConstraintTopologyEdge> edgesOf(BodyId body);
}
