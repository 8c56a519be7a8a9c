// Stand-in for Catnip's SpriteShifter: pairs a texture with its shifted texture.
package net.createmod.catnip.render;

import net.minecraft.resources.ResourceLocation;

public final class SpriteShifter {
    private SpriteShifter() {
    }

    public static SpriteShiftEntry get(ResourceLocation original, ResourceLocation target) {
        return new SpriteShiftEntry(original, target);
    }
}
