// Stand-in for Minecraft's Registry: the type that registry keys point at.
package net.minecraft.core;

public interface Registry<T> {
}
