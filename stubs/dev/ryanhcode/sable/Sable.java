// Stand-in for Sable's entry point: the helper that finds sub-levels in the world.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public final class Sable {
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();

    private Sable() {
    }

    public static final class ActiveSableCompanion {
        private ActiveSableCompanion() {
        }

        /** The sub-levels of {@code level} whose blocks' world bounds intersect {@code box}. */
        public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3d box) {
            List<SubLevel> found = new ArrayList<>();
            if (level instanceof ServerLevel serverLevel) {
                for (ServerSubLevel subLevel : SubLevelContainer.getContainer(serverLevel).getAllSubLevels()) {
                    BoundingBox3d bounds = worldBounds(subLevel);
                    if (bounds != null && bounds.intersects(box)) {
                        found.add(subLevel);
                    }
                }
            }
            return found;
        }

        /** The world box around the eight corners of the plot's blocks, or null when the plot holds none. */
        private static BoundingBox3d worldBounds(ServerSubLevel subLevel) {
            BoundingBox3ic plot = subLevel.getPlot().getBoundingBox();
            if (plot.minX() > plot.maxX() || plot.minY() > plot.maxY() || plot.minZ() > plot.maxZ()) {
                return null;
            }
            Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
            Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
            Vector3d corner = new Vector3d();
            for (int i = 0; i < 8; i++) {
                corner.set((i & 1) == 0 ? plot.minX() : plot.maxX() + 1,
                        (i & 2) == 0 ? plot.minY() : plot.maxY() + 1,
                        (i & 4) == 0 ? plot.minZ() : plot.maxZ() + 1);
                subLevel.logicalPose().transformPosition(corner, corner);
                min.min(corner);
                max.max(corner);
            }
            return new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z);
        }
    }
}
