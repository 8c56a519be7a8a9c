// Stand-in for Catnip's CachedBuffers: hands out a buffer for a partial model, ready to be transformed and drawn.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.level.block.state.BlockState;

public final class CachedBuffers {
    private CachedBuffers() {
    }

    /** A fresh buffer each call, so no transform carries over from an earlier draw. */
    public static SuperByteBuffer partial(PartialModel partial, BlockState state) {
        return new SuperByteBuffer(partial);
    }
}
