/*
 * Defines the built-in wheel profiles and looks them up by id. SMALL_WHEEL also serves as the
 * default, both through fallback() and when WheelNodeState gets a null profile. All presets go
 * through WheelProfile's validation, so their stored values are the coerced ones. The arguments
 * follow the record order: id, radius, width, restTravel, supportWeight, targetCompressionRatio,
 * dampingRatio, driveGrip, sideGrip, brakeGrip, rollingResistance, steerRateDegreesPerSecond,
 * forceFreeSpin and contactSampleMode.
 */
package com.brabefen.gearwork.wheel.model;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class WheelProfiles {
    /**
     * Changing this preset also changes the default for any node built without a profile.
     */
    public static final WheelProfile SMALL_WHEEL = new WheelProfile(
            "small_wheel",
            0.50,
            0.50,
            0.90,
            0.80,
            0.40,
            0.90,
            0.90,
            1.25,
            1.00,
            0.020,
            140.0,
            false,
            WheelContactSampleMode.ADAPTIVE_GRID
    );

    /**
     * The 0.10 compression ratio here sits exactly at the lower clamp bound, so any smaller value
     * would be raised to 0.10.
     */
    public static final WheelProfile MEDIUM_WHEEL = new WheelProfile(
            "medium_wheel",
            0.75,
            0.575,
            1.25,
            1.50,
            0.10,
            2.00,
            3.00,
            1.30,
            1.04,
            0.021,
            120.0,
            false,
            WheelContactSampleMode.ADAPTIVE_GRID
    );

    public static final WheelProfile STANDARD_WHEEL = new WheelProfile(
            "standard_wheel",
            1.00,
            0.65,
            1.20,
            1.15,
            0.41,
            0.95,
            1.00,
            1.35,
            1.08,
            0.023,
            100.0,
            false,
            WheelContactSampleMode.ADAPTIVE_GRID
    );

    public static final WheelProfile LARGE_WHEEL = new WheelProfile(
            "large_wheel",
            1.50,
            0.80,
            1.50,
            1.50,
            0.42,
            1.00,
            1.10,
            1.45,
            1.15,
            0.025,
            75.0,
            false,
            WheelContactSampleMode.ADAPTIVE_GRID
    );

    /**
     * This is the only preset with forceFreeSpin. Any WheelNodeState using it is therefore
     * free-spinning with a target surface speed of 0, and its driveGrip is also 0.
     */
    public static final WheelProfile LANDING_GEAR_WHEEL = new WheelProfile(
            "landing_gear_wheel",
            0.75,
            0.45,
            1.10,
            1.00,
            0.45,
            1.05,
            0.00,
            1.35,
            1.30,
            0.10,
            60.0,
            true,
            WheelContactSampleMode.ADAPTIVE_GRID
    );

    /**
     * Map.of throws at class initialization if two presets share an id, so each id must be unique.
     * The resulting map cannot be modified.
     */
    private static final Map<String, WheelProfile> PRESETS = Map.of(
            SMALL_WHEEL.id(), SMALL_WHEEL,
            MEDIUM_WHEEL.id(), MEDIUM_WHEEL,
            STANDARD_WHEEL.id(), STANDARD_WHEEL,
            LARGE_WHEEL.id(), LARGE_WHEEL,
            LANDING_GEAR_WHEEL.id(), LANDING_GEAR_WHEEL
    );

    private WheelProfiles() {
    }

    /**
     * An unknown id gives an empty Optional rather than the fallback profile.
     */
    public static Optional<WheelProfile> get(String id) {
        return Optional.ofNullable(PRESETS.get(id));
    }

    public static WheelProfile fallback() {
        return SMALL_WHEEL;
    }

    /**
     * Returns the immutable key set of the Map.of map, whose iteration order is unspecified.
     */
    public static Set<String> ids() {
        return PRESETS.keySet();
    }
}
