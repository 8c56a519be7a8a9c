/*
 * Stretches a cable between two paired blocks, which may sit on ships, and lets the master end
 * catch an active hook block that passes near the straight line between them. On the server, the
 * master's tick checks that the partner still links back, drops any hook while powered, and then
 * either keeps up a held hook or, every few ticks, scans ArrestingHookRegistry for the capturable
 * hook closest to the segment. While a hook is held, each tick re-checks distances and sends the
 * arrest point and damping values to the ArrestingHookController of the ship carrying the hook.
 * Pairing, capture and release are mirrored onto the partner cable and the hook, and each change
 * is marked for saving and sent to clients through syncState.
 */
package com.brabefen.gearwork.content.arresting;

import static org.valkyrienskies.mod.common.util.VectorConversionsMCKt.toJOML;
import static org.valkyrienskies.mod.common.util.VectorConversionsMCKt.toMinecraft;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public class ArrestingCableBlockEntity extends SmartBlockEntity {

    /**
     * Idle scan spacing: tick resets searchTimer to this after each scan and counts 3, 2, 1 down
     * to 0, so a scan runs on every fourth tick.
     */
    private static final int SEARCH_INTERVAL_TICKS = 3;
    /**
     * Set on every release that applies a cooldown; while it is above zero, tick does no scanning.
     */
    private static final int RELEASE_COOLDOWN_TICKS = 10;
    /**
     * Also the starting best distance in the scan, so only a hook strictly closer than this to the
     * segment can be caught.
     */
    private static final double CAPTURE_RADIUS = 2.15;
    /**
     * Once a hook is held, it is let go only when its distance to the segment exceeds this, which
     * is much looser than the capture radius.
     */
    private static final double RELEASE_RADIUS = 70.0;
    /**
     * In the scan this bounds the hook's distance from the midpoint; while a hook is held it
     * bounds the distance to the nearer anchor.
     */
    private static final double MAX_ANCHOR_TO_HOOK_DISTANCE = 80.0;
    /**
     * This and the next value are passed unchanged to the hook ship's controller with every
     * update.
     */
    private static final double DAMPING_COEFFICIENT = 10.0;
    private static final double MAX_DAMPING_ACCELERATION = 12.0;

    /**
     * Kept on both ends of a link, but only the end with master set acts on it.
     */
    @Nullable
    private BlockPos pairPos;
    /**
     * Set only by a successful scan on the master end; null when nothing is held.
     */
    @Nullable
    private BlockPos capturedHookPos;

    /**
     * Only the master scans, holds hooks and draws the rope, so each linked pair acts once.
     */
    private boolean master = false;
    private int searchTimer = 0;
    private int cooldownTimer = 0;

    public ArrestingCableBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        // Every step below runs on the server only; clients only receive the synced fields.
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }

        // The cooldown counts down on every server tick, even for a non-master end or while a hook
        // is held.
        if (cooldownTimer > 0) {
            cooldownTimer--;
        }

        // The partner is gone or now points elsewhere, so this end unlinks; the partner is left
        // alone because it no longer points back.
        if (master && pairPos != null && !hasPairBlock()) {
            clearPairInternal(true);
            return;
        }

        if (!master || pairPos == null) {
            return;
        }

        // While the cable block is powered, a held hook is dropped each tick and no scan runs.
        if (isPowered()) {
            releaseHook();
            return;
        }

        // Holding a hook skips the scan entirely.
        if (capturedHookPos != null) {
            tickCapturedHook();
            return;
        }

        if (cooldownTimer > 0) {
            return;
        }

        if (searchTimer > 0) {
            searchTimer--;
            return;
        }

        // The timer is reset before scanning, so a failed scan also waits the full interval.
        searchTimer = SEARCH_INTERVAL_TICKS;
        tryCaptureNearbyHook();
    }

    /**
     * Only the powered edge acts here; tick keeps blocking captures for as long as the power stays
     * on.
     */
    public void onPowerStateUpdated(boolean powered) {
        if (powered) {
            releaseHook();
        }
    }

    /**
     * Linking to its own position is ignored; any hook held under the old link is dropped, which
     * also starts the cooldown.
     */
    public void setPair(BlockPos otherPos, boolean isMaster) {
        if (otherPos.equals(f_58858_)) {
            return;
        }

        // Moving to a new partner first unlinks both sides, since only a master checks its link on
        // its own tick.
        if (pairPos != null && !pairPos.equals(otherPos)) {
            // Passing true lets the old partner be unlinked too, if it still points here.
            clearPairInternal(true);
        }

        pairPos = otherPos.m_7949_();
        master = isMaster;
        releaseHook();
        syncState();
    }

    public void clearPair() {
        clearPairInternal(true);
    }

    /**
     * clearOther is false when the partner calls in, so the unlink does not bounce back between
     * the two ends.
     */
    private void clearPairInternal(boolean clearOther) {
        BlockPos old = pairPos;
        pairPos = null;
        master = false;
        releaseHook();
        syncState();

        // The partner is touched only on the server and only when a link existed.
        if (!clearOther || f_58857_ == null || f_58857_.f_46443_ || old == null) {
            return;
        }

        BlockEntity be = f_58857_.m_7702_(old);
        // Only a partner that still points here is unlinked, so a block already linked elsewhere
        // keeps its own link.
        if (be instanceof ArrestingCableBlockEntity other && f_58858_.equals(other.pairPos)) {
            other.clearPairInternal(false);
        }
    }

    /**
     * Picks, among all registered hooks in this level, the one nearest to the segment between the
     * two anchors, and asks it to accept capture.
     */
    private void tryCaptureNearbyHook() {
        if (!(f_58857_ instanceof ServerLevel serverLevel) || pairPos == null) {
            return;
        }

        // Anchors are converted to world space, so cable ends on a moving ship are measured where
        // that ship currently is.
        Vec3 anchorA = getWorldCenter(f_58858_);
        Vec3 anchorB = getWorldCenter(pairPos);
        Vec3 midpoint = anchorA.m_82549_(anchorB).m_82490_(0.5);
        // Starting at the capture radius makes the loop its own filter: a hook 2.0 from the wire
        // replaces it, while one at exactly 2.15 never does.
        double bestDistance = CAPTURE_RADIUS;
        BlockPos bestHook = null;
        ArrestingHookBlockEntity bestHookEntity = null;

        // Registry entries whose block entity is no longer a hook are skipped.
        for (BlockPos hookPos : ArrestingHookRegistry.snapshot(serverLevel)) {
            BlockEntity hookBe = f_58857_.m_7702_(hookPos);
            if (!(hookBe instanceof ArrestingHookBlockEntity hookEntity)) {
                continue;
            }
            if (!hookEntity.canBeCapturedBy(f_58858_)) {
                continue;
            }

            Vec3 hookWorld = getWorldCenter(hookPos);
            // Coarse filter on the distance from the midpoint before the segment distance is
            // measured.
            if (hookWorld.m_82554_(midpoint) > MAX_ANCHOR_TO_HOOK_DISTANCE) {
                continue;
            }

            double distanceToWire = distanceToSegment(hookWorld, anchorA, anchorB);
            if (distanceToWire < bestDistance) {
                bestDistance = distanceToWire;
                bestHook = hookPos.m_7949_();
                bestHookEntity = hookEntity;
            }
        }

        // Only a hook that accepts the capture is stored; otherwise the next scan tries again.
        if (bestHook != null && bestHookEntity.tryCapture(f_58858_)) {
            capturedHookPos = bestHook;
            syncState();
        }
    }

    /**
     * Runs each tick while a hook is held: it drops the hook if the link, the hook entity, its
     * active flag or the capture record is gone, or if the hook is too far away, and otherwise
     * refreshes the controller data.
     */
    private void tickCapturedHook() {
        if (capturedHookPos == null || pairPos == null) {
            releaseHook();
            return;
        }

        BlockEntity hookBe = f_58857_.m_7702_(capturedHookPos);
        if (!(hookBe instanceof ArrestingHookBlockEntity hookEntity)) {
            releaseHook();
            return;
        }

        if (!hookEntity.isActive()) {
            releaseHook();
            return;
        }

        // If the hook no longer records this cable, it is claimed again; this fails when another
        // cable holds it.
        if (!hookEntity.isCapturedBy(f_58858_) && !hookEntity.tryCapture(f_58858_)) {
            releaseHook();
            return;
        }

        Vec3 anchorA = getWorldCenter(f_58858_);
        Vec3 anchorB = getWorldCenter(pairPos);
        Vec3 hookWorld = getWorldCenter(capturedHookPos);

        double distanceToWire = distanceToSegment(hookWorld, anchorA, anchorB);
        double dA = hookWorld.m_82554_(anchorA);
        double dB = hookWorld.m_82554_(anchorB);
        // Example: with anchors 40 apart on the x axis and the hook at (20, 30), the distance to
        // the wire is 30, under 70, and the nearer anchor is about 36.1 away, under 80, so the
        // hook stays held.
        if (distanceToWire > RELEASE_RADIUS || Math.min(dA, dB) > MAX_ANCHOR_TO_HOOK_DISTANCE) {
            releaseHook();
            return;
        }

        // Hand the arrest target to the controller of the ship carrying the hook.
        Ship hookShip = VSGameUtilsKt.getShipObjectManagingPos(f_58857_, capturedHookPos);
        // When the hook is not on a server ship, nothing is sent and the hook stays held.
        if (hookShip instanceof ServerShip serverShip) {
            ArrestReference arrestReference = getArrestReference();
            if (arrestReference == null) {
                return;
            }
            // Keyed by the hook's packed position, the same key that clearHookedData removes; the
            // hook position is its block centre as stored, not transformed into world space.
            ArrestingHookController.getOrCreate(serverShip).updateHookedData(
                    capturedHookPos.m_121878_(),
                    new ArrestingHookController.HookedDataUpdate(
                            toJOML(Vec3.m_82512_(capturedHookPos)),
                            arrestReference.arrestShipId,
                            arrestReference.arrestLocalPos == null ? null : toJOML(arrestReference.arrestLocalPos),
                            arrestReference.arrestWorldPos == null ? null : toJOML(arrestReference.arrestWorldPos),
                            DAMPING_COEFFICIENT,
                            MAX_DAMPING_ACCELERATION
                    )
            );
        }
    }

    /**
     * Drawn from the master end only, so a linked pair shows a single rope.
     */
    public boolean shouldRenderRope() {
        return pairPos != null && master;
    }

    @Nullable
    public BlockPos getPairPos() {
        return pairPos;
    }

    @Nullable
    public BlockPos getCapturedHookPos() {
        return capturedHookPos;
    }

    /**
     * Block centre passed through the managing ship's ship-to-world transform, or left unchanged
     * when no ship manages the position or there is no level.
     */
    public Vec3 getWorldCenter(BlockPos pos) {
        Vec3 center = Vec3.m_82512_(pos);
        if (f_58857_ == null) {
            return center;
        }
        Ship ship = VSGameUtilsKt.getShipObjectManagingPos(f_58857_, pos);
        if (ship == null) {
            return center;
        }
        return toMinecraft(ship.getShipToWorld().transformPosition(toJOML(center)));
    }

    /**
     * Client-side variant that uses the ship's render transform instead; positions not on a client
     * ship come back untransformed.
     */
    @OnlyIn(Dist.CLIENT)
    public Vec3 getRenderWorldCenter(BlockPos pos) {
        Vec3 center = Vec3.m_82512_(pos);
        if (f_58857_ == null) {
            return center;
        }

        Ship ship = VSGameUtilsKt.getShipObjectManagingPos(f_58857_, pos);
        if (ship instanceof ClientShip cs) {
            return toMinecraft(cs.getRenderTransform().getShipToWorld().transformPosition(toJOML(center)));
        }
        return center;
    }

    /**
     * Gives the render position of targetPos as an offset from this block, in this block's own
     * frame: on a ship, the world point is moved into ship space by subtracting the ship's world
     * position, undoing its rotation and adding its ship-space position.
     */
    @OnlyIn(Dist.CLIENT)
    public Vec3 getRenderRelativeToSelf(BlockPos targetPos) {
        Vec3 targetWorld = getRenderWorldCenter(targetPos);
        if (f_58857_ == null) {
            return targetWorld.m_82546_(Vec3.m_82528_(f_58858_));
        }

        Ship selfShip = VSGameUtilsKt.getShipObjectManagingPos(f_58857_, f_58858_);
        if (selfShip instanceof ClientShip selfClient) {
            Vector3dc worldPos = toJOML(targetWorld);
            Vector3dc worldDelta = worldPos.sub(selfClient.getRenderTransform().getPositionInWorld(), new Vector3d());
            Vector3dc shipDelta = selfClient.getRenderTransform().getShipToWorldRotation().transformInverse(worldDelta, new Vector3d());
            Vector3dc targetInShip = shipDelta.add(selfClient.getRenderTransform().getPositionInShip(), new Vector3d());
            return toMinecraft(targetInShip).m_82546_(Vec3.m_82528_(f_58858_));
        }

        return targetWorld.m_82546_(Vec3.m_82528_(f_58858_));
    }

    /**
     * True only when the partner exists and points back here; a one-sided link counts as broken.
     */
    private boolean hasPairBlock() {
        if (pairPos == null || f_58857_ == null) {
            return false;
        }
        BlockEntity be = f_58857_.m_7702_(pairPos);
        return be instanceof ArrestingCableBlockEntity other && f_58858_.equals(other.pairPos);
    }

    /**
     * A state without the POWERED property counts as unpowered.
     */
    private boolean isPowered() {
        return m_58900_().m_61138_(ArrestingCableBlock.POWERED)
                && m_58900_().m_61143_(ArrestingCableBlock.POWERED);
    }

    /**
     * Called by the hook after it has already cleared its own side, so the hook is not notified
     * back; the cooldown still applies.
     */
    public void releaseHookFromHook(BlockPos hookPos) {
        if (capturedHookPos != null && capturedHookPos.equals(hookPos)) {
            releaseHookInternal(false, true);
        }
    }

    private void releaseHook() {
        releaseHookInternal(true, true);
    }

    /**
     * Does nothing when no hook is held, so the repeated calls made while powered are cheap;
     * otherwise it removes the controller entry, clears the field, starts the cooldown and then
     * tells the hook.
     */
    private void releaseHookInternal(boolean notifyHook, boolean applyCooldown) {
        if (capturedHookPos == null) {
            return;
        }

        BlockPos hookPos = capturedHookPos;
        clearHookedData(hookPos);
        capturedHookPos = null;
        if (applyCooldown) {
            cooldownTimer = RELEASE_COOLDOWN_TICKS;
        }

        if (notifyHook && f_58857_ != null) {
            BlockEntity be = f_58857_.m_7702_(hookPos);
            if (be instanceof ArrestingHookBlockEntity hook) {
                hook.releaseByCable(f_58858_);
            }
        }

        syncState();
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
     * Positions are stored as packed longs and omitted when null; both timers are saved too.
     */
    @Override
    protected void write(CompoundTag tag, boolean clientPacket) {
        super.write(tag, clientPacket);
        if (pairPos != null) {
            tag.m_128356_("PairPos", pairPos.m_121878_());
        }
        if (capturedHookPos != null) {
            tag.m_128356_("CapturedHookPos", capturedHookPos.m_121878_());
        }
        tag.m_128379_("Master", master);
        tag.m_128405_("SearchTimer", searchTimer);
        tag.m_128405_("CooldownTimer", cooldownTimer);
    }

    /**
     * Missing position keys read back as null, and the timers are clamped into range, so a saved
     * cooldown of 500 becomes 10.
     */
    @Override
    protected void read(CompoundTag tag, boolean clientPacket) {
        super.read(tag, clientPacket);
        pairPos = tag.m_128441_("PairPos") ? BlockPos.m_122022_(tag.m_128454_("PairPos")) : null;
        capturedHookPos = tag.m_128441_("CapturedHookPos") ? BlockPos.m_122022_(tag.m_128454_("CapturedHookPos")) : null;
        master = tag.m_128471_("Master");
        searchTimer = Mth.m_14045_(tag.m_128451_("SearchTimer"), 0, SEARCH_INTERVAL_TICKS);
        cooldownTimer = Mth.m_14045_(tag.m_128451_("CooldownTimer"), 0, RELEASE_COOLDOWN_TICKS);
    }

    /**
     * On the server, unlinking here also clears the partner and any held hook, so neither side
     * keeps a link to a removed block.
     */
    @Override
    public void remove() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            clearPairInternal(true);
        }
        super.remove();
    }

    // Shortest distance from the point to the segment a-b.
    private static double distanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
        // Worked example: a = (0,0,0), b = (10,0,0), point (15,3,0) gives t = 1.5, which is
        // clamped to 1, so the distance is measured to b and is about 5.83.
        Vec3 segment = b.m_82546_(a);
        double segmentLengthSq = segment.m_82556_();
        // Both anchors at one point: the plain distance to a is used, which avoids dividing by
        // zero.
        if (segmentLengthSq < 1.0e-8) {
            return point.m_82554_(a);
        }
        // t is the point's fractional position along a to b; clamping it to 0..1 makes points past
        // either end measure to the nearer endpoint.
        double t = point.m_82546_(a).m_82526_(segment) / segmentLengthSq;
        t = Mth.m_14008_(t, 0.0, 1.0);
        Vec3 projected = a.m_82549_(segment.m_82490_(t));
        return point.m_82554_(projected);
    }

    /**
     * Removes the controller entry for the hook; nothing happens when the hook is not on a server
     * ship.
     */
    private void clearHookedData(BlockPos hookPos) {
        if (f_58857_ == null) {
            return;
        }

        Ship hookShip = VSGameUtilsKt.getShipObjectManagingPos(f_58857_, hookPos);
        if (hookShip instanceof ServerShip serverShip) {
            ArrestingHookController.getOrCreate(serverShip).removeHookedData(hookPos.m_121878_());
        }
    }

    /**
     * When both ends are on the same ship, the arrest point is their ship-local midpoint tagged
     * with that ship's id; in every other case it is the world-space midpoint at the moment of the
     * call.
     */
    @Nullable
    private ArrestReference getArrestReference() {
        if (f_58857_ == null || pairPos == null) {
            return null;
        }

        Ship selfShip = VSGameUtilsKt.getShipObjectManagingPos(f_58857_, f_58858_);
        Ship pairShip = VSGameUtilsKt.getShipObjectManagingPos(f_58857_, pairPos);
        Vec3 localA = Vec3.m_82512_(f_58858_);
        Vec3 localB = Vec3.m_82512_(pairPos);

        if (selfShip != null && pairShip != null && selfShip.getId() == pairShip.getId()) {
            return ArrestReference.ship(selfShip.getId(), localA.m_82549_(localB).m_82490_(0.5));
        }

        if (selfShip == null && pairShip == null) {
            return ArrestReference.world(getWorldCenter(f_58858_).m_82549_(getWorldCenter(pairPos)).m_82490_(0.5));
        }

        return ArrestReference.world(getWorldCenter(f_58858_).m_82549_(getWorldCenter(pairPos)).m_82490_(0.5));
    }

    /**
     * Each factory sets either the ship id with a local point or a world point alone, and leaves
     * the other fields null.
     */
    private static final class ArrestReference {
        @Nullable
        private final Long arrestShipId;
        @Nullable
        private final Vec3 arrestLocalPos;
        @Nullable
        private final Vec3 arrestWorldPos;

        private ArrestReference(@Nullable Long arrestShipId, @Nullable Vec3 arrestLocalPos, @Nullable Vec3 arrestWorldPos) {
            this.arrestShipId = arrestShipId;
            this.arrestLocalPos = arrestLocalPos;
            this.arrestWorldPos = arrestWorldPos;
        }

        private static ArrestReference ship(long shipId, Vec3 localPos) {
            return new ArrestReference(shipId, localPos, null);
        }

        private static ArrestReference world(Vec3 worldPos) {
            return new ArrestReference(null, null, worldPos);
        }
    }
}
