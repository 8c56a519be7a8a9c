// Stand-in for Minecraft's Screen: a client screen with its title; nothing is drawn here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    /**
     * The title is dropped here; Minecraft's Screen keeps it.
     */
    protected Screen(Component title) {
    }
}
