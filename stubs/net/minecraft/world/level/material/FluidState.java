// Stand-in for Minecraft's FluidState: the fluid in a block; no block here holds one.
package net.minecraft.world.level.material;

public class FluidState {
}
