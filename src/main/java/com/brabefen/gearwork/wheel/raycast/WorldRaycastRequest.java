package com.brabefen.gearwork.wheel.raycast;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Wheel-facing description of a world raycast that needs to be performed against the current
 * dimension and world state.
 *
 * @param dimension the level key used to select the correct dimension raycast path
 * @param fromWorld the world-space ray origin
 * @param toWorld the world-space ray endpoint
 * @param ignoredBodies the bodies that must be filtered out before choosing the first hit
 */
public record WorldRaycastRequest(
        ResourceKey<Level> dimension,
        Vector3d fromWorld,
        Vector3d toWorld,
        Set<BodyId> ignoredBodies
) {
    /**
     * Create the record, copying the given vectors and ignored-body set so later changes to
     * the caller's objects do not affect the request.
     */
    public WorldRaycastRequest {
        // Only the dimension is checked here; the vectors are checked in copy, which throws for
        // null.
        if (dimension == null) {
            throw new IllegalArgumentException("dimension must not be null");
        }
        fromWorld = copy(fromWorld);
        toWorld = copy(toWorld);
        // The copy is immutable and a null set becomes empty, so ignores() can query it without a
        // null check. Set.copyOf throws if the set holds a null element.
        ignoredBodies = ignoredBodies == null ? Set.of() : Set.copyOf(ignoredBodies);
    }

    /**
     * Convenience constructor for requests that ignore at most one body.
     */
    public WorldRaycastRequest(ResourceKey<Level> dimension, Vector3d fromWorld, Vector3d toWorld, BodyId ignoredBody) {
        // A null body means nothing is ignored, since Set.of would throw on a null element.
        this(dimension, fromWorld, toWorld, ignoredBody == null ? Set.of() : Set.of(ignoredBody));
    }

    /**
     * Fill {@code dest} with the request direction {@code toWorld - fromWorld}.
     */
    public Vector3d direction(Vector3d dest) {
        // The result is not normalized; its length equals the ray length.
        return dest.set(toWorld).sub(fromWorld);
    }

    /**
     * @return {@code true} when {@code bodyId} is explicitly ignored by this request
     */
    public boolean ignores(BodyId bodyId) {
        // A null body is never ignored, which avoids a null query against the immutable set.
        return bodyId != null && ignoredBodies.contains(bodyId);
    }

    private static Vector3d copy(Vector3dc value) {
        if (value == null) {
            throw new IllegalArgumentException("raycast vector must not be null");
        }
        return new Vector3d(value);
    }
}
