/*
 * Routes Cimulink input writes by name to the track mount block entity. Sensors come from the base
 * class reading the block entity's plant sample record.
 */
package com.brabefen.gearwork.content.track;

import com.brabefen.gearwork.content.common.MountPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

/**
 * The track mount as a plant: its plant sample as sensors, brake, free spin and enabled as inputs.
 */
public class TrackMountPlantPort extends MountPlantPort<TrackMountBlockEntity> {
    public TrackMountPlantPort(TrackMountBlockEntity blockEntity, EndpointId endpointId) {
        super(blockEntity, endpointId, TrackMountBlockEntity::readPlantSample);
    }

    @Override
    public boolean writeInput(String name, double value, long sequence) {
        // Names other than the three write nothing and return false. The two flags treat any
        // nonzero value as true, so 0.5 or -1 both count as on. The sequence is passed through
        // unchanged.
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
