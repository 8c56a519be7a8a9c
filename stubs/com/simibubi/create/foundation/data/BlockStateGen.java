// Stand-in for Create's BlockStateGen: block-state generators for block builders.
package com.simibubi.create.foundation.data;

import java.util.function.Consumer;

import net.minecraft.world.level.block.Block;

public final class BlockStateGen {
    private BlockStateGen() {
    }

    /** One model turned by the horizontal facing; data generation, which is not run here. */
    public static <T extends Block> Consumer<T> horizontalBlockProvider(boolean uvLock) {
        return block -> {
        };
    }
}
