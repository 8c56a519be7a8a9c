/*
 * Client-only entry point. Its constructor lets the mod list open a config screen built from the
 * registered specs. At client setup it loads partial models and sprite shifts, and it logs the
 * local user's name when debug logging is on.
 */
package com.brabefen.gearwork;

import com.brabefen.gearwork.registry.TracksPartialModels;
import com.brabefen.gearwork.registry.TracksSpriteShifts;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = Tracks.MOD_ID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = Tracks.MOD_ID, value = Dist.CLIENT)
public final class TracksClient {
    public TracksClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    /**
     * Static because the event bus subscriber annotation only registers static methods.
     */
    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        TracksPartialModels.init();
        TracksSpriteShifts.init();

        if (TracksConfig.ENABLE_DEBUG_LOGGING.getAsBoolean()) {
            Tracks.LOGGER.debug(
                    "Gearwork client setup complete for {}.",
                    Minecraft.getInstance().getUser().getName()
            );
        }
    }
}
