// Stand-in for Synaxis's SableBodyIds: the body id of a Sable sub-level.
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.world.level.Level;

public final class SableBodyIds {
    private SableBodyIds() {
    }

    public static BodyId of(Level level, ServerSubLevel subLevel) {
        return new BodyId(level.dimension(), subLevel.getUniqueId());
    }
}
