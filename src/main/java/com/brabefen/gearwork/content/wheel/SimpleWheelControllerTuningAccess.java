package com.brabefen.gearwork.content.wheel;

import net.minecraft.core.BlockPos;

/**
 * Duck-typed helper implemented by {@link com.brabefen.gearwork.mixin.SimpleWheelControllerMixin}
 * so per-wheel spring and damping tuning can be pushed into Trackwork's
 * {@code SimpleWheelController}.
 */
public interface SimpleWheelControllerTuningAccess {
    void gearwork$setWheelTuning(BlockPos wheelPos, float springScale, float dampingScale);

    void gearwork$clearWheelTuning(BlockPos wheelPos);
}
