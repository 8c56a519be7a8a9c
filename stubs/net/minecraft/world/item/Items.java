// Stand-in for Minecraft's Items: the vanilla items the host uses.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * Minecraft's air item is an AirItem, not a plain BlockItem as in this stub.
     */
    public static final Item AIR = register(Blocks.AIR);

    private Items() {
    }

    private static Item register(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
    }
}
