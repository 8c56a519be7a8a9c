package com.brabefen.gearwork.wheel.raycast;

import java.util.Optional;

/**
 * Small registry holding the currently active world raycast integration service.
 */
public final class WorldRaycastRegistry {
    /**
     * Volatile so a service registered on one thread is seen by readers on other threads without
     * extra locking.
     */
    private static volatile WorldRaycastService service;

    private WorldRaycastRegistry() {
    }

    /**
     * Register or replace the active world raycast service.
     */
    public static void register(WorldRaycastService nextService) {
        // Passing null clears the registration, after which service() returns empty.
        service = nextService;
    }

    /**
     * @return the currently registered world raycast service, if any
     */
    public static Optional<WorldRaycastService> service() {
        return Optional.ofNullable(service);
    }
}
