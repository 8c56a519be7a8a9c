/*
 * Tuning record for one kind of track. The compact constructor throws on a null or blank id and
 * defaults a null role to SUSPENSION and a null tier to STANDARD. It then coerces each number:
 * fields that must be positive fall back to fixed defaults, non-negative ones drop to zero, and
 * the compression ratio is clamped.
 */
package com.brabefen.gearwork.track.model;

public record TrackProfile(
        String id,
        TrackRole role,
        TrackVisualTier visualTier,
        double driveRadius,
        double contactRadius,
        double width,
        double restTravel,
        double supportWeight,
        double targetCompressionRatio,
        double dampingRatio,
        double driveGain,
        double brakeGain,
        double sideGrip,
        double scrubGrip,
        double passiveLongitudinalDamping,
        double maxDriveSlip,
        double maxSideSlip,
        double maxScrubSlip,
        double maxTrackAccel,
        double targetPatchLength,
        boolean previewEnabled,
        double previewPredictTime,
        double previewMaxLeadDistance,
        double previewVerticalLift,
        double previewMaxCompressionDelta,
        double previewLiftFactor,
        double previewSpringGain
) {
    public TrackProfile {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        role = role == null ? TrackRole.SUSPENSION : role;
        visualTier = visualTier == null ? TrackVisualTier.STANDARD : visualTier;
        // Runs after visualTier is defaulted, so a null tier with radius 0 still gets 0.5 from
        // STANDARD.
        driveRadius = positive(driveRadius, visualTier.defaultRadius());
        contactRadius = positive(contactRadius, visualTier.defaultRadius());
        width = positive(width, 0.65);
        restTravel = positive(restTravel, 0.90);
        supportWeight = positive(supportWeight, 1.0);
        // NaN or infinity becomes 0.005 before clamping to [0.005, 1]; for example, 2.0 becomes
        // 1.0 and 0.0 becomes 0.005.
        targetCompressionRatio = clamp(targetCompressionRatio, 0.005, 1.0);
        dampingRatio = nonNegative(dampingRatio);
        // Relies on role already being defaulted; any role other than DRIVE gets zero drive gain
        // whatever was passed.
        driveGain = role == TrackRole.DRIVE ? nonNegative(driveGain) : 0.0;
        brakeGain = nonNegative(brakeGain);
        sideGrip = nonNegative(sideGrip);
        scrubGrip = nonNegative(scrubGrip);
        passiveLongitudinalDamping = nonNegative(passiveLongitudinalDamping);
        maxDriveSlip = positive(maxDriveSlip, 6.0);
        maxSideSlip = positive(maxSideSlip, 5.0);
        maxScrubSlip = positive(maxScrubSlip, 4.0);
        maxTrackAccel = positive(maxTrackAccel, 36.0);
        targetPatchLength = positive(targetPatchLength, 1.25);
        previewPredictTime = nonNegative(previewPredictTime);
        previewMaxLeadDistance = nonNegative(previewMaxLeadDistance);
        previewVerticalLift = nonNegative(previewVerticalLift);
        previewMaxCompressionDelta = positive(previewMaxCompressionDelta, 1.5);
        previewLiftFactor = nonNegative(previewLiftFactor);
        previewSpringGain = nonNegative(previewSpringGain);
    }

    private static double positive(double value, double fallback) {
        // Zero, negative, NaN and infinite inputs all take the fallback; for example, width -1
        // becomes 0.65.
        return Double.isFinite(value) && value > 0.0 ? value : fallback;
    }

    private static double nonNegative(double value) {
        // Negative and non-finite inputs become 0 rather than being mirrored: 0.3 stays 0.3 and
        // -0.3 becomes 0.
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }

    private static double clamp(double value, double min, double max) {
        double finite = Double.isFinite(value) ? value : min;
        return Math.max(min, Math.min(max, finite));
    }
}
