/*
 * Describes one track node in its body's frame. The compact constructor replaces null or invalid
 * inputs with defaults and unit-length axes, and targetSurfaceSpeed turns the node's rpm into a
 * signed linear speed.
 */
package com.brabefen.gearwork.track.model;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record TrackNodeState(
        TrackProfile profile,
        BlockPos blockPos,
        Direction axleDirection,
        Vector3d anchorBody,
        Vector3d suspensionAxisBody,
        Vector3d runAxisBody,
        Vector3d axleAxisBody,
        double createRpm,
        TrackIntent redstoneIntent,
        boolean freeSpin,
        boolean enabled
) {
    public TrackNodeState {
        profile = profile == null ? TrackProfiles.fallback() : profile;
        blockPos = blockPos == null ? BlockPos.ZERO : blockPos.immutable();
        axleDirection = axleDirection == null ? Direction.NORTH : axleDirection;
        anchorBody = copy(anchorBody, new Vector3d());
        // Each axis is normalized; null, non-finite or near-zero inputs fall back to down, +X and
        // +Z respectively.
        suspensionAxisBody = normalizedOr(suspensionAxisBody, new Vector3d(0.0, -1.0, 0.0));
        runAxisBody = normalizedOr(runAxisBody, new Vector3d(1.0, 0.0, 0.0));
        axleAxisBody = normalizedOr(axleAxisBody, new Vector3d(0.0, 0.0, 1.0));
        // Non-finite rpm becomes 0, so the speed computed below stays finite.
        createRpm = Double.isFinite(createRpm) ? createRpm : 0.0;
        redstoneIntent = redstoneIntent == null ? TrackIntent.ZERO : redstoneIntent;
    }

    /**
     * Returns zero unless node and intent are both enabled, neither is free-spinning and the
     * profile is DRIVE. rpm × π/30 gives radians per second, and multiplying by driveRadius gives
     * surface speed. Example: 60 rpm, radius 0.5, X-axis axle gives 2π × 0.5 ≈ 3.14; a Y or Z axle
     * flips the sign.
     */
    public double targetSurfaceSpeed(TrackIntent intent) {
        TrackIntent resolved = intent == null ? this.redstoneIntent : intent;
        if (!this.enabled || !resolved.enabled() || this.freeSpin || resolved.freeSpin() || this.profile.role() != TrackRole.DRIVE) {
            return 0.0;
        }
        return this.rpmDirectionSign() * this.createRpm * (Math.PI / 30.0) * this.profile.driveRadius();
    }

    private double rpmDirectionSign() {
        return this.axleDirection.getAxis() == Direction.Axis.X ? 1.0 : -1.0;
    }

    private static Vector3d copy(Vector3dc value, Vector3d fallback) {
        return value == null ? new Vector3d(fallback) : new Vector3d(value);
    }

    private static Vector3d normalizedOr(Vector3dc value, Vector3d fallback) {
        Vector3d next = copy(value, fallback);
        // The squared-length threshold 1e-9 means a length under about 3.2e-5. For example, (0, 0,
        // 2) passes and normalizes to (0, 0, 1).
        if (!next.isFinite() || next.lengthSquared() < 1.0E-9) {
            next.set(fallback);
        }
        return next.normalize();
    }

}
