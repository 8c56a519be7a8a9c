package com.brabefen.gearwork.content.common;

import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.lang.reflect.RecordComponent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A mount's block entity as a Cimulink plant under its endpoint id. The block entity builds a new
 * port each server tick; the id stays the same. Its sensors are the components of the block
 * entity's plant sample, by name and in order; true reads as 1.
 */
public abstract class MountPlantPort<B> implements PlantPort {
    protected final B blockEntity;
    private final EndpointId endpointId;
    private final Function<B, ? extends Record> sampler;

    protected MountPlantPort(B blockEntity, EndpointId endpointId, Function<B, ? extends Record> sampler) {
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
        this.sampler = sampler;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    @Override
    public Map<String, Double> sample() {
        // A fresh sample is taken on every call.
        Record sample = sampler.apply(blockEntity);
        Map<String, Double> signals = new LinkedHashMap<>();
        // Record components come back in declaration order, and the LinkedHashMap keeps that order
        // for the sensors.
        for (RecordComponent component : sample.getClass().getRecordComponents()) {
            Object value;
            try {
                value = component.getAccessor().invoke(sample);
            } catch (ReflectiveOperationException e) {
                // sample() declares no checked exceptions, so an accessor failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            // Every other component has to be a Number; any other type, or a null, throws here.
            signals.put(component.getName(), value instanceof Boolean flag ? (flag ? 1.0 : 0.0) : ((Number) value).doubleValue());
        }
        return signals;
    }
}
