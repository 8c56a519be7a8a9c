// Stand-in for Synaxis's RedstoneSideMask: a set of block faces a redstone channel reads.
package com.brabefen.synaxis.foundation.redstone;

import net.minecraft.core.Direction;

public record RedstoneSideMask(int bits) {
    public static RedstoneSideMask of(Direction... sides) {
        int bits = 0;
        for (Direction side : sides) {
            bits |= 1 << side.ordinal();
        }
        return new RedstoneSideMask(bits);
    }

    public boolean contains(Direction side) {
        return (bits & 1 << side.ordinal()) != 0;
    }
}
