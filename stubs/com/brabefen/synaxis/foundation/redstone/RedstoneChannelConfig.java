// Stand-in for Synaxis's RedstoneChannelConfig: one redstone input of a slot, mapping signal 0..15 onto min..max.
package com.brabefen.synaxis.foundation.redstone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public final class RedstoneChannelConfig {
    private final SideInput side;

    RedstoneChannelConfig(double min, double max) {
        side = new SideInput(min, max);
    }

    /** Enabled and reading at least one face. */
    public boolean active() {
        return side.enabled && side.mask.bits() != 0;
    }

    public SideInput side() {
        return side;
    }

    /** The strongest signal the neighbours on the masked faces send to {@code pos}, mapped onto min..max. */
    double read(Level level, BlockPos pos) {
        int signal = 0;
        for (Direction face : Direction.values()) {
            if (side.mask.contains(face)) {
                signal = Math.max(signal, level.getSignal(pos.relative(face), face));
            }
        }
        return side.min + (side.max - side.min) * Math.min(signal, 15) / 15.0;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("sides", side.mask.bits());
        tag.putDouble("min", side.min);
        tag.putDouble("max", side.max);
        tag.putBoolean("enabled", side.enabled);
        return tag;
    }

    static RedstoneChannelConfig load(CompoundTag tag) {
        RedstoneChannelConfig channel = new RedstoneChannelConfig(tag.getDouble("min"), tag.getDouble("max"));
        channel.side.mask = new RedstoneSideMask(tag.getInt("sides"));
        channel.side.enabled = tag.getBoolean("enabled");
        return channel;
    }

    /** Input read directly from the faces of the block. */
    public static final class SideInput {
        private RedstoneSideMask mask = new RedstoneSideMask(0);
        private double min;
        private double max;
        private boolean enabled;

        private SideInput(double min, double max) {
            this.min = min;
            this.max = max;
        }

        public void setSideMask(RedstoneSideMask mask) {
            this.mask = mask;
        }

        /** The value at signal 0. */
        public void setMin(double min) {
            this.min = min;
        }

        /** The value at signal 15. */
        public void setMax(double max) {
            this.max = max;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
