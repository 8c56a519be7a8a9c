package com.brabefen.gearwork.content.track;

import com.brabefen.gearwork.content.common.MountPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The track mount as a plant: its sample as sensors, brake, free spin and enabled as inputs.
 */
public class TrackMountPlantPort extends MountPlantPort<TrackMountBlockEntity> {
    public TrackMountPlantPort(TrackMountBlockEntity blockEntity, EndpointId endpointId) {
        super(blockEntity, endpointId);
    }

    @Override
    public Map<String, Double> sample() {
        TrackMountBlockEntity.PlantSample sample = blockEntity.readPlantSample();
        Map<String, Double> signals = new LinkedHashMap<>();
        signals.put("rpm", sample.rpm());
        signals.put("groundSpeed", sample.groundSpeed());
        signals.put("targetSpeed", sample.targetSpeed());
        signals.put("slip", sample.slip());
        signals.put("load", sample.load());
        signals.put("runLength", sample.runLength());
        signals.put("patchCount", sample.patchCount());
        signals.put("contactRatio", sample.contactRatio());
        signals.put("sideDrift", sample.sideDrift());
        signals.put("scrubVelocity", sample.scrubVelocity());
        signals.put("brake", sample.brake());
        signals.put("grounded", signal(sample.grounded()));
        signals.put("freeSpin", signal(sample.freeSpin()));
        signals.put("enabled", signal(sample.enabled()));
        return signals;
    }

    @Override
    public boolean writeInput(String name, double value, long sequence) {
        switch (name) {
            case "brake" -> blockEntity.writePhysicsBrake(value, sequence);
            case "freeSpin" -> blockEntity.writePhysicsFreeSpin(value != 0.0, sequence);
            case "enabled" -> blockEntity.writePhysicsEnabled(value != 0.0, sequence);
            default -> {
                return false;
            }
        }
        return true;
    }
}
