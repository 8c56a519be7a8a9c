// Stand-in for Synaxis's RedstoneGroupPolicy: how a slot combines the values of its active channels.
package com.brabefen.synaxis.foundation.redstone;

import java.util.stream.DoubleStream;

public enum RedstoneGroupPolicy {
    /** The sum of the channel values. */
    SUM;

    public double combine(DoubleStream values) {
        return values.sum();
    }
}
