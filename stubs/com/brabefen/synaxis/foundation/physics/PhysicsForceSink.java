// Stand-in for Synaxis's PhysicsForceSink: where a substep handler applies forces to one body.
package com.brabefen.synaxis.foundation.physics;

import org.joml.Vector3dc;

public interface PhysicsForceSink {
    PhysicsForceSink NONE = (forceWorld, pointLocal) -> {
    };

    /** Applies {@code forceWorld} (world frame) for the current substep at {@code pointLocal} (body frame). */
    void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointLocal);
}
