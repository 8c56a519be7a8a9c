// Stand-in for Create's IRotate: a block that takes part in a shaft line.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    /** The axis its shaft turns about in this state. */
    Direction.Axis getRotationAxis(BlockState state);
}
