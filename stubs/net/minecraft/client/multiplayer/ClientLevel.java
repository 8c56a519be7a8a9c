// Stand-in for Minecraft's ClientLevel: the client's copy of a server level, kept up to date by that level.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;

    /** Attaches to the server level and copies the blocks it holds now. */
    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), true);
        this.registryAccess = serverLevel.registryAccess();
        serverLevel.setClientMirror(this);
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
