/*
 * Six built-in profiles: a suspension and a drive version for each visual tier. Two shared
 * templates build them, scaling width and patch length from the tier radius. Profiles are looked
 * up by id, and SUSPENSION_TRACK is the fallback that TrackNodeState uses for a null profile.
 */
package com.brabefen.gearwork.track.model;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class TrackProfiles {
    public static final TrackProfile SUSPENSION_TRACK = suspension("suspension_track", TrackVisualTier.STANDARD, 1.00, 1.00);
    public static final TrackProfile MED_SUSPENSION_TRACK = suspension("med_suspension_track", TrackVisualTier.MEDIUM, 1.15, 1.35);
    public static final TrackProfile LARGE_SUSPENSION_TRACK = suspension("large_suspension_track", TrackVisualTier.LARGE, 1.45, 1.80);

    public static final TrackProfile PHYS_TRACK = drive("phys_track", TrackVisualTier.STANDARD, 1.00, 1.00);
    public static final TrackProfile MED_PHYS_TRACK = drive("med_phys_track", TrackVisualTier.MEDIUM, 1.15, 1.35);
    public static final TrackProfile LARGE_PHYS_TRACK = drive("large_phys_track", TrackVisualTier.LARGE, 1.45, 1.80);

    /**
     * Map.of throws during class initialization on a repeated key, so every preset id must be
     * unique. Its iteration order is unspecified, so ids() has no fixed order.
     */
    private static final Map<String, TrackProfile> PRESETS = Map.of(
            SUSPENSION_TRACK.id(), SUSPENSION_TRACK,
            MED_SUSPENSION_TRACK.id(), MED_SUSPENSION_TRACK,
            LARGE_SUSPENSION_TRACK.id(), LARGE_SUSPENSION_TRACK,
            PHYS_TRACK.id(), PHYS_TRACK,
            MED_PHYS_TRACK.id(), MED_PHYS_TRACK,
            LARGE_PHYS_TRACK.id(), LARGE_PHYS_TRACK
    );

    private TrackProfiles() {
    }

    public static Optional<TrackProfile> get(String id) {
        // Unknown ids give an empty Optional.
        return Optional.ofNullable(PRESETS.get(id));
    }

    public static TrackProfile fallback() {
        return SUSPENSION_TRACK;
    }

    public static Set<String> ids() {
        return PRESETS.keySet();
    }

    private static TrackProfile suspension(String id, TrackVisualTier tier, double restTravel, double supportWeight) {
        // The tier radius is used as both drive and contact radius. For STANDARD, radius 0.5 gives
        // width 0.72 + 0.09 = 0.81 and patch length 1.15 + 0.225 = 1.375.
        double radius = tier.defaultRadius();
        // Suspension template: drive gain 0 and preview disabled, with zero predict time, lead
        // distance, lift factor and spring gain.
        return new TrackProfile(
                id,
                TrackRole.SUSPENSION,
                tier,
                radius,
                radius,
                0.72 + radius * 0.18,
                restTravel,
                supportWeight,
                0.10,
                1.60,
                0.0,
                1.20,
                1.0,
                3.0,
                0.08,
                5.0,
                4.0,
                3.0,
                34.0,
                1.15 + radius * 0.45,
                false,
                0.0,
                0.0,
                1.0,
                1.5,
                0.0,
                0.0
        );
    }

    private static TrackProfile drive(String id, TrackVisualTier tier, double restTravel, double supportWeight) {
        // Drive template: higher damping (2.0), drive gain 1.80, acceleration cap 38 and preview
        // enabled. For LARGE, radius 1.0 gives width 0.94 and patch length 1.60.
        double radius = tier.defaultRadius();
        return new TrackProfile(
                id,
                TrackRole.DRIVE,
                tier,
                radius,
                radius,
                0.74 + radius * 0.20,
                restTravel,
                supportWeight,
                0.10,
                2.00,
                1.80,
                1.35,
                1.0,
                2.0,
                0.08,
                6.0,
                4.5,
                3.2,
                38.0,
                1.15 + radius * 0.45,
                true,
                1.0,
                2.0,
                2.0,
                1.5,
                3.0,
                1.0
        );
    }

}
