/*
 * An immutable set of wheel tuning values. The compact constructor rejects a blank id and coerces
 * the other fields into valid ranges instead of throwing. Positive fields get per-field defaults,
 * grips and resistance floor at zero, the compression ratio is clamped to 0.1 to 0.9 and a missing
 * sample mode becomes ADAPTIVE_GRID.
 */
package com.brabefen.gearwork.wheel.model;

public record WheelProfile(
        String id,
        double radius,
        double width,
        double restTravel,
        double supportWeight,
        double targetCompressionRatio,
        double dampingRatio,
        double driveGrip,
        double sideGrip,
        double brakeGrip,
        double rollingResistance,
        double steerRateDegreesPerSecond,
        boolean forceFreeSpin,
        WheelContactSampleMode contactSampleMode
) {
    public WheelProfile {
        // A blank id is the only invalid input that throws; every numeric field is repaired
        // instead.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        radius = positive(radius, 0.5);
        width = positive(width, 0.5);
        restTravel = positive(restTravel, 1.0);
        supportWeight = positive(supportWeight, 1.0);
        targetCompressionRatio = clamp(targetCompressionRatio, 0.1, 0.9);
        dampingRatio = positive(dampingRatio, 0.8);
        driveGrip = nonNegative(driveGrip);
        sideGrip = nonNegative(sideGrip);
        brakeGrip = nonNegative(brakeGrip);
        rollingResistance = nonNegative(rollingResistance);
        steerRateDegreesPerSecond = positive(steerRateDegreesPerSecond, 90.0);
        contactSampleMode = contactSampleMode == null ? WheelContactSampleMode.ADAPTIVE_GRID : contactSampleMode;
    }

    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0 ? value : fallback;
    }

    private static double nonNegative(double value) {
        // NaN, infinities and negatives all become 0.0, and 0.0 stays 0.0.
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }

    private static double clamp(double value, double min, double max) {
        // NaN or infinity maps to min before clamping. For example, with bounds 0.1 to 0.9, NaN
        // gives 0.1, 1.5 gives 0.9 and 0.4 stays 0.4.
        double finite = Double.isFinite(value) ? value : min;
        return Math.max(min, Math.min(max, finite));
    }
}
