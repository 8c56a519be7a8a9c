// Stand-in for Synaxis's RedstoneSlot: a value a block entity takes from redstone, fed by channels.
package com.brabefen.synaxis.foundation.redstone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class RedstoneSlot {
    private final String id;
    private final DoubleConsumer setter;
    private final List<RedstoneChannelConfig> channels = new ArrayList<>();
    private double suggestedMin = 0.0;
    private double suggestedMax = 1.0;
    private RedstoneGroupPolicy policy = RedstoneGroupPolicy.SUM;
    /** The value last handed to the setter; null while no channel is active. */
    private Double lastValue;

    RedstoneSlot(String id, DoubleConsumer setter) {
        this.id = id;
        this.setter = setter;
    }

    /** The slot's name on the configuration screen, which the stand-in does not have. */
    public RedstoneSlot label(Component label) {
        return this;
    }

    /** The min and max of channels added later. */
    public RedstoneSlot suggestedRange(double min, double max) {
        suggestedMin = min;
        suggestedMax = max;
        return this;
    }

    public RedstoneSlot policy(RedstoneGroupPolicy policy) {
        this.policy = policy;
        return this;
    }

    public String id() {
        return id;
    }

    public List<RedstoneChannelConfig> channels() {
        return Collections.unmodifiableList(channels);
    }

    /** Appends a disabled channel over the suggested range. */
    public RedstoneChannelConfig addChannel() {
        RedstoneChannelConfig channel = new RedstoneChannelConfig(suggestedMin, suggestedMax);
        channels.add(channel);
        return channel;
    }

    /** Combines the active channels and hands the result to the setter when it changed, or always when {@code force}. */
    void update(Level level, BlockPos pos, boolean force) {
        List<RedstoneChannelConfig> active = channels.stream().filter(RedstoneChannelConfig::active).toList();
        if (active.isEmpty()) {
            lastValue = null;
            return;
        }
        double value = policy.combine(active.stream().mapToDouble(channel -> channel.read(level, pos)));
        if (force || lastValue == null || lastValue != value) {
            lastValue = value;
            setter.accept(value);
        }
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        channels.forEach(channel -> list.add(channel.save()));
        tag.put("channels", list);
        if (lastValue != null) {
            tag.putDouble("last", lastValue);
        }
        return tag;
    }

    void load(CompoundTag tag) {
        channels.clear();
        ListTag list = tag.getList("channels", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            channels.add(RedstoneChannelConfig.load(list.getCompound(i)));
        }
        lastValue = tag.contains("last") ? tag.getDouble("last") : null;
    }
}
