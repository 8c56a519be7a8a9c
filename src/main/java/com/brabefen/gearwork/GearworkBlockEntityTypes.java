/*
 * Declares one block entity type per block through the shared REGISTRATE, each tied by validBlocks
 * to the matching entry in GearworkBlocks, so those block entries are read while this class
 * initializes. Three of the types also attach a renderer. The static fields do the registering,
 * and the empty register() lets GearworkMod force this class to load at a chosen point.
 */
package com.brabefen.gearwork;

import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.brabefen.gearwork.client.render.ArrestingCableRenderer;
import com.brabefen.gearwork.client.render.LandingGearRenderer;
import com.brabefen.gearwork.client.render.SmallSimpleWheelRenderer;
import com.brabefen.gearwork.content.arresting.ArrestingCableBlockEntity;
import com.brabefen.gearwork.content.arresting.ArrestingHookBlockEntity;
import com.brabefen.gearwork.content.landinggear.LandingGearBlockEntity;
import com.brabefen.gearwork.content.wheel.SmallSimpleWheelBlockEntity;

import static com.brabefen.gearwork.GearworkMod.REGISTRATE;

public class GearworkBlockEntityTypes {

    /**
     * The renderer is handed over wrapped in a supplier, so the renderer constructor reference is
     * only produced when Registrate calls that supplier.
     */
    public static final BlockEntityEntry<LandingGearBlockEntity> LANDING_GEAR = REGISTRATE
            .blockEntity("landing_gear", LandingGearBlockEntity::new)
            .validBlocks(GearworkBlocks.LANDING_GEAR)
            .renderer(() -> LandingGearRenderer::new)
            .register();

    public static final BlockEntityEntry<SmallSimpleWheelBlockEntity> SMALL_SIMPLE_WHEEL = REGISTRATE
            .blockEntity("small_simple_wheel", SmallSimpleWheelBlockEntity::new)
            .validBlocks(GearworkBlocks.SMALL_SIMPLE_WHEEL)
            .renderer(() -> SmallSimpleWheelRenderer::new)
            .register();

    public static final BlockEntityEntry<ArrestingCableBlockEntity> ARRESTING_CABLE = REGISTRATE
            .blockEntity("arresting_cable", ArrestingCableBlockEntity::new)
            .validBlocks(GearworkBlocks.ARRESTING_CABLE)
            .renderer(() -> ArrestingCableRenderer::new)
            .register();

    /**
     * No renderer is attached for the hook, unlike the other three types.
     */
    public static final BlockEntityEntry<ArrestingHookBlockEntity> ARRESTING_HOOK = REGISTRATE
            .blockEntity("arresting_hook", ArrestingHookBlockEntity::new)
            .validBlocks(GearworkBlocks.ARRESTING_HOOK)
            .register();
    
    public static void register() {
        
    }
}
