// Stand-in for Minecraft's ServerPlayer: a player on the server, using blocks through its game mode.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
}
