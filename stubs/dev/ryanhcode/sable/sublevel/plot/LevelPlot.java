// Stand-in for Sable's LevelPlot: the square of chunks in a level where one sub-level's blocks are kept.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public final class LevelPlot {
    private final SubLevel subLevel;
    private final ServerLevel level;
    private final int chunkX;
    private final int chunkZ;
    private final int sizeChunks;

    /** The plot of {@code subLevel}: {@code sizeChunks} by {@code sizeChunks} chunks from chunk ({@code chunkX}, {@code chunkZ}). */
    public LevelPlot(SubLevel subLevel, ServerLevel level, int chunkX, int chunkZ, int sizeChunks) {
        this.subLevel = subLevel;
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.sizeChunks = sizeChunks;
    }

    /** The sub-level the plot belongs to. */
    public @Nullable SubLevel getSubLevel() {
        return subLevel;
    }

    /** The middle of the plot at height 0, a place to start building the sub-level. */
    public BlockPos getCenterBlock() {
        return new BlockPos((chunkX << 4) + sizeChunks * 8, 0, (chunkZ << 4) + sizeChunks * 8);
    }

    /** The inclusive bounds of the blocks in the plot; empty (min above max) when it holds none. */
    public BoundingBox3ic getBoundingBox() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : level.getNonAirPositions()) {
            if (holds(toLocal(new ChunkPos(pos)))) {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
        }
        return new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** A chunk position of the level to one relative to the plot's first chunk. */
    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x - chunkX, global.z - chunkZ);
    }

    /** The plot's chunk at a position relative to its first chunk; null outside the plot. */
    public @Nullable PlotChunkHolder getChunkHolder(ChunkPos local) {
        return holds(local) ? new PlotChunkHolder(level, chunkX + local.x, chunkZ + local.z) : null;
    }

    private boolean holds(ChunkPos local) {
        return local.x >= 0 && local.z >= 0 && local.x < sizeChunks && local.z < sizeChunks;
    }
}
