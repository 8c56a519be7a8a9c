// Stand-in for Create's AssetLookup: item-model generators for item builders.
package com.simibubi.create.foundation.data;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;

public final class AssetLookup {
    private AssetLookup() {
    }

    /** The item's own model file as written; data generation, which is not run here. */
    public static <T extends Item> Consumer<T> existingItemModel() {
        return item -> {
        };
    }
}
