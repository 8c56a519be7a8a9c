// Stand-in for Minecraft's MinecraftServer: the running server with its levels (the overworld here).
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess() {
    };
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    /** Creates the overworld and becomes the current server (until stopServer). */
    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    /** The level of this dimension, or null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** One server tick: every level ticks once. */
    public void tickServer() {
        levels.values().forEach(ServerLevel::tick);
    }

    /** Unloads every level and stops being the current server. */
    public void stopServer() {
        levels.values().forEach(ServerLevel::close);
        ServerLifecycleHooks.handleServerStopped(this);
    }
}
