/*
 * Per-node readout of solved track values, tagged with the sequence it belongs to. missing builds
 * a placeholder for nodes that have no solved result.
 */
package com.brabefen.gearwork.track.model;

public record TrackDiagnostics(
        boolean grounded,
        boolean freeSpin,
        boolean enabled,
        double rpm,
        double targetSurfaceSpeed,
        double groundSpeed,
        double brake,
        double slip,
        double compression,
        double load,
        double runLength,
        int patchCount,
        double contactRatio,
        double sideDrift,
        double scrubVelocity,
        boolean runTuningMixed,
        double runAverageMaxTrackAccel,
        long sequence
) {
    /**
     * Placeholder values: not grounded and every measured quantity zero. freeSpin is set when
     * either state or intent has it, and enabled only when both are. rpm and target speed come
     * from the state and brake from the intent; a null intent uses the state's redstone intent.
     */
    public static TrackDiagnostics missing(TrackNodeState state, TrackIntent intent, long sequence) {
        TrackIntent resolved = intent == null ? state.redstoneIntent() : intent;
        return new TrackDiagnostics(
                false,
                state.freeSpin() || resolved.freeSpin(),
                state.enabled() && resolved.enabled(),
                state.createRpm(),
                state.targetSurfaceSpeed(resolved),
                0.0,
                resolved.brake(),
                0.0,
                0.0,
                0.0,
                0.0,
                0,
                0.0,
                0.0,
                0.0,
                false,
                0.0,
                sequence
        );
    }
}
