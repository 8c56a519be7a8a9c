/*
 * Wheel-mount block that accepts and removes tire items. canInstallMountItem only admits
 * attachment items whose role set includes WHEEL, and the install and extract hooks hand the
 * player and stack straight to the block entity's tire methods. The block entity class and
 * registered type are supplied to the generic mount base class.
 */
package com.brabefen.gearwork.content.wheel;

import com.brabefen.gearwork.content.common.AbstractWheelDeviceMountBlock;
import com.brabefen.gearwork.content.common.WheelMountAttachmentItem;
import com.brabefen.gearwork.content.common.WheelMountRole;
import com.brabefen.gearwork.registry.TracksBlockEntities;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class WheelMountBlock extends AbstractWheelDeviceMountBlock<WheelMountBlockEntity> {
    public static final String ID = "wheel_mount";

    public WheelMountBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean canInstallMountItem(ItemStack stack) {
        // Items that are not attachments fail the pattern match and are refused. Attachments that
        // lack the WHEEL role are refused as well.
        return stack.getItem() instanceof WheelMountAttachmentItem attachment
            && attachment.supports(WheelMountRole.WHEEL);
    }

    @Override
    protected boolean installMountItem(WheelMountBlockEntity blockEntity, Player player, ItemStack stack) {
        // The block entity's success flag is returned unchanged, so a refused install reports
        // false to the caller.
        return blockEntity.installTire(player, stack);
    }

    @Override
    protected boolean extractMountItem(WheelMountBlockEntity blockEntity, Player player) {
        return blockEntity.extractTire(player);
    }

    @Override
    public Class<WheelMountBlockEntity> getBlockEntityClass() {
        return WheelMountBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends WheelMountBlockEntity> getBlockEntityType() {
        // The registry entry is resolved on every call, so the block-entity registry must already
        // be populated by then.
        return TracksBlockEntities.WHEEL_MOUNT.get();
    }

}
