// Stand-in for Cimulink's CimulinkWorldRuntimes: one runtime per server level.
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class CimulinkWorldRuntimes {
    private static final Map<ServerLevel, CimulinkLevelRuntime> RUNTIMES = Collections.synchronizedMap(new WeakHashMap<>());

    private CimulinkWorldRuntimes() {
    }

    public static CimulinkLevelRuntime forLevel(ServerLevel level) {
        return RUNTIMES.computeIfAbsent(level, ignored -> new CimulinkLevelRuntime());
    }
}
