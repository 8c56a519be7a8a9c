// Stand-in for Synaxis's SynaxisCodecs: codecs of Synaxis's own payload types.
package com.brabefen.synaxis.foundation.state;

import com.brabefen.synaxis.foundation.ui.Unit;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

public final class SynaxisCodecs {
    /** Encodes as an empty map; anything decodes to the one value. */
    public static final Codec<Unit> UNIT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Unit input) {
            return DataResult.success(ops.createMap(Map.of()));
        }

        @Override
        public <T> DataResult<Unit> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(Unit.INSTANCE);
        }
    };

    private SynaxisCodecs() {
    }
}
