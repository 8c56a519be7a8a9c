// Stand-in for Minecraft's Level: a world of one dimension holding block states and block entities, ticking them.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    /** Every position not in here holds air. */
    protected final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract RegistryAccess registryAccess();

    public long getGameTime() {
        return gameTime;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blockStates.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public int getHeight() {
        // The height and minimum are fixed here; Minecraft takes them from the dimension type.
        return 384;
    }

    @Override
    public int getMinBuildHeight() {
        return -64;
    }

    /** The positions holding something other than air (read by Sable's plots). */
    public Set<BlockPos> getNonAirPositions() {
        return Collections.unmodifiableSet(blockStates.keySet());
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // This gives a new LevelChunk on every call; Minecraft returns the loaded chunk.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /**
     * Replaces the state at pos. On the server the old state's onRemove runs (which drops the block entity when
     * the block changes); a new block entity is made through the block when the new state needs one.
     * Flags: {@link Block#UPDATE_CLIENTS} sends the change to the client copy, {@link Block#UPDATE_NEIGHBORS}
     * tells the six neighbours. Returns false when the state was already there.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Any position is stored here; Minecraft returns false outside the build height.
        BlockPos at = pos.immutable();
        BlockState oldState = getBlockState(at);
        if (oldState == state) {
            return false;
        }
        if (state.isAir()) {
            blockStates.remove(at);
        } else {
            blockStates.put(at, state);
        }
        if (!isClientSide) {
            oldState.onRemove(this, at, state, false);
        } else if (!oldState.is(state.getBlock())) {
            removeBlockEntity(at);
        }
        // The new state's onPlace never runs here, unlike Minecraft.
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = getBlockEntity(at);
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
                if (blockEntity != null) {
                    setBlockEntity(blockEntity);
                }
            } else {
                blockEntity.setBlockState(state);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(at, oldState, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = at.relative(direction);
                getBlockState(neighbor).handleNeighborChanged(this, neighbor, oldState.getBlock(), at, false);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // This always sets air and ignores isMoving; Minecraft leaves the fluid's block.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Puts the block entity at its position in this level (replacing and removing any other) and calls onLoad. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) {
            blockEntity.setRemoved();
        }
    }

    /** Tells whoever shows this level that the block at pos changed; nothing shows a level by default. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The signal the block at pos gives the neighbour at pos.relative(direction.getOpposite()). */
    public int getSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    /** One game tick: game time advances by one, then each block entity runs its block's ticker. */
    public void tick() {
        gameTime++;
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            if (!blockEntity.isRemoved()) {
                tickBlockEntity(blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = getBlockState(blockEntity.getBlockPos());
        if (state.getBlock() instanceof EntityBlock block && blockEntity.getType().isValid(state)) {
            BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
            if (ticker != null) {
                ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }
}
