// Stand-in for Minecraft's ClipContext: a ray through blocks and which block shapes it hits.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final CollisionContext collisionContext;

    /** Blocks are hit by their collision shape (only COLLIDER exists), fluids never (only NONE exists). */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        // From and to are dropped here; Minecraft keeps both.
        this.collisionContext = collisionContext;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getCollisionShape(level, pos, collisionContext);
    }

    public enum Block {
        COLLIDER
    }

    public enum Fluid {
        NONE
    }
}
