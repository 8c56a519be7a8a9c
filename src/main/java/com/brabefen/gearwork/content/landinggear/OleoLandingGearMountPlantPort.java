package com.brabefen.gearwork.content.landinggear;

import com.brabefen.gearwork.content.common.MountPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

/**
 * The oleo landing-gear mount as a plant: its plant sample as sensors, steer, brake and the retract
 * trigger as inputs.
 */
public class OleoLandingGearMountPlantPort extends MountPlantPort<OleoLandingGearMountBlockEntity> {
    public OleoLandingGearMountPlantPort(OleoLandingGearMountBlockEntity blockEntity, EndpointId endpointId) {
        super(blockEntity, endpointId, OleoLandingGearMountBlockEntity::readPlantSample);
    }

    @Override
    public boolean writeInput(String name, double value, long sequence) {
        switch (name) {
            case "steer" -> blockEntity.writePhysicsSteer(value, sequence);
            case "brake" -> blockEntity.writePhysicsBrake(value, sequence);
            // Any nonzero value fires the retract trigger.
            case "trigger" -> blockEntity.writePhysicsTrigger(value != 0.0, sequence);
            default -> {
                return false;
            }
        }
        return true;
    }
}
