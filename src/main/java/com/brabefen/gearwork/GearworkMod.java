/*
 * Serves as the mod entry point. Its constructor attaches REGISTRATE and the creative tab register
 * to the mod event bus, then touches each registration class so its static entries are queued. On
 * the client it also raises three logger thresholds to ERROR, and id() builds names in this mod's
 * namespace.
 */
package com.brabefen.gearwork;

import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.data.CreateRegistrate;
import com.brabefen.gearwork.client.GearworkPartialModels;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;

@Mod(GearworkMod.MOD_ID)
public class GearworkMod
{

    public static final String MOD_ID = "gearwork";

    /**
     * Every registration class reaches this through a static import, so they all add their entries
     * to this one instance.
     */
    public static final CreateRegistrate REGISTRATE = CreateRegistrate.create(MOD_ID);
    private static final Logger LOGGER = LogUtils.getLogger();


    public GearworkMod()
    {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        REGISTRATE.registerEventListeners(modEventBus);
        GearworkSounds.register(modEventBus);
        GearworkCreativeTabs.register(modEventBus);
        GearworkItems.register();
        GearworkBlocks.register();
        GearworkBlockEntityTypes.register();
        GearworkEntityTypes.register();
        GearworkPackets.register();

        GearworkPartialModels.init();

        LOGGER.info("Gearwork initialized");
        // unsafeRunWhenOn runs stopSpamming only on the client, so dedicated servers keep their
        // default levels for those loggers.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> GearworkMod::stopSpamming);
    }

    public static void stopSpamming(){
        Configurator.setLevel("org.valkyrienskies.core.impl.networking", Level.ERROR);
        Configurator.setLevel("org.valkyrienskies.core.networking", Level.ERROR);
        Configurator.setLevel("org.valkyrienskies.physics.networking", Level.ERROR);
    }
    
    public static ResourceLocation id(String path)
    {
        // For example, id("gear") gives gearwork:gear.
        return new ResourceLocation(MOD_ID, path);
    }

}
