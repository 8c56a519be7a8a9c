/*
 * Registers the three mount blocks through the shared Registrate, giving each the same
 * stone-based, metal-coloured properties, a pickaxe-only harvest tag, a horizontal blockstate, an
 * item form and an English name. The static fields register during class initialization, which
 * register() triggers.
 */
package com.brabefen.gearwork.registry;

import com.simibubi.create.foundation.data.BlockStateGen;
import com.simibubi.create.foundation.data.ModelGen;
import com.simibubi.create.foundation.data.SharedProperties;
import com.simibubi.create.foundation.data.TagGen;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.content.landinggear.OleoLandingGearMountBlock;
import com.brabefen.gearwork.content.track.TrackMountBlock;
import com.brabefen.gearwork.content.wheel.WheelMountBlock;

import net.minecraft.world.level.material.MapColor;

public final class TracksBlocks {
    public static final BlockEntry<WheelMountBlock> WHEEL_MOUNT = Tracks.getRegistrate()
            .block("wheel_mount", WheelMountBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(64.0F))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.horizontalBlockProvider(true))
            .item()
            .transform(ModelGen.customItemModel())
            .lang("Wheel Mount")
            .register();

    /**
     * Same settings as WHEEL_MOUNT; only the id, constructor and display name differ.
     */
    public static final BlockEntry<OleoLandingGearMountBlock> OLEO_LANDING_GEAR_MOUNT = Tracks.getRegistrate()
            .block("oleo_landing_gear_mount", OleoLandingGearMountBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(64.0F))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.horizontalBlockProvider(true))
            .item()
            .transform(ModelGen.customItemModel())
            .lang("Oleo Landing Gear Mount")
            .register();

    public static final BlockEntry<TrackMountBlock> TRACK_MOUNT = Tracks.getRegistrate()
            .block("track_mount", TrackMountBlock::new)
            .initialProperties(SharedProperties::stone)
            .properties(p -> p.explosionResistance(64.0F))
            .properties(p -> p.noOcclusion().mapColor(MapColor.METAL))
            .transform(TagGen.pickaxeOnly())
            .blockstate(BlockStateGen.horizontalBlockProvider(true))
            .item()
            .transform(ModelGen.customItemModel())
            .lang("Track Mount")
            .register();

    private TracksBlocks() {
    }

    /**
     * Has no body; calling it initializes the class so the three entries above register.
     */
    public static void register() {
    }
}
