/*
 * Runs a retractable wheel mount on the server. It holds one mounted gear item, wheel tuning
 * values, steer and brake intent, and a fold progress that moves from 0 (deployed) toward 1
 * (retracted). Each server tick turns trigger rising edges into at most one toggle and steps the
 * progress. While gear is mounted and progress is at most 0.5, it submits a short-lived wheel
 * lease to the physics body under the block and copies that lease's diagnostics back into readout
 * fields. It also keeps a plant port registered for the circuit runtime. The client tick only
 * smooths travel, steer, fold and wheel spin for rendering, and every teardown hook withdraws both
 * the lease and the plant port.
 */
package com.brabefen.gearwork.content.landinggear;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.content.common.WheelMountAttachmentItem;
import com.brabefen.gearwork.content.common.WheelMountRole;
import com.brabefen.gearwork.foundation.ui.GearworkUiText;
import com.brabefen.gearwork.registry.TracksBlockEntities;
import com.brabefen.gearwork.wheel.attachment.WheelAttachments;
import com.brabefen.gearwork.wheel.attachment.WheelLease;
import com.brabefen.gearwork.wheel.model.WheelContactSampleMode;
import com.brabefen.gearwork.wheel.model.WheelDiagnostics;
import com.brabefen.gearwork.wheel.model.WheelIntent;
import com.brabefen.gearwork.wheel.model.WheelNodeId;
import com.brabefen.gearwork.wheel.model.WheelNodeState;
import com.brabefen.gearwork.wheel.model.WheelProfile;
import com.brabefen.gearwork.wheel.model.WheelProfiles;
import com.brabefen.synaxis.foundation.blockentity.NetworkedSplitShaftBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.redstone.RedstoneChannelConfig;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.redstone.RedstoneGroupPolicy;
import com.brabefen.synaxis.foundation.redstone.RedstoneSideMask;
import com.brabefen.synaxis.foundation.redstone.RedstoneSlot;
import com.brabefen.synaxis.foundation.state.PublishedDoubleTracker;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.OptionSet;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.Unit;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Most tunables appear three times: a StateKey that the state schema persists and syncs, a
 * CommandKey built from that key that sets it, and a private field that the matching apply method
 * writes after clamping. The physics side never reads the fields directly; it gets them packed
 * into a WheelNodeState inside a WheelLease that is rebuilt every server tick.
 */
public class OleoLandingGearMountBlockEntity extends NetworkedSplitShaftBlockEntity implements PlantEndpointProvider {

    /**
     * Fallback name that applyDeviceName uses when a blank or null name arrives.
     */
    private static final String DEFAULT_DEVICE_NAME = "Landing Gear";

    /**
     * Both defaults must be entries of FOLD_DIRECTIONS and TRIGGER_SIDES, because sanitizeOption
     * returns them for any unknown input, and the switch defaults in foldWorldDirection and
     * triggerSideDirection resolve to the same forward and UP results.
     */
    private static final String DEFAULT_FOLD_DIRECTION = "forward";
    private static final String DEFAULT_TRIGGER_SIDE = "up";

    /**
     * Lifetime in ticks handed to each WheelLease together with the current game time;
     * refreshWheelLease builds and upserts a new lease on every server tick while the wheel is
     * active.
     */
    private static final long LEASE_TTL_TICKS = 4;
    /**
     * Change threshold shared by the steer and brake trackers, progress snapping in tickProgress
     * and publishProgress, the fully-deployed test, and every publishDouble comparison.
     */
    private static final double EPSILON = 1.0e-5;
    /**
     * Floor for radius, width and rest travel in their apply methods, lower bound of those UI
     * fields, and the divisor guard for wheel spin in tickClientAnimation.
     */
    private static final double MIN_RADIUS = 0.05;
    /**
     * Anchor offsets are clamped to plus or minus this many blocks in applyOffset* and limited to
     * the same range in the offset page.
     */
    private static final double MAX_OFFSET = 3.0;
    /**
     * Radius at which getWheelVisualScale returns exactly 1.0; other radii scale the model in
     * proportion to it.
     */
    private static final double OLEO_DEFAULT_VISUAL_RADIUS = 0.5537053282467723;


    /**
     * Range that applyTargetCompressionRatio clamps into, also used as the UI range, even though
     * the validator only asks for a positive value.
     */
    private static final double MIN_TARGET_COMPRESSION_RATIO = 0.005;
    private static final double MAX_TARGET_COMPRESSION_RATIO = 1.0;
    /**
     * Used as the initial steer limit, as the suggested redstone range, and as the output of the
     * two default steer channels; changing maxSteerDegrees at runtime does not change those
     * redstone values.
     */
    private static final double DEFAULT_MAX_STEER_DEGREES = 30.0;
    /**
     * Progress moves by at most this much per server tick, so a full fold from 0 to 1 takes 30
     * ticks, which is 1.5 seconds at 20 ticks per second.
     */
    private static final double PROGRESS_PER_TICK = 1.0 / 30.0;
    /**
     * The wheel lease exists only while progress is at or below this value, so the wheel drops out
     * of physics once it is halfway folded and rejoins halfway back down.
     */
    private static final double PHYSICS_ENABLED_PROGRESS = 0.5;

    /**
     * Accepted option strings. The validators test membership, sanitizeOption falls back to the
     * defaults above, and the OptionSets below use these lists for their UI entries.
     */
    private static final List<String> FOLD_DIRECTIONS = List.of("forward", "back", "left", "right");
    private static final List<String> TRIGGER_SIDES = List.of("up", "down", "north", "south", "east", "west");

    /**
     * Each option value becomes the suffix of a translation key, for example "back" gives
     * oleo_landing_gear.option.fold_direction.back.
     */
    private static final OptionSet<String> FOLD_DIRECTION_OPTIONS = OptionSet.of(String.class, FOLD_DIRECTIONS, value -> GearworkUiText.text("oleo_landing_gear.option.fold_direction." + value));
    private static final OptionSet<String> TRIGGER_SIDE_OPTIONS = OptionSet.of(String.class, TRIGGER_SIDES, value -> GearworkUiText.text("oleo_landing_gear.option.trigger_side." + value));

    /**
     * The defaults of these keys match the field initialisers further down, so a fresh block
     * entity and an unset key describe the same configuration.
     */
    public static final StateKey<String> DEVICE_NAME =
            StateKey.string(Tracks.id("oleo_landing_gear/device_name"), DEFAULT_DEVICE_NAME);

    /**
     * Uses ItemStack's optional codecs, so an empty stack can be saved and synced as "no gear".
     */
    public static final StateKey<ItemStack> GEAR_STACK =
            StateKey.of(Tracks.id("oleo_landing_gear/gear_stack"), ItemStack.OPTIONAL_CODEC, ItemStack.OPTIONAL_STREAM_CODEC, ItemStack.EMPTY);

    /**
     * Display text derived from the mounted stack; "None" matches what gearLabelText returns for
     * an empty stack.
     */
    public static final StateKey<String> GEAR_LABEL =
            StateKey.string(Tracks.id("oleo_landing_gear/gear_label"), "None");

    public static final StateKey<String> FOLD_DIRECTION =
            StateKey.string(Tracks.id("oleo_landing_gear/fold_direction"), DEFAULT_FOLD_DIRECTION);

    public static final StateKey<String> TRIGGER_SIDE =
            StateKey.string(Tracks.id("oleo_landing_gear/trigger_side"), DEFAULT_TRIGGER_SIDE);

    /**
     * True asks the gear to fold toward progress 1; tickProgress chases whichever end this
     * selects.
     */
    public static final StateKey<Boolean> TARGET_RETRACTED =
            StateKey.bool(Tracks.id("oleo_landing_gear/target_retracted"), false);

    /**
     * 0 is fully deployed and 1 fully retracted; only tickProgress moves it, and it is persisted
     * so a reload resumes mid-fold.
     */
    public static final StateKey<Double> PROGRESS =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/progress"), 0.0);

    /**
     * Steer intent in degrees, kept within plus or minus maxSteerDegrees by sanitizeSteer; BRAKE
     * below is kept within 0 to 1.
     */
    public static final StateKey<Double> STEER =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/steer"), 0.0);

    public static final StateKey<Double> BRAKE =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/brake"), 0.0);

    public static final StateKey<Double> MAX_STEER_DEG =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/max_steer_deg"), DEFAULT_MAX_STEER_DEGREES);

    /**
     * Overwritten by the profile's forceFreeSpin value whenever installGear applies a preset.
     */
    public static final StateKey<Boolean> FREE_SPIN =
            StateKey.bool(Tracks.id("oleo_landing_gear/free_spin"), true);

    public static final StateKey<Boolean> EQUIVALENT_SURFACE_SAMPLING =
            StateKey.bool(Tracks.id("oleo_landing_gear/equivalent_surface_sampling"), true);

    /**
     * Each geometry and tyre key defaults to the built-in landing gear wheel profile, which is
     * also the fallback applyX uses for non-finite input.
     */
    public static final StateKey<Double> RADIUS =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/radius"), WheelProfiles.LANDING_GEAR_WHEEL.radius());

    public static final StateKey<Double> WIDTH =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/width"), WheelProfiles.LANDING_GEAR_WHEEL.width());

    public static final StateKey<Double> REST_TRAVEL =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/rest_travel"), WheelProfiles.LANDING_GEAR_WHEEL.restTravel());

    public static final StateKey<Double> SUPPORT_WEIGHT =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/support_weight"), WheelProfiles.LANDING_GEAR_WHEEL.supportWeight());

    public static final StateKey<Double> TARGET_COMPRESSION_RATIO =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/target_compression_ratio"), WheelProfiles.LANDING_GEAR_WHEEL.targetCompressionRatio());

    public static final StateKey<Double> DAMPING_RATIO =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/damping_ratio"), WheelProfiles.LANDING_GEAR_WHEEL.dampingRatio());

    public static final StateKey<Double> DRIVE_GRIP =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/drive_grip"), WheelProfiles.LANDING_GEAR_WHEEL.driveGrip());

    public static final StateKey<Double> SIDE_GRIP =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/side_grip"), WheelProfiles.LANDING_GEAR_WHEEL.sideGrip());

    public static final StateKey<Double> BRAKE_GRIP =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/brake_grip"), WheelProfiles.LANDING_GEAR_WHEEL.brakeGrip());

