// Stand-in for Synaxis's NetworkedSplitShaftBlockEntity: a split-shaft block entity with declared state, commands, redstone slots and a screen description.
package com.brabefen.synaxis.foundation.blockentity;

import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.mojang.serialization.DynamicOps;
import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The definitions are made on first use after construction, never from this constructor. Persistent
 * fields and the redstone channels are saved with the block entity; synced fields travel in its update
 * tag and are applied on the client through their setters.
 */
public abstract class NetworkedSplitShaftBlockEntity extends SplitShaftBlockEntity {
    private static final String STATE_TAG = "SynaxisState";
    private static final String REDSTONE_TAG = "SynaxisRedstone";

    private StateSchema schema;
    private CommandRegistry commands;
    private RedstoneControlProxy redstone;
    private UiSchema ui;
    private final Set<StateKey<?>> pendingSync = new LinkedHashSet<>();
    private final Map<StateKey<?>, Long> lastSent = new HashMap<>();
    private boolean inServerTick;

    protected NetworkedSplitShaftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract void defineState(StateSchema.Builder builder);

    protected abstract void defineCommands(CommandRegistry commands);

    protected abstract void defineRedstone(RedstoneControlProxy.Builder redstone);

    protected abstract void defineUi(UiSchema.Builder ui);

    protected abstract void serverTick();

    protected abstract void clientTick();

    private void define() {
        if (schema != null) {
            return;
        }
        StateSchema.Builder state = new StateSchema.Builder();
        defineState(state);
        schema = state.build();
        commands = new CommandRegistry(schema, this::markStateDirty);
        defineCommands(commands);
        RedstoneControlProxy.Builder slots = new RedstoneControlProxy.Builder();
        defineRedstone(slots);
        redstone = slots.build(this);
        UiSchema.Builder screen = new UiSchema.Builder();
        defineUi(screen);
        ui = screen.build();
    }

    /** On the server: reads redstone, runs {@link #serverTick()}, then sends the fields changed during it. */
    @Override
    public void tick() {
        super.tick();
        define();
        if (level.isClientSide) {
            clientTick();
            return;
        }
        inServerTick = true;
        try {
            redstone.tick();
            serverTick();
        } finally {
            inServerTick = false;
        }
        flushSync();
    }

    /** Validates {@code value} and sets it through the field's setter, then persists and syncs the field. */
    protected <T> boolean setState(StateKey<T> key, T value) {
        define();
        StateSchema.Field<T> field = schema.field(key);
        if (field == null || !field.set(value)) {
            return false;
        }
        markStateDirty(key);
        return true;
    }

    /** The field's backing value changed: persist it and sync it now, or after the server tick when inside one. */
    protected void markStateDirty(StateKey<?> key) {
        queueDirty(key);
        if (!inServerTick) {
            flushSync();
        }
    }

    /** Like {@link #markStateDirty}, but the sync waits for the end of the next server tick. Undeclared keys are ignored. */
    protected void queueDirty(StateKey<?> key) {
        define();
        StateSchema.Field<?> field = schema.field(key);
        if (field == null) {
            return;
        }
        if (field.isPersistent()) {
            setChanged();
        }
        if (field.isSynced()) {
            pendingSync.add(key);
        }
    }

    /** Sends the block entity to clients when a pending field is past its throttle; the others stay pending. */
    private void flushSync() {
        if (pendingSync.isEmpty() || level == null || level.isClientSide) {
            return;
        }
        long now = level.getGameTime();
        boolean due = pendingSync.stream().anyMatch(key -> {
            Long sent = lastSent.get(key);
            return sent == null || now - sent >= schema.field(key).throttleTicks();
        });
        if (!due) {
            return;
        }
        pendingSync.forEach(key -> lastSent.put(key, now));
        pendingSync.clear();
        sendData();
    }

    /**
     * Runs a command as a client's screen sends it: {@code payload} is the value encoded with the command's
     * codec, or null for an action. False on the client, for an unknown command, an undecodable payload,
     * a field that is not editable or a value its validator refuses.
     */
    public boolean dispatchCommand(ResourceLocation commandId, @Nullable Tag payload, @Nullable Player sender) {
        if (level == null || level.isClientSide) {
            return false;
        }
        define();
        return commands.dispatch(commandId, payload, ops(level.registryAccess()), sender);
    }

    /** The field's current value, as the config screen shows it; null for a key this block entity does not declare. */
    public <T> T getState(StateKey<T> key) {
        define();
        StateSchema.Field<T> field = schema.field(key);
        return field == null ? null : field.get();
    }

    public RedstoneControlProxy redstone() {
        define();
        return redstone;
    }

    public UiSchema uiSchema() {
        define();
        return ui;
    }

    public Optional<BodyId> physicsBodyId() {
        return level == null ? Optional.empty() : SynaxisPhysics.bodyAt(level, getBlockPos());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        define();
        CompoundTag state = new CompoundTag();
        schema.save(state, ops(registries), clientPacket ? StateSchema.Field::isSynced : StateSchema.Field::isPersistent);
        tag.put(STATE_TAG, state);
        if (!clientPacket) {
            tag.put(REDSTONE_TAG, redstone.save());
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        define();
        schema.load(tag.getCompound(STATE_TAG), ops(registries), clientPacket ? StateSchema.Field::isSynced : StateSchema.Field::isPersistent);
        if (!clientPacket) {
            redstone.load(tag.getCompound(REDSTONE_TAG));
        }
    }

    private static DynamicOps<Tag> ops(HolderLookup.Provider registries) {
        return registries.createSerializationContext(NbtOps.INSTANCE);
    }
}
