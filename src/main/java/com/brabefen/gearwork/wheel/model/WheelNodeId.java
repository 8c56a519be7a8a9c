/*
 * Identifies a wheel node by its world block position; a null position is rejected.
 */
package com.brabefen.gearwork.wheel.model;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;

public record WheelNodeId(WorldBlockPos pos) {
    public WheelNodeId {
        Objects.requireNonNull(pos, "pos");
    }
}
