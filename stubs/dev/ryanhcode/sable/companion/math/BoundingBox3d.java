// Stand-in for Sable's BoundingBox3d: an axis-aligned box in world coordinates.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    /** The box spanned by two corners in any order. */
    public BoundingBox3d(Vec3 a, Vec3 b) {
        this(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public boolean intersects(BoundingBox3d other) {
        return minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }
}
