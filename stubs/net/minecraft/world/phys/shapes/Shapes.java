// Stand-in for Minecraft's Shapes: the common block shapes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A box in block units (0..1). */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Reversed bounds are swapped into order by AABB here; Minecraft throws.
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }
}
