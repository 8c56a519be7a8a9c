// Stand-in for Minecraft's LevelChunk: one 16x16 column of a level; positions are taken within the column.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos chunkPos;

    public LevelChunk(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(new BlockPos((chunkPos.x << 4) + (pos.getX() & 15), pos.getY(), (chunkPos.z << 4) + (pos.getZ() & 15)));
    }
}
