/*
 * Entry point of the mod: the constructor hooks the Create registrate and the creative tab onto
 * the mod event bus, then registers items, blocks and block entities, and registers the common and
 * server config specs. The default tab is set before those register calls, so entries created
 * afterwards go into the main tab. Wheel physics registration waits for common setup, which runs
 * after construction.
 */
package com.brabefen.gearwork;

import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.util.nullness.NonNullSupplier;
import com.brabefen.gearwork.registry.TracksBlockEntities;
import com.brabefen.gearwork.registry.TracksBlocks;
import com.brabefen.gearwork.registry.TracksCreativeTabs;
import com.brabefen.gearwork.registry.TracksItems;
import com.brabefen.gearwork.wheel.TracksWheelPhysics;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

@Mod(Tracks.MOD_ID)
public final class Tracks {
    public static final String MOD_ID = "gearwork";
    public static final String MOD_NAME = "Gearwork";

    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Lazy, so the registrate is created on the first getRegistrate call, and every later call
     * returns the same instance.
     */
    private static final NonNullSupplier<CreateRegistrate> REGISTRATE = NonNullSupplier.lazy(() ->
            CreateRegistrate.create(MOD_ID)
    );

    /**
     * Puts a path under the mod namespace; for example "wheel" becomes gearwork:wheel.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    public Tracks(IEventBus modEventBus, ModContainer modContainer) {
        getRegistrate().registerEventListeners(modEventBus);
        TracksCreativeTabs.register(modEventBus);
        modEventBus.addListener(TracksCreativeTabs::addItems);
        // Must come before the register calls below, or those entries would not be assigned to
        // this tab.
        getRegistrate().setCreativeTab(TracksCreativeTabs.MAIN);

        TracksItems.register();
        TracksBlocks.register();
        TracksBlockEntities.register();

        modEventBus.addListener(this::commonSetup);

        // Common holds the debug flag; server holds the ray-count sampling limits.
        modContainer.registerConfig(ModConfig.Type.COMMON, TracksConfig.COMMON_SPEC);
        modContainer.registerConfig(ModConfig.Type.SERVER, TracksConfig.SERVER_SPEC);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        TracksWheelPhysics.register();
        if (TracksConfig.ENABLE_DEBUG_LOGGING.getAsBoolean()) {
            LOGGER.debug("Gearwork common setup complete.");
        }
    }

    public static CreateRegistrate getRegistrate() {
        return REGISTRATE.get();
    }
}
