/*
 * Size tiers; each tier's radius is the default drive and contact radius and scales preset width
 * and patch length.
 */
package com.brabefen.gearwork.track.model;

public enum TrackVisualTier {
    STANDARD(0.50),
    MEDIUM(0.75),
    LARGE(1.00);

    private final double defaultRadius;

    TrackVisualTier(double defaultRadius) {
        this.defaultRadius = defaultRadius;
    }

    public double defaultRadius() {
        return this.defaultRadius;
    }
}
