/*
 * Declares Flywheel partial models for simple wheels and their ribs and springs, oleo wheels and
 * struts, and track wheels, cogs, links and the mount indicator. Each one is resolved from a block
 * model path through Tracks.id. The fields are created when the class initializes, which init()
 * triggers.
 */
package com.brabefen.gearwork.registry;

import com.brabefen.gearwork.Tracks;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class TracksPartialModels {
    public static final PartialModel SIMPLE_WHEEL = block("simple_wheel");
    public static final PartialModel MED_SIMPLE_WHEEL = block("med_simple_wheel");
    public static final PartialModel SMALL_SIMPLE_WHEEL = block("small_simple_wheel");
    public static final PartialModel LARGE_SIMPLE_WHEEL = block("large_simple_wheel");
    /**
     * Paths under "partial/" live in a subfolder of the block models, apart from the whole-wheel
     * models above.
     */
    public static final PartialModel SIMPLE_WHEEL_RIB = block("partial/simple_wheel_rib");
    public static final PartialModel SIMPLE_WHEEL_RIB_UPPER = block("partial/simple_wheel_rib_upper");
    public static final PartialModel SIMPLE_WHEEL_SPRING_BASE = block("partial/simple_wheel_spring_base");
    public static final PartialModel SIMPLE_WHEEL_SPRING_COIL = block("partial/simple_wheel_spring_coil");
    public static final PartialModel OLEO_WHEEL_SINGLE = block("oleo_wheel_single");
    public static final PartialModel OLEO_WHEEL_TWIN = block("oleo_wheel_twin");
    public static final PartialModel OLEO_STRUT_UPPER = block("partial/oleo_strut_upper");
    public static final PartialModel OLEO_STRUT_LOWER = block("partial/oleo_strut_lower");
    public static final PartialModel TRACK_WHEELS = block("wheels");
    public static final PartialModel MED_TRACK_WHEELS = block("med_wheels");
    public static final PartialModel LARGE_TRACK_WHEELS = block("large_wheels");
    public static final PartialModel TRACK_COGS = block("cogs");
    public static final PartialModel MED_TRACK_COGS = block("med_cogs");
    public static final PartialModel LARGE_TRACK_COGS = block("large_cogs");
    public static final PartialModel TRACK_LINK = block("track_link");
    public static final PartialModel WRAPPED_TRACK_LINK = block("wrapped_link");
    /**
     * The indicator's path, "track_mount", is the same name the track mount block is registered
     * with.
     */
    public static final PartialModel TRACK_MOUNT_INDICATOR = block("track_mount");

    private TracksPartialModels() {
    }

    /**
     * Prefixes "block/" before calling Tracks.id, so "partial/oleo_strut_upper" becomes the id
     * Tracks.id returns for "block/partial/oleo_strut_upper".
     */
    private static PartialModel block(String path) {
        return PartialModel.of(Tracks.id("block/" + path));
    }

    /**
     * Has no body; calling it initializes the class and so creates every PartialModel above.
     */
    public static void init() {
    }
}
