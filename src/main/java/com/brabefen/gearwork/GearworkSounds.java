/*
 * Provides register(IEventBus), which GearworkMod calls with the mod event bus; the body is empty.
 */
package com.brabefen.gearwork;

import net.minecraftforge.eventbus.api.IEventBus;

public class GearworkSounds {

    public static void register(IEventBus modEventBus) {
    }
}
