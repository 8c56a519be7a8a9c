package com.brabefen.gearwork.wheel.raycast;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * Runtime-facing world raycast capability used by wheel probes.
 *
 * <p>Implementations translate this interface into concrete vanilla or physics raycast calls.
 */
public interface WorldRaycastService {
    /**
     * Raycast once against the world described by {@code request}.
     *
     * @param request the wheel-facing request payload
     * @return the first hit after applying the request filtering, if any
     */
    Optional<WorldRaycastHit> raycast(WorldRaycastRequest request);

    /**
     * Create a batch helper scoped to {@code dimension}.
     *
     * <p>The default implementation simply wraps {@link #raycast(WorldRaycastRequest)} and is
     * sufficient for services without a cheaper batched backend path.
     *
     * @param dimension the dimension the batch should target
     * @param ignoredBodies the bodies that should be ignored for every ray cast through the batch
     * @return a raycast helper bound to the dimension and ignored bodies
     */
    default WorldRaycastBatch beginBatch(ResourceKey<Level> dimension, Set<BodyId> ignoredBodies) {
        // The set is copied once here and reused for every ray, instead of being copied per
        // request.
        Set<BodyId> ignored = ignoredBodies == null ? Set.of() : Set.copyOf(ignoredBodies);
        // The vectors are copied because the batch accepts read-only views while the request takes
        // mutable vectors. The request constructor copies them again, and it throws if the
        // dimension or either endpoint is null.
        return (fromWorld, toWorld) -> raycast(new WorldRaycastRequest(
                dimension,
                new Vector3d(fromWorld),
                new Vector3d(toWorld),
                ignored
        ));
    }
}
