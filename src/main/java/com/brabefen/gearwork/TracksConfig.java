/*
 * Declares the mod's config: a common spec with a debug-logging flag, and a server spec whose
 * contactSampling section holds ray-count limits for wheel and track-patch contact sampling.
 * Values must pass the validator for 1, 2, 4 or 9. The accessors also pass each value through
 * sanitizeRayCount, so callers always get an allowed count.
 */
package com.brabefen.gearwork;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TracksConfig {
    /**
     * The only accepted ray counts, checked by isValidRayCount.
     */
    private static final List<Integer> RAY_COUNT_OPTIONS = List.of(1, 2, 4, 9);

    private static final ModConfigSpec.Builder COMMON_BUILDER = new ModConfigSpec.Builder();
    private static final ModConfigSpec.Builder SERVER_BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLE_DEBUG_LOGGING = COMMON_BUILDER
            .comment("Enable additional development logging for Gearwork.")
            .define("enableDebugLogging", false);

    public static final ModConfigSpec.ConfigValue<Integer> WHEEL_CONTACT_RAY_COUNT;
    public static final ModConfigSpec.ConfigValue<Integer> TRACK_PATCH_RAY_COUNT;

    /**
     * Static fields initialise in text order, so this build must stay below ENABLE_DEBUG_LOGGING,
     * or the flag would not be in the spec.
     */
    static final ModConfigSpec COMMON_SPEC = COMMON_BUILDER.build();
    static final ModConfigSpec SERVER_SPEC;

    static {
        // Nests the next two keys, giving paths such as contactSampling.wheelRayCount.
        SERVER_BUILDER.push("contactSampling");
        WHEEL_CONTACT_RAY_COUNT = SERVER_BUILDER
                .comment("Maximum world raycasts per wheel contact sample. Allowed values: 1, 2, 4, 9.")
                .define("wheelRayCount", 4, TracksConfig::isValidRayCount);
        TRACK_PATCH_RAY_COUNT = SERVER_BUILDER
                .comment("Maximum world raycasts per track patch contact sample. Allowed values: 1, 2, 4, 9.")
                .define("trackPatchRayCount", 4, TracksConfig::isValidRayCount);
        SERVER_BUILDER.pop();

        // Built after pop so that the section is closed before the spec is finalised.
        SERVER_SPEC = SERVER_BUILDER.build();
    }

    private TracksConfig() {
    }

    public static int wheelContactRayCount() {
        return sanitizeRayCount(WHEEL_CONTACT_RAY_COUNT.get());
    }

    public static int trackPatchRayCount() {
        return sanitizeRayCount(TRACK_PATCH_RAY_COUNT.get());
    }

    // Rounds up to the nearest allowed ray count; null falls back to the default.
    private static int sanitizeRayCount(Integer value) {
        if (value == null) {
            return 4;
        }

        // For example, 0 or a negative value gives 1, 3 gives 4, and 5 or more gives 9.
        if (value <= 1) {
            return 1;
        }

        if (value <= 2) {
            return 2;
        }

        if (value <= 4) {
            return 4;
        }

        return 9;
    }

    /**
     * Anything that is not an Integer, or an Integer outside the list such as 3, fails.
     */
    private static boolean isValidRayCount(Object value) {
        return value instanceof Integer count && RAY_COUNT_OPTIONS.contains(count);
    }
}
