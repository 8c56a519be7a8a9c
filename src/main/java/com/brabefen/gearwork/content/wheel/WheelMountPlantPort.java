/*
 * Routes the wheel mount's Cimulink inputs to its block entity. Sensors come from its plant sample
 * through the base class.
 */
package com.brabefen.gearwork.content.wheel;

import com.brabefen.gearwork.content.common.MountPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

/**
 * The wheel mount as a plant: its plant sample as sensors, steer and brake as inputs.
 */
public class WheelMountPlantPort extends MountPlantPort<WheelMountBlockEntity> {
    public WheelMountPlantPort(WheelMountBlockEntity blockEntity, EndpointId endpointId) {
        super(blockEntity, endpointId, WheelMountBlockEntity::readPlantSample);
    }

    @Override
    public boolean writeInput(String name, double value, long sequence) {
        // Both inputs pass the raw double on with its sequence. Any other name, such as the
        // landing gear's "trigger", returns false.
        switch (name) {
            case "steer" -> blockEntity.writePhysicsSteer(value, sequence);
            case "brake" -> blockEntity.writePhysicsBrake(value, sequence);
            default -> {
                return false;
            }
        }
        return true;
    }
}