    public static final StateKey<Double> ROLLING_RESISTANCE =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/rolling_resistance"), WheelProfiles.LANDING_GEAR_WHEEL.rollingResistance());

    public static final StateKey<Double> STEER_RATE_DEG_PER_SEC =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/steer_rate_deg_per_sec"), WheelProfiles.LANDING_GEAR_WHEEL.steerRateDegreesPerSecond());

    /**
     * Offsets in blocks along the drive axis, axle axis and world up, added to the block centre in
     * anchorModel.
     */
    public static final StateKey<Double> OFFSET_FORWARD =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/offset_forward"), 0.0);

    public static final StateKey<Double> OFFSET_AXIAL =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/offset_axial"), 0.0);

    public static final StateKey<Double> OFFSET_VERTICAL =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/offset_vertical"), 0.0);

    /**
     * Persistent, not synced and not editable; it exists so the one-time default redstone channels
     * are not added again after a reload.
     */
    private static final StateKey<Boolean> REDSTONE_DEFAULTS_INITIALIZED =
            StateKey.bool(Tracks.id("oleo_landing_gear/redstone_defaults_initialized"), false);

    /**
     * The CURRENT_* keys are readouts that publishRuntimeState fills each tick, either from
     * physics diagnostics or from local estimates.
     */
    public static final StateKey<Boolean> CURRENT_GROUNDED =
            StateKey.bool(Tracks.id("oleo_landing_gear/current_grounded"), false);

    public static final StateKey<Boolean> CURRENT_WHEEL_ACTIVE =
            StateKey.bool(Tracks.id("oleo_landing_gear/current_wheel_active"), false);

    public static final StateKey<Boolean> CURRENT_MOVING =
            StateKey.bool(Tracks.id("oleo_landing_gear/current_moving"), false);

    public static final StateKey<Double> CURRENT_COMPRESSION =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/current_compression"), 0.0);

    public static final StateKey<Double> CURRENT_STEER =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/current_steer"), 0.0);

    public static final StateKey<Double> CURRENT_BRAKE =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/current_brake"), 0.0);

    public static final StateKey<Double> CURRENT_RPM =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/current_rpm"), 0.0);

    public static final StateKey<Double> CURRENT_TARGET_SPEED =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/current_target_speed"), 0.0);

    public static final StateKey<Double> CURRENT_GROUND_SPEED =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/current_ground_speed"), 0.0);

    public static final StateKey<Double> CURRENT_SLIP =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/current_slip"), 0.0);

    public static final StateKey<Double> CURRENT_LOAD =
            StateKey.doubleKey(Tracks.id("oleo_landing_gear/current_load"), 0.0);

    /**
     * fromState ties each command's payload type to its state key; defineCommands registers them
     * as plain set-field commands on that key.
     */
    public static final CommandKey<String> SET_DEVICE_NAME =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_device_name"), DEVICE_NAME);

    public static final CommandKey<String> SET_FOLD_DIRECTION =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_fold_direction"), FOLD_DIRECTION);

    public static final CommandKey<String> SET_TRIGGER_SIDE =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_trigger_side"), TRIGGER_SIDE);

    public static final CommandKey<Boolean> SET_TARGET_RETRACTED =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_target_retracted"), TARGET_RETRACTED);

    /**
     * Carries no value; its handler flips TARGET_RETRACTED directly.
     */
    public static final CommandKey<Unit> TOGGLE_GEAR =
            CommandKey.of(Tracks.id("oleo_landing_gear/toggle_gear"), SynaxisCodecs.UNIT);

    public static final CommandKey<Double> SET_STEER =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_steer"), STEER);

    public static final CommandKey<Double> SET_BRAKE =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_brake"), BRAKE);

    public static final CommandKey<Double> SET_MAX_STEER =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_max_steer"), MAX_STEER_DEG);

    public static final CommandKey<Boolean> SET_FREE_SPIN =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_free_spin"), FREE_SPIN);

    public static final CommandKey<Boolean> SET_EQUIVALENT_SURFACE_SAMPLING =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_equivalent_surface_sampling"), EQUIVALENT_SURFACE_SAMPLING);

    public static final CommandKey<Double> SET_RADIUS =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_radius"), RADIUS);

    public static final CommandKey<Double> SET_WIDTH =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_width"), WIDTH);

    public static final CommandKey<Double> SET_REST_TRAVEL =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_rest_travel"), REST_TRAVEL);

    public static final CommandKey<Double> SET_SUPPORT_WEIGHT =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_support_weight"), SUPPORT_WEIGHT);

    public static final CommandKey<Double> SET_TARGET_COMPRESSION_RATIO =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_target_compression_ratio"), TARGET_COMPRESSION_RATIO);

    public static final CommandKey<Double> SET_DAMPING_RATIO =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_damping_ratio"), DAMPING_RATIO);

    public static final CommandKey<Double> SET_DRIVE_GRIP =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_drive_grip"), DRIVE_GRIP);

    public static final CommandKey<Double> SET_SIDE_GRIP =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_side_grip"), SIDE_GRIP);

    public static final CommandKey<Double> SET_BRAKE_GRIP =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_brake_grip"), BRAKE_GRIP);

    public static final CommandKey<Double> SET_ROLLING_RESISTANCE =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_rolling_resistance"), ROLLING_RESISTANCE);

    public static final CommandKey<Double> SET_STEER_RATE =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_steer_rate"), STEER_RATE_DEG_PER_SEC);

    public static final CommandKey<Double> SET_OFFSET_FORWARD =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_offset_forward"), OFFSET_FORWARD);

    public static final CommandKey<Double> SET_OFFSET_AXIAL =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_offset_axial"), OFFSET_AXIAL);

    public static final CommandKey<Double> SET_OFFSET_VERTICAL =
            CommandKey.fromState(Tracks.id("oleo_landing_gear/set_offset_vertical"), OFFSET_VERTICAL);

    /**
     * Carries no value; its handler zeroes all three anchor offsets.
     */
    public static final CommandKey<Unit> RESET_OFFSET =
            CommandKey.of(Tracks.id("oleo_landing_gear/reset_offset"), SynaxisCodecs.UNIT);

    private String deviceName = DEFAULT_DEVICE_NAME;

    private ItemStack gearStack = ItemStack.EMPTY;
    private String gearLabel = "None";

    private String foldDirection = DEFAULT_FOLD_DIRECTION;
    private String triggerSide = DEFAULT_TRIGGER_SIDE;

    /**
     * Mirrors TARGET_RETRACTED and selects the end that tickProgress moves toward.
     */
    private boolean targetRetracted;

    private double progress;


    /**
     * Trackers for steer and brake; publishControlIntentState asks them whether the value moved by
     * more than EPSILON since the last poll before queuing the state key as dirty.
     */
    private final PublishedDoubleTracker steer = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private final PublishedDoubleTracker brake = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private double maxSteerDegrees = DEFAULT_MAX_STEER_DEGREES;
    private boolean freeSpin = true;
    private boolean equivalentSurfaceSampling = true;

    private double radius = WheelProfiles.LANDING_GEAR_WHEEL.radius();
    private double width = WheelProfiles.LANDING_GEAR_WHEEL.width();
    private double restTravel = WheelProfiles.LANDING_GEAR_WHEEL.restTravel();
    private double supportWeight = WheelProfiles.LANDING_GEAR_WHEEL.supportWeight();
    private double targetCompressionRatio = WheelProfiles.LANDING_GEAR_WHEEL.targetCompressionRatio();
    private double dampingRatio = WheelProfiles.LANDING_GEAR_WHEEL.dampingRatio();
    private double driveGrip = WheelProfiles.LANDING_GEAR_WHEEL.driveGrip();
    private double sideGrip = WheelProfiles.LANDING_GEAR_WHEEL.sideGrip();
    private double brakeGrip = WheelProfiles.LANDING_GEAR_WHEEL.brakeGrip();
    private double rollingResistance = WheelProfiles.LANDING_GEAR_WHEEL.rollingResistance();
    private double steerRateDegreesPerSecond = WheelProfiles.LANDING_GEAR_WHEEL.steerRateDegreesPerSecond();

    private double offsetForward;
    private double offsetAxial;
    private double offsetVertical;

    /**
     * Once true, initializeRedstoneDefaults returns immediately on every tick.
     */
    private boolean redstoneDefaultsInitialized;

    /**
     * Server-computed readouts that sync clients receive through the applyCurrent* methods;
     * rendering reads them in tickClientAnimation.
     */
    private boolean currentGrounded;
    private boolean currentWheelActive;
    private boolean currentMoving;
    private double currentCompression;
    private double currentSteer;
    private double currentBrake;
    private double currentRpm;
    private double currentTargetSpeed;
    private double currentGroundSpeed;
    private double currentSlip;
    private double currentLoad;

    /**
     * Not in the state schema, so each new instance of the block entity, including one created on
     * reload, registers under a fresh random id.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Client-only smoothing for rendering; steer uses an angular lerp, while travel and fold use
     * linear ones.
     */
    private final LerpedFloat clientWheelTravel = LerpedFloat.linear();
    private final LerpedFloat clientSteer = LerpedFloat.angular();
    private final LerpedFloat clientProgress = LerpedFloat.linear();
    /**
     * Counts trigger rising edges from redstone polling, setTrigger and writePhysicsTrigger. The
     * atomic swap in consumePendingToggles reads and clears it in one step, so an edge added
     * between the read and the reset is not lost.
     */
    private final AtomicInteger pendingToggles = new AtomicInteger();

    /**
     * Body that currently holds this mount's lease, or null. It is used to remove the lease from
     * the right body when the block's body changes or the block goes away.
     */
    private BodyId submittedBody;
    /**
     * Tracks whether the plant port is registered, so the first refresh registers it and
     * unregisterPlant runs only once.
     */
    private boolean plantRegistered;
    /**
     * Previous and current wheel spin in degrees, interpolated by getWheelAngle between client
     * ticks.
     */
    private float previousWheelAngle;
    private float wheelAngle;

    /**
     * Last seen level of each trigger source. Edges are detected per source, so one source held
     * high does not hide a rising edge from another.
     */
    private volatile boolean redstoneTriggerHigh;
    private volatile boolean gameTriggerHigh;
    private volatile boolean physicsTriggerHigh;


