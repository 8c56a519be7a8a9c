/*
 * Binds the generic wheel-device mount to tracks. The base block's use handlers first ask
 * canInstallMountItem, then pass the block entity to installTrack or extractTrack. The IBE methods
 * name which block entity class and type that lookup returns.
 */
package com.brabefen.gearwork.content.track;

import com.brabefen.gearwork.content.common.AbstractWheelDeviceMountBlock;
import com.brabefen.gearwork.registry.TracksBlockEntities;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Mount for one track; accepts only track items.
 */
public class TrackMountBlock extends AbstractWheelDeviceMountBlock<TrackMountBlockEntity> {
    public static final String ID = "track_mount";

    public TrackMountBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean canInstallMountItem(ItemStack stack) {
        // Only TrackItem instances pass; any other item makes the base handler fall through to the
        // default block interaction.
        return stack.getItem() instanceof TrackItem;
    }

    @Override
    protected boolean installMountItem(TrackMountBlockEntity blockEntity, Player player, ItemStack stack) {
        // A false result from installTrack makes the base useItemOn answer FAIL.
        return blockEntity.installTrack(player, stack);
    }

    @Override
    protected boolean extractMountItem(TrackMountBlockEntity blockEntity, Player player) {
        // A false result from extractTrack makes the base useWithoutItem answer PASS.
        return blockEntity.extractTrack(player);
    }

    @Override
    public Class<TrackMountBlockEntity> getBlockEntityClass() {
        return TrackMountBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TrackMountBlockEntity> getBlockEntityType() {
        return TracksBlockEntities.TRACK_MOUNT.get();
    }
}
