package com.brabefen.gearwork.content.common;

import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

/**
 * A mount's block entity as a Cimulink plant under its endpoint id. The block entity builds a new
 * port each server tick; the id stays the same.
 */
public abstract class MountPlantPort<B> implements PlantPort {
    protected final B blockEntity;
    private final EndpointId endpointId;

    protected MountPlantPort(B blockEntity, EndpointId endpointId) {
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    /** Plant signals are numbers: true reads as 1. */
    protected static double signal(boolean value) {
        return value ? 1.0 : 0.0;
    }
}
