// Stand-in for Synaxis's PhysicsSubstepContext: the bodies of one dimension in one physics substep.
package com.brabefen.synaxis.foundation.physics.event;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class PhysicsSubstepContext {
    private final ResourceKey<Level> dimension;
    private final long sequence;
    private final Map<BodyId, PhysicsBodyView> bodies;
    private final Map<BodyId, ? extends PhysicsForceSink> forces;

    /**
     * @param sequence monotonic substep counter
     * @param forces   the sinks of the bodies that take forces in this substep
     */
    public PhysicsSubstepContext(ResourceKey<Level> dimension, long sequence, Map<BodyId, PhysicsBodyView> bodies,
                                 Map<BodyId, ? extends PhysicsForceSink> forces) {
        this.dimension = dimension;
        this.sequence = sequence;
        this.bodies = bodies;
        this.forces = forces;
    }

    public boolean canApplyForces() {
        return !forces.isEmpty();
    }

    public Iterable<BodyId> bodies() {
        return bodies.keySet();
    }

    public Optional<PhysicsBodyView> body(BodyId id) {
        return Optional.ofNullable(bodies.get(id));
    }

    public Optional<PhysicsForceSink> forces(BodyId id) {
        return Optional.ofNullable(forces.get(id));
    }

    public long sequence() {
        return sequence;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }
}
