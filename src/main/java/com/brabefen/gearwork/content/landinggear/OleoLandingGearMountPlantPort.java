package com.brabefen.gearwork.content.landinggear;

import com.brabefen.gearwork.content.common.MountPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The oleo landing-gear mount as a plant: its sample as sensors, steer, brake and the retract
 * trigger as inputs.
 */
public class OleoLandingGearMountPlantPort extends MountPlantPort<OleoLandingGearMountBlockEntity> {
    public OleoLandingGearMountPlantPort(OleoLandingGearMountBlockEntity blockEntity, EndpointId endpointId) {
        super(blockEntity, endpointId);
    }

    @Override
    public Map<String, Double> sample() {
        OleoLandingGearMountBlockEntity.PlantSample sample = blockEntity.readPlantSample();
        Map<String, Double> signals = new LinkedHashMap<>();
        signals.put("rpm", sample.rpm());
        signals.put("groundSpeed", sample.groundSpeed());
        signals.put("targetSpeed", sample.targetSpeed());
        signals.put("slip", sample.slip());
        signals.put("load", sample.load());
        signals.put("progress", sample.progress());
        signals.put("grounded", signal(sample.grounded()));
        signals.put("deployed", signal(sample.deployed()));
        signals.put("targetRetracted", signal(sample.targetRetracted()));
        signals.put("moving", signal(sample.moving()));
        return signals;
    }

    @Override
    public boolean writeInput(String name, double value, long sequence) {
        switch (name) {
            case "steer" -> blockEntity.writePhysicsSteer(value, sequence);
            case "brake" -> blockEntity.writePhysicsBrake(value, sequence);
            case "trigger" -> blockEntity.writePhysicsTrigger(value != 0.0, sequence);
            default -> {
                return false;
            }
        }
        return true;
    }
}
