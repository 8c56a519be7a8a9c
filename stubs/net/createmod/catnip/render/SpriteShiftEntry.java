// Stand-in for Catnip's SpriteShiftEntry: a texture and the texture it scrolls into.
package net.createmod.catnip.render;

import net.minecraft.resources.ResourceLocation;

public record SpriteShiftEntry(ResourceLocation original, ResourceLocation target) {
}
