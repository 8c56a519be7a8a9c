// Stand-in for Create's TagGen: block-builder transforms that add tags.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.builders.BlockBuilder;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;

import net.minecraft.world.level.block.Block;

public final class TagGen {
    private TagGen() {
    }

    /** Tags are data generation, which is not run here, so the builder is left as it is. */
    public static <T extends Block> NonNullUnaryOperator<BlockBuilder<T>> pickaxeOnly() {
        return builder -> builder;
    }
}
