// Stand-in for Create's IBE: a block with one block-entity type, which it creates, ticks, looks up and tears down.
package com.simibubi.create.foundation.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntityTicker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface IBE<T extends BlockEntity> extends EntityBlock {
    Class<T> getBlockEntityClass();

    BlockEntityType<? extends T> getBlockEntityType();

    @Override
    default BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    @Override
    default <S extends BlockEntity> BlockEntityTicker<S> getTicker(Level level, BlockState state, BlockEntityType<S> type) {
        return SmartBlockEntity.class.isAssignableFrom(getBlockEntityClass()) ? new SmartBlockEntityTicker<>() : null;
    }

    /** The block entity at the position if it is of this block's class, else null. */
    default T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return getBlockEntityClass().isInstance(blockEntity) ? getBlockEntityClass().cast(blockEntity) : null;
    }

    /** When the block changes to another block: destroys its smart block entity, then removes the block entity. */
    static void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState) {
        if (state.is(newState.getBlock())) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof SmartBlockEntity smart) {
            smart.destroy();
        }
        level.removeBlockEntity(pos);
    }
}
