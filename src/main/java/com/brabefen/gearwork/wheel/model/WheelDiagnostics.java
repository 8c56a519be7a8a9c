/*
 * A per-wheel snapshot of the solver's results for one sequence, published through
 * WheelBodyAttachment.publishDiagnostics.
 */
package com.brabefen.gearwork.wheel.model;

public record WheelDiagnostics(
        boolean grounded,
        boolean freeSpin,
        double rpm,
        double targetSurfaceSpeed,
        double groundSpeed,
        double steerDegrees,
        double brake,
        double slip,
        double compression,
        double load,
        long sequence
) {
    /**
     * Builds an ungrounded placeholder. Speeds, steer and brake come from the state and intent,
     * while ground speed, slip, compression and load are zero.
     */
    public static WheelDiagnostics missing(WheelNodeState state, WheelIntent intent, long sequence) {
        return new WheelDiagnostics(
                false,
                state.freeSpin(),
                state.createRpm(),
                state.targetSurfaceSpeed(),
                0.0,
                intent.steerDegrees(),
                intent.brake(),
                0.0,
                0.0,
                0.0,
                sequence
        );
    }
}
