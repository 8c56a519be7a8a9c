package com.brabefen.gearwork.track.model;

/**
 * What the controls ask of a track for the current substep: brake from 0 to 1, free spin, and
 * whether the track takes part at all.
 */
public record TrackIntent(double brake, boolean freeSpin, boolean enabled) {
    /**
     * No brake and no free spin, but the track still takes part.
     */
    public static final TrackIntent ZERO = new TrackIntent(0.0, false, true);
}
