/*
 * Block for an oleo landing gear mount that accepts only attachment items supporting the
 * landing-gear role, and hands installing and removing them to its block entity. The item filter
 * and the install and extract hooks override the base mount block, and the hooks' boolean results
 * come straight from the block entity. Outline and collision both use a thin plate along the
 * block's top face.
 */
package com.brabefen.gearwork.content.landinggear;

import com.brabefen.gearwork.content.common.AbstractWheelDeviceMountBlock;
import com.brabefen.gearwork.content.common.WheelMountAttachmentItem;
import com.brabefen.gearwork.content.common.WheelMountRole;
import com.brabefen.gearwork.registry.TracksBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class OleoLandingGearMountBlock extends AbstractWheelDeviceMountBlock<OleoLandingGearMountBlockEntity> {

    public static final String ID = "oleo_landing_gear_mount";
    /**
     * Box coordinates are in sixteenths of a block, so y from 14 to 16 over the full width gives a
     * plate 2/16 thick at the top face.
     */
    private static final VoxelShape TOP_PLATE_SHAPE = Block.box(0.0, 14.0, 0.0, 16.0, 16.0, 16.0);

    public OleoLandingGearMountBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Outline and collision share the same top plate, so the rest of the block space has neither.
     */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return TOP_PLATE_SHAPE;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return TOP_PLATE_SHAPE;
    }

    /**
     * The pattern-matching instanceof rejects items that don't implement WheelMountAttachmentItem
     * before supports is asked, and an attachment that supports only WHEEL is rejected as well.
     */
    @Override
    protected boolean canInstallMountItem(ItemStack stack) {
        return stack.getItem() instanceof WheelMountAttachmentItem attachment
               && attachment.supports(WheelMountRole.LANDING_GEAR);
    }

    @Override
    protected boolean installMountItem(OleoLandingGearMountBlockEntity blockEntity, Player player, ItemStack stack) {
        return blockEntity.installGear(player, stack);
    }

    @Override
    protected boolean extractMountItem(OleoLandingGearMountBlockEntity blockEntity, Player player) {
        return blockEntity.extractGear(player);
    }

    @Override
    public Class<OleoLandingGearMountBlockEntity> getBlockEntityClass() {
        return OleoLandingGearMountBlockEntity.class;
    }

    /**
     * Read from the registry holder on each call rather than cached in a field.
     */
    @Override
    public BlockEntityType<? extends OleoLandingGearMountBlockEntity> getBlockEntityType() {
        return TracksBlockEntities.OLEO_LANDING_GEAR_MOUNT.get();
    }

}
