/*
 * A time-limited claim that a wheel node is present on a body. It carries the node state, the tick
 * when it was last renewed and an optional live source of control intent. Leases are immutable, so
 * renewing one means building a new lease and upserting it.
 */
package com.brabefen.gearwork.wheel.attachment;

import com.brabefen.gearwork.wheel.model.WheelIntent;
import com.brabefen.gearwork.wheel.model.WheelNodeId;
import com.brabefen.gearwork.wheel.model.WheelNodeState;

import java.util.function.Supplier;

public final class WheelLease {
    private final WheelNodeId nodeId;
    private final WheelNodeState state;
    private final long lastGameTick;
    private final long expiresAtGameTick;
    private final Supplier<WheelIntent> liveIntent;

    public WheelLease(WheelNodeId nodeId, WheelNodeState state, long lastGameTick, long ttlTicks) {
        this(nodeId, state, lastGameTick, ttlTicks, null);
    }

    public WheelLease(WheelNodeId nodeId, WheelNodeState state, long lastGameTick, long ttlTicks, Supplier<WheelIntent> liveIntent) {
        this.nodeId = nodeId;
        this.state = state;
        this.lastGameTick = lastGameTick;
        // The TTL is raised to at least 1. With lastGameTick 10 and ttl 0, the lease expires at 11
        // and counts as expired only from tick 12, because expired uses a strict greater-than.
        this.expiresAtGameTick = lastGameTick + Math.max(1L, ttlTicks);
        this.liveIntent = liveIntent;
    }

    public WheelNodeId nodeId() {
        return nodeId;
    }

    public WheelNodeState state() {
        return state;
    }

    public long lastGameTick() {
        return lastGameTick;
    }

    public boolean expired(long gameTick) {
        return gameTick > expiresAtGameTick;
    }

    /**
     * The live supplier wins when it exists and returns non-null. Otherwise the stored redstone
     * intent is used, which WheelNodeState never leaves null.
     */
    public WheelIntent resolveIntent() {
        WheelIntent intent = liveIntent == null ? null : liveIntent.get();
        return intent == null ? state.redstoneIntent() : intent;
    }
}
