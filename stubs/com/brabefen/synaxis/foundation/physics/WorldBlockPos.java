// Stand-in for Synaxis's WorldBlockPos: a block position in a given dimension.
package com.brabefen.synaxis.foundation.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record WorldBlockPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static WorldBlockPos of(Level level, BlockPos pos) {
        return new WorldBlockPos(level.dimension(), pos.immutable());
    }
}
