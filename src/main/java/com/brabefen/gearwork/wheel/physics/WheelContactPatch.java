/*
 * Normalizes a wheel contact footprint as it is built: each patch holds its own vector copies, a
 * unit normal, non-negative compression, a positive friction hint and an immutable hit list.
 */
package com.brabefen.gearwork.wheel.physics;

import java.util.List;

import org.joml.Vector3d;

/** One wheel's contact footprint.  Large wheels fit an equivalent plane through several ray hits. */
public record WheelContactPatch(
    boolean grounded,
    Vector3d pointWorld,
    Vector3d normalWorld,
    Vector3d surfaceVelocityWorld,
    double compression,
    double frictionHint,
    List<WheelContactHit> hits
) {
    /**
     * Shared no-contact result, with no hits, a +Y normal and a neutral friction of 1.0.
     */
    public static final WheelContactPatch MISS = new WheelContactPatch(false, new Vector3d(), new Vector3d(0, 1, 0), new Vector3d(), 0.0, 1.0, List.of());

    public WheelContactPatch {
        pointWorld = pointWorld == null ? new Vector3d() : new Vector3d(pointWorld);
        normalWorld = normalWorld == null ? new Vector3d(0, 1, 0) : new Vector3d(normalWorld);
        // A null, non-finite or near-zero normal falls back to +Y before normalizing.
        if (!normalWorld.isFinite() || normalWorld.lengthSquared() < 1.0E-9) normalWorld.set(0.0, 1.0, 0.0);
        normalWorld.normalize();
        surfaceVelocityWorld = surfaceVelocityWorld == null ? new Vector3d() : new Vector3d(surfaceVelocityWorld);
        compression = Double.isFinite(compression) && compression > 0.0 ? compression : 0.0;
        frictionHint = Double.isFinite(frictionHint) && frictionHint > 0.0 ? frictionHint : 1.0;
        hits = hits == null ? List.of() : List.copyOf(hits);
        // With no hits a patch is never grounded, whatever the caller passed.
        grounded = grounded && !hits.isEmpty();
    }

}
