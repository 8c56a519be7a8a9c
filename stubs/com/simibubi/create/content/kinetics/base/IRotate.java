// Stand-in for Create's IRotate: a block that takes part in a shaft line.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    /** Whether a shaft leaves the block through this face; two blocks join only across a face both answer true. */
    boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face);

    /** The axis its shaft turns about in this state. */
    Direction.Axis getRotationAxis(BlockState state);
}
