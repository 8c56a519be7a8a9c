// Stand-in for Minecraft's ServerLevel: the server's level of one dimension, optionally copied to a client level.
package net.minecraft.server.level;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private ClientLevel clientMirror;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    /** Makes mirror the client copy of this level (null detaches) and sends it every block present now. */
    public void setClientMirror(ClientLevel mirror) {
        this.clientMirror = mirror;
        blockStates.forEach((pos, state) -> sendBlockUpdated(pos, Blocks.AIR.defaultBlockState(), state, Block.UPDATE_CLIENTS));
    }

    /** Copies the current state at pos to the client level and hands it the block entity's update tag. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (clientMirror == null) {
            return;
        }
        // The state is copied straight into the client level; Minecraft instead queues a packet
        // for the players tracking the chunk.
        clientMirror.setBlock(pos, getBlockState(pos), 0);
        BlockEntity blockEntity = getBlockEntity(pos);
        BlockEntity clientBlockEntity = clientMirror.getBlockEntity(pos);
        if (blockEntity != null && clientBlockEntity != null) {
            clientBlockEntity.handleUpdateTag(blockEntity.getUpdateTag(registryAccess()), registryAccess());
        }
    }

    /** Unloads the level: every block entity hears onChunkUnloaded. */
    public void close() {
        blockEntities.values().forEach(BlockEntity::onChunkUnloaded);
    }
}
