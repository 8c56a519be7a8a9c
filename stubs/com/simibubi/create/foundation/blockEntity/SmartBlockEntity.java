// Stand-in for Create's SmartBlockEntity: a block entity with a tick, NBT written one way for saves and one way for clients, and teardown hooks.
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    private boolean initialized;

    protected SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Runs once, on the first tick in a level. */
    public void initialize() {
    }

    /** Called every tick by {@link SmartBlockEntityTicker}. */
    public void tick() {
        if (!initialized && level != null) {
            initialized = true;
            initialize();
        }
    }

    /** {@code clientPacket} is true for the data sent to clients, false for saves. */
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    /** Sends the client data to the clients; only from the server. */
    public void sendData() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        invalidate();
        remove();
    }

    /** The block entity stops being valid (removed or unloaded). */
    public void invalidate() {
    }

    /** The block entity is removed from its level. */
    public void remove() {
    }

    /** The block is broken or replaced; called before the block entity is removed. */
    public void destroy() {
    }
}
