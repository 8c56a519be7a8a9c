// Stand-in for Registrate's BlockEntry: a registered block.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class BlockEntry<T extends Block> extends RegistryEntry<Block, T> {
    public BlockEntry(ResourceLocation id, Supplier<T> factory) {
        super(Registries.BLOCK, id, factory);
    }

    public ItemStack asStack() {
        return new ItemStack(get());
    }
}
