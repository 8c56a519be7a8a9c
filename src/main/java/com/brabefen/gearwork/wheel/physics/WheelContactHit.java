package com.brabefen.gearwork.wheel.physics;

import com.brabefen.gearwork.wheel.raycast.WorldRaycastHit;

import org.joml.Vector3d;

/**
 * One ray hit attached to the origin of the suspension ray that produced it, together with the
 * suspension compression it implies (never negative).
 */
public record WheelContactHit(
    Vector3d sampleOriginWorld,
    WorldRaycastHit hit,
    double compression
) {
    /**
     * The origin is copied so later changes to the caller's vector cannot move this hit; NaN,
     * infinite or negative compression becomes 0.
     */
    public WheelContactHit {
        sampleOriginWorld = new Vector3d(sampleOriginWorld);
        compression = Double.isFinite(compression) && compression > 0.0 ? compression : 0.0;
    }
}
