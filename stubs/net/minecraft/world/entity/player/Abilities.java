// Stand-in for Minecraft's Abilities: what a player's game mode allows.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Creative building: placing and installing use up no items. */
    public boolean instabuild;
}
