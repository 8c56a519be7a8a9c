/*
 * Holds the configuration of one wheel node in body space. The compact constructor copies each
 * vector and replaces any null or invalid input with a default. That means every accessor yields a
 * usable profile, unit axes, finite rpm, a positive steer limit and a non-null intent.
 */
package com.brabefen.gearwork.wheel.model;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record WheelNodeState(
        WheelProfile profile,
        Vector3d anchorBody,
        Vector3d suspensionAxisBody,
        Vector3d driveAxisBody,
        Vector3d axleAxisBody,
        double createRpm,
        double maxSteerDegrees,
        WheelIntent redstoneIntent,
        boolean freeSpin,
        boolean equivalentSurfaceSampling
) {
    public WheelNodeState {
        // A null profile falls back to SMALL_WHEEL. This must run before the freeSpin line, which
        // reads profile.
        profile = profile == null ? WheelProfiles.SMALL_WHEEL : profile;
        // Input vectors are copied, so later changes to the caller's vectors do not reach this
        // state.
        anchorBody = copy(anchorBody, new Vector3d());
        suspensionAxisBody = normalizedOr(suspensionAxisBody, new Vector3d(0.0, -1.0, 0.0));
        driveAxisBody = normalizedOr(driveAxisBody, new Vector3d(1.0, 0.0, 0.0));
        axleAxisBody = normalizedOr(axleAxisBody, new Vector3d(0.0, 0.0, 1.0));
        createRpm = Double.isFinite(createRpm) ? createRpm : 0.0;
        // Zero, negative or non-finite limits all become 30 degrees.
        maxSteerDegrees = Double.isFinite(maxSteerDegrees) && maxSteerDegrees > 0.0 ? maxSteerDegrees : 30.0;
        redstoneIntent = redstoneIntent == null ? WheelIntent.ZERO : redstoneIntent;
        // A profile with forceFreeSpin, such as the landing gear wheel, forces free spin whatever
        // the caller passed.
        freeSpin = freeSpin || profile.forceFreeSpin();
    }

    public double targetSurfaceSpeed() {
        if (freeSpin) {
            return 0.0;
        }
        // Converts rpm to radians per second, then multiplies by the radius. For example, 60 rpm
        // on radius 0.5 gives 60 × π/30 × 0.5 = π ≈ 3.14 per second.
        return createRpm * (Math.PI / 30.0) * profile.radius();
    }

    public Vector3dc anchorBodyView() {
        return anchorBody;
    }

    private static Vector3d copy(Vector3dc value, Vector3d fallback) {
        return value == null ? new Vector3d(fallback) : new Vector3d(value);
    }

    /**
     * A null, non-finite or near-zero vector (length squared below 1e-9) becomes the fallback, so
     * normalize never divides by zero.
     */
    private static Vector3d normalizedOr(Vector3dc value, Vector3d fallback) {
        Vector3d next = copy(value, fallback);
        if (!next.isFinite() || next.lengthSquared() < 1.0e-9) {
            next.set(fallback);
        }
        return next.normalize();
    }
}
