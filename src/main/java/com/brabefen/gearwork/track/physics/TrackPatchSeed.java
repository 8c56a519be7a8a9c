/*
 * Immutable description of where one track patch sits on a body and which body-space axes it uses;
 * the sampler maps it to world-space ray origins and directions. The constructor requires a
 * profile. It normalizes each axis, falling back to a default (down for suspension, +X for run, +Z
 * for axle) when the axis is null, non-finite or near zero.
 */
package com.brabefen.gearwork.track.physics;

import com.brabefen.gearwork.track.model.TrackProfile;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record TrackPatchSeed(
    TrackProfile profile,
    Vector3d centerBody,
    Vector3d suspensionAxisBody,
    Vector3d runAxisBody,
    Vector3d axleAxisBody,
    double runHalfLength,
    double runCoordinate
) {
    public TrackPatchSeed {
        if (profile == null) {
            throw new IllegalArgumentException("profile must not be null");
        }
        centerBody = copy(centerBody, new Vector3d());
        suspensionAxisBody = normalizedOr(suspensionAxisBody, new Vector3d(0.0, -1.0, 0.0));
        runAxisBody = normalizedOr(runAxisBody, new Vector3d(1.0, 0.0, 0.0));
        axleAxisBody = normalizedOr(axleAxisBody, new Vector3d(0.0, 0.0, 1.0));
        // A non-finite half-length becomes 0.5 before the 0.05 floor applies. For example, NaN
        // gives 0.5 and 0.01 gives 0.05.
        runHalfLength = Math.max(0.05, finiteOr(runHalfLength, 0.5));
        runCoordinate = finiteOr(runCoordinate, 0.0);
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
