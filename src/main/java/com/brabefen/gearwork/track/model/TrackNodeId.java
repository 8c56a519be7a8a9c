/*
 * Identifies a track node by its world block position, which must not be null.
 */
package com.brabefen.gearwork.track.model;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;

public record TrackNodeId(WorldBlockPos pos) {
    public TrackNodeId {
        Objects.requireNonNull(pos, "pos");
    }
}
