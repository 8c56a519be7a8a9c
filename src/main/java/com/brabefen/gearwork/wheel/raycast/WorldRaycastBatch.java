package com.brabefen.gearwork.wheel.raycast;

import java.util.Optional;

import org.joml.Vector3dc;

/**
 * Raycast helper bound to a fixed raycast context.
 *
 * <p>Batches let callers amortize setup work such as normalizing an ignored-body set.
 */
public interface WorldRaycastBatch extends AutoCloseable {
    /**
     * Cast one ray inside this batch context.
     *
     * @param fromWorld the ray origin
     * @param toWorld the ray endpoint
     * @return the first world hit, or an empty optional if nothing was hit
     */
    Optional<WorldRaycastHit> raycast(Vector3dc fromWorld, Vector3dc toWorld);

    /**
     * Closing is a no-op by default, so a batch with nothing to release can be used in
     * try-with-resources without overriding this.
     */
    @Override
    default void close() {
    }
}