    public OleoLandingGearMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    /**
     * Convenience constructor that uses the registered block entity type.
     */
    public OleoLandingGearMountBlockEntity(BlockPos pos, BlockState blockState) {
        this(TracksBlockEntities.OLEO_LANDING_GEAR_MOUNT.get(), pos, blockState);
    }

    /**
     * Stable for the life of this instance; the plant port and unregisterPlant use it as the
     * registration key.
     */
    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    /**
     * Field order here is the order the schema sees. Validators reject non-finite or out-of-range
     * values, and the apply methods clamp as well, so a value that reaches a field is always
     * brought into range.
     */
    @Override
    protected void defineState(StateSchema.Builder builder) {
        builder.field(DEVICE_NAME)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && !value.isBlank())
                .bind(this::deviceName, this::applyDeviceName);

        // Not editable, so the stack changes only through installGear and extractGear;
        // validGearStack accepts empty as well as landing-gear attachment items.
        builder.field(GEAR_STACK)
                .persistent()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(OleoLandingGearMountBlockEntity::validGearStack)
                .bind(this::gearStack, this::applyGearStack);

        // Runtime and read-only: updateGearLabel recomputes it from the stack each server tick and
        // marks it dirty only when the text changes.
        builder.field(GEAR_LABEL)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .readOnly(this::gearLabel);

