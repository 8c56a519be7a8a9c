/*
 * Defines a sprite shift that maps the belt texture onto its scrolling counterpart; calling init()
 * initializes the class and creates it.
 */
package com.brabefen.gearwork.registry;

import com.brabefen.gearwork.Tracks;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SpriteShifter;

public final class TracksSpriteShifts {
    public static final SpriteShiftEntry BELT =
            SpriteShifter.get(Tracks.id("block/belt"), Tracks.id("block/belt_scroll"));

    private TracksSpriteShifts() {
    }

    public static void init() {
    }
}
