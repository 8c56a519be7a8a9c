// Stand-in for Sable's PlotChunkHolder: one chunk of a plot.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PlotChunkHolder {
    private final ServerLevel level;
    private final int chunkX;
    private final int chunkZ;

    PlotChunkHolder(ServerLevel level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** The level chunk holding these blocks, at its position in the level. */
    public LevelChunk getChunk() {
        return level.getChunk(chunkX, chunkZ);
    }
}
