/*
 * Immutable result of sampling one track patch: whether it touched ground, and the world-space
 * contact point, normal, surface velocity and compression, plus the hits behind them. The
 * constructor repairs every field so readers never get null vectors, non-finite numbers, a
 * zero-length normal or a non-positive friction hint.
 */
package com.brabefen.gearwork.track.physics;

import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record TrackContactPatch(
    boolean grounded,
    Vector3d centerBody,
    Vector3d pointWorld,
    Vector3d normalWorld,
    Vector3d surfaceVelocityWorld,
    double compression,
    double frictionHint,
    double runCoordinate,
    int sampleCount,
    List<TrackContactHit> hits
) {
    /**
     * Shared no-contact value: not grounded, +Y normal, neutral friction 1.0, and no samples or
     * hits.
     */
    public static final TrackContactPatch MISS = new TrackContactPatch(
        false,
        new Vector3d(),
        new Vector3d(),
        new Vector3d(0.0, 1.0, 0.0),
        new Vector3d(),
        0.0,
        1.0,
        0.0,
        0,
        List.of()
    );

    public TrackContactPatch {
        centerBody = copy(centerBody, new Vector3d());
        pointWorld = copy(pointWorld, new Vector3d());
        normalWorld = normalizedOr(normalWorld, new Vector3d(0.0, 1.0, 0.0));
        surfaceVelocityWorld = copy(surfaceVelocityWorld, new Vector3d());
        compression = Math.max(0.0, finiteOr(compression, 0.0));
        // Non-finite, zero or negative friction falls back to 1.0, the same neutral value MISS
        // carries.
        frictionHint = Double.isFinite(frictionHint) && frictionHint > 0.0 ? frictionHint : 1.0;
        runCoordinate = finiteOr(runCoordinate, 0.0);
        sampleCount = Math.max(0, sampleCount);
        hits = hits == null ? List.of() : List.copyOf(hits);
    }

    /**
     * Share of cast rays that produced a kept hit, capped at 1. For example, 9 samples with 6 hits
     * gives 0.667, and 0 samples gives 0 instead of dividing by zero.
     */
    public double hitRatio() {
        return sampleCount <= 0 ? 0.0 : Math.min(1.0, (double) hits.size() / sampleCount);
    }

    private static Vector3d copy(Vector3dc value, Vector3d fallback) {
        return value == null ? new Vector3d(fallback) : new Vector3d(value);
    }

    private static Vector3d normalizedOr(Vector3dc value, Vector3d fallback) {
        Vector3d next = copy(value, fallback);
        if (!next.isFinite() || next.lengthSquared() < 1.0E-9) {
            next.set(fallback);
        }
        return next.normalize();
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
