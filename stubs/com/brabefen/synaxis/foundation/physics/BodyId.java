// Stand-in for Synaxis's BodyId: identity of a physics body (a sub-level, or a dimension's static ground).
package com.brabefen.synaxis.foundation.physics;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record BodyId(ResourceKey<Level> dimension, UUID id) {
    private static final UUID GROUND = new UUID(0L, 0L);

    public BodyId {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(id, "id");
    }

    public static BodyId ground(ResourceKey<Level> dimension) {
        return new BodyId(dimension, GROUND);
    }

    public boolean isGround() {
        return GROUND.equals(id);
    }
}
