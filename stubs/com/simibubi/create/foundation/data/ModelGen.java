// Stand-in for Create's ModelGen: item-builder transforms for block items.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.builders.ItemBuilder;
import com.tterrag.registrate.util.nullness.NonNullFunction;

import net.minecraft.world.item.BlockItem;

public final class ModelGen {
    private ModelGen() {
    }

    /** Builds the block item (its hand-written model needs no generation) and returns to the block builder. */
    public static <I extends BlockItem, P> NonNullFunction<ItemBuilder<I, P>, P> customItemModel() {
        return ItemBuilder::build;
    }
}
