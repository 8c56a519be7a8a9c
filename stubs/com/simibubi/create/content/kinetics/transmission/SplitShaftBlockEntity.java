// Stand-in for Create's SplitShaftBlockEntity: a kinetic block entity whose shaft halves may turn at different rates.
package com.simibubi.create.content.kinetics.transmission;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SplitShaftBlockEntity extends KineticBlockEntity {
    protected SplitShaftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The factor applied to the speed on the shaft half at the given face. */
    public abstract float getRotationSpeedModifier(Direction face);
}
