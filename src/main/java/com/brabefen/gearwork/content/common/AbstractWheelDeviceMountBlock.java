package com.brabefen.gearwork.content.common;

import com.brabefen.synaxis.foundation.blockentity.NetworkedSplitShaftBlockEntity;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A mount on a shaft along its facing axis that holds one device item: a use with an accepted
 * item installs it, a use with an empty hand takes it back out.
 */
public abstract class AbstractWheelDeviceMountBlock<T extends NetworkedSplitShaftBlockEntity>
        extends HorizontalKineticBlock implements IBE<T> {

    protected AbstractWheelDeviceMountBlock(Properties properties) {
        super(properties);
    }

    /**
     * False leaves the use to the default block interaction, so the mount never sees items it does
     * not accept.
     */
    protected abstract boolean canInstallMountItem(ItemStack stack);

    /**
     * Called on the server only, with a block entity that exists; true means the item went in.
     */
    protected abstract boolean installMountItem(T blockEntity, Player player, ItemStack stack);

    /**
     * Called on the server only; false turns the use into a PASS.
     */
    protected abstract boolean extractMountItem(T blockEntity, Player player);

    /**
     * The axle runs along the facing, so both shaft faces sit on that axis.
     */
    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(HORIZONTAL_FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Both faces on the axle's axis connect, the front and the back alike.
        return face.getAxis() == getRotationAxis(state);
    }

    /**
     * Items the mount does not accept go on to the default interaction. Installing changes server
     * state only; the held stack is passed as is, since the block entity shrinks it itself.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        if (!canInstallMountItem(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client reports success without touching state; only the server installs.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        T blockEntity = getBlockEntity(level, pos);
        // A missing block entity or a refused install gives FAIL, which ends the use instead of
        // passing it on.
        return blockEntity != null && installMountItem(blockEntity, player, stack)
                ? ItemInteractionResult.SUCCESS
                : ItemInteractionResult.FAIL;
    }

    /**
     * Only an empty main hand takes the mounted item out; an item the mount refused passes.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the main hand is checked, whichever hand the use came from.
        if (!player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        T blockEntity = getBlockEntity(level, pos);
        // With nothing to take out, the use passes rather than failing.
        return blockEntity != null && extractMountItem(blockEntity, player) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
