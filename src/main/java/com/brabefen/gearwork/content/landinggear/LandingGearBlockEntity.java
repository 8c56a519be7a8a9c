/*
 * Drives a wheel block entity that can fold away as landing gear, layering fold, steering and
 * redstone handling on the shared wheel base. Each tick advances a fold state machine, resizes the
 * physical wheel from the length variant, and then, on the server only, pushes the target steer to
 * the actuator, syncs it to clients, mirrors the fold state into the block state and assembles or
 * disassembles the wheel. Neighbor updates pass through a per-face signal latch so that only
 * rising edges fold or steer. A linked wheel found along the facing axis marks the gear as paired,
 * which changes what the side pulses do.
 */
package com.brabefen.gearwork.content.landinggear;

import com.mojang.logging.LogUtils;
import com.brabefen.gearwork.content.landinggear.state.HorizontalFaceSignalLatch;
import com.brabefen.gearwork.content.landinggear.state.LandingGearFoldStateMachine;
import com.brabefen.gearwork.content.wheel.GearworkWheelBlockEntityBase;

import edn.stratodonut.trackwork.TrackworkConfigs;
import edn.stratodonut.trackwork.TrackworkUtil;
import edn.stratodonut.trackwork.tracks.blocks.WheelBlockEntity;
import edn.stratodonut.trackwork.tracks.network.SimpleWheelPacket;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Unique;

/**
 * The fold machine and signal latch are created once and kept for the entity's life; targetSteer
 * is the clamped steering command, and lastSyncedTargetSteer is the value last sent to or received
 * from the other side.
 */
public class LandingGearBlockEntity extends GearworkWheelBlockEntityBase {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final boolean DEBUG_LOG = false;

    private static final float FOLD_SPEED = 0.1f;
    private static final float SHORT_LENGTH_SCALE = 0.65f;
    private static final float PHYSICS_RADIUS_SCALE = 0.5f;
    private static final float BASE_WHEEL_RADIUS = 1.0f;
    private static final float BASE_SUSPENSION_TRAVEL = 1.5f;
    private static final float LANDING_GEAR_SPRING_SCALE = 0.65f;
    private static final float LANDING_GEAR_DAMPING_SCALE = 2.25f;
    private static final float MAX_STEERING_INPUT = 0.6f;
    private static final float STEERING_SYNC_THRESHOLD = 0.001f;
    private static final float MAX_TOOLKIT_OFFSET = 3f;
    private static final float TOOLKIT_OFFSET_STEP = 8f;

    private final LandingGearFoldStateMachine foldStateMachine;
    private final HorizontalFaceSignalLatch signalLatch;
    private float targetSteer;
    private float lastSyncedTargetSteer;

