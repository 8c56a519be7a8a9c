/*
 * Immutable record of one accepted ray hit under a track patch. It holds the ray origin, the
 * raycast result, and the hit's offsets from the patch center. The constructor copies the origin
 * and turns non-finite numbers into zero.
 */
package com.brabefen.gearwork.track.physics;

import com.brabefen.gearwork.wheel.raycast.WorldRaycastHit;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record TrackContactHit(
    Vector3d sampleFromWorld,
    WorldRaycastHit hit,
    double compression,
    double forward,
    double lateral,
    double depth
) {
    public TrackContactHit {
        sampleFromWorld = copy(sampleFromWorld);
        if (hit == null) {
            throw new IllegalArgumentException("hit must not be null");
        }
        // Compression is also floored at zero, so a negative input is stored as 0.
        compression = Math.max(0.0, finiteOr(compression, 0.0));
        forward = finiteOr(forward, 0.0);
        lateral = finiteOr(lateral, 0.0);
        depth = finiteOr(depth, 0.0);
    }

    private static Vector3d copy(Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
