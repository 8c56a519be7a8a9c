// Stand-in for Cimulink's per-level runtime: the plant ports registered in one level, by endpoint id.
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class CimulinkLevelRuntime {
    private final Map<EndpointId, PlantPort> plantPorts = new ConcurrentHashMap<>();

    public void registerPlantPort(PlantPort port) {
        plantPorts.put(port.endpointId(), port);
    }

    /** Replaces the port stored for the same endpoint id. */
    public void refreshPlantPort(PlantPort port) {
        plantPorts.put(port.endpointId(), port);
    }

    public void unregisterPlantPort(EndpointId id) {
        plantPorts.remove(id);
    }

    /** The port a circuit wired to {@code id} reads and writes. */
    public Optional<PlantPort> plantPort(EndpointId id) {
        return Optional.ofNullable(plantPorts.get(id));
    }
}
