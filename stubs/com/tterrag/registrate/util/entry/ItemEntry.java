// Stand-in for Registrate's ItemEntry: a registered item.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemEntry<T extends Item> extends RegistryEntry<Item, T> {
    public ItemEntry(ResourceLocation id, Supplier<T> factory) {
        super(Registries.ITEM, id, factory);
    }
}
