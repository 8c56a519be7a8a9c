// Stand-in for Minecraft's VoxelShape: the boxes a block is made of, in block units, which a ray can clip.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private static final Direction[] NEGATIVE_FACES = {Direction.WEST, Direction.DOWN, Direction.NORTH};
    private static final Direction[] POSITIVE_FACES = {Direction.EAST, Direction.UP, Direction.SOUTH};

    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Where the segment from..to first enters this shape placed at pos, with the face entered; null if it misses.
     * A segment starting inside the shape hits at its start, on the face opposite to its direction.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        // A zero-length segment starting inside the shape hits here at its start, on the east
        // face; Minecraft returns null for near-zero segments and puts an inside hit a thousandth
        // of the way along the segment.
        double[] start = {from.x - pos.getX(), from.y - pos.getY(), from.z - pos.getZ()};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double bestT = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        boolean inside = false;
        for (AABB box : boxes) {
            double[] min = {box.minX, box.minY, box.minZ};
            double[] max = {box.maxX, box.maxY, box.maxZ};
            double enter = Double.NEGATIVE_INFINITY;
            double exit = Double.POSITIVE_INFINITY;
            Direction face = null;
            for (int axis = 0; axis < 3 && enter <= exit; axis++) {
                if (delta[axis] == 0.0) {
                    if (start[axis] < min[axis] || start[axis] > max[axis]) {
                        exit = Double.NEGATIVE_INFINITY;
                    }
                    continue;
                }
                double near = ((delta[axis] > 0 ? min[axis] : max[axis]) - start[axis]) / delta[axis];
                double far = ((delta[axis] > 0 ? max[axis] : min[axis]) - start[axis]) / delta[axis];
                if (near > enter) {
                    enter = near;
                    face = delta[axis] > 0 ? NEGATIVE_FACES[axis] : POSITIVE_FACES[axis];
                }
                exit = Math.min(exit, far);
            }
            if (enter > exit || exit < 0.0 || enter > 1.0) {
                continue;
            }
            double t = Math.max(enter, 0.0);
            if (t < bestT) {
                bestT = t;
                inside = enter < 0.0;
                bestFace = inside ? facingAgainst(delta) : face;
            }
        }
        if (bestFace == null) {
            return null;
        }
        Vec3 location = new Vec3(from.x + delta[0] * bestT, from.y + delta[1] * bestT, from.z + delta[2] * bestT);
        return new BlockHitResult(location, bestFace, pos, inside);
    }

    private static Direction facingAgainst(double[] delta) {
        int axis = Math.abs(delta[0]) >= Math.abs(delta[1]) && Math.abs(delta[0]) >= Math.abs(delta[2]) ? 0
                : Math.abs(delta[1]) >= Math.abs(delta[2]) ? 1 : 2;
        return delta[axis] > 0 ? NEGATIVE_FACES[axis] : POSITIVE_FACES[axis];
    }
}
