// Stand-in for Sable's SubLevelContainer: the sub-levels of one server level and the plots that hold their blocks.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/** Plots are squares of {@link #PLOT_SIZE_CHUNKS} chunks laid side by side along x from chunk ({@link #PLOT_ORIGIN_CHUNK}, {@link #PLOT_ORIGIN_CHUNK}). */
public final class SubLevelContainer {
    private static final int PLOT_ORIGIN_CHUNK = 1 << 14;
    private static final int PLOT_SIZE_CHUNKS = 4;
    private static final Map<ServerLevel, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final ServerLevel level;
    /** By plot index, null where a sub-level was removed. */
    private final List<ServerSubLevel> plots = new ArrayList<>();
    private final Map<UUID, ServerSubLevel> byId = new LinkedHashMap<>();

    private SubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    public static SubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.computeIfAbsent(level, SubLevelContainer::new);
    }

    /** A new sub-level with an empty plot of its own, an identity pose, no mass and no motion. */
    public synchronized ServerSubLevel allocateSubLevel() {
        int chunkX = PLOT_ORIGIN_CHUNK + plots.size() * PLOT_SIZE_CHUNKS;
        ServerSubLevel subLevel = new ServerSubLevel(level, UUID.randomUUID(), chunkX, PLOT_ORIGIN_CHUNK, PLOT_SIZE_CHUNKS);
        plots.add(subLevel);
        byId.put(subLevel.getUniqueId(), subLevel);
        return subLevel;
    }

    /** The plot containing chunk ({@code chunkX}, {@code chunkZ}), or null. */
    public synchronized @Nullable LevelPlot getPlot(int chunkX, int chunkZ) {
        int index = Math.floorDiv(chunkX - PLOT_ORIGIN_CHUNK, PLOT_SIZE_CHUNKS);
        if (index < 0 || index >= plots.size() || chunkZ < PLOT_ORIGIN_CHUNK || chunkZ >= PLOT_ORIGIN_CHUNK + PLOT_SIZE_CHUNKS) {
            return null;
        }
        return plots.get(index).getPlot();
    }

    public synchronized @Nullable ServerSubLevel getSubLevel(UUID id) {
        return byId.get(id);
    }

    /** The sub-levels, in allocation order. */
    public synchronized Collection<ServerSubLevel> getAllSubLevels() {
        return List.copyOf(byId.values());
    }
}