    public LandingGearBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Seeds the fold machine from the placed block state, so a block placed with POWERED true
        // starts retracted and FOLD_DIRECTION BACKWARD gives sign -1; a missing property falls
        // back to deployed and sign 1.
        boolean initiallyRetracted = state.m_61138_(LandingGearBlock.POWERED)
                && state.m_61143_(LandingGearBlock.POWERED);
        int initialFoldDirectionSign = state.m_61138_(LandingGearBlock.FOLD_DIRECTION)
                && state.m_61143_(LandingGearBlock.FOLD_DIRECTION) == LandingGearBlock.FoldDirection.BACKWARD
                ? -1
                : 1;
        foldStateMachine = new LandingGearFoldStateMachine(
                FOLD_SPEED,
                initiallyRetracted,
                initialFoldDirectionSign
        );
        signalLatch = new HorizontalFaceSignalLatch();
        targetSteer = 0;
        lastSyncedTargetSteer = 0;
    }

    @Override
    public void tick() {
        // Without a level nothing runs, including super.tick().
        if (!hasActiveLevel()) {
            return;
        }
        // The landing gear state is updated before super.tick(), so the base tick already sees
        // this tick's wheel geometry and steering input.
        tickServerControlState();
        tickLandingGearState();
        super.tick();
        debugTickLog();
    }

    public LandingGearFoldStateMachine.State getFoldState() {
        return foldStateMachine.getState();
    }

    public void initializeSignalLatch() {
        signalLatch.initialize(this::getSignalOnFaceForLandingGear);
    }

    public void onNeighborSignalChanged(@Nullable BlockPos fromPos) {
        if (!isServerSide()) {
            return;
        }
        // The latch must hold baseline face strengths before edges are compared, or the first
        // update after loading could be read as a rising edge.
        ensureSignalLatchInitialized();
        // Steering is refreshed on every neighbor change, not only on rising edges, so analog
        // strength changes move the steer continuously.
        refreshTargetSteerFromSignals();
        handleNeighborPulse(fromPos);
    }

    /**
     * Usage: request an explicit retract/deploy state (not toggle).
     */
    public boolean requestFoldState(boolean retract, int foldDirectionSign) {
        if (!isServerSide()) {
            return false;
        }
        // Only a retract request carries the fold direction; a deploy request leaves the stored
        // sign to the machine. Clients always get false and the machine is untouched.
        return retract
                ? foldStateMachine.requestRetract(foldDirectionSign)
                : foldStateMachine.requestDeploy();
    }

    /**
     * Toggles the fold state on the server, folding toward the given direction sign.
     */
    public boolean triggerFoldToggle(int foldDirectionSign) {
        if (!isServerSide()) {
            return false;
        }
        return foldStateMachine.requestToggle(foldDirectionSign);
    }

    /**
     * Sets the target steering input (clamped).
     */
    public void setSteeringInput(double steeringInput) {
        // Only the clamped target is stored here; the actuator picks it up on the next server tick
        // through applyTargetSteer.
        setTargetSteer(steeringInput);
    }

    public float getSteeringInput() {
        return getTargetSteer();
    }

    @Override
    public float getWheelSpeed() {
        // isRetracted reads the machine's target state, so speed, driven speed and stress drop to
        // zero once a retract is targeted, not when the fold animation finishes.
        if (isRetracted()) {
            return 0f;
        }
        return super.getWheelSpeed();
    }

    @Override
    public float getDrivenSpeed() {
        if (isRetracted()) {
            return 0f;
        }
        return super.getDrivenSpeed();
    }

    @Override
    public float calculateStressApplied() {
        if (isRetracted()) {
            return 0f;
        }
        return super.calculateStressApplied();
    }

    @Override
    public float getSteeringValue() {
        // A paired gear reports no steering to the base wheel, whatever targetSteer holds.
        if (isPairedWheel()) {
            return 0;
        }
        return super.getSteeringValue();
    }

    @Override
    public Vector3d getActionVec3d(Direction.Axis axis, float length) {
        return TrackworkUtil.getForwardVec3d(axis, length);
    }

    public float getFoldProgress(float partialTicks) {
        return foldStateMachine.getFoldProgress(partialTicks);
    }

    /**
     * SHORT gives 0.65; any other variant, or a state without the LENGTH property, gives 1.
     */
    public float getLengthScale() {
        if (!hasLengthVariant()) {
            return 1f;
        }

        return getLengthVariant() == LandingGearBlock.LengthVariant.SHORT
                ? SHORT_LENGTH_SCALE
                : 1f;
    }

    public int getFoldDirectionSign() {
        return foldStateMachine.getFoldDirectionSign();
    }

    public int getPairDirectionSign() {
        Direction pairDirection = getPairDirection();
        if (pairDirection == null) {
            return 0;
        }
        // Returns 1 when the linked wheel lies on the facing side, -1 when it lies on the other
        // side, and 0 when there is none.
        return pairDirection == getFacingDirection() ? 1 : -1;
    }

    public boolean isPairedWheel() {
        return hasPairDirection(getPairDirection());
    }

    @Override
    protected float getSuspensionSpringScale() {
        return LANDING_GEAR_SPRING_SCALE;
    }

    @Override
    protected float getSuspensionDampingScale() {
        return LANDING_GEAR_DAMPING_SCALE;
    }

    private boolean hasActiveLevel() {
        return this.f_58857_ != null;
    }

    private boolean isServerSide() {
        return this.f_58857_ != null && !this.f_58857_.f_46443_;
    }

    private void tickServerControlState() {
        if (!isServerSide()) {
            return;
        }
        ensureSignalLatchInitialized();
    }

    /**
     * The machine is ticked on both sides so clients can interpolate fold progress, while block
     * state and assembly changes stay on the server.
     */
    private void tickLandingGearState() {
        foldStateMachine.tick();
        applyPhysicalWheelGeometry();
        finishServerLandingGearTick();
    }

    private void finishServerLandingGearTick() {
        if (!isServerSide()) {
            return;
        }
        // Order matters: the target is applied and synced before the block state write, and
        // assembly is reconciled last against the fold state the machine has just computed.
        applyTargetSteer();
        syncTargetSteerIfNeeded();
        syncBlockStateFromMachine();
        reconcileAssemblyState();
    }

    private void reconcileAssemblyState() {
        // Retracting both cancels a queued assembly and disassembles, so a retract issued in the
        // tick after scheduling does not still assemble.
        if (isRetracted()) {
            cancelPendingAssembly();
            disassembleIfNeeded();
            return;
        }
        // Usage: only schedule assembly if the wheel is not already assembled and no pending assembly exists.
        if (shouldScheduleAssembly()) {
            scheduleAssembly();
        }
    }

    // Usage: only schedule assembly if the wheel is not already assembled and no pending assembly exists.
    private boolean shouldScheduleAssembly() {
        return !isWheelAssembled() && !isAssemblyPending();
    }

    private boolean isWheelAssembled() {
        return this.assembled;
    }

    private boolean isAssemblyPending() {
        return this.assembleNextTick;
    }

    private void scheduleAssembly() {
        this.assembleNextTick = true;
    }

    private void cancelPendingAssembly() {
        this.assembleNextTick = false;
    }

    private void ensureSignalLatchInitialized() {
        if (!signalLatch.isInitialized()) {
            initializeSignalLatch();
        }
    }

    private void handleNeighborPulse(@Nullable BlockPos fromPos) {
        Direction triggerFace = resolveNeighborFace(fromPos);
        if (triggerFace == null) {
            return;
        }

        int signalStrength = getSignalOnFaceForLandingGear(triggerFace);
        // The latch stores the new strength per face and reports a rise, so a steady or falling
        // signal fires nothing and a repeated update at the same strength cannot toggle twice.
        if (signalLatch.updateAndIsRisingEdge(triggerFace, signalStrength)) {
            handleRedstonePulse(triggerFace, signalStrength);
        }
    }

    private void applyPhysicalWheelGeometry() {
        // Radius is 1.0 × 0.5 = 0.5; suspension travel is 1.5 for the full length and 1.5 × 0.65 =
        // 0.975 for SHORT.
        setWheelGeometry(
                BASE_WHEEL_RADIUS * PHYSICS_RADIUS_SCALE,
                BASE_SUSPENSION_TRAVEL * getLengthScale()
        );
    }

    @Override
    public void setAxialOffset(Vector3dc offset, Direction.Axis axis) {
        // The offset vector is projected onto the axis, snapped to eighths and clamped; a linked
        // landing gear gets the negated axial value, so the pair shifts in mirror image, and each
        // changed entity syncs to clients.
        float snappedOffset = snapToolkitOffset(offset.dot(TrackworkUtil.getAxisAsVec(axis)));
        setAxialOffsetValue(snappedOffset);
        onLinkedLandingGear(linked -> {
            linked.setAxialOffsetValue(-snappedOffset);
            linked.syncToClient();
        });
        syncToClient();
    }

    @Override
    public void setHorizontalOffset(Vector3dc offset, Direction.Axis axis) {
        // Unlike the axial offset, the linked landing gear takes the same horizontal value, so
        // paired gears move together along the travel direction.
        float snappedOffset = snapToolkitOffset(offset.dot(getActionVec3d(axis, 1f)));
        setHorizontalOffsetValue(snappedOffset);
        onLinkedLandingGear(linked -> {
            linked.setHorizontalOffsetValue(snappedOffset);
            linked.syncToClient();
        });
        syncToClient();
    }

    private void handleRedstonePulse(Direction triggerFace, int signalStrength) {
        Direction pairDirection = getPairDirection();
        debugPulseLog(triggerFace, signalStrength, hasPairDirection(pairDirection));
        // Pulses on the facing faces either fold a pair or steer a single gear; pulses on the
        // forward or backward faces fold only an unpaired gear; any other face does nothing.
        if (isSideTrigger(triggerFace)) {
            handleSidePulse(triggerFace, pairDirection);
            return;
        }
        if (isLongitudinalTrigger(triggerFace) && !hasPairDirection(pairDirection)) {
            toggleFoldForLongitudinalPulse(triggerFace);
        }
    }

    private void handleSidePulse(Direction triggerFace, @Nullable Direction pairDirection) {
        if (hasPairDirection(pairDirection)) {
            handlePairedPulse(triggerFace, pairDirection);
            return;
        }
        handleUnpairedSteeringPulse();
    }

    private void handlePairedPulse(Direction triggerFace, Direction pairDirection) {
        if (triggerFace == pairDirection || triggerFace == pairDirection.m_122424_()) {
            // Steering is zeroed before folding, so a paired gear never folds with a leftover
            // steer command.
            resetTargetSteer();
            triggerFoldToggle(getPairedFoldSign(triggerFace, pairDirection));
        }
    }

    private void handleUnpairedSteeringPulse() {
        refreshTargetSteerFromSignals();
    }

    @Nullable
    private Direction resolveNeighborFace(@Nullable BlockPos fromPos) {
        if (!hasActiveLevel() || fromPos == null) {
            return null;
        }

        // The block offset from this entity to the neighbor is turned into a face; m_122378_ is
        // null-checked, and faces whose axis passes m_122478_ are dropped, so those neighbors
        // never trigger pulses.
        int dx = fromPos.m_123341_() - this.f_58858_.m_123341_();
        int dy = fromPos.m_123342_() - this.f_58858_.m_123342_();
        int dz = fromPos.m_123343_() - this.f_58858_.m_123343_();
        Direction face = Direction.m_122378_(dx, dy, dz);
        if (face == null || face.m_122434_().m_122478_()) {
            return null;
        }
        return face;
    }

    private int getSignalOnFaceForLandingGear(Direction face) {
        if (!hasActiveLevel()) {
            return 0;
        }
        // Reads the power the neighbor on that face sends toward this block; it is 0 when no level
        // is attached.
        return f_58857_.m_277185_(f_58858_.m_121945_(face), face);
    }

    private Direction getTravelForwardDirection(Direction facing) {
        // Forward depends only on the facing axis: an X-facing gear travels toward SOUTH, any
        // other facing toward EAST.
        return facing.m_122434_() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    private void refreshTargetSteerFromSignals() {
        if (!isServerSide()) {
            return;
        }

        Direction pairDirection = getPairDirection();
        if (hasPairDirection(pairDirection)) {
            resetTargetSteer();
            return;
        }

        setTargetSteer(calculateSignalSteeringInput());
    }

    @Nullable
    private Direction getPairDirection() {
        if (!hasActiveLevel()) {
            return null;
        }
        Direction facing = getFacingDirection();
        // The facing side is checked first, so when wheels are found on both sides the facing one
        // wins.
        return hasLinkedWheelOn(facing)
                ? facing
                : hasLinkedWheelOn(facing.m_122424_()) ? facing.m_122424_() : null;
    }

    @Nullable
    private BlockEntity findLinkedWheelForLandingGear(Direction direction) {
        if (!hasActiveLevel()) {
            return null;
        }

        // Scans outward from one block up to wheelPairDist + 1 blocks; with wheelPairDist 2,
        // positions 1, 2 and 3 away are checked, and the first block entity of either wheel type
        // is returned, even one that is not a landing gear.
        int pairDistance = TrackworkConfigs.server().wheelPairDist.get() + 1;
        for (int i = 1; i <= pairDistance; i++) {
            BlockPos candidatePos = this.m_58899_().m_5484_(direction, i);
            BlockEntity candidate = this.f_58857_.m_7702_(candidatePos);
            if (candidate instanceof GearworkWheelBlockEntityBase
                    || candidate instanceof WheelBlockEntity) {
                return candidate;
            }
        }
        return null;
    }

    private boolean getRetractedFromBlockState() {
        // Used only as the fallback passed to the fold machine when reading saved data.
        return hasPoweredProperty() && m_58900_().m_61143_(LandingGearBlock.POWERED);
    }

    public boolean isRetracted() {
        return foldStateMachine.isTargetRetracted();
    }

    private int getFoldDirectionSignFromBlockState() {
        if (!hasFoldDirectionProperty()) {
            return 1;
        }
        LandingGearBlock.FoldDirection direction = this.m_58900_().m_61143_(LandingGearBlock.FOLD_DIRECTION);
        return direction == LandingGearBlock.FoldDirection.BACKWARD ? -1 : 1;
    }

    private void syncBlockStateFromMachine() {
        if (!isServerSide() || !canSyncFoldBlockState()) {
            return;
        }

        BlockState state = this.m_58900_();
        boolean targetRetracted = isRetracted();
        LandingGearBlock.FoldDirection targetDirection = getTargetFoldDirection();
        // Writes only when POWERED or FOLD_DIRECTION differ, so an unchanged fold state causes no
        // block update each tick.
        if (matchesTargetBlockState(state, targetRetracted, targetDirection)) {
            return;
        }

        this.f_58857_.m_7731_(this.f_58858_,
                state.m_61124_(LandingGearBlock.POWERED, Boolean.valueOf(targetRetracted))
                        .m_61124_(LandingGearBlock.FOLD_DIRECTION, targetDirection),
                2);
    }

    @Override
    protected void updateSteeringValueFromSignals(Direction dir) {
        // Assign target command, not instant actuator output.
        applyTargetSteer();
    }

    @Override
    public void handlePacket(SimpleWheelPacket packet) {
        super.handlePacket(packet);
        // The packet's value becomes the local target and is marked synced, which keeps
        // syncTargetSteerIfNeeded from treating a received value as a new change.
        setClampedTargetSteer(clampTargetSteer(packet.steeringValue));
        markTargetSteerSynced();
        applyTargetSteer();
    }

    private void debugPulseLog(Direction triggerFace, int signalStrength, boolean hasPair) {
    }

    private void debugTickLog() {
    }

    @Override
    public void write(CompoundTag compound, boolean clientPacket) {
        // The fold machine and latch write their own keys before the base wheel data; TargetSteer
        // is stored as the clamped command, not the actuator value.
        foldStateMachine.writeToTag(compound);
        signalLatch.writeToTag(compound);
        // Save target command.
        compound.m_128350_("TargetSteer", getTargetSteer());
        super.write(compound, clientPacket);
    }

    @Override
    protected void read(CompoundTag compound, boolean clientPacket) {
        super.read(compound, clientPacket);
        // Super is read first so the block state fallbacks and the base steering fields are
        // current before the fold machine and target are restored.
        foldStateMachine.readFromTag(
                compound,
                getRetractedFromBlockState(),
                getFoldDirectionSignFromBlockState()
        );
        signalLatch.readFromTag(compound);
        // Re-clamping protects against saved values outside ±0.6, and marking synced stops an
        // immediate resend right after loading.
        setClampedTargetSteer(clampTargetSteer(readSavedTargetSteer(compound)));
        markTargetSteerSynced();
        applyTargetSteer();
    }

    private Direction getFacingDirection() {
        return this.m_58900_().m_61143_(LandingGearBlock.FACING);
    }

    private Direction getForwardDirection() {
        return getTravelForwardDirection(getFacingDirection());
    }

    private Direction getBackwardDirection() {
        return getForwardDirection().m_122424_();
    }

    private boolean isSideTrigger(Direction triggerFace) {
        Direction facing = getFacingDirection();
        return triggerFace == facing || triggerFace == facing.m_122424_();
    }

    private boolean isLongitudinalTrigger(Direction triggerFace) {
        return triggerFace == getForwardDirection() || triggerFace == getBackwardDirection();
    }

    private void toggleFoldForLongitudinalPulse(Direction triggerFace) {
        triggerFoldToggle(triggerFace == getForwardDirection() ? 1 : -1);
    }

    private int getPairedFoldSign(Direction triggerFace, Direction pairDirection) {
        // inwardSign is +1 when the pair is on the facing side; a pulse from the pair's face uses
        // it and a pulse from the other face negates it, so with the pair on the facing side a
        // pulse from that side folds with +1 and one from the other side with -1.
        int inwardSign = pairDirection == getFacingDirection() ? 1 : -1;
        return triggerFace == pairDirection ? inwardSign : -inwardSign;
    }

    private boolean hasPairDirection(@Nullable Direction pairDirection) {
        return pairDirection != null;
    }

    private boolean hasLinkedWheelOn(Direction direction) {
        return findLinkedWheelForLandingGear(direction) != null;
    }

    private boolean hasLengthVariant() {
        return this.m_58900_().m_61138_(LandingGearBlock.LENGTH);
    }

    private LandingGearBlock.LengthVariant getLengthVariant() {
        return this.m_58900_().m_61143_(LandingGearBlock.LENGTH);
    }

    private boolean hasPoweredProperty() {
        return this.m_58900_().m_61138_(LandingGearBlock.POWERED);
    }

    private boolean hasFoldDirectionProperty() {
        return this.m_58900_().m_61138_(LandingGearBlock.FOLD_DIRECTION);
    }

    private boolean canSyncFoldBlockState() {
        return hasPoweredProperty() && hasFoldDirectionProperty();
    }

    private LandingGearBlock.FoldDirection getTargetFoldDirection() {
        return getFoldDirectionSign() < 0
                ? LandingGearBlock.FoldDirection.BACKWARD
                : LandingGearBlock.FoldDirection.FORWARD;
    }

    // Usage: check if the current block state matches the target retracted/direction.
    private boolean matchesTargetBlockState(
            BlockState state,
            boolean targetRetracted,
            LandingGearBlock.FoldDirection targetDirection
    ) {
        return state.m_61143_(LandingGearBlock.POWERED) == targetRetracted
                && state.m_61143_(LandingGearBlock.FOLD_DIRECTION) == targetDirection;
    }

    /**
     * Example: with a POSITIVE axis direction, strength 15 on the facing face and 5 on the other
     * gives (15 - 5) / 15 ≈ 0.667, times 0.6 ≈ 0.4; a NEGATIVE axis direction gives -0.4, and
     * equal strengths give 0.
     */
    private double calculateSignalSteeringInput() {
        Direction facing = getFacingDirection();
        return getAxisSign(facing) * getNormalizedSteeringSignal(facing) * MAX_STEERING_INPUT;
    }

    private float getAxisSign(Direction facing) {
        return facing.m_122421_() == Direction.AxisDirection.POSITIVE ? 1.0F : -1.0F;
    }

    private float getNormalizedSteeringSignal(Direction facing) {
        // The strength difference runs from -15 to 15, so dividing by 15 maps it to -1 through 1;
        // the clamp bounds any wider difference.
        return Mth.m_14036_(getSteeringSignalDelta(facing) / 15.0F, -1.0F, 1.0F);
    }

    private int getSteeringSignalDelta(Direction facing) {
        return getSignalOnFaceForLandingGear(facing) - getSignalOnFaceForLandingGear(facing.m_122424_());
    }

    private float readSavedTargetSteer(CompoundTag compound) {
        // Keys are tried in order: TargetSteer, then SteeringInputCommand, then SteeringInput,
        // which is read even if absent.
        if (compound.m_128441_("TargetSteer")) {
            return compound.m_128457_("TargetSteer");
        }
        if (compound.m_128441_("SteeringInputCommand")) {
            return compound.m_128457_("SteeringInputCommand");
        }
        return compound.m_128457_("SteeringInput");
    }

    private float clampTargetSteer(double steeringInput) {
        // Every stored target passes through here, keeping targetSteer within -0.6 to 0.6; for
        // example 0.9 becomes 0.6.
        return Mth.m_14036_((float) steeringInput, -MAX_STEERING_INPUT, MAX_STEERING_INPUT);
    }

    private float getTargetSteer() {
        return targetSteer;
    }

    private void setClampedTargetSteer(float targetSteer) {
        this.targetSteer = targetSteer;
    }

    public void setTargetSteer(double steeringInput) {
        setClampedTargetSteer(clampTargetSteer(steeringInput));
    }

    private void resetTargetSteer() {
        setTargetSteer(0.0);
    }

    // Assign target to actuator.
    private void applyTargetSteer() {
        // The false flag is passed on every call; the actuator is driven only from targetSteer,
        // never set directly by signals or packets.
        super.setSteeringInput(getTargetSteer(), false);
    }

    private void syncTargetSteerIfNeeded() {
        if (!hasUnsyncedTargetSteer()) {
            return;
        }
        markTargetSteerSynced();
        syncToClient();
    }

    private boolean hasUnsyncedTargetSteer() {
        // Differences of 0.001 or less are not resent, so tiny float drift does not send a client
        // update every tick.
        return Math.abs(getTargetSteer() - lastSyncedTargetSteer) > STEERING_SYNC_THRESHOLD;
    }

    private void markTargetSteerSynced() {
        lastSyncedTargetSteer = getTargetSteer();
    }

    private float snapToolkitOffset(double factor) {
        // Rounds to the nearest eighth, then clamps to ±3: 0.3 × 8 = 2.4 rounds to 2, giving 0.25,
        // while 5 becomes 40 / 8 = 5 and is clamped to 3.
        return org.joml.Math.clamp(
                -MAX_TOOLKIT_OFFSET,
                MAX_TOOLKIT_OFFSET,
                Math.round(factor * TOOLKIT_OFFSET_STEP) / TOOLKIT_OFFSET_STEP
        );
    }

    private void setAxialOffsetValue(float axialOffset) {
        this.axialOffset = axialOffset;
    }

    private void setHorizontalOffsetValue(float horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    private void onLinkedLandingGear(
            Consumer<LandingGearBlockEntity> action
    ) {
        // Only linked wheels that are landing gears are passed on; other wheel types reached by
        // onLinkedWheel are skipped.
        onLinkedWheel(wbe -> {
            if (wbe instanceof LandingGearBlockEntity linked) {
                action.accept(linked);
            }
        });
    }

    @Unique
    public record WheelTuning(float springScale, float dampingScale) {
    }
}
