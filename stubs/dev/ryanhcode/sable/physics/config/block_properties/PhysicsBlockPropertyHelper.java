// Stand-in for Sable's PhysicsBlockPropertyHelper: physical properties of blocks.
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.world.level.block.state.BlockState;

public final class PhysicsBlockPropertyHelper {
    /** Sable's default friction coefficient; per-block values come from its data files, of which none are loaded here. */
    private static final double DEFAULT_FRICTION = 1.0;

    private PhysicsBlockPropertyHelper() {
    }

    public static double getFriction(BlockState state) {
        return DEFAULT_FRICTION;
    }
}
