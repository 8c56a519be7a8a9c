package com.brabefen.gearwork.wheel.raycast;

import com.brabefen.synaxis.foundation.physics.BodyId;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Normalized world-space hit result returned by a world raycast service.
 *
 * @param pointWorld the world-space hit point
 * @param normalWorld the surface normal at the hit point
 * @param distance the distance from the request origin to the hit point
 * @param hitBody the physics body identity, or {@code null} if the hit body is not tracked
 * @param frictionHint the surface friction multiplier, defaulting to {@code 1.0}
 * @param surfaceVelocityWorld the surface velocity in world space at the hit point
 */
public record WorldRaycastHit(
        Vector3d pointWorld,
        Vector3d normalWorld,
        double distance,
        BodyId hitBody,
        double frictionHint,
        Vector3d surfaceVelocityWorld
) {
    /**
     * Create the record, copying the given vectors so later changes to the caller's vectors do
     * not affect the hit, and replacing invalid values with safe defaults.
     */
    public WorldRaycastHit {
        // A null point becomes the origin rather than failing, so callers never see a null vector.
        pointWorld = copy(pointWorld, new Vector3d());
        // A null, non-finite or near-zero normal falls back to straight up, and the result is
        // always unit length.
        normalWorld = normalizedOr(normalWorld, new Vector3d(0.0, 1.0, 0.0));
        // Negative, NaN or infinite distances collapse to zero.
        distance = Double.isFinite(distance) && distance >= 0.0 ? distance : 0.0;
        // Friction must be strictly positive; zero, negative or non-finite hints become 1.0, so a
        // hint can never cancel friction entirely.
        frictionHint = Double.isFinite(frictionHint) && frictionHint > 0.0 ? frictionHint : 1.0;
        surfaceVelocityWorld = copy(surfaceVelocityWorld, new Vector3d());
    }

    /**
     * Report whether this hit should be treated as ground.
     *
     * <p>A {@code null} body is also treated as ground.
     *
     * @return {@code true} when the hit should be interpreted as ground
     */
    public boolean hitGround() {
        // An untracked body is treated as ground, so hits on plain world geometry count as ground.
        return hitBody == null || hitBody.isGround();
    }

    private static Vector3d copy(Vector3dc value, Vector3d fallback) {
        return value == null ? new Vector3d(fallback) : new Vector3d(value);
    }

    private static Vector3d normalizedOr(Vector3dc value, Vector3d fallback) {
        Vector3d next = copy(value, fallback);
        // The 1.0e-9 cutoff on squared length (a length of about 3e-5) rejects vectors too short
        // to normalize reliably.
        if (!next.isFinite() || next.lengthSquared() < 1.0e-9) {
            next.set(fallback);
        }
        return next.normalize();
    }
}
