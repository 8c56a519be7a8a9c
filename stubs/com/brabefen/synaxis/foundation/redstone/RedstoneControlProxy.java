// Stand-in for Synaxis's RedstoneControlProxy: the redstone slots of a block entity, read from its neighbours each server tick.
package com.brabefen.synaxis.foundation.redstone;

import com.brabefen.synaxis.foundation.state.StateKey;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class RedstoneControlProxy {
    private final BlockEntity owner;
    private final List<RedstoneSlot> slots;

    private RedstoneControlProxy(BlockEntity owner, List<RedstoneSlot> slots) {
        this.owner = owner;
        this.slots = List.copyOf(slots);
    }

    /** In declaration order. */
    public List<RedstoneSlot> slots() {
        return slots;
    }

    /** Reads every slot's channels now and hands each slot with an active channel its value. */
    public void refreshDirectInputs() {
        update(true);
    }

    /** Called each server tick: hands a slot its value when it changed. */
    public void tick() {
        update(false);
    }

    private void update(boolean force) {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        slots.forEach(slot -> slot.update(level, owner.getBlockPos(), force));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        slots.forEach(slot -> tag.put(slot.id(), slot.save()));
        return tag;
    }

    public void load(CompoundTag tag) {
        slots.stream().filter(slot -> tag.contains(slot.id())).forEach(slot -> slot.load(tag.getCompound(slot.id())));
    }

    public static final class Builder {
        private final List<RedstoneSlot> slots = new ArrayList<>();

        /** A slot feeding {@code setter}; {@code key} names the state field it drives. */
        public RedstoneSlot doubleSlot(String id, StateKey<Double> key, DoubleConsumer setter) {
            RedstoneSlot slot = new RedstoneSlot(id, setter);
            slots.add(slot);
            return slot;
        }

        public RedstoneControlProxy build(BlockEntity owner) {
            return new RedstoneControlProxy(owner, slots);
        }
    }
}
