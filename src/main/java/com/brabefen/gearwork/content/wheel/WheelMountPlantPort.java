package com.brabefen.gearwork.content.wheel;

import com.brabefen.gearwork.content.common.MountPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The wheel mount as a plant: its sample as sensors, steer and brake as inputs.
 */
public class WheelMountPlantPort extends MountPlantPort<WheelMountBlockEntity> {
    public WheelMountPlantPort(WheelMountBlockEntity blockEntity, EndpointId endpointId) {
        super(blockEntity, endpointId);
    }

    @Override
    public Map<String, Double> sample() {
        WheelMountBlockEntity.PlantSample sample = blockEntity.readPlantSample();
        Map<String, Double> signals = new LinkedHashMap<>();
        signals.put("rpm", sample.rpm());
        signals.put("groundSpeed", sample.groundSpeed());
        signals.put("targetSpeed", sample.targetSpeed());
        signals.put("slip", sample.slip());
        signals.put("load", sample.load());
        signals.put("grounded", signal(sample.grounded()));
        return signals;
    }

    @Override
    public boolean writeInput(String name, double value, long sequence) {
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
