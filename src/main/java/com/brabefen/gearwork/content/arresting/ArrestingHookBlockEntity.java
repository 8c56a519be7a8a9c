/*
 * Keeps a hook's record of which cable, if any, holds it, and its entry in the per-level registry
 * that cables scan. It registers on load and unregisters on removal or chunk unload. Capture is
 * accepted only while the block is active and not held by another cable. A release started on the
 * hook side is passed to the cable through releaseHookFromHook, while a release started by the
 * cable arrives through releaseByCable.
 */
package com.brabefen.gearwork.content.arresting;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ArrestingHookBlockEntity extends SmartBlockEntity {

    /**
     * Position of the cable end holding this hook, or null when free; at most one cable at a time.
     */
    @Nullable
    private BlockPos capturedByCablePos;

    public ArrestingHookBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void onLoad() {
        super.onLoad();
        registerSelf();
        // A hook loaded inactive cannot stay captured, so on the server any saved capture is
        // dropped.
        if (f_58857_ != null && !f_58857_.f_46443_ && !isActive()) {
            forceRelease();
        }
    }

    @Override
    public void remove() {
        // The cable is released before unregistering, so it also drops its ship controller entry.
        forceRelease();
        unregisterSelf();
        super.remove();
    }

    @Override
    public void onChunkUnloaded() {
        // Unloading works like removal, so a cable does not keep holding a hook that is no longer
        // loaded.
        forceRelease();
        unregisterSelf();
        super.onChunkUnloaded();
    }

    /**
     * The cable already holding the hook still qualifies, so its repeated calls succeed.
     */
    public boolean canBeCapturedBy(BlockPos cablePos) {
        return isActive() && (capturedByCablePos == null || capturedByCablePos.equals(cablePos));
    }

    /**
     * For the cable already holding the hook this returns true without changing or syncing
     * anything.
     */
    public boolean tryCapture(BlockPos cablePos) {
        if (!canBeCapturedBy(cablePos)) {
            return false;
        }
        if (capturedByCablePos == null || !capturedByCablePos.equals(cablePos)) {
            capturedByCablePos = cablePos.m_7949_();
            syncState();
        }
        return true;
    }

    public boolean isCapturedBy(BlockPos cablePos) {
        return capturedByCablePos != null && capturedByCablePos.equals(cablePos);
    }

    /**
     * Requests from any cable other than the holder are ignored.
     */
    public void releaseByCable(BlockPos cablePos) {
        if (!isCapturedBy(cablePos)) {
            return;
        }
        capturedByCablePos = null;
        syncState();
    }

    public void onActiveStateUpdated(boolean active) {
        if (!active) {
            forceRelease();
        }
    }

    public boolean isActive() {
        return m_58900_().m_61138_(ArrestingHookBlock.ACTIVE)
                && m_58900_().m_61143_(ArrestingHookBlock.ACTIVE);
    }

    /**
     * Clears its own field first and then tells the cable; the cable answers through
     * releaseHookFromHook, which does not call back here, so the two sides do not loop, and the
     * cable starts its cooldown.
     */
    private void forceRelease() {
        if (capturedByCablePos == null) {
            return;
        }

        BlockPos cablePos = capturedByCablePos;
        capturedByCablePos = null;
        syncState();

        if (f_58857_ != null && !f_58857_.f_46443_) {
            BlockEntity be = f_58857_.m_7702_(cablePos);
            if (be instanceof ArrestingCableBlockEntity cable) {
                cable.releaseHookFromHook(m_58899_());
            }
        }
    }

    /**
     * Only hooks in server levels are tracked, which is where cables scan.
     */
    private void registerSelf() {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            ArrestingHookRegistry.register(serverLevel, m_58899_());
        }
    }

    private void unregisterSelf() {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            ArrestingHookRegistry.unregister(serverLevel, m_58899_());
        }
    }

    /**
     * Marks the entity for saving and, on the server, sends its data to clients.
     */
    private void syncState() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            sendData();
        }
    }

    /**
     * The holder is saved as a packed position and omitted when free, so the capture survives a
     * reload.
     */
    @Override
    protected void write(CompoundTag tag, boolean clientPacket) {
        super.write(tag, clientPacket);
        if (capturedByCablePos != null) {
            tag.m_128356_("CapturedByCablePos", capturedByCablePos.m_121878_());
        }
    }

    @Override
    protected void read(CompoundTag tag, boolean clientPacket) {
        super.read(tag, clientPacket);
        // A missing key reads back as free.
        capturedByCablePos = tag.m_128441_("CapturedByCablePos")
                ? BlockPos.m_122022_(tag.m_128454_("CapturedByCablePos"))
                : null;
    }
}