        builder.field(FOLD_DIRECTION)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> value != null && FOLD_DIRECTIONS.contains(value))
                .bind(this::foldDirection, this::applyFoldDirection);

        builder.field(TRIGGER_SIDE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && TRIGGER_SIDES.contains(value))
                .bind(this::triggerSide, this::applyTriggerSide);

        builder.field(TARGET_RETRACTED)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .bind(this::targetRetracted, this::applyTargetRetracted);

        // Not editable; the validator keeps loaded values within 0 to 1 and must be finite.
        builder.field(PROGRESS)
                .persistent()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> finite(value) && value >= 0.0 && value <= 1.0)
                .bind(this::progress, this::applyProgress);

        // MAX_STEER_DEG is declared before STEER. applyMaxSteerDegrees also re-clamps the current
        // steer, so lowering the limit pulls steer in with it.
        builder.field(MAX_STEER_DEG)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> finite(value) && value >= 0.0)
                .bind(this::maxSteerDegrees, this::applyMaxSteerDegrees);

        builder.field(STEER)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(OleoLandingGearMountBlockEntity::finite)
                .bind(this::steer, this::applySteer);

        builder.field(BRAKE)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(OleoLandingGearMountBlockEntity::finite)
                .bind(this::brake, this::applyBrake);

        builder.field(FREE_SPIN)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .bind(this::freeSpin, this::applyFreeSpin);

        // No named getter exists for this flag, so a lambda reads the field.
        builder.field(EQUIVALENT_SURFACE_SAMPLING)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(() -> equivalentSurfaceSampling, this::applyEquivalentSurfaceSampling);



        // Persistent only, with no sync or editing, so clients and commands never see it.
        builder.field(REDSTONE_DEFAULTS_INITIALIZED)
                .persistent()
                .bind(() -> redstoneDefaultsInitialized, this::applyRedstoneDefaultsInitialized);

        // Geometry and tyre values, anchor offsets and live readouts are split into helpers, each
        // adding its own fields to the same builder.
        defineExpertState(builder);
        defineOffsetState(builder);
        defineRuntimeState(builder);
    }

    /**
     * Radius, width, rest travel, support weight, compression ratio and steer rate must be
     * strictly positive; damping, grips and rolling resistance may be zero.
     */
    private void defineExpertState(StateSchema.Builder builder) {
        builder.field(RADIUS)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> finite(value) && value > 0.0)
                .bind(this::radius, this::applyRadius);

        builder.field(WIDTH)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> finite(value) && value > 0.0)
                .bind(this::width, this::applyWidth);

        builder.field(REST_TRAVEL)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> finite(value) && value > 0.0)
                .bind(this::restTravel, this::applyRestTravel);

        builder.field(SUPPORT_WEIGHT)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> finite(value) && value > 0.0)
                .bind(this::supportWeight, this::applySupportWeight);

        // The validator accepts any positive value, but applyTargetCompressionRatio clamps it into
        // 0.005 to 1.0, so a command sending 2.0 stores 1.0.
        builder.field(TARGET_COMPRESSION_RATIO)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> finite(value) && value > 0.0)
                .bind(this::targetCompressionRatio, this::applyTargetCompressionRatio);

        builder.field(DAMPING_RATIO)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> finite(value) && value >= 0.0)
                .bind(this::dampingRatio, this::applyDampingRatio);

        builder.field(DRIVE_GRIP)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> finite(value) && value >= 0.0)
                .bind(this::driveGrip, this::applyDriveGrip);

        builder.field(SIDE_GRIP)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> finite(value) && value >= 0.0)
                .bind(this::sideGrip, this::applySideGrip);

        builder.field(BRAKE_GRIP)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> finite(value) && value >= 0.0)
                .bind(this::brakeGrip, this::applyBrakeGrip);

        builder.field(ROLLING_RESISTANCE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> finite(value) && value >= 0.0)
                .bind(this::rollingResistance, this::applyRollingResistance);

        builder.field(STEER_RATE_DEG_PER_SEC)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> finite(value) && value > 0.0)
                .bind(this::steerRateDegreesPerSecond, this::applySteerRate);
    }

    /**
     * Offsets only need to be finite here; the apply methods clamp to plus or minus 3, so 5.0
     * becomes 3.0.
     */
    private void defineOffsetState(StateSchema.Builder builder) {
        builder.field(OFFSET_FORWARD)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(OleoLandingGearMountBlockEntity::finite)
                .bind(this::offsetForward, this::applyOffsetForward);

        builder.field(OFFSET_AXIAL)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(OleoLandingGearMountBlockEntity::finite)
                .bind(this::offsetAxial, this::applyOffsetAxial);

        builder.field(OFFSET_VERTICAL)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(OleoLandingGearMountBlockEntity::finite)
                .bind(this::offsetVertical, this::applyOffsetVertical);
    }

    /**
     * Readouts are runtime and server-only, so they are not saved, and clients only receive them.
     * Compression and steer use a throttle of 1 and the rpm and speed fields use 2.
     */
    private void defineRuntimeState(StateSchema.Builder builder) {
        builder.field(CURRENT_GROUNDED)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .bind(this::currentGrounded, this::applyCurrentGrounded);

        builder.field(CURRENT_WHEEL_ACTIVE)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .bind(this::currentWheelActive, this::applyCurrentWheelActive);


        builder.field(CURRENT_COMPRESSION)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .throttle(1)
                .bind(this::currentCompression, this::applyCurrentCompression);

        builder.field(CURRENT_STEER)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .throttle(1)
                .bind(this::currentSteer, this::applyCurrentSteer);

        builder.field(CURRENT_RPM)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .throttle(2)
                .bind(this::currentRpm, this::applyCurrentRpm);

        builder.field(CURRENT_TARGET_SPEED)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .throttle(2)
                .bind(this::currentTargetSpeed, this::applyCurrentTargetSpeed);

        builder.field(CURRENT_GROUND_SPEED)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .throttle(2)
                .bind(this::currentGroundSpeed, this::applyCurrentGroundSpeed);

    }

    /**
     * Every set-field command goes through the same state key and validator as other edits; only
     * the toggle and offset reset have custom handlers.
     */
    @Override
    protected void defineCommands(CommandRegistry commands) {
        commands.registerSetField(SET_DEVICE_NAME, DEVICE_NAME);
        commands.registerSetField(SET_FOLD_DIRECTION, FOLD_DIRECTION);
        commands.registerSetField(SET_TRIGGER_SIDE, TRIGGER_SIDE);
        commands.registerSetField(SET_TARGET_RETRACTED, TARGET_RETRACTED);
        // This handler flips the target at once, without going through pendingToggles, so it is
        // never cancelled by an even count of trigger edges.
        commands.register(TOGGLE_GEAR, (context, ignored) -> toggleTargetRetracted());

        commands.registerSetField(SET_STEER, STEER);
        commands.registerSetField(SET_BRAKE, BRAKE);
        commands.registerSetField(SET_MAX_STEER, MAX_STEER_DEG);
        commands.registerSetField(SET_FREE_SPIN, FREE_SPIN);
        commands.registerSetField(SET_EQUIVALENT_SURFACE_SAMPLING, EQUIVALENT_SURFACE_SAMPLING);

        commands.registerSetField(SET_RADIUS, RADIUS);
        commands.registerSetField(SET_WIDTH, WIDTH);
        commands.registerSetField(SET_REST_TRAVEL, REST_TRAVEL);
        commands.registerSetField(SET_SUPPORT_WEIGHT, SUPPORT_WEIGHT);
        commands.registerSetField(SET_TARGET_COMPRESSION_RATIO, TARGET_COMPRESSION_RATIO);
        commands.registerSetField(SET_DAMPING_RATIO, DAMPING_RATIO);
        commands.registerSetField(SET_DRIVE_GRIP, DRIVE_GRIP);
        commands.registerSetField(SET_SIDE_GRIP, SIDE_GRIP);
        commands.registerSetField(SET_BRAKE_GRIP, BRAKE_GRIP);
        commands.registerSetField(SET_ROLLING_RESISTANCE, ROLLING_RESISTANCE);
        commands.registerSetField(SET_STEER_RATE, STEER_RATE_DEG_PER_SEC);

        commands.registerSetField(SET_OFFSET_FORWARD, OFFSET_FORWARD);
        commands.registerSetField(SET_OFFSET_AXIAL, OFFSET_AXIAL);
        commands.registerSetField(SET_OFFSET_VERTICAL, OFFSET_VERTICAL);
        commands.register(RESET_OFFSET, (context, ignored) -> resetOffset());
    }

    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        // setSteer is the slot's write-back, so redstone steer publishes immediately.
        // initializeRedstoneDefaults adds two opposing channels, with outputs up to +30 and −30,
        // to this slot, which uses the SUM group policy.
        redstone.doubleSlot("steer", STEER, this::setSteer)
                .label(GearworkUiText.text("common.field.steer"))
                .suggestedRange(-DEFAULT_MAX_STEER_DEGREES, DEFAULT_MAX_STEER_DEGREES)
                .policy(RedstoneGroupPolicy.SUM);

        // Brake is 0 to 1; the default channel on the axle-facing side maps redstone strength onto
        // this range.
        redstone.doubleSlot("brake", BRAKE, this::setBrake)
                .label(GearworkUiText.text("common.field.brake"))
                .suggestedRange(0.0, 1.0);

    }



    @Override
    protected void defineUi(UiSchema.Builder ui) {
        // Basic page: identity, gear toggling and live steer, brake and free-spin intent. The
        // steer range of ±90 matches the highest max-steer the expert page allows, and
        // sanitizeSteer clamps anything beyond the current limit.
        ui.page("basic", GearworkUiText.text("common.page.basic"))
                .group("identity", GearworkUiText.text("common.group.identity"))
                .text(DEVICE_NAME)
                .id("device_name")
                .label(GearworkUiText.text("common.field.device_name"))
                .labelTooltip(GearworkUiText.text("common.field.device_name.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.device_name.value_tooltip"))
                .command(SET_DEVICE_NAME)
                .readonly(GEAR_LABEL)
                .id("gear")
                .label(GearworkUiText.text("oleo_landing_gear.field.mounted_gear"))
                .labelTooltip(GearworkUiText.text("oleo_landing_gear.field.mounted_gear.label_tooltip"))
                .valueTooltip(GearworkUiText.text("oleo_landing_gear.field.mounted_gear.value_tooltip"))
                .option(FOLD_DIRECTION, FOLD_DIRECTION_OPTIONS)
                .id("fold_direction")
                .label(GearworkUiText.text("oleo_landing_gear.field.fold_direction"))
                .labelTooltip(GearworkUiText.text("oleo_landing_gear.field.fold_direction.label_tooltip"))
                .valueTooltip(GearworkUiText.text("oleo_landing_gear.field.fold_direction.value_tooltip"))
                .command(SET_FOLD_DIRECTION)
                .option(TRIGGER_SIDE, TRIGGER_SIDE_OPTIONS)
                .id("trigger_side")
                .label(GearworkUiText.text("oleo_landing_gear.field.trigger_side"))
                .labelTooltip(GearworkUiText.text("oleo_landing_gear.field.trigger_side.label_tooltip"))
                .valueTooltip(GearworkUiText.text("oleo_landing_gear.field.trigger_side.value_tooltip"))
                .command(SET_TRIGGER_SIDE)
                .group("gear", GearworkUiText.text("common.group.gear"))
                .toggle(TARGET_RETRACTED)
                .id("target_retracted")
                .label(GearworkUiText.text("oleo_landing_gear.field.target_retracted"))
                .labelTooltip(GearworkUiText.text("oleo_landing_gear.field.target_retracted.label_tooltip"))
                .valueTooltip(GearworkUiText.text("oleo_landing_gear.field.target_retracted.value_tooltip"))
                .command(SET_TARGET_RETRACTED)
                .action("toggle_gear")
                .label(GearworkUiText.text("oleo_landing_gear.action.toggle_gear"))
                .labelTooltip(GearworkUiText.text("oleo_landing_gear.action.toggle_gear.label_tooltip"))
                .valueTooltip(GearworkUiText.text("oleo_landing_gear.action.toggle_gear.value_tooltip"))
                .command(TOGGLE_GEAR)
                .group("intent", GearworkUiText.text("common.group.intent"))
                .number(STEER)
                .id("steer")
                .label(GearworkUiText.text("common.field.steer"))
                .labelTooltip(GearworkUiText.text("common.field.steer.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.steer.value_tooltip"))
                .range(-90.0, 90.0)
                .format("%.2f")
                .unit(GearworkUiText.text("common.unit.degree"))
                .command(SET_STEER)
                .number(BRAKE)
                .id("brake")
                .label(GearworkUiText.text("common.field.brake"))
                .labelTooltip(GearworkUiText.text("common.field.brake.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.brake.value_tooltip"))
                .range(0.0, 1.0)
                .format("%.2f")
                .command(SET_BRAKE)
                .toggle(FREE_SPIN)
                .id("free_spin")
                .label(GearworkUiText.text("common.field.free_spin"))
                .labelTooltip(GearworkUiText.text("common.field.free_spin.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.free_spin.value_tooltip"))
                .command(SET_FREE_SPIN);

        // Expert page: geometry, sampling, suspension and tyre tuning. Installing a gear
        // overwrites most of these values through applyProfilePreset.
        ui.page("expert", GearworkUiText.text("common.page.expert"))
                .group("geometry", GearworkUiText.text("common.group.geometry"))
                .number(RADIUS)
                .id("radius")
                .label(GearworkUiText.text("wheel_mount.field.radius"))
                .labelTooltip(GearworkUiText.text("common.field.radius.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.radius.value_tooltip"))
                .range(MIN_RADIUS, 4.0)
                .format("%.3f")
                .command(SET_RADIUS)
                .number(WIDTH)
                .id("width")
                .label(GearworkUiText.text("common.field.width"))
                .labelTooltip(GearworkUiText.text("common.field.width.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.width.value_tooltip"))
                .range(MIN_RADIUS, 4.0)
                .format("%.3f")
                .command(SET_WIDTH)
                .number(REST_TRAVEL)
                .id("rest_travel")
                .label(GearworkUiText.text("common.field.rest_travel"))
                .labelTooltip(GearworkUiText.text("common.field.rest_travel.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.rest_travel.value_tooltip"))
                .range(MIN_RADIUS, 5.0)
                .format("%.3f")
                .command(SET_REST_TRAVEL)
                .number(MAX_STEER_DEG)
                .id("max_steer")
                .label(GearworkUiText.text("common.field.max_steer"))
                .labelTooltip(GearworkUiText.text("common.field.max_steer.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.max_steer.value_tooltip"))
                .range(0.0, 90.0)
                .format("%.1f")
                .unit(GearworkUiText.text("common.unit.degree"))
                .command(SET_MAX_STEER)
                .group("contact_sampling", GearworkUiText.text("common.group.contact_sampling"))
                .toggle(EQUIVALENT_SURFACE_SAMPLING)
                .id("equivalent_surface_sampling")
                .label(GearworkUiText.text("common.field.equivalent_surface"))
                .labelTooltip(GearworkUiText.text("common.field.equivalent_surface.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.equivalent_surface.value_tooltip"))
                .command(SET_EQUIVALENT_SURFACE_SAMPLING)
                .group("suspension", GearworkUiText.text("common.group.suspension"))
                .number(SUPPORT_WEIGHT)
                .id("support_weight")
                .label(GearworkUiText.text("common.field.support_weight"))
                .labelTooltip(GearworkUiText.text("common.field.support_weight.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.support_weight.value_tooltip"))
                .range(0.1, 10.0)
                .format("%.3f")
                .command(SET_SUPPORT_WEIGHT)
                .number(TARGET_COMPRESSION_RATIO)
                .id("target_compression")
                .label(GearworkUiText.text("common.field.target_compression"))
                .labelTooltip(GearworkUiText.text("common.field.target_compression.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.target_compression.value_tooltip"))
                .range(MIN_TARGET_COMPRESSION_RATIO, MAX_TARGET_COMPRESSION_RATIO)
                .format("%.3f")
                .command(SET_TARGET_COMPRESSION_RATIO)
                .number(DAMPING_RATIO)
                .id("damping")
                .label(GearworkUiText.text("common.field.damping"))
                .labelTooltip(GearworkUiText.text("common.field.damping.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.damping.value_tooltip"))
                .range(0.0, 10.0)
                .format("%.3f")
                .command(SET_DAMPING_RATIO)
                .group("tire", GearworkUiText.text("common.group.tire"))
                .number(DRIVE_GRIP)
                .id("drive_grip")
                .label(GearworkUiText.text("common.field.drive_grip"))
                .labelTooltip(GearworkUiText.text("common.field.drive_grip.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.drive_grip.value_tooltip"))
                .range(0.0, 20.0)
                .format("%.3f")
                .command(SET_DRIVE_GRIP)
                .number(SIDE_GRIP)
                .id("side_grip")
                .label(GearworkUiText.text("common.field.side_grip"))
                .labelTooltip(GearworkUiText.text("common.field.side_grip.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.side_grip.value_tooltip"))
                .range(0.0, 20.0)
                .format("%.3f")
                .command(SET_SIDE_GRIP)
                .number(BRAKE_GRIP)
                .id("brake_grip")
                .label(GearworkUiText.text("common.field.brake_grip"))
                .labelTooltip(GearworkUiText.text("common.field.brake_grip.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.brake_grip.value_tooltip"))
                .range(0.0, 20.0)
                .format("%.3f")
                .command(SET_BRAKE_GRIP)
                .number(ROLLING_RESISTANCE)
                .id("rolling_resistance")
                .label(GearworkUiText.text("common.field.rolling_resistance"))
                .labelTooltip(GearworkUiText.text("common.field.rolling_resistance.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.rolling_resistance.value_tooltip"))
                .range(0.0, 2.0)
                .format("%.4f")
                .command(SET_ROLLING_RESISTANCE)
                .number(STEER_RATE_DEG_PER_SEC)
                .id("steer_rate")
                .label(GearworkUiText.text("common.field.steer_rate"))
                .labelTooltip(GearworkUiText.text("common.field.steer_rate.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.steer_rate.value_tooltip"))
                .range(1.0, 720.0)
                .format("%.1f")
                .command(SET_STEER_RATE);

        // Offset page: the three anchor offsets plus an action that zeroes all of them.
        ui.page("offset", GearworkUiText.text("common.page.offset"))
                .group("anchor", GearworkUiText.text("wheel_mount.group.anchor"))
                .number(OFFSET_FORWARD)
                .id("offset_forward")
                .label(GearworkUiText.text("common.field.offset_forward"))
                .labelTooltip(GearworkUiText.text("common.field.offset_forward.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.offset_forward.value_tooltip"))
                .range(-MAX_OFFSET, MAX_OFFSET)
                .format("%.3f")
                .command(SET_OFFSET_FORWARD)
                .number(OFFSET_AXIAL)
                .id("offset_axial")
                .label(GearworkUiText.text("common.field.offset_axial"))
                .labelTooltip(GearworkUiText.text("common.field.offset_axial.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.offset_axial.value_tooltip"))
                .range(-MAX_OFFSET, MAX_OFFSET)
                .format("%.3f")
                .command(SET_OFFSET_AXIAL)
                .number(OFFSET_VERTICAL)
                .id("offset_vertical")
                .label(GearworkUiText.text("common.field.offset_vertical"))
                .labelTooltip(GearworkUiText.text("common.field.offset_vertical.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.offset_vertical.value_tooltip"))
                .range(-MAX_OFFSET, MAX_OFFSET)
                .format("%.3f")
                .command(SET_OFFSET_VERTICAL)
                .action("reset_offset")
                .label(GearworkUiText.text("common.action.reset_offset"))
                .labelTooltip(GearworkUiText.text("common.action.reset_offset.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.action.reset_offset.value_tooltip"))
                .command(RESET_OFFSET);

        // Status page of read-only values filled by tickProgress and publishRuntimeState.
        ui.page("status", GearworkUiText.text("common.page.status"))
                .group("gear", GearworkUiText.text("common.group.gear"))
                .readonly(PROGRESS)
                .id("progress")
                .label(GearworkUiText.text("oleo_landing_gear.field.progress"))
                .format("%.3f")
                .readonly(CURRENT_WHEEL_ACTIVE)
                .id("wheel_active")
                .label(GearworkUiText.text("oleo_landing_gear.field.wheel_active"))
                .group("motion", GearworkUiText.text("common.group.motion"))
                .readonly(CURRENT_RPM)
                .id("rpm")
                .label(GearworkUiText.text("common.field.rpm"))
                .format("%.1f")
                .readonly(CURRENT_TARGET_SPEED)
                .id("target_speed")
                .label(GearworkUiText.text("common.field.target_speed"))
                .format("%.2f")
                .readonly(CURRENT_GROUND_SPEED)
                .id("ground_speed")
                .label(GearworkUiText.text("common.field.ground_speed"))
                .format("%.2f")
                .readonly(CURRENT_STEER)
                .id("current_steer")
                .label(GearworkUiText.text("common.field.current_steer"))
                .format("%.2f")
                .group("contact", GearworkUiText.text("common.group.contact"))
                .readonly(CURRENT_GROUNDED)
                .id("grounded")
                .label(GearworkUiText.text("common.field.grounded"))
                .readonly(CURRENT_COMPRESSION)
                .id("current_compression")
                .label(GearworkUiText.text("common.field.compression"))
                .format("%.3f");
    }

    /**
     * A trigger side already powered when the block entity starts, placed beside power or loaded
     * with it, is no rising edge.
     */
    @Override
    public void initialize() {
        super.initialize();
        redstoneTriggerHigh = redstoneTriggerActive();
    }

    /**
     * Order matters. Edges are polled and consumed before tickProgress, so a toggle moves the fold
     * in the same tick. Progress is updated before the lease, so wheelPhysicsActive sees the new
     * value. The lease is refreshed before runtime state, so diagnostics are looked up on the body
     * just submitted to.
     */
    @Override
    protected void serverTick() {
        // Returns at once after the first successful run, but keeps retrying each tick while the
        // steer or brake slot is missing.
        initializeRedstoneDefaults();
        pollRedstoneTrigger();
        consumePendingToggles();
        tickProgress();
        publishControlIntentState();
        refreshWheelLease();
        publishRuntimeState();
        // Runs last, after the readouts this tick have been published.
        refreshPlantRegistration();
    }

    @Override
    protected void clientTick() {
        tickClientAnimation();
    }

    /**
     * Body under this block's position. It may be the ground body, which refreshWheelLease treats
     * the same as no body.
     */
    @Override
    public Optional<BodyId> physicsBodyId() {
        if (level == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.bodyAt(level, getBlockPos());
    }

    /**
     * Both shaft halves run at full speed, with no split ratio.
     */
    @Override
    public float getRotationSpeedModifier(Direction face) {
        return 1.0f;
    }

    /**
     * Returns false, changing nothing, for an empty or unsupported item. On success it mounts a
     * one-item copy, loads that item's profile into the tuning fields, takes one from the held
     * stack unless the player is in creative mode, and gives any previously mounted gear back to
     * the player.
     */
    public boolean installGear(Player player, ItemStack heldStack) {
        if (!validGearStack(heldStack) || heldStack == null || heldStack.isEmpty()) {
            return false;
        }

        WheelProfile profile = gearProfile(heldStack);
        // The copy is taken before setState replaces gearStack; otherwise the old item would be
        // lost.
        ItemStack previous = gearStack.copy();
        ItemStack mounted = heldStack.copy();
        mounted.setCount(1);

        setState(GEAR_STACK, mounted);
        // The preset replaces all geometry, suspension and tyre fields and free spin, so manual
        // expert tuning does not survive a gear swap.
        applyProfilePreset(profile);
        if (!player.getAbilities().instabuild) {
            heldStack.shrink(1);
        }
        // If the inventory cannot take the returned gear, placeItemBackInInventory drops it in the
        // world.
        if (!previous.isEmpty()) {
            player.getInventory().placeItemBackInInventory(previous);
        }
        return true;
    }

    /**
     * Returns false when nothing is mounted. Otherwise it clears the slot, withdraws the lease at
     * once rather than on the next tick, and hands the item back to the player.
     */
    public boolean extractGear(Player player) {
        if (gearStack.isEmpty()) {
            return false;
        }

        ItemStack extracted = gearStack.copy();
        setState(GEAR_STACK, ItemStack.EMPTY);
        removeSubmittedLease();
        player.getInventory().placeItemBackInInventory(extracted);
        return true;
    }

    /**
     * validGearStack treats empty as valid, so the isEmpty check is what makes this true only for
     * real gear.
     */
    public boolean hasGear() {
        return validGearStack(gearStack) && !gearStack.isEmpty();
    }

    /**
     * Redstone and other direct callers publish the new intent immediately. The writePhysics*
     * variants below only update the tracker and leave publishing to the next serverTick.
     */
    public void setSteer(double value) {
        updateSteer(value);
        publishControlIntentState();
    }

    public void setBrake(double value) {
        updateBrake(value);
        publishControlIntentState();
    }

    /**
     * Only a false-to-true change on this source counts as a toggle; repeated true calls do
     * nothing further.
     */
    public void setTrigger(boolean value) {
        updateGameTrigger(value);
    }

    /**
     * Same clamping as setSteer but without an immediate publish; the lease's intent supplier
     * still reads the new value through controlIntent.
     */
    public void writePhysicsSteer(double value, long sequence) {
        updateSteer(value);
    }

    public void writePhysicsBrake(double value, long sequence) {
        updateBrake(value);
    }

    public void writePhysicsTrigger(boolean value, long sequence) {
        updatePhysicsTrigger(value);
    }

    /**
     * Snapshot of the latest readouts for the circuit plant. Deployed means progress within
     * EPSILON of 0, and moving is whatever tickProgress last set.
     */
    public PlantSample readPlantSample() {
        return new PlantSample(
                currentRpm,
                currentGroundSpeed,
                currentTargetSpeed,
                currentSlip,
                currentLoad,
                progress,
                currentGrounded,
                isFullyDeployed(),
                targetRetracted,
                currentMoving
        );
    }

    public String deviceName() {
        return deviceName;
    }

    /**
     * Returns a copy so the state system cannot change the mounted stack through the getter.
     */
    private ItemStack gearStack() {
        return gearStack.copy();
    }

    private String gearLabel() {
        return gearLabel;
    }

    private String foldDirection() {
        return foldDirection;
    }

    private String triggerSide() {
        return triggerSide;
    }

    private boolean targetRetracted() {
        return targetRetracted;
    }

    private double progress() {
        return progress;
    }


    private double maxSteerDegrees() {
        return maxSteerDegrees;
    }

    private boolean freeSpin() {
        return freeSpin;
    }

    private double radius() {
        return radius;
    }

    private double width() {
        return width;
    }

    private double restTravel() {
        return restTravel;
    }

    private double supportWeight() {
        return supportWeight;
    }

    private double targetCompressionRatio() {
        return targetCompressionRatio;
    }

    private double dampingRatio() {
        return dampingRatio;
    }

    private double driveGrip() {
        return driveGrip;
    }

    private double sideGrip() {
        return sideGrip;
    }

    private double brakeGrip() {
        return brakeGrip;
    }

    private double rollingResistance() {
        return rollingResistance;
    }

    private double steerRateDegreesPerSecond() {
        return steerRateDegreesPerSecond;
    }

    private double offsetForward() {
        return offsetForward;
    }

    private double offsetAxial() {
        return offsetAxial;
    }

    private double offsetVertical() {
        return offsetVertical;
    }

    private boolean currentGrounded() {
        return currentGrounded;
    }

    private boolean currentWheelActive() {
        return currentWheelActive;
    }

    private boolean currentMoving() {
        return currentMoving;
    }

    private double currentCompression() {
        return currentCompression;
    }

    private double currentSteer() {
        return currentSteer;
    }

    private double currentBrake() {
        return currentBrake;
    }

    private double currentRpm() {
        return currentRpm;
    }

    private double currentTargetSpeed() {
        return currentTargetSpeed;
    }

    private double currentGroundSpeed() {
        return currentGroundSpeed;
    }

    private double currentSlip() {
        return currentSlip;
    }

    private double currentLoad() {
        return currentLoad;
    }

    public float getWheelRadius() {
        return (float) radius;
    }

    public float getRestTravel() {
        return (float) restTravel;
    }

    /**
     * Radius relative to the default visual radius, clamped to 0.25 to 4. For example, a radius of
     * 0.1 gives about 0.18, which is clamped to 0.25.
     */
    public float getWheelVisualScale() {
        return (float) Mth.clamp(radius / OLEO_DEFAULT_VISUAL_RADIUS, 0.25, 4.0);
    }

    /**
     * Items that are not OleoWheelItem, including an empty slot, render with the single-wheel
     * style.
     */
    public OleoWheelItem.Style oleoWheelStyle() {
        return gearStack.getItem() instanceof OleoWheelItem wheelItem
                ? wheelItem.style()
                : OleoWheelItem.Style.SINGLE;
    }

    public float getWheelTravel(float partialTicks) {
        return clientWheelTravel.getValue(partialTicks);
    }

    public float getSteeringDegrees(float partialTicks) {
        return clientSteer.getValue(partialTicks);
    }

    /**
     * Clamped again here because the exponential chaser can sit slightly past the 0 to 1 range
     * during interpolation.
     */
    public float getFoldProgress(float partialTicks) {
        return Mth.clamp(clientProgress.getValue(partialTicks), 0.0f, 1.0f);
    }

    /**
     * rotLerp interpolates through the shortest arc, so going from 170 to −175 degrees passes
     * through 180 instead of turning back through 0.
     */
    public float getWheelAngle(float partialTicks) {
        return Mth.rotLerp(partialTicks, previousWheelAngle, wheelAngle);
    }

    public float getPointForwardOffset() {
        return (float) offsetForward;
    }

    public float getPointAxialOffset() {
        return (float) offsetAxial;
    }

    public float getPointVerticalOffset() {
        return (float) offsetVertical;
    }

    /**
     * The horizontal facing of the block state; it sets the axle axis and therefore all drive and
     * offset directions.
     */
    public Direction axleDirection() {
        return getBlockState().getValue(HorizontalKineticBlock.HORIZONTAL_FACING);
    }

    /**
     * Forward is always the positive horizontal direction across the axle, and left and right
     * follow the axle facing. For example, an EAST facing gives forward SOUTH, back NORTH, left
     * WEST and right EAST.
     */
    public Direction foldWorldDirection() {
        Direction forward = canonicalForwardDirection();
        return switch (foldDirection) {
            case "back" -> forward.getOpposite();
            case "left" -> axleDirection().getOpposite();
            case "right" -> axleDirection();
            default -> forward;
        };
    }

    /**
     * Each teardown hook withdraws the lease and plant port before the superclass runs. Both calls
     * clear their own flags, so several hooks firing for one removal repeat nothing.
     */
    @Override
    public void onChunkUnloaded() {
        removeSubmittedLease();
        unregisterPlant();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        removeSubmittedLease();
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        removeSubmittedLease();
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        removeSubmittedLease();
        unregisterPlant();
        super.destroy();
    }

    /**
     * Server-side edge detector for the configured trigger face: a signal held high counts once,
     * and only a new rise after it falls counts again.
     */
    private void pollRedstoneTrigger() {
        if (level == null || level.isClientSide) {
            return;
        }

        boolean active = redstoneTriggerActive();
        if (active && !redstoneTriggerHigh) {
            pendingToggles.incrementAndGet();
        }
        redstoneTriggerHigh = active;
    }

    /**
     * Any signal strength above zero from the neighbour on the trigger side counts as high.
     */
    private boolean redstoneTriggerActive() {
        Direction side = triggerSideDirection();
        return level != null && level.getSignal(getBlockPos().relative(side), side) > 0;
    }

    private void updateGameTrigger(boolean value) {
        if (value && !gameTriggerHigh) {
            pendingToggles.incrementAndGet();
        }
        gameTriggerHigh = value;
    }

    private void updatePhysicsTrigger(boolean value) {
        if (value && !physicsTriggerHigh) {
            pendingToggles.incrementAndGet();
        }
        physicsTriggerHigh = value;
    }

    /**
     * Swaps the counter to zero atomically. For example, three rising edges in one tick toggle
     * once, and two toggle not at all.
     */
    private void consumePendingToggles() {
        int count = pendingToggles.getAndSet(0);
        // An even number of rising edges within one tick cancels out.
        if ((count & 1) != 0) {
            toggleTargetRetracted();
        }
    }

    /**
     * Goes through setState, so the change is validated, persisted and synced like any other edit.
     */
    private void toggleTargetRetracted() {
        setState(TARGET_RETRACTED, !targetRetracted);
    }

    private void resetOffset() {
        setState(OFFSET_FORWARD, 0.0);
        setState(OFFSET_AXIAL, 0.0);
        setState(OFFSET_VERTICAL, 0.0);
    }

    /**
     * Sets every tuning key from the profile through setState, so each value passes through its
     * validator and apply method.
     */
    private void applyProfilePreset(WheelProfile profile) {
        setState(RADIUS, profile.radius());
        setState(WIDTH, profile.width());
        setState(REST_TRAVEL, profile.restTravel());
        setState(SUPPORT_WEIGHT, profile.supportWeight());
        setState(TARGET_COMPRESSION_RATIO, profile.targetCompressionRatio());
        setState(DAMPING_RATIO, profile.dampingRatio());
        setState(DRIVE_GRIP, profile.driveGrip());
        setState(SIDE_GRIP, profile.sideGrip());
        setState(BRAKE_GRIP, profile.brakeGrip());
        setState(ROLLING_RESISTANCE, profile.rollingResistance());
        setState(STEER_RATE_DEG_PER_SEC, profile.steerRateDegreesPerSecond());
        // The profile's forceFreeSpin becomes the editable FREE_SPIN setting, which the player can
        // change afterward.
        setState(FREE_SPIN, profile.forceFreeSpin());
    }

    /**
     * Moves progress toward 1 when retracting and toward 0 otherwise, by at most 1/30 per tick.
     * Within EPSILON it publishes the target, marks the gear as not moving and stops.
     */
    private void tickProgress() {
        double target = targetRetracted ? 1.0 : 0.0;
        double delta = target - progress;
        if (Math.abs(delta) <= EPSILON) {
            publishMoving(false);
            publishProgress(target);
            return;
        }

        // The step is the smaller of the remaining distance and the per-tick rate, with the sign
        // of the delta. For example, with 0.01 left it lands on the target instead of overshooting
        // by 0.023.
        double step = Math.copySign(Math.min(Math.abs(delta), PROGRESS_PER_TICK), delta);
        publishProgress(Mth.clamp(progress + step, 0.0, 1.0));
        publishMoving(true);
    }

    /**
     * Retracting from 0, progress passes 0.5 after about 15 ticks, and from then on the lease is
     * withdrawn.
     */
    private boolean wheelPhysicsActive() {
        return hasGear() && progress <= PHYSICS_ENABLED_PROGRESS;
    }

    /**
     * Treats progress within EPSILON of 0 as fully down.
     */
    private boolean isFullyDeployed() {
        return progress <= EPSILON;
    }

    /**
     * Every exit that cannot submit withdraws any earlier lease, so a stale lease never stays on a
     * body while the gear is folded, removed or off a body.
     */
    private void refreshWheelLease() {
        if (level == null || level.isClientSide || isRemoved() || !wheelPhysicsActive()) {
            removeSubmittedLease();
            return;
        }

        BodyId bodyId = physicsBodyId().orElse(null);
        // Wheels are only leased to movable bodies; the static ground body gets none.
        if (bodyId == null || bodyId.isGround()) {
            removeSubmittedLease();
            return;
        }

        PhysicsBodyView body = SynaxisPhysics.body(bodyId).orElse(PhysicsBodyView.EMPTY);
        if (body.isEmpty()) {
            removeSubmittedLease();
            return;
        }

        // If the block has moved to another body, the old body's lease is removed first; otherwise
        // two bodies would each hold a lease for this node.
        if (submittedBody != null && !submittedBody.equals(bodyId)) {
            removeSubmittedLease();
        }

        // The anchor is converted into body space, while the suspension, drive and axle axes are
        // fixed model-space vectors derived from the block's facing.
        WheelNodeState nodeState = new WheelNodeState(
                effectiveProfile(),
                anchorBody(body),
                suspensionAxisBody(),
                driveAxisBody(),
                axleAxisBody(),
                getSpeed(),
                maxSteerDegrees,
                controlIntent(),
                freeSpin,
                equivalentSurfaceSampling
        );

        // Stamped with the current game time and given a supplier for controlIntent, so the lease
        // can read live steer and brake between tick refreshes.
        WheelLease lease = new WheelLease(
                nodeId(),
                nodeState,
                level.getGameTime(),
                LEASE_TTL_TICKS,
                this::controlIntent
        );

        // upsertLease replaces this node's previous lease on the body, matched by nodeId, instead
        // of adding another.
        SynaxisPhysics.attachments().getOrCreate(bodyId, WheelAttachments.WHEEL_BODY)
                .ifPresent(attachment -> attachment.upsertLease(lease));
        submittedBody = bodyId;
    }

    /**
     * When level is null there is nowhere to look the attachment up, so only the reference is
     * cleared.
     */
    private void removeSubmittedLease() {
        if (submittedBody == null || level == null) {
            submittedBody = null;
            return;
        }

        WheelNodeId nodeId = nodeId();
        SynaxisPhysics.attachments().get(submittedBody, WheelAttachments.WHEEL_BODY)
                .ifPresent(attachment -> attachment.removeLease(nodeId));
        submittedBody = null;
    }

    /**
     * Uses physics diagnostics when the submitted lease reports them. Otherwise it publishes local
     * estimates: not grounded, no compression, the commanded steer, shaft rpm and no ground speed.
     */
    private void publishRuntimeState() {
        updateGearLabel(gearLabelText());
        publishBoolean(CURRENT_WHEEL_ACTIVE, wheelPhysicsActive());

        // Diagnostics are found by the same nodeId the lease was upserted with, on the body that
        // holds it.
        Optional<WheelDiagnostics> diagnostics = submittedBody == null
                ? Optional.empty()
                : SynaxisPhysics.attachments().get(submittedBody, WheelAttachments.WHEEL_BODY)
                .flatMap(attachment -> attachment.diagnostics(nodeId()));

        if (diagnostics.isEmpty()) {
            boolean active = wheelPhysicsActive();
            publishBoolean(CURRENT_GROUNDED, false);
            publishDouble(CURRENT_COMPRESSION, 0.0);
            publishDouble(CURRENT_STEER, steer());
            // Without diagnostics the readout rpm is the kinetic shaft speed.
            publishDouble(CURRENT_RPM, getSpeed());
            // PI / 30 converts RPM to radians per second.
            publishDouble(CURRENT_TARGET_SPEED, active ? effectiveProfile().radius() * getSpeed() * (Math.PI / 30.0) : 0.0);
            publishDouble(CURRENT_GROUND_SPEED, 0.0);
            // Brake, slip and load are written directly, without marking state dirty;
            // readPlantSample reads slip and load from these fields.
            currentBrake = finiteOr(brake(), 0.0);
            currentSlip = 0.0;
            currentLoad = 0.0;
            return;
        }

        // With diagnostics, each readout is copied from the physics result, and publishDouble
        // replaces non-finite values with 0.
        WheelDiagnostics next = diagnostics.get();
        publishBoolean(CURRENT_GROUNDED, next.grounded());
        publishDouble(CURRENT_COMPRESSION, next.compression());
        publishDouble(CURRENT_STEER, next.steerDegrees());
        publishDouble(CURRENT_RPM, next.rpm());
        publishDouble(CURRENT_TARGET_SPEED, next.targetSurfaceSpeed());
        publishDouble(CURRENT_GROUND_SPEED, next.groundSpeed());
        currentBrake = finiteOr(next.brake(), 0.0);
        currentSlip = finiteOr(next.slip(), 0.0);
        currentLoad = finiteOr(next.load(), 0.0);
    }

    /**
     * Builds a new port object around this block entity each tick. The first call registers it and
     * later calls refresh it under the same endpoint id. Non-server levels are skipped.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        OleoLandingGearMountPlantPort plantPort = new OleoLandingGearMountPlantPort(this, plantEndpointId);

        if (!plantRegistered) {
            runtime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }

        runtime.refreshPlantPort(plantPort);
    }

    /**
     * Does nothing unless registered on a server level, so repeated teardown hooks are harmless.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }

        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    /**
     * Client-only visual state, driven by synced fields. Shaft speed is not read here.
     */
    private void tickClientAnimation() {
        previousWheelAngle = wheelAngle;
        // Wheel drop below the mount is radius plus remaining travel. For example, radius 0.5,
        // rest 0.4 and compression 0.1 give 0.8; compression beyond rest travel adds nothing.
        double visualTravel = radius + Math.max(0.0, restTravel - currentCompression);
        clientWheelTravel.chase(visualTravel, 0.35, LerpedFloat.Chaser.EXP);
        clientWheelTravel.tickChaser();

        clientSteer.chase(currentSteer, 0.25, LerpedFloat.Chaser.EXP);
        clientSteer.tickChaser();

        clientProgress.chase(progress, 0.35, LerpedFloat.Chaser.EXP);
        clientProgress.tickChaser();

        // With free spin off and the wheel in the air, the drive's target speed drives the spin;
        // otherwise the measured ground speed does.
        double visualSpeed = !freeSpin && !currentGrounded ? currentTargetSpeed : currentGroundSpeed;
        // Surface speed per second to wheel rotation in degrees per tick.
        double angularDegreesPerTick = -visualSpeed / Math.max(MIN_RADIUS, radius) * (180.0 / Math.PI) / 20.0;
        // For example, 2 blocks per second on radius 0.5 is 4 rad/s, about 229 degrees per second
        // or 11.46 per tick, applied with a negative sign and wrapped into ±180.
        wheelAngle = (float) Mth.wrapDegrees(wheelAngle + angularDegreesPerTick);
    }

    /**
     * Adds default steer and brake channels once, unless any channel is already active, in which
     * case the player's setup is kept and only the flag is set.
     */
    private void initializeRedstoneDefaults() {
        if (redstoneDefaultsInitialized || level == null || level.isClientSide) {
            return;
        }

        List<RedstoneSlot> slots = redstone().slots();
        boolean hasExistingConfiguration = slots.stream()
                .flatMap(slot -> slot.channels().stream())
                .anyMatch(RedstoneChannelConfig::active);
        if (!hasExistingConfiguration) {
            RedstoneSlot steerSlot = findRedstoneSlot(slots, "steer");
            RedstoneSlot brakeSlot = findRedstoneSlot(slots, "brake");
            // Returns without setting the flag, so the next tick tries again once the slots exist.
            if (steerSlot == null || brakeSlot == null) {
                return;
            }

            // Steer +30 comes from the forward side and −30 from the opposite side; brake 0 to 1
            // comes from the axle-facing side.
            Direction forward = canonicalForwardDirection();
            configureSideChannel(steerSlot, forward, 0.0, DEFAULT_MAX_STEER_DEGREES);
            configureSideChannel(steerSlot, forward.getOpposite(), 0.0, -DEFAULT_MAX_STEER_DEGREES);
            configureSideChannel(brakeSlot, axleDirection(), 0.0, 1.0);
        }

        // Set whether defaults were added or an existing setup was found, followed by a refresh so
        // current neighbour signals apply at once.
        setState(REDSTONE_DEFAULTS_INITIALIZED, true);
        redstone().refreshDirectInputs();
    }

    /**
     * The positive horizontal direction across the axle: SOUTH (+Z) for an X axle and EAST (+X)
     * for a Z axle, whichever way the axle faces along its axis.
     */
    private Direction canonicalForwardDirection() {
        return axleDirection().getAxis() == Direction.Axis.X
                ? Direction.SOUTH
                : Direction.EAST;
    }

    /**
     * Unknown strings, including the default "up", resolve to UP.
     */
    private Direction triggerSideDirection() {
        return switch (triggerSide) {
            case "down" -> Direction.DOWN;
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "east" -> Direction.EAST;
            case "west" -> Direction.WEST;
            default -> Direction.UP;
        };
    }

    /**
     * Returns null when no slot has that id; the caller skips configuration in that case.
     */
    private static RedstoneSlot findRedstoneSlot(List<RedstoneSlot> slots, String id) {
        return slots.stream()
                .filter(slot -> slot.id().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Adds one channel limited to a single face that maps redstone strength onto min to max. If
     * addChannel returns null, nothing is configured.
     */
    private static void configureSideChannel(RedstoneSlot slot, Direction direction, double min, double max) {
        RedstoneChannelConfig channel = slot.addChannel();
        if (channel == null) {
            return;
        }
        channel.side().setSideMask(RedstoneSideMask.of(direction));
        channel.side().setMin(min);
        channel.side().setMax(max);
        channel.side().setEnabled(true);
    }

    /**
     * Falls back to the built-in landing gear profile when the stack holds no attachment item,
     * including when it is empty.
     */
    private WheelProfile mountedGearProfile() {
        return gearProfile(gearStack);
    }

    /**
     * Keeps the mounted profile's id but takes all tuning from the live fields, with contact
     * sampling fixed to ADAPTIVE_GRID.
     */
    private WheelProfile effectiveProfile() {
        return new WheelProfile(
                mountedGearProfile().id(),
                radius,
                width,
                restTravel,
                supportWeight,
                targetCompressionRatio,
                dampingRatio,
                driveGrip,
                sideGrip,
                brakeGrip,
                rollingResistance,
                steerRateDegreesPerSecond,
                false,
                WheelContactSampleMode.ADAPTIVE_GRID
        );
    }

    private Vector3d anchorBody(PhysicsBodyView body) {
        return body.modelToBodyPosition(anchorModel());
    }

    /**
     * Block centre plus the offsets along drive, axle and up. For example, a block at (10,64,5)
     * with an X axle and forward offset 1 anchors at (10.5,64.5,6.5).
     */
    private Vector3d anchorModel() {
        return new Vector3d(getBlockPos().getCenter().x, getBlockPos().getCenter().y, getBlockPos().getCenter().z)
                .fma(offsetForward, driveAxisBody())
                .fma(offsetAxial, axleAxisBody())
                .fma(offsetVertical, new Vector3d(0.0, 1.0, 0.0));
    }

    /**
     * Suspension always compresses along world down in model space, whatever the facing.
     */
    private Vector3d suspensionAxisBody() {
        return new Vector3d(0.0, -1.0, 0.0);
    }

    /**
     * Matches canonicalForwardDirection: an X axle drives along +Z and a Z axle along +X. The Y
     * case only completes the switch, since a horizontal facing never has axis Y.
     */
    private Vector3d driveAxisBody() {
        return switch (axleDirection().getAxis()) {
            case X -> new Vector3d(0.0, 0.0, 1.0);
            case Z -> new Vector3d(1.0, 0.0, 0.0);
            case Y -> new Vector3d(1.0, 0.0, 0.0);
        };
    }

    private Vector3d axleAxisBody() {
        return switch (axleDirection().getAxis()) {
            case X -> new Vector3d(1.0, 0.0, 0.0);
            case Z -> new Vector3d(0.0, 0.0, 1.0);
            case Y -> new Vector3d(0.0, 0.0, 1.0);
        };
    }

    /**
     * Identity is dimension plus block position, so the same node is found again each tick for
     * upserts, removal and diagnostics.
     */
    private WheelNodeId nodeId() {
        if (level == null) {
            // Without a level, the overworld dimension is used for the id.
            return new WheelNodeId(new WorldBlockPos(Level.OVERWORLD, getBlockPos()));
        }
        return new WheelNodeId(WorldBlockPos.of(level, getBlockPos()));
    }

    /**
     * Marks the label dirty only when its text actually changes.
     */
    private void updateGearLabel(String value) {
        if (gearLabel.equals(value)) {
            return;
        }

        gearLabel = value;
        markStateDirty(GEAR_LABEL);
    }

    private String gearLabelText() {
        return gearStack.isEmpty() ? "None" : gearStack.getHoverName().getString();
    }

    /**
     * Clamps to 0 to 1 and replaces non-finite values with 0. A change of EPSILON or less leaves
     * progress unchanged and marks nothing dirty.
     */
    private void publishProgress(double value) {
        double sanitized = Mth.clamp(finiteOr(value, 0.0), 0.0, 1.0);
        if (Math.abs(progress - sanitized) <= EPSILON) {
            return;
        }

        progress = sanitized;
        markStateDirty(PROGRESS);
    }

    /**
     * Keys are compared by identity; each key updates its field and marks it dirty only on a real
     * change. Keys not listed here are ignored.
     */
    private void publishBoolean(StateKey<Boolean> key, boolean value) {
        if (key == CURRENT_GROUNDED && currentGrounded != value) {
            currentGrounded = value;
            markStateDirty(key);
        } else if (key == CURRENT_WHEEL_ACTIVE && currentWheelActive != value) {
            currentWheelActive = value;
            markStateDirty(key);
        } else if (key == CURRENT_MOVING && currentMoving != value) {
            currentMoving = value;
            markStateDirty(key);
        }
    }

    /**
     * Sets the field directly, with no dirty marking.
     */
    private void publishMoving(boolean value) {
        currentMoving = value;
    }

    /**
     * Non-finite values become 0, and only changes larger than EPSILON are stored. For example,
     * rpm going from 60.0 to 60.000004 is ignored.
     */
    private void publishDouble(StateKey<Double> key, double value) {
        double sanitized = finiteOr(value, 0.0);
        if (key == CURRENT_COMPRESSION && Math.abs(currentCompression - sanitized) > EPSILON) {
            currentCompression = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_STEER && Math.abs(currentSteer - sanitized) > EPSILON) {
            currentSteer = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_BRAKE && Math.abs(currentBrake - sanitized) > EPSILON) {
            currentBrake = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_RPM && Math.abs(currentRpm - sanitized) > EPSILON) {
            currentRpm = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_TARGET_SPEED && Math.abs(currentTargetSpeed - sanitized) > EPSILON) {
            currentTargetSpeed = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_GROUND_SPEED && Math.abs(currentGroundSpeed - sanitized) > EPSILON) {
            currentGroundSpeed = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_SLIP && Math.abs(currentSlip - sanitized) > EPSILON) {
            currentSlip = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_LOAD && Math.abs(currentLoad - sanitized) > EPSILON) {
            currentLoad = sanitized;
            markStateDirty(key);
        }
    }

    /**
     * The apply methods run when the state system sets a bound field; each clamps again, so loaded
     * or synced values also end up in range.
     */
    private void applyDeviceName(String value) {
        // Stores trimmed text, so "  Hangar A  " is stored as "Hangar A"; blank or null input
        // becomes the default name.
        deviceName = value == null || value.isBlank() ? DEFAULT_DEVICE_NAME : value.trim();
    }

    private void applyGearStack(ItemStack value) {
        gearStack = sanitizeGearStack(value);
    }

    /**
     * Input is trimmed and lowercased, so " Back " is stored as "back", and unknown values fall
     * back to the default.
     */
    private void applyFoldDirection(String value) {
        foldDirection = sanitizeOption(value, FOLD_DIRECTIONS, DEFAULT_FOLD_DIRECTION);
    }

    private void applyTriggerSide(String value) {
        triggerSide = sanitizeOption(value, TRIGGER_SIDES, DEFAULT_TRIGGER_SIDE);
    }

    private void applyTargetRetracted(boolean value) {
        targetRetracted = value;
    }

    /**
     * Out-of-range or non-finite loaded progress becomes 0 to 1, with NaN treated as deployed.
     */
    private void applyProgress(double value) {
        progress = Mth.clamp(finiteOr(value, 0.0), 0.0, 1.0);
    }

    /**
     * Uses seed rather than set, unlike updateSteer. updateSteer is the path that
     * publishControlIntentState watches through changed().
     */
    private void applySteer(double value) {
        steer.seed(sanitizeSteer(value));
    }

    private void applyBrake(double value) {
        brake.seed(sanitizeBrake(value));
    }

    /**
     * Lowering the limit re-clamps the current steer. For example, steer 25 with the limit set to
     * 10 becomes 10 and is queued on the next publish.
     */
    private void applyMaxSteerDegrees(double value) {
        maxSteerDegrees = Math.max(0.0, finiteOr(value, DEFAULT_MAX_STEER_DEGREES));
        updateSteer(steer());
    }

    private void applyFreeSpin(boolean value) {
        freeSpin = value;
    }

    private void applyEquivalentSurfaceSampling(boolean value) {
        equivalentSurfaceSampling = value;
    }

    /**
     * Radius, width and rest travel share the 0.05 floor; a non-finite value falls back to the
     * built-in profile default.
     */
    private void applyRadius(double value) {
        radius = Math.max(MIN_RADIUS, finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.radius()));
    }

    private void applyWidth(double value) {
        width = Math.max(MIN_RADIUS, finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.width()));
    }

    private void applyRestTravel(double value) {
        restTravel = Math.max(MIN_RADIUS, finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.restTravel()));
    }

    /**
     * Support weight keeps a floor of 0.01, below the UI minimum of 0.1.
     */
    private void applySupportWeight(double value) {
        supportWeight = Math.max(0.01, finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.supportWeight()));
    }

    /**
     * A non-finite value takes the profile default before the clamp into 0.005 to 1.0.
     */
    private void applyTargetCompressionRatio(double value) {
        targetCompressionRatio = Mth.clamp(
                finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.targetCompressionRatio()),
                MIN_TARGET_COMPRESSION_RATIO,
                MAX_TARGET_COMPRESSION_RATIO
        );
    }

    private void applyDampingRatio(double value) {
        dampingRatio = Math.max(0.0, finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.dampingRatio()));
    }

    private void applyDriveGrip(double value) {
        driveGrip = Math.max(0.0, finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.driveGrip()));
    }

    private void applySideGrip(double value) {
        sideGrip = Math.max(0.0, finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.sideGrip()));
    }

    private void applyBrakeGrip(double value) {
        brakeGrip = Math.max(0.0, finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.brakeGrip()));
    }

    private void applyRollingResistance(double value) {
        rollingResistance = Math.max(0.0, finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.rollingResistance()));
    }

    /**
     * Steer rate is kept at 1 degree per second or more.
     */
    private void applySteerRate(double value) {
        steerRateDegreesPerSecond = Math.max(1.0, finiteOr(value, WheelProfiles.LANDING_GEAR_WHEEL.steerRateDegreesPerSecond()));
    }

    /**
     * Offsets are clamped to plus or minus MAX_OFFSET, with non-finite input becoming 0.
     */
    private void applyOffsetForward(double value) {
        offsetForward = Mth.clamp(finiteOr(value, 0.0), -MAX_OFFSET, MAX_OFFSET);
    }

    private void applyOffsetAxial(double value) {
        offsetAxial = Mth.clamp(finiteOr(value, 0.0), -MAX_OFFSET, MAX_OFFSET);
    }

    private void applyOffsetVertical(double value) {
        offsetVertical = Mth.clamp(finiteOr(value, 0.0), -MAX_OFFSET, MAX_OFFSET);
    }

    private void applyRedstoneDefaultsInitialized(boolean value) {
        redstoneDefaultsInitialized = value;
    }

    /**
     * The applyCurrent* methods take synced readouts on clients and replace non-finite values with
     * 0.
     */
    private void applyCurrentGrounded(boolean value) {
        currentGrounded = value;
    }

    private void applyCurrentWheelActive(boolean value) {
        currentWheelActive = value;
    }

    private void applyCurrentMoving(boolean value) {
        currentMoving = value;
    }

    private void applyCurrentCompression(double value) {
        currentCompression = finiteOr(value, 0.0);
    }

    private void applyCurrentSteer(double value) {
        currentSteer = finiteOr(value, 0.0);
    }

    private void applyCurrentBrake(double value) {
        currentBrake = finiteOr(value, 0.0);
    }

    private void applyCurrentRpm(double value) {
        currentRpm = finiteOr(value, 0.0);
    }

    private void applyCurrentTargetSpeed(double value) {
        currentTargetSpeed = finiteOr(value, 0.0);
    }

    private void applyCurrentGroundSpeed(double value) {
        currentGroundSpeed = finiteOr(value, 0.0);
    }

    private void applyCurrentSlip(double value) {
        currentSlip = finiteOr(value, 0.0);
    }

    private void applyCurrentLoad(double value) {
        currentLoad = finiteOr(value, 0.0);
    }

    /**
     * Sets the tracker value, which publishControlIntentState later detects as a change.
     */
    private void updateSteer(double value) {
        steer.set(sanitizeSteer(value));
    }

    private void updateBrake(double value) {
        brake.set(sanitizeBrake(value));
    }

    /**
     * Built fresh on each call from the trackers, so a lease holding this as a supplier always
     * sees the latest steer and brake.
     */
    private WheelIntent controlIntent() {
        return new WheelIntent(steer(), brake());
    }

    /**
     * Queues STEER and BRAKE dirty only when the tracker reports a change beyond EPSILON; polling
     * resets that report until the next change.
     */
    private void publishControlIntentState() {
        if (steer.changed()) {
            steer.poll();
            queueDirty(STEER);
        }
        if (brake.changed()) {
            brake.poll();
            queueDirty(BRAKE);
        }
    }

    private double steer() {
        return steer.current();
    }

    private double brake() {
        return brake.current();
    }

    /**
     * NaN or infinity keeps the current steer. For example, 45 with a limit of 30 becomes 30, and
     * −45 becomes −30.
     */
    private double sanitizeSteer(double value) {
        return Mth.clamp(finiteOr(value, steer()), -maxSteerDegrees, maxSteerDegrees);
    }

    /**
     * Same pattern for brake: non-finite keeps the current value, −0.2 becomes 0 and 1.5 becomes
     * 1.
     */
    private double sanitizeBrake(double value) {
        return Mth.clamp(finiteOr(value, brake()), 0.0, 1.0);
    }

    private static String sanitizeOption(String value, List<String> options, String fallback) {
        if (value == null) {
            return fallback;
        }
        // toLowerCase uses the default locale.
        String sanitized = value.trim().toLowerCase();
        return options.contains(sanitized) ? sanitized : fallback;
    }

    /**
     * Accepts null and non-attachment items, returning the built-in landing gear profile for both.
     */
    private static WheelProfile gearProfile(ItemStack stack) {
        return stack != null && stack.getItem() instanceof WheelMountAttachmentItem attachment
                ? attachment.profile()
                : WheelProfiles.LANDING_GEAR_WHEEL;
    }

    /**
     * Anything invalid or empty becomes EMPTY; a valid stack is copied and trimmed to one item, so
     * the mount never holds a larger stack.
     */
    private static ItemStack sanitizeGearStack(ItemStack stack) {
        if (!validGearStack(stack) || stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }

    /**
     * Null and empty count as valid because they mean "no gear", so callers that need a real item
     * also check isEmpty. Any other item must be an attachment that supports the landing gear
     * role.
     */
    private static boolean validGearStack(ItemStack stack) {
        return stack == null
                || stack.isEmpty()
                || (stack.getItem() instanceof WheelMountAttachmentItem attachment
                && attachment.supports(WheelMountRole.LANDING_GEAR));
    }

    /**
     * Null-safe check for boxed validator input; null, NaN and infinities are rejected.
     */
    private static boolean finite(Double value) {
        return value != null && Double.isFinite(value);
    }

    /**
     * Returns the fallback for NaN and for both infinities.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Value handed to the circuit plant; readPlantSample fills it in this field order, with
     * deployed meaning progress within EPSILON of 0.
     */
    public record PlantSample(
            double rpm,
            double groundSpeed,
            double targetSpeed,
            double slip,
            double load,
            double progress,
            boolean grounded,
            boolean deployed,
            boolean targetRetracted,
            boolean moving
    ) {
    }
}
