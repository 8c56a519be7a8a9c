// Stand-in for Cimulink's plant port: the sensors and actuators of one device that a circuit reads and drives.
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.Map;

/** Signals are doubles; a boolean reads as 1 or 0 and is written as non-zero or zero. */
public interface PlantPort {
    EndpointId endpointId();

    /** The device's current sensor values by name. */
    Map<String, Double> sample();

    /**
     * Writes the actuator input {@code name}; {@code sequence} is the writer's step counter.
     * False when the device has no such input.
     */
    boolean writeInput(String name, double value, long sequence);
}
