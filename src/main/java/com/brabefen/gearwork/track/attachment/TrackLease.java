/*
 * Snapshot of a track node's state, stamped with the game tick it was taken at and valid for a
 * fixed span of ticks. An optional supplier can override the stored redstone intent whenever it
 * yields a value.
 */
package com.brabefen.gearwork.track.attachment;

import com.brabefen.gearwork.track.model.TrackIntent;
import com.brabefen.gearwork.track.model.TrackNodeId;
import com.brabefen.gearwork.track.model.TrackNodeState;

import java.util.function.Supplier;

public final class TrackLease {
    private final TrackNodeId nodeId;
    private final TrackNodeState state;
    private final long lastGameTick;
    private final long expiresAtGameTick;
    private final Supplier<TrackIntent> liveIntent;

    public TrackLease(
            TrackNodeId nodeId,
            TrackNodeState state,
            long lastGameTick,
            long ttlTicks,
            Supplier<TrackIntent> liveIntent
    ) {
        this.nodeId = nodeId;
        this.state = state;
        this.lastGameTick = lastGameTick;
        // A ttl below 1 is raised to 1: lastGameTick 100 with ttl 0 gives expiry tick 101.
        this.expiresAtGameTick = lastGameTick + Math.max(1L, ttlTicks);
        this.liveIntent = liveIntent;
    }

    public TrackNodeId nodeId() {
        return this.nodeId;
    }

    public TrackNodeState state() {
        return this.state;
    }

    public long lastGameTick() {
        return this.lastGameTick;
    }

    public boolean expired(long gameTick) {
        // The expiry tick itself still counts as live: with expiry 101, tick 101 is not expired
        // and tick 102 is.
        return gameTick > this.expiresAtGameTick;
    }

    public TrackIntent resolveIntent() {
        // The supplier runs on every call. A null supplier or a null result falls back to the
        // state's redstone intent.
        TrackIntent intent = this.liveIntent == null ? null : this.liveIntent.get();
        return intent == null ? this.state.redstoneIntent() : intent;
    }
}
