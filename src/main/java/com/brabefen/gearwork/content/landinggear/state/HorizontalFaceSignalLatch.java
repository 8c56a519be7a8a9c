/*
 * Tracks which horizontal faces last saw a positive signal as one bit per face in an int mask, so
 * callers can tell a new signal apart from one that is still held. The caller calls initialize
 * once with current signal strengths, then passes each face update to updateAndIsRisingEdge. The
 * mask and the initialized flag round-trip through writeToTag and readFromTag.
 */
package com.brabefen.gearwork.content.landinggear.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

public class HorizontalFaceSignalLatch {

    private int poweredFaceMask;
    private boolean initialized;

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Seeds the mask from present signals, so faces already powered at that moment report no
     * rising edge later.
     */
    public void initialize(ToIntFunction<Direction> signalGetter) {
        int newMask = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (signalGetter.applyAsInt(direction) > 0) {
                newMask |= faceMask(direction);
            }
        }
        this.poweredFaceMask = newMask;
        this.initialized = true;
    }

    /**
     * For example, with a face bit clear, strength 5 returns true and sets it; a second 5 returns
     * false; 0 clears it; a later 3 returns true again.
     */
    public boolean updateAndIsRisingEdge(Direction face, int signalStrength) {
        boolean hasSignal = signalStrength > 0;
        boolean wasPowered = isFacePowered(face);
        setFacePowered(face, hasSignal);
        return hasSignal && !wasPowered;
    }

    public void writeToTag(CompoundTag tag) {
        tag.m_128405_("PoweredFaceMask", poweredFaceMask);
        tag.m_128379_("FaceLatchInitialized", initialized);
    }

    public void readFromTag(CompoundTag tag) {
        this.poweredFaceMask = tag.m_128451_("PoweredFaceMask");
        this.initialized = tag.m_128471_("FaceLatchInitialized");
    }

    private boolean isFacePowered(Direction face) {
        return (poweredFaceMask & faceMask(face)) != 0;
    }

    private void setFacePowered(Direction face, boolean powered) {
        int bit = faceMask(face);
        if (powered) {
            poweredFaceMask |= bit;
            return;
        }
        poweredFaceMask &= ~bit;
    }

    private static int faceMask(Direction face) {
        // Each Direction gets its own bit from the m_122416_ value, so faces never share a bit.
        return 1 << face.m_122416_();
    }
}
