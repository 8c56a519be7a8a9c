// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and its host use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of()));
    /**
     * Minecraft's stone also has hardness 1.5 and needs the right tool to drop, which this stub
     * leaves out.
     */
    public static final Block STONE =
            register("stone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).explosionResistance(6.0F)));
    public static final Block REDSTONE_BLOCK =
            register("redstone_block", new PoweredBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).explosionResistance(6.0F)));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}
