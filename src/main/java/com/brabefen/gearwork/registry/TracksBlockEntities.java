/*
 * Registers the block entity types for the three mount blocks through the shared Registrate, each
 * tied to its block and given a client renderer.
 */
package com.brabefen.gearwork.registry;

import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.content.landinggear.OleoLandingGearMountBlockEntity;
import com.brabefen.gearwork.content.landinggear.OleoLandingGearMountRenderer;
import com.brabefen.gearwork.content.track.TrackMountBlockEntity;
import com.brabefen.gearwork.content.track.TrackMountRenderer;
import com.brabefen.gearwork.content.wheel.WheelMountBlockEntity;
import com.brabefen.gearwork.content.wheel.WheelMountRenderer;

public final class TracksBlockEntities {
    /**
     * Reading TracksBlocks.WHEEL_MOUNT here initializes TracksBlocks first, so the block entry
     * exists before this type is built, and only the blocks listed in validBlocks can host it.
     */
    public static final BlockEntityEntry<WheelMountBlockEntity> WHEEL_MOUNT = Tracks.getRegistrate()
            .<WheelMountBlockEntity>blockEntity("wheel_mount", WheelMountBlockEntity::new)
            .validBlocks(TracksBlocks.WHEEL_MOUNT)
            .renderer(() -> WheelMountRenderer::new)
            .register();

    public static final BlockEntityEntry<OleoLandingGearMountBlockEntity> OLEO_LANDING_GEAR_MOUNT = Tracks.getRegistrate()
            .<OleoLandingGearMountBlockEntity>blockEntity("oleo_landing_gear_mount", OleoLandingGearMountBlockEntity::new)
            .validBlocks(TracksBlocks.OLEO_LANDING_GEAR_MOUNT)
            .renderer(() -> OleoLandingGearMountRenderer::new)
            .register();

    public static final BlockEntityEntry<TrackMountBlockEntity> TRACK_MOUNT = Tracks.getRegistrate()
            .<TrackMountBlockEntity>blockEntity("track_mount", TrackMountBlockEntity::new)
            .validBlocks(TracksBlocks.TRACK_MOUNT)
            .renderer(() -> TrackMountRenderer::new)
            .register();

    private TracksBlockEntities() {
    }

    /**
     * Has no body; calling it forces class initialization, which runs the static registrations
     * above.
     */
    public static void register() {
    }
}
