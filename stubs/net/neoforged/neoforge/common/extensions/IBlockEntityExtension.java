// Stand-in for NeoForge's IBlockEntityExtension: block-entity hooks NeoForge adds (load, chunk unload, client update).
package net.neoforged.neoforge.common.extensions;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface IBlockEntityExtension {
    /** Called when the block entity has been added to a level. */
    default void onLoad() {
    }

    /** Called when the level holding the block entity unloads it (here: when the server stops). */
    default void onChunkUnloaded() {
    }

    /** Applies the server's update tag on the client copy. */
    default void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        ((BlockEntity) this).loadWithComponents(tag, lookupProvider);
    }
}
