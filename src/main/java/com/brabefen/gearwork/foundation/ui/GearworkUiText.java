/*
 * Builds translatable chat components by prefixing the given key with "gui.gearwork." and passing
 * any format arguments through.
 */
package com.brabefen.gearwork.foundation.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class GearworkUiText {
    private static final String PREFIX = "gui.gearwork.";

    private GearworkUiText() {
    }

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable(PREFIX + key, args);
    }
}
