/*
 * Models a wheel on a physics body. The block entity stores the mounted tire, the suspension and
 * grip parameters taken from a profile, and the steer and brake requests, all as schema-bound
 * state that is edited through commands, redstone slots and UI pages. Each server tick runs in a
 * fixed order: it seeds the default redstone channels once, publishes changed steer and brake
 * requests, and upserts a short-lived wheel lease onto the body's wheel attachment. It then copies
 * that attachment's diagnostics into the runtime fields and registers or refreshes a plant port
 * with the level's Cimulink runtime. The client tick animates travel, steering and spin from the
 * synced runtime fields. Every teardown path withdraws the lease and the plant port.
 */
package com.brabefen.gearwork.content.wheel;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.brabefen.gearwork.Tracks;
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

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Acts as a plant endpoint by handing out its own EndpointId, which the Cimulink runtime uses to
 * key the WheelMountPlantPort that refreshPlantRegistration builds.
 */
public class WheelMountBlockEntity extends NetworkedSplitShaftBlockEntity implements PlantEndpointProvider {
    private static final String DEFAULT_DEVICE_NAME = "Wheel";
    /**
     * Passed with the current game time into each WheelLease. refreshWheelLease resubmits the
     * lease on every server tick while a tire and a non-ground body are present, so the lease is
     * renewed far more often than this span of ticks.
     */
    private static final long LEASE_TTL_TICKS = 4L;
    /**
     * Change threshold shared by the steer and brake trackers and by publishDouble. Differences of
     * 1e-5 or less are treated as no change and mark nothing dirty.
     */
    private static final double EPSILON = 1.0e-5;
    /**
     * sanitizeHardness clamps into this range, and the UI hardness slider uses it too. With the
     * square-root mapping, 4.0 halves the profile's target compression and doubles its damping.
     */
    private static final double MIN_HARDNESS = 0.25;
    private static final double MAX_HARDNESS = 4.0;
    /**
     * Floor for radius, width and rest travel. It also keeps the divisors in getWheelVisualScale
     * and tickClientAnimation away from zero.
     */
    private static final double MIN_RADIUS = 0.05;
    /**
     * Each of the three anchor offsets is clamped to plus or minus this many blocks by its apply
     * method and by the UI range.
     */
    private static final double MAX_OFFSET = 3.0;
    /**
     * Bounds for the target compression ratio, enforced both in applyTargetCompressionRatio and in
     * hardnessMappedTargetCompression.
     */
    private static final double MIN_TARGET_COMPRESSION_RATIO = 0.005;
    private static final double MAX_TARGET_COMPRESSION_RATIO = 1.0;
    /**
     * Default steering limit. It is also the fallback when a non-finite limit arrives, the
     * suggested range of the steer redstone slot, and the plus and minus values given to the
     * default steer channels.
     */
    private static final double DEFAULT_MAX_STEER_DEGREES = 30.0;
    /**
     * The first entry is the default variant. renderLowerRib and renderSpring compare against the
     * other two strings, so renaming an entry changes rendering.
     */
    private static final List<String> VISUAL_VARIANTS = List.of("default", "no_spring", "no_lower_rib");
    /**
     * Profile ids are sorted so the option list has a stable order. Each id is shown as its
     * literal text rather than a translated label.
     */
    private static final OptionSet<String> PROFILE_OPTIONS = OptionSet.of(
        String.class,
        WheelProfiles.ids().stream().sorted().toList(),
        Component::literal
    );
    /**
     * Each variant's label comes from a translation key built by appending the variant string, so
     * adding a variant needs a matching key.
     */
    private static final OptionSet<String> VISUAL_OPTIONS = OptionSet.of(
        String.class,
        VISUAL_VARIANTS,
        value -> GearworkUiText.text("wheel_mount.option.visual_variant." + value)
    );

    /**
     * Kept non-blank by the validator and by applyDeviceName, which falls back to "Wheel".
     */
    public static final StateKey<String> DEVICE_NAME = StateKey.string(
        Tracks.id("wheel_mount/device_name"),
        DEFAULT_DEVICE_NAME
    );
    /**
     * Uses the optional codecs so that an empty stack, meaning no tire, can be saved and synced.
     */
    public static final StateKey<ItemStack> TIRE_STACK = StateKey.of(
        Tracks.id("wheel_mount/tire_stack"),
        ItemStack.OPTIONAL_CODEC,
        ItemStack.OPTIONAL_STREAM_CODEC,
        ItemStack.EMPTY
    );
    /**
     * Runtime, server-only value recomputed from the tire's hover name every server tick. It is
     * only read, never set by commands.
     */
    public static final StateKey<String> TIRE_LABEL = StateKey.string(
        Tracks.id("wheel_mount/tire_label"),
        "None"
    );
    /**
     * Default comes from the small-wheel profile. applyProfileId replaces any id the registry does
     * not know with the fallback profile's id.
     */
    public static final StateKey<String> PROFILE_ID = StateKey.string(
        Tracks.id("wheel_mount/profile_id"),
        WheelProfiles.SMALL_WHEEL.id()
    );
    public static final StateKey<Double> HARDNESS = StateKey.doubleKey(
        Tracks.id("wheel_mount/hardness"),
        1.0
    );
    /**
     * Requested steering angle in degrees, clamped to plus or minus MAX_STEER_DEG. This is the
     * request; CURRENT_STEER holds the value reported back.
     */
    public static final StateKey<Double> STEER = StateKey.doubleKey(
        Tracks.id("wheel_mount/steer"),
        0.0
    );
    /**
     * Requested brake fraction, clamped to the range 0 to 1.
     */
    public static final StateKey<Double> BRAKE = StateKey.doubleKey(
        Tracks.id("wheel_mount/brake"),
        0.0
    );
    public static final StateKey<Double> MAX_STEER_DEG = StateKey.doubleKey(
        Tracks.id("wheel_mount/max_steer_deg"),
        DEFAULT_MAX_STEER_DEGREES
    );
    public static final StateKey<Boolean> FREE_SPIN = StateKey.bool(
        Tracks.id("wheel_mount/free_spin"),
        false
    );
    public static final StateKey<Boolean> EQUIVALENT_SURFACE_SAMPLING = StateKey.bool(
        Tracks.id("wheel_mount/equivalent_surface_sampling"),
        true
    );
    public static final StateKey<String> VISUAL_VARIANT = StateKey.string(
        Tracks.id("wheel_mount/visual_variant"),
        VISUAL_VARIANTS.getFirst()
    );
    /**
     * Private and persisted, so the default redstone channels are added at most once and are not
     * re-added after a reload.
     */
    private static final StateKey<Boolean> REDSTONE_DEFAULTS_INITIALIZED = StateKey.bool(
        Tracks.id("wheel_mount/redstone_defaults_initialized"),
        false
    );

    /**
     * These parameters default to the small-wheel profile, and applyProfilePreset overwrites all
     * of them together. Edits made through their own commands last only until the next preset is
     * applied.
     */
    public static final StateKey<Double> RADIUS = StateKey.doubleKey(
        Tracks.id("wheel_mount/radius"),
        WheelProfiles.SMALL_WHEEL.radius()
    );
    public static final StateKey<Double> WIDTH = StateKey.doubleKey(
        Tracks.id("wheel_mount/width"),
        WheelProfiles.SMALL_WHEEL.width()
    );
    public static final StateKey<Double> REST_TRAVEL = StateKey.doubleKey(
        Tracks.id("wheel_mount/rest_travel"),
        WheelProfiles.SMALL_WHEEL.restTravel()
    );
    public static final StateKey<Double> SUPPORT_WEIGHT = StateKey.doubleKey(
        Tracks.id("wheel_mount/support_weight"),
        WheelProfiles.SMALL_WHEEL.supportWeight()
    );
    public static final StateKey<Double> TARGET_COMPRESSION_RATIO = StateKey.doubleKey(
        Tracks.id("wheel_mount/target_compression_ratio"),
        WheelProfiles.SMALL_WHEEL.targetCompressionRatio()
    );
    public static final StateKey<Double> DAMPING_RATIO = StateKey.doubleKey(
        Tracks.id("wheel_mount/damping_ratio"),
        WheelProfiles.SMALL_WHEEL.dampingRatio()
    );
    public static final StateKey<Double> DRIVE_GRIP = StateKey.doubleKey(
        Tracks.id("wheel_mount/drive_grip"),
        WheelProfiles.SMALL_WHEEL.driveGrip()
    );
    public static final StateKey<Double> SIDE_GRIP = StateKey.doubleKey(
        Tracks.id("wheel_mount/side_grip"),
        WheelProfiles.SMALL_WHEEL.sideGrip()
    );
    public static final StateKey<Double> BRAKE_GRIP = StateKey.doubleKey(
        Tracks.id("wheel_mount/brake_grip"),
        WheelProfiles.SMALL_WHEEL.brakeGrip()
    );
    public static final StateKey<Double> ROLLING_RESISTANCE = StateKey.doubleKey(
        Tracks.id("wheel_mount/rolling_resistance"),
        WheelProfiles.SMALL_WHEEL.rollingResistance()
    );
    public static final StateKey<Double> STEER_RATE_DEG_PER_SEC = StateKey.doubleKey(
        Tracks.id("wheel_mount/steer_rate_deg_per_sec"),
        WheelProfiles.SMALL_WHEEL.steerRateDegreesPerSecond()
    );
    /**
     * Anchor offsets in blocks, measured along the drive axis, along the axle axis and straight
     * up. anchorModel combines them.
     */
    public static final StateKey<Double> OFFSET_FORWARD = StateKey.doubleKey(
        Tracks.id("wheel_mount/offset_forward"),
        0.0
    );
    public static final StateKey<Double> OFFSET_AXIAL = StateKey.doubleKey(
        Tracks.id("wheel_mount/offset_axial"),
        0.0
    );
    public static final StateKey<Double> OFFSET_VERTICAL = StateKey.doubleKey(
        Tracks.id("wheel_mount/offset_vertical"),
        0.0
    );

    /**
     * These runtime values are filled on the server by publishRuntimeState, from wheel diagnostics
     * or from fallbacks, and are synced for display and animation.
     */
    public static final StateKey<Boolean> CURRENT_GROUNDED = StateKey.bool(
        Tracks.id("wheel_mount/current_grounded"),
        false
    );
    public static final StateKey<Double> CURRENT_COMPRESSION = StateKey.doubleKey(
        Tracks.id("wheel_mount/current_compression"),
        0.0
    );
    public static final StateKey<Double> CURRENT_STEER = StateKey.doubleKey(
        Tracks.id("wheel_mount/current_steer"),
        0.0
    );
    public static final StateKey<Double> CURRENT_BRAKE = StateKey.doubleKey(
        Tracks.id("wheel_mount/current_brake"),
        0.0
    );
    public static final StateKey<Double> CURRENT_RPM = StateKey.doubleKey(
        Tracks.id("wheel_mount/current_rpm"),
        0.0
    );
    public static final StateKey<Double> CURRENT_TARGET_SPEED = StateKey.doubleKey(
        Tracks.id("wheel_mount/current_target_speed"),
        0.0
    );
    public static final StateKey<Double> CURRENT_GROUND_SPEED = StateKey.doubleKey(
        Tracks.id("wheel_mount/current_ground_speed"),
        0.0
    );
    /**
     * Slip and load are held in plain fields and reach the outside only through readPlantSample.
     */
    public static final StateKey<Double> CURRENT_SLIP = StateKey.doubleKey(
        Tracks.id("wheel_mount/current_slip"),
        0.0
    );
    public static final StateKey<Double> CURRENT_LOAD = StateKey.doubleKey(
        Tracks.id("wheel_mount/current_load"),
        0.0
    );

    /**
     * Each of these commands writes straight into its state key through registerSetField, so the
     * key's validator and apply method govern the value.
     */
    public static final CommandKey<String> SET_DEVICE_NAME = CommandKey.fromState(
        Tracks.id("wheel_mount/set_device_name"),
        DEVICE_NAME
    );
    public static final CommandKey<String> SET_PROFILE_ID = CommandKey.fromState(
        Tracks.id("wheel_mount/set_profile_id"),
        PROFILE_ID
    );
    public static final CommandKey<Double> SET_HARDNESS = CommandKey.fromState(
        Tracks.id("wheel_mount/set_hardness"),
        HARDNESS
    );
    public static final CommandKey<Double> SET_STEER = CommandKey.fromState(
        Tracks.id("wheel_mount/set_steer"),
        STEER
    );
    public static final CommandKey<Double> SET_BRAKE = CommandKey.fromState(
        Tracks.id("wheel_mount/set_brake"),
        BRAKE
    );
    public static final CommandKey<Double> SET_MAX_STEER = CommandKey.fromState(
        Tracks.id("wheel_mount/set_max_steer"),
        MAX_STEER_DEG
    );
    public static final CommandKey<Boolean> SET_FREE_SPIN = CommandKey.fromState(
        Tracks.id("wheel_mount/set_free_spin"),
        FREE_SPIN
    );
    public static final CommandKey<Boolean> SET_EQUIVALENT_SURFACE_SAMPLING = CommandKey.fromState(
        Tracks.id("wheel_mount/set_equivalent_surface_sampling"),
        EQUIVALENT_SURFACE_SAMPLING
    );
    public static final CommandKey<String> SET_VISUAL_VARIANT = CommandKey.fromState(
        Tracks.id("wheel_mount/set_visual_variant"),
        VISUAL_VARIANT
    );
    /**
     * Payload-free action commands whose handlers ignore the Unit argument.
     */
    public static final CommandKey<Unit> APPLY_PROFILE = CommandKey.of(
        Tracks.id("wheel_mount/apply_profile"),
        SynaxisCodecs.UNIT
    );
    public static final CommandKey<Unit> APPLY_HARDNESS = CommandKey.of(
        Tracks.id("wheel_mount/apply_hardness"),
        SynaxisCodecs.UNIT
    );
    public static final CommandKey<Unit> RESET_OFFSET = CommandKey.of(
        Tracks.id("wheel_mount/reset_offset"),
        SynaxisCodecs.UNIT
    );

    /**
     * Backing values for the bound fields. Each is written through an apply method that sanitizes
     * it, so these hold clamped values even when the input was not.
     */
    private String deviceName = DEFAULT_DEVICE_NAME;
    private ItemStack tireStack = ItemStack.EMPTY;
    private String tireLabel = "None";
    private String profileId = WheelProfiles.SMALL_WHEEL.id();
    private double hardness = 1.0;
    /**
     * Steer and brake sit in trackers rather than plain doubles. applySteer and applyBrake seed
     * them from schema writes, updateSteer and updateBrake set them, and publishControlIntentState
     * queues the field dirty whenever a tracker reports a change beyond EPSILON.
     */
    private final PublishedDoubleTracker steer = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private final PublishedDoubleTracker brake = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private double maxSteerDegrees = DEFAULT_MAX_STEER_DEGREES;
    private boolean freeSpin;
    private boolean equivalentSurfaceSampling = true;
    private String visualVariant = VISUAL_VARIANTS.getFirst();
    /**
     * Mirrors REDSTONE_DEFAULTS_INITIALIZED and gates initializeRedstoneDefaults.
     */
    private boolean redstoneDefaultsInitialized;

    /**
     * The working wheel parameters. effectiveProfile packs them into the WheelProfile sent with
     * each lease.
     */
    private double radius = WheelProfiles.SMALL_WHEEL.radius();
    private double width = WheelProfiles.SMALL_WHEEL.width();
    private double restTravel = WheelProfiles.SMALL_WHEEL.restTravel();
    private double supportWeight = WheelProfiles.SMALL_WHEEL.supportWeight();
    private double targetCompressionRatio = WheelProfiles.SMALL_WHEEL.targetCompressionRatio();
    private double dampingRatio = WheelProfiles.SMALL_WHEEL.dampingRatio();
    private double driveGrip = WheelProfiles.SMALL_WHEEL.driveGrip();
    private double sideGrip = WheelProfiles.SMALL_WHEEL.sideGrip();
    private double brakeGrip = WheelProfiles.SMALL_WHEEL.brakeGrip();
    private double rollingResistance = WheelProfiles.SMALL_WHEEL.rollingResistance();
    private double steerRateDegreesPerSecond = WheelProfiles.SMALL_WHEEL.steerRateDegreesPerSecond();
    private double offsetForward;
    private double offsetAxial;
    private double offsetVertical;

    /**
     * Runtime mirrors. publishRuntimeState writes them on the server, and the schema apply methods
     * write them on clients from synced values. tickClientAnimation reads them there.
     */
    private boolean currentGrounded;
    private double currentCompression;
    private double currentSteer;
    private double currentBrake;
    private double currentRpm;
    private double currentTargetSpeed;
    private double currentGroundSpeed;
    private double currentSlip;
    private double currentLoad;

    /**
     * Created fresh with each block entity object and not stored in the schema. The plant port is
     * keyed by this id for the object's lifetime.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Client-side chasers that smooth the travel and steering shown by the renderer. The steer
     * chaser is angular, so it interpolates as an angle.
     */
    private final LerpedFloat clientWheelTravel = LerpedFloat.linear();
    private final LerpedFloat clientSteer = LerpedFloat.angular();
    /**
     * Body that currently holds this mount's lease, or null when none is outstanding.
     * removeSubmittedLease uses it to find the attachment the lease must be removed from.
     */
    private BodyId submittedBody;
    /**
     * Tracks whether the plant port has been registered, so the first tick registers it, later
     * ticks refresh it, and unregisterPlant acts only once.
     */
    private boolean plantRegistered;
    /**
     * Spin angles for the last tick and this tick, in degrees. getWheelAngle interpolates between
     * them.
     */
    private float previousWheelAngle;
    private float wheelAngle;

    public WheelMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Convenience constructor that uses the registered wheel-mount block entity type.
     */
    public WheelMountBlockEntity(BlockPos pos, BlockState state) {
        this(TracksBlockEntities.WHEEL_MOUNT.get(), pos, state);
    }

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    /**
     * Each field entry declares whether the value is saved, editable and synced to render or UI,
     * plus an optional validator and a getter/apply pair. The apply methods clamp further than the
     * validators do, so a value that passes validation can still be stored changed.
     */
    @Override
    protected void defineState(StateSchema.Builder builder) {
        builder.field(DEVICE_NAME)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> value != null && !value.isBlank())
            .bind(this::deviceName, this::applyDeviceName);
        builder.field(TIRE_STACK)
            .persistent()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(WheelMountBlockEntity::validTireStack)
            .bind(this::tireStack, this::applyTireStack);
        // Runtime and server-only: it is derived each tick rather than saved, and read-only, so no
        // command can set it.
        builder.field(TIRE_LABEL)
            .runtime()
            .serverOnly()
            .sync(SyncTarget.UI)
            .readOnly(this::tireLabel);
        builder.field(PROFILE_ID)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(value -> value != null && !value.isBlank())
            .bind(this::profileId, this::applyProfileId);
        // The validator accepts any finite positive value, and applyHardnessValue then clamps it.
        // Entering 10 passes validation but is stored as 4.0.
        builder.field(HARDNESS)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(value -> finite(value) && value > 0.0)
            .bind(this::hardness, this::applyHardnessValue);
        // Applying a new limit also re-clamps the current steer request. See applyMaxSteerDegrees.
        builder.field(MAX_STEER_DEG)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(value -> finite(value) && value >= 0.0)
            .bind(this::maxSteerDegrees, this::applyMaxSteerDegrees);
        // The validator checks only that the value is finite. The range limit comes from
        // applySteer, which clamps to plus or minus maxSteerDegrees.
        builder.field(STEER)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(WheelMountBlockEntity::finite)
            .bind(this::steer, this::applySteer);
        builder.field(BRAKE)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(WheelMountBlockEntity::finite)
            .bind(this::brake, this::applyBrake);
        builder.field(FREE_SPIN)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .bind(this::freeSpin, this::applyFreeSpin);
        // No private getter exists for this flag, so a lambda reads the field directly.
        builder.field(EQUIVALENT_SURFACE_SAMPLING)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .bind(() -> equivalentSurfaceSampling, this::applyEquivalentSurfaceSampling);
        builder.field(VISUAL_VARIANT)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(value -> value != null && VISUAL_VARIANTS.contains(value))
            .bind(this::visualVariant, this::applyVisualVariant);
        // Persistent but neither editable nor synced: it is internal bookkeeping for
        // initializeRedstoneDefaults.
        builder.field(REDSTONE_DEFAULTS_INITIALIZED)
            .persistent()
            .bind(() -> redstoneDefaultsInitialized, this::applyRedstoneDefaultsInitialized);
        defineExpertState(builder);
        defineOffsetState(builder);
        defineRuntimeState(builder);
    }

    /**
     * The apply methods here tighten the validators' rules. A radius of 0.01 passes the positive
     * check but is stored as 0.05, and a target compression ratio of 2.0 is stored as 1.0.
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
        // The suspension and tire parameters from here down sync only to the UI. Only geometry
        // that the renderer draws is also sent to RENDER.
        builder.field(SUPPORT_WEIGHT)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> finite(value) && value > 0.0)
            .bind(this::supportWeight, this::applySupportWeight);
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
        // Accepted when positive, but applySteerRate floors it at 1 degree per second. An entry of
        // 0.5 is stored as 1.0.
        builder.field(STEER_RATE_DEG_PER_SEC)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> finite(value) && value > 0.0)
            .bind(this::steerRateDegreesPerSecond, this::applySteerRate);
    }

    /**
     * Offsets only need to be finite to pass. The apply methods then clamp them to plus or minus
     * MAX_OFFSET, so 5.0 is stored as 3.0.
     */
    private void defineOffsetState(StateSchema.Builder builder) {
        builder.field(OFFSET_FORWARD)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(WheelMountBlockEntity::finite)
            .bind(this::offsetForward, this::applyOffsetForward);
        builder.field(OFFSET_AXIAL)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(WheelMountBlockEntity::finite)
            .bind(this::offsetAxial, this::applyOffsetAxial);
        builder.field(OFFSET_VERTICAL)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(WheelMountBlockEntity::finite)
            .bind(this::offsetVertical, this::applyOffsetVertical);
    }

    /**
     * Server-only runtime fields. Their apply methods run on clients when synced values arrive,
     * which is how tickClientAnimation sees compression, steer and speeds.
     */
    private void defineRuntimeState(StateSchema.Builder builder) {
        builder.field(CURRENT_GROUNDED)
            .runtime()
            .serverOnly()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .bind(this::currentGrounded, this::applyCurrentGrounded);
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
        // Brake feedback is not drawn, so it syncs only to the UI.
        builder.field(CURRENT_BRAKE)
            .runtime()
            .serverOnly()
            .sync(SyncTarget.UI)
            .throttle(2)
            .bind(this::currentBrake, this::applyCurrentBrake);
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
     * Registers a set-field command for every editable key and an action handler for each of the
     * three Unit commands.
     */
    @Override
    protected void defineCommands(CommandRegistry commands) {
        commands.registerSetField(SET_DEVICE_NAME, DEVICE_NAME);
        commands.registerSetField(SET_PROFILE_ID, PROFILE_ID);
        commands.registerSetField(SET_HARDNESS, HARDNESS);
        commands.registerSetField(SET_STEER, STEER);
        commands.registerSetField(SET_BRAKE, BRAKE);
        commands.registerSetField(SET_MAX_STEER, MAX_STEER_DEG);
        commands.registerSetField(SET_FREE_SPIN, FREE_SPIN);
        commands.registerSetField(SET_EQUIVALENT_SURFACE_SAMPLING, EQUIVALENT_SURFACE_SAMPLING);
        commands.registerSetField(SET_VISUAL_VARIANT, VISUAL_VARIANT);
        commands.register(APPLY_PROFILE, (context, ignored) -> applySelectedProfile());
        commands.register(APPLY_HARDNESS, (context, ignored) -> applyHardnessToProfile());
        commands.register(RESET_OFFSET, (context, ignored) -> resetOffset());

        // The expert and offset command keys are built inline. defineUi rebuilds them from the
        // same id strings, so renaming an id must be done in both places.
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_radius"), RADIUS), RADIUS);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_width"), WIDTH), WIDTH);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_rest_travel"), REST_TRAVEL), REST_TRAVEL);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_support_weight"), SUPPORT_WEIGHT), SUPPORT_WEIGHT);
        commands.registerSetField(
            CommandKey.fromState(Tracks.id("wheel_mount/set_target_compression_ratio"), TARGET_COMPRESSION_RATIO),
            TARGET_COMPRESSION_RATIO
        );
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_damping_ratio"), DAMPING_RATIO), DAMPING_RATIO);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_drive_grip"), DRIVE_GRIP), DRIVE_GRIP);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_side_grip"), SIDE_GRIP), SIDE_GRIP);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_brake_grip"), BRAKE_GRIP), BRAKE_GRIP);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_rolling_resistance"), ROLLING_RESISTANCE), ROLLING_RESISTANCE);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_steer_rate"), STEER_RATE_DEG_PER_SEC), STEER_RATE_DEG_PER_SEC);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_offset_forward"), OFFSET_FORWARD), OFFSET_FORWARD);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_offset_axial"), OFFSET_AXIAL), OFFSET_AXIAL);
        commands.registerSetField(CommandKey.fromState(Tracks.id("wheel_mount/set_offset_vertical"), OFFSET_VERTICAL), OFFSET_VERTICAL);
    }

    /**
     * The steer slot sums its channels, so two opposite-side channels scaled to plus and minus 30
     * cancel when both are powered equally. Both slots write through setSteer and setBrake, which
     * clamp the value and publish it at once.
     */
    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        redstone.doubleSlot("steer", STEER, this::setSteer)
            .label(GearworkUiText.text("common.field.steer"))
            .suggestedRange(-DEFAULT_MAX_STEER_DEGREES, DEFAULT_MAX_STEER_DEGREES)
            .policy(RedstoneGroupPolicy.SUM);
        redstone.doubleSlot("brake", BRAKE, this::setBrake)
            .label(GearworkUiText.text("common.field.brake"))
            .suggestedRange(0.0, 1.0);
    }

    /**
     * The UI ranges only shape the input widgets, and the apply methods sanitize separately. The
     * steer widget spans plus or minus 90, but with the default limit an entry of 60 is stored as
     * 30.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("basic", GearworkUiText.text("common.page.basic"))
            .group("identity", GearworkUiText.text("common.group.identity"))
            .text(DEVICE_NAME)
                .id("device_name")
                .label(GearworkUiText.text("common.field.device_name"))
                .labelTooltip(GearworkUiText.text("common.field.device_name.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.device_name.value_tooltip"))
                .command(SET_DEVICE_NAME)
                .readonly(TIRE_LABEL)
                .id("tire")
                .label(GearworkUiText.text("wheel_mount.field.mounted_tire"))
                .labelTooltip(GearworkUiText.text("wheel_mount.field.mounted_tire.label_tooltip"))
                .valueTooltip(GearworkUiText.text("wheel_mount.field.mounted_tire.value_tooltip"))
                .option(PROFILE_ID, PROFILE_OPTIONS)
                .id("profile_id")
                .label(GearworkUiText.text("common.field.profile"))
                .labelTooltip(GearworkUiText.text("common.field.profile.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.profile.value_tooltip"))
                .command(SET_PROFILE_ID)
                .number(HARDNESS)
                .id("hardness")
                .label(GearworkUiText.text("common.field.hardness"))
                .labelTooltip(GearworkUiText.text("common.field.hardness.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.hardness.value_tooltip"))
                .range(MIN_HARDNESS, MAX_HARDNESS)
                .format("%.2f")
                .command(SET_HARDNESS)
                .action("apply_profile")
                .label(GearworkUiText.text("common.action.apply_profile"))
                .labelTooltip(GearworkUiText.text("common.action.apply_profile.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.action.apply_profile.value_tooltip"))
                .command(APPLY_PROFILE)
                .action("apply_hardness")
                .label(GearworkUiText.text("common.action.apply_hardness"))
                .labelTooltip(GearworkUiText.text("common.action.apply_hardness.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.action.apply_hardness.value_tooltip"))
                .command(APPLY_HARDNESS)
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

        // Expert page: geometry, steering limit, visual variant, contact sampling, suspension and
        // tire parameters. Every number is written through the matching set command from
        // defineCommands.
        ui.page("expert", GearworkUiText.text("common.page.expert"))
            .group("geometry", GearworkUiText.text("common.group.geometry"))
            .number(RADIUS)
                .id("radius")
                .label(GearworkUiText.text("wheel_mount.field.radius"))
                .labelTooltip(GearworkUiText.text("common.field.radius.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.radius.value_tooltip"))
                .range(MIN_RADIUS, 4.0)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_radius"), RADIUS))
            .number(WIDTH)
                .id("width")
                .label(GearworkUiText.text("common.field.width"))
                .labelTooltip(GearworkUiText.text("common.field.width.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.width.value_tooltip"))
                .range(MIN_RADIUS, 4.0)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_width"), WIDTH))
            .number(REST_TRAVEL)
                .id("rest_travel")
                .label(GearworkUiText.text("common.field.rest_travel"))
                .labelTooltip(GearworkUiText.text("common.field.rest_travel.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.rest_travel.value_tooltip"))
                .range(MIN_RADIUS, 5.0)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_rest_travel"), REST_TRAVEL))
            .number(MAX_STEER_DEG)
                .id("max_steer")
                .label(GearworkUiText.text("common.field.max_steer"))
                .labelTooltip(GearworkUiText.text("common.field.max_steer.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.max_steer.value_tooltip"))
                .range(0.0, 90.0)
                .format("%.2f")
                .unit(GearworkUiText.text("common.unit.degree"))
                .command(SET_MAX_STEER)
            .option(VISUAL_VARIANT, VISUAL_OPTIONS)
                .id("visual_variant")
                .label(GearworkUiText.text("wheel_mount.field.visual_variant"))
                .labelTooltip(GearworkUiText.text("wheel_mount.field.visual_variant.label_tooltip"))
                .valueTooltip(GearworkUiText.text("wheel_mount.field.visual_variant.value_tooltip"))
                .command(SET_VISUAL_VARIANT)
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
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_support_weight"), SUPPORT_WEIGHT))
                .number(TARGET_COMPRESSION_RATIO)
                .id("target_compression")
                .label(GearworkUiText.text("common.field.target_compression"))
                .labelTooltip(GearworkUiText.text("common.field.target_compression.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.target_compression.value_tooltip"))
                .range(MIN_TARGET_COMPRESSION_RATIO, MAX_TARGET_COMPRESSION_RATIO)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_target_compression_ratio"), TARGET_COMPRESSION_RATIO))
                .number(DAMPING_RATIO)
                .id("damping")
                .label(GearworkUiText.text("common.field.damping"))
                .labelTooltip(GearworkUiText.text("common.field.damping.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.damping.value_tooltip"))
                .range(0.0, 10.0)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_damping_ratio"), DAMPING_RATIO))
            .group("tire", GearworkUiText.text("common.group.tire"))
                .number(DRIVE_GRIP)
                .id("drive_grip")
                .label(GearworkUiText.text("common.field.drive_grip"))
                .labelTooltip(GearworkUiText.text("common.field.drive_grip.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.drive_grip.value_tooltip"))
                .range(0.0, 20.0)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_drive_grip"), DRIVE_GRIP))
                .number(SIDE_GRIP)
                .id("side_grip")
                .label(GearworkUiText.text("common.field.side_grip"))
                .labelTooltip(GearworkUiText.text("common.field.side_grip.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.side_grip.value_tooltip"))
                .range(0.0, 20.0)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_side_grip"), SIDE_GRIP))
                .number(BRAKE_GRIP)
                .id("brake_grip")
                .label(GearworkUiText.text("common.field.brake_grip"))
                .labelTooltip(GearworkUiText.text("common.field.brake_grip.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.brake_grip.value_tooltip"))
                .range(0.0, 20.0)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_brake_grip"), BRAKE_GRIP))
                .number(ROLLING_RESISTANCE)
                .id("rolling_resistance")
                .label(GearworkUiText.text("common.field.rolling_resistance"))
                .labelTooltip(GearworkUiText.text("common.field.rolling_resistance.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.rolling_resistance.value_tooltip"))
                .range(0.0, 2.0)
                .format("%.4f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_rolling_resistance"), ROLLING_RESISTANCE))
                .number(STEER_RATE_DEG_PER_SEC)
                .id("steer_rate")
                .label(GearworkUiText.text("common.field.steer_rate"))
                .labelTooltip(GearworkUiText.text("common.field.steer_rate.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.steer_rate.value_tooltip"))
                .range(1.0, 720.0)
                .format("%.1f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_steer_rate"), STEER_RATE_DEG_PER_SEC));

        // Offset page: the three anchor offsets plus a reset action that zeroes all three.
        ui.page("offset", GearworkUiText.text("common.page.offset"))
            .group("anchor", GearworkUiText.text("wheel_mount.group.anchor"))
            .number(OFFSET_FORWARD)
                .id("offset_forward")
                .label(GearworkUiText.text("common.field.offset_forward"))
                .labelTooltip(GearworkUiText.text("common.field.offset_forward.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.offset_forward.value_tooltip"))
                .range(-MAX_OFFSET, MAX_OFFSET)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_offset_forward"), OFFSET_FORWARD))
            .number(OFFSET_AXIAL)
                .id("offset_axial")
                .label(GearworkUiText.text("common.field.offset_axial"))
                .labelTooltip(GearworkUiText.text("common.field.offset_axial.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.offset_axial.value_tooltip"))
                .range(-MAX_OFFSET, MAX_OFFSET)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_offset_axial"), OFFSET_AXIAL))
            .number(OFFSET_VERTICAL)
                .id("offset_vertical")
                .label(GearworkUiText.text("common.field.offset_vertical"))
                .labelTooltip(GearworkUiText.text("common.field.offset_vertical.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.field.offset_vertical.value_tooltip"))
                .range(-MAX_OFFSET, MAX_OFFSET)
                .format("%.3f")
                .command(CommandKey.fromState(Tracks.id("wheel_mount/set_offset_vertical"), OFFSET_VERTICAL))
            .action("reset_offset")
                .label(GearworkUiText.text("common.action.reset_offset"))
                .labelTooltip(GearworkUiText.text("common.action.reset_offset.label_tooltip"))
                .valueTooltip(GearworkUiText.text("common.action.reset_offset.value_tooltip"))
                .command(RESET_OFFSET);

        // Status page: read-only views of the runtime values that publishRuntimeState fills.
        ui.page("status", GearworkUiText.text("common.page.status"))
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
                .readonly(CURRENT_BRAKE)
                .id("current_brake")
                .label(GearworkUiText.text("common.field.current_brake"))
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
     * Order matters. The lease is refreshed before publishRuntimeState, so diagnostics are read
     * from the body just leased, and a lease dropped this tick yields fallback values. Plant
     * registration comes last, so readPlantSample returns this tick's values.
     */
    @Override
    protected void serverTick() {
        initializeRedstoneDefaults();
        publishControlIntentState();
        refreshWheelLease();
        publishRuntimeState();
        refreshPlantRegistration();
    }

    @Override
    protected void clientTick() {
        tickClientAnimation();
    }

    /**
     * Empty while the block entity has no level. Otherwise it returns the body SynaxisPhysics
     * reports at this block position.
     */
    public Optional<BodyId> physicsBodyId() {
        if (level == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.bodyAt(level, getBlockPos());
    }

    /**
     * Returns 1 for every face, so no face changes the speed passed through the split shaft.
     */
    @Override
    public float getRotationSpeedModifier(Direction face) {
        return 1.0F;
    }

    /**
     * Rejects any item that is not a tire supporting the WHEEL role. A copy of one unit is mounted
     * and the tire's profile preset is applied with the current hardness, which overwrites all
     * expert values and free spin. Outside creative instabuild the held stack loses one item, so
     * five held tires leave four. A previously mounted tire goes back to the player's inventory.
     */
    public boolean installTire(Player player, ItemStack heldStack) {
        if (!(heldStack.getItem() instanceof WheelTireItem tireItem) || !tireItem.supports(WheelMountRole.WHEEL)) {
            return false;
        }
        ItemStack previous = tireStack.copy();
        ItemStack mounted = heldStack.copy();
        mounted.setCount(1);
        setState(TIRE_STACK, mounted);
        applyProfilePreset(tireItem.profile(), hardness);
        if (!player.getAbilities().instabuild) {
            heldStack.shrink(1);
        }
        if (!previous.isEmpty()) {
            player.getInventory().placeItemBackInInventory(previous);
        }
        return true;
    }

    /**
     * The lease is withdrawn at once instead of waiting for the next tick's hasTire check. The
     * expert values stay as they were, so a later tire install will overwrite them.
     */
    public boolean extractTire(Player player) {
        if (tireStack.isEmpty()) {
            return false;
        }
        ItemStack extracted = tireStack.copy();
        setState(TIRE_STACK, ItemStack.EMPTY);
        removeSubmittedLease();
        player.getInventory().placeItemBackInInventory(extracted);
        return true;
    }

    /**
     * Entry point for redstone and other callers. It clamps the value and queues STEER dirty in
     * the same call.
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
     * Updates the tracker only. The dirty flag for STEER is queued on the next server tick by
     * publishControlIntentState.
     */
    public void writePhysicsSteer(double value, long sequence) {
        updateSteer(value);
    }

    public void writePhysicsBrake(double value, long sequence) {
        updateBrake(value);
    }

    /**
     * Snapshot of the runtime values, including slip and load, which the state schema does not
     * carry.
     */
    public PlantSample readPlantSample() {
        return new PlantSample(
            currentRpm,
            currentGroundSpeed,
            currentTargetSpeed,
            currentSlip,
            currentLoad,
            currentGrounded
        );
    }

    public String deviceName() {
        return deviceName;
    }

    /**
     * Requires a non-empty stack whose item is a tire supporting the WHEEL role. refreshWheelLease
     * drops the lease whenever this is false.
     */
    public boolean hasTire() {
        return !tireStack.isEmpty() && tireStack.getItem() instanceof WheelTireItem tireItem && tireItem.supports(WheelMountRole.WHEEL);
    }

    /**
     * Falls back to the SMALL model when no tire item is mounted.
     */
    public WheelTireItem.VisualModel wheelVisualModel() {
        return tireStack.getItem() instanceof WheelTireItem tireItem ? tireItem.visualModel() : WheelTireItem.VisualModel.SMALL;
    }

    public double radius() {
        return radius;
    }

    /**
     * Returns a copy, so schema reads cannot mutate the mounted stack.
     */
    private ItemStack tireStack() {
        return tireStack.copy();
    }

    private String profileId() {
        return profileId;
    }

    private double hardness() {
        return hardness;
    }

    /**
     * Current value held by the tracker, whether or not it has been published yet.
     */
    private double steer() {
        return steer.current();
    }

    private double brake() {
        return brake.current();
    }

    private double maxSteerDegrees() {
        return maxSteerDegrees;
    }

    private boolean freeSpin() {
        return freeSpin;
    }

    private String visualVariant() {
        return visualVariant;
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

    /**
     * Scales the model by the ratio of the configured radius to the model's default radius,
     * clamped to the range 0.25 to 4. If a model's default radius were 0.5 and the radius 1.0, the
     * scale would be 2.0.
     */
    public float getWheelVisualScale() {
        double defaultRadius = Math.max(MIN_RADIUS, wheelVisualModel().defaultRadius());
        return (float) Mth.clamp(radius / defaultRadius, 0.25, 4.0);
    }

    /**
     * Interpolated value of the client travel chaser that tickClientAnimation drives.
     */
    public float getWheelTravel(float partialTicks) {
        return clientWheelTravel.getValue(partialTicks);
    }

    public float getSteeringDegrees(float partialTicks) {
        return clientSteer.getValue(partialTicks);
    }

    /**
     * rotLerp takes the shorter way round, so a step that wraps past plus or minus 180 degrees
     * does not spin the wheel backwards.
     */
    public float getWheelAngle(float partialTicks) {
        return Mth.rotLerp(partialTicks, previousWheelAngle, wheelAngle);
    }

    /**
     * The offsets go to the renderer as floats, in the same units as the physics anchor.
     */
    public float getPointHorizontalOffset() {
        return (float) offsetForward;
    }

    public float getPointAxialOffset() {
        return (float) offsetAxial;
    }

    public float getPointVerticalOffset() {
        return (float) offsetVertical;
    }

    /**
     * The lower rib is hidden only by the no_lower_rib variant.
     */
    public boolean renderLowerRib() {
        return !"no_lower_rib".equals(visualVariant);
    }

    /**
     * The spring is hidden by no_spring and also by no_lower_rib, so dropping the rib drops the
     * spring too.
     */
    public boolean renderSpring() {
        return !"no_spring".equals(visualVariant) && !"no_lower_rib".equals(visualVariant);
    }

    public boolean isFreeSpin() {
        return freeSpin;
    }

    /**
     * Horizontal facing of the block state. It sets the drive and axle axes and the sides used for
     * the default redstone channels.
     */
    public Direction axleDirection() {
        return getBlockState().getValue(HorizontalKineticBlock.HORIZONTAL_FACING);
    }

    /**
     * Each teardown path withdraws the lease and the plant port before the superclass runs. Both
     * helpers do nothing once cleared, so a chain such as invalidate then remove is harmless.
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
     * Any missing precondition withdraws an outstanding lease instead of leaving it: no server
     * level, the entity removed, no tire, no body, a ground body or an empty body view.
     */
    private void refreshWheelLease() {
        if (level == null || level.isClientSide || isRemoved() || !hasTire()) {
            removeSubmittedLease();
            return;
        }
        var bodyId = physicsBodyId().orElse(null);
        if (bodyId == null || bodyId.isGround()) {
            removeSubmittedLease();
            return;
        }
        PhysicsBodyView body = SynaxisPhysics.body(bodyId).orElse(PhysicsBodyView.EMPTY);
        if (body.isEmpty()) {
            removeSubmittedLease();
            return;
        }
        // The mount has moved to another body. The old lease is removed first, while submittedBody
        // still names the old body, so the stale lease does not linger there.
        if (submittedBody != null && !submittedBody.equals(bodyId)) {
            removeSubmittedLease();
        }

        // The node state is rebuilt every tick from the current fields: the edited profile, the
        // anchor in body coordinates, the fixed axes, the shaft speed from getSpeed, the steering
        // limit, the current intent and the two sampling flags.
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
        // Besides the snapshot, the lease carries the controlIntent supplier, which rebuilds a
        // WheelIntent from the trackers each time it is called.
        WheelLease lease = new WheelLease(nodeId(), nodeState, level.getGameTime(), LEASE_TTL_TICKS, this::controlIntent);
        SynaxisPhysics.attachments().getOrCreate(bodyId, WheelAttachments.WHEEL_BODY)
            .ifPresent(attachment -> attachment.upsertLease(lease));
        submittedBody = bodyId;
    }

    /**
     * Without a level there is no attachment to reach, so the record is simply cleared. The node
     * id is computed before the lookup because the lambda needs it.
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
     * The label is refreshed first, then either real diagnostics or fallbacks are published. With
     * no lease or no diagnostics, steer and brake echo the requests, rpm is the shaft speed, and
     * ground speed and compression read zero.
     */
    private void publishRuntimeState() {
        updateTireLabel(tireLabel());
        Optional<WheelDiagnostics> diagnostics = submittedBody == null
            ? Optional.empty()
            : SynaxisPhysics.attachments().get(submittedBody, WheelAttachments.WHEEL_BODY)
                .flatMap(attachment -> attachment.diagnostics(nodeId()));
        if (diagnostics.isEmpty()) {
            publishGrounded(false);
            publishDouble(CURRENT_COMPRESSION, 0.0);
            publishDouble(CURRENT_STEER, steer());
            publishDouble(CURRENT_BRAKE, brake());
            publishDouble(CURRENT_RPM, getSpeed());
            // rpm to rad/s, times radius gives surface speed
            publishDouble(CURRENT_TARGET_SPEED, effectiveProfile().radius() * getSpeed() * (Math.PI / 30.0));
            publishDouble(CURRENT_GROUND_SPEED, 0.0);
            // Slip and load are assigned directly rather than through publishDouble, so they never
            // mark state dirty. readPlantSample is their only reader.
            currentSlip = 0.0;
            currentLoad = 0.0;
            return;
        }
        // Every diagnostic double passes through publishDouble, which replaces non-finite values
        // with 0. Slip and load get the same treatment through finiteOr.
        WheelDiagnostics next = diagnostics.get();
        publishGrounded(next.grounded());
        publishDouble(CURRENT_COMPRESSION, next.compression());
        publishDouble(CURRENT_STEER, next.steerDegrees());
        publishDouble(CURRENT_BRAKE, next.brake());
        publishDouble(CURRENT_RPM, next.rpm());
        publishDouble(CURRENT_TARGET_SPEED, next.targetSurfaceSpeed());
        publishDouble(CURRENT_GROUND_SPEED, next.groundSpeed());
        currentSlip = finiteOr(next.slip(), 0.0);
        currentLoad = finiteOr(next.load(), 0.0);
    }

    /**
     * Runs only on a ServerLevel. A new port object wrapping this entity and the fixed endpoint id
     * is built each tick; the first call registers it and later calls refresh it.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        WheelMountPlantPort plantPort = new WheelMountPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            runtime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        runtime.refreshPlantPort(plantPort);
    }

    /**
     * Does nothing on clients or if the port was never registered. Clearing the flag lets a later
     * refresh register the port again.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    /**
     * Travel is the radius plus whatever rest travel remains after compression, never less than
     * the radius. For radius 0.5, rest travel 0.3 and compression 0.1, the target is 0.7. Travel
     * and steer then ease toward their targets exponentially.
     */
    private void tickClientAnimation() {
        previousWheelAngle = wheelAngle;
        double visualTravel = radius + Math.max(0.0, restTravel - currentCompression);
        clientWheelTravel.chase(visualTravel, 0.35D, LerpedFloat.Chaser.EXP);
        clientWheelTravel.tickChaser();
        clientSteer.chase(currentSteer, 0.25D, LerpedFloat.Chaser.EXP);
        clientSteer.tickChaser();
        // A grounded or free-spinning wheel shows ground speed, while one in the air shows the
        // driven target speed.
        double visualSpeed = freeSpin || currentGrounded ? currentGroundSpeed : currentTargetSpeed;
        // Surface speed divided by radius gives radians per second, which is converted to degrees
        // and divided by 20 ticks. A speed of 1 at radius 0.5 gives 2 rad/s, about 114.6 degrees
        // per second, so about -5.73 degrees per tick.
        double angularDegreesPerTick = -visualSpeed / Math.max(MIN_RADIUS, radius) * (180.0 / Math.PI) / 20.0;
        // Wrapping keeps the angle in [-180, 180) so the float keeps its precision over long runs.
        // getWheelAngle interpolates the short way from previousWheelAngle to this value, so a wrap
        // step turns on in the same direction.
        wheelAngle = (float) Mth.wrapDegrees(wheelAngle + angularDegreesPerTick);
    }

    /**
     * An id the registry does not resolve falls back to the fallback profile. The whole preset is
     * applied, replacing every expert edit and the free-spin flag.
     */
    private void applySelectedProfile() {
        WheelProfile profile = WheelProfiles.get(profileId).orElseGet(WheelProfiles::fallback);
        applyProfilePreset(profile, hardness);
    }

    /**
     * Recomputes only target compression and damping from the selected profile and the current
     * hardness, leaving the other expert edits in place.
     */
    private void applyHardnessToProfile() {
        WheelProfile profile = WheelProfiles.get(profileId).orElseGet(WheelProfiles::fallback);
        setState(TARGET_COMPRESSION_RATIO, hardnessMappedTargetCompression(profile, hardness));
        setState(DAMPING_RATIO, hardnessMappedDamping(profile, hardness));
    }

    /**
     * Hardness is clamped once and used for both derived values. Free spin is set to the profile's
     * forced value, so applying a non-forcing profile turns free spin off. The writes go through
     * setState and therefore through the same apply methods as commands.
     */
    private void applyProfilePreset(WheelProfile profile, double hardness) {
        double sanitizedHardness = sanitizeHardness(hardness);
        setState(PROFILE_ID, profile.id());
        setState(HARDNESS, sanitizedHardness);
        setState(RADIUS, profile.radius());
        setState(WIDTH, profile.width());
        setState(REST_TRAVEL, profile.restTravel());
        setState(SUPPORT_WEIGHT, profile.supportWeight());
        setState(TARGET_COMPRESSION_RATIO, hardnessMappedTargetCompression(profile, sanitizedHardness));
        setState(DAMPING_RATIO, hardnessMappedDamping(profile, sanitizedHardness));
        setState(DRIVE_GRIP, profile.driveGrip());
        setState(SIDE_GRIP, profile.sideGrip());
        setState(BRAKE_GRIP, profile.brakeGrip());
        setState(ROLLING_RESISTANCE, profile.rollingResistance());
        setState(STEER_RATE_DEG_PER_SEC, profile.steerRateDegreesPerSecond());
        setState(FREE_SPIN, profile.forceFreeSpin());
    }

    /**
     * Zeroes all three offsets through setState, so each change is handled like a command write.
     */
    private void resetOffset() {
        setState(OFFSET_FORWARD, 0.0);
        setState(OFFSET_AXIAL, 0.0);
        setState(OFFSET_VERTICAL, 0.0);
    }

    /**
     * Server-only and skipped once the flag is set. If any channel is already active, the user's
     * setup is kept and only the flag is set. If either slot is missing, the method returns
     * without setting the flag and retries next tick. Otherwise the steer slot gets a forward
     * channel up to +30 and an opposite one down to -30, and the brake slot gets an axle-side
     * channel up to 1.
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
            if (steerSlot == null || brakeSlot == null) {
                return;
            }
            Direction forward = canonicalForwardDirection();
            configureSideChannel(steerSlot, forward, 0.0, DEFAULT_MAX_STEER_DEGREES);
            configureSideChannel(steerSlot, forward.getOpposite(), 0.0, -DEFAULT_MAX_STEER_DEGREES);
            configureSideChannel(brakeSlot, axleDirection(), 0.0, 1.0);
        }
        setState(REDSTONE_DEFAULTS_INITIALIZED, true);
        redstone().refreshDirectInputs();
    }

    /**
     * Depends only on the axle's axis, not on which way along it the block faces. An axle facing
     * east or west both give south, so the default steer sides match for either placement.
     */
    private Direction canonicalForwardDirection() {
        return axleDirection().getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    /**
     * Returns null when no slot has the id, and initializeRedstoneDefaults treats that as "not
     * ready yet".
     */
    private static RedstoneSlot findRedstoneSlot(List<RedstoneSlot> slots, String id) {
        return slots.stream()
            .filter(slot -> slot.id().equals(id))
            .findFirst()
            .orElse(null);
    }

    /**
     * Skips quietly when addChannel returns null. Otherwise it restricts the channel to the single
     * given side, sets its min and max, and enables it.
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
     * Built from the working fields rather than the registry, so expert edits take effect. Forced
     * free spin is passed as false and the sample mode is fixed to ADAPTIVE_GRID, because the node
     * state carries the free-spin and sampling flags separately.
     */
    private WheelProfile effectiveProfile() {
        return new WheelProfile(
            profileId,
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

    /**
     * Converts the model-space anchor into the body's own frame with the body view's transform.
     */
    private Vector3d anchorBody(PhysicsBodyView body) {
        return body.modelToBodyPosition(anchorModel());
    }

    /**
     * Starts at the block centre and adds each offset along its axis with fused multiply-add. For
     * a block at (10, 64, 5) with an X axle and a forward offset of 0.5, the anchor is (10.5,
     * 64.5, 6.0).
     */
    private Vector3d anchorModel() {
        return new Vector3d(
            getBlockPos().getCenter().x,
            getBlockPos().getCenter().y,
            getBlockPos().getCenter().z
        ).fma(offsetForward, driveAxisBody())
            .fma(offsetAxial, axleAxisBody())
            .fma(offsetVertical, new Vector3d(0.0, 1.0, 0.0));
    }

    /**
     * The suspension always acts straight down the body's Y axis, whatever the facing.
     */
    private Vector3d suspensionAxisBody() {
        return new Vector3d(0.0, -1.0, 0.0);
    }

    /**
     * Drive direction is the horizontal axis perpendicular to the axle. The Y branch exists only
     * to make the switch exhaustive, because the facing property is horizontal.
     */
    private Vector3d driveAxisBody() {
        return switch (axleDirection().getAxis()) {
            case X -> new Vector3d(0.0, 0.0, 1.0);
            case Z -> new Vector3d(1.0, 0.0, 0.0);
            case Y -> new Vector3d(1.0, 0.0, 0.0);
        };
    }

    /**
     * Axle direction is the unit vector along the block's facing axis. Y again only completes the
     * switch.
     */
    private Vector3d axleAxisBody() {
        return switch (axleDirection().getAxis()) {
            case X -> new Vector3d(1.0, 0.0, 0.0);
            case Z -> new Vector3d(0.0, 0.0, 1.0);
            case Y -> new Vector3d(0.0, 0.0, 1.0);
        };
    }

    /**
     * The node is keyed by dimension and position, with the overworld standing in when there is no
     * level yet. The same position in two dimensions gives two different ids.
     */
    private WheelNodeId nodeId() {
        if (level == null) {
            return new WheelNodeId(new WorldBlockPos(Level.OVERWORLD, getBlockPos()));
        }
        return new WheelNodeId(WorldBlockPos.of(level, getBlockPos()));
    }

    /**
     * Marks TIRE_LABEL dirty only when the text actually changes, so the unchanged per-tick
     * recompute costs no sync.
     */
    private void updateTireLabel(String value) {
        if (tireLabel.equals(value)) {
            return;
        }
        tireLabel = value;
        markStateDirty(TIRE_LABEL);
    }

    /**
     * Same change-only dirtying as publishDouble, for the grounded flag.
     */
    private void publishGrounded(boolean value) {
        if (currentGrounded == value) {
            return;
        }
        currentGrounded = value;
        markStateDirty(CURRENT_GROUNDED);
    }

    /**
     * Non-finite input becomes 0, and a change of at most EPSILON is ignored. Going from 1.000004
     * to 1.000009 differs by 5e-6, so nothing is updated. A key not matched below is dropped
     * without marking anything.
     */
    private void publishDouble(StateKey<Double> key, double value) {
        double sanitized = finiteOr(value, 0.0);
        if (key == CURRENT_COMPRESSION) {
            if (Math.abs(currentCompression - sanitized) <= EPSILON) {
                return;
            }
            currentCompression = sanitized;
        } else if (key == CURRENT_STEER) {
            if (Math.abs(currentSteer - sanitized) <= EPSILON) {
                return;
            }
            currentSteer = sanitized;
        } else if (key == CURRENT_BRAKE) {
            if (Math.abs(currentBrake - sanitized) <= EPSILON) {
                return;
            }
            currentBrake = sanitized;
        } else if (key == CURRENT_RPM) {
            if (Math.abs(currentRpm - sanitized) <= EPSILON) {
                return;
            }
            currentRpm = sanitized;
        } else if (key == CURRENT_TARGET_SPEED) {
            if (Math.abs(currentTargetSpeed - sanitized) <= EPSILON) {
                return;
            }
            currentTargetSpeed = sanitized;
        } else if (key == CURRENT_GROUND_SPEED) {
            if (Math.abs(currentGroundSpeed - sanitized) <= EPSILON) {
                return;
            }
            currentGroundSpeed = sanitized;
        } else if (key == CURRENT_SLIP) {
            if (Math.abs(currentSlip - sanitized) <= EPSILON) {
                return;
            }
            currentSlip = sanitized;
        } else if (key == CURRENT_LOAD) {
            if (Math.abs(currentLoad - sanitized) <= EPSILON) {
                return;
            }
            currentLoad = sanitized;
        } else {
            return;
        }
        markStateDirty(key);
    }

    /**
     * Uses the stack's display name, so a renamed tire shows its custom name.
     */
    private String tireLabel() {
        return tireStack.isEmpty() ? "None" : tireStack.getHoverName().getString();
    }

    /**
     * Blank or null falls back to "Wheel", and other names are trimmed, so "  Front Left " is
     * stored as "Front Left".
     */
    private void applyDeviceName(String value) {
        deviceName = value == null || value.isBlank() ? DEFAULT_DEVICE_NAME : value.trim();
    }

    /**
     * Invalid or empty stacks become EMPTY, and valid ones are stored as a one-item copy.
     */
    private void applyTireStack(ItemStack value) {
        tireStack = sanitizeTireStack(value);
    }

    private void applyProfileId(String value) {
        profileId = sanitizeProfileId(value);
    }

    private void applyHardnessValue(double value) {
        hardness = sanitizeHardness(value);
    }

    /**
     * Seeds rather than sets the tracker, and the value is still clamped against the current
     * limit.
     */
    private void applySteer(double value) {
        steer.seed(sanitizeSteer(value));
    }

    private void applyBrake(double value) {
        brake.seed(sanitizeBrake(value));
    }

    /**
     * A non-finite limit becomes 30 and a negative one becomes 0. The current request is then
     * clamped again through updateSteer: with steer at 25 and a new limit of 20, steer becomes 20,
     * and the next tick publishes it.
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
     * Unknown variants fall back to the first entry rather than being rejected at this point.
     */
    private void applyVisualVariant(String value) {
        visualVariant = VISUAL_VARIANTS.contains(value) ? value : VISUAL_VARIANTS.getFirst();
    }

    private void applyRedstoneDefaultsInitialized(boolean value) {
        redstoneDefaultsInitialized = value;
    }

    /**
     * Non-finite input falls back to the small-wheel radius, and anything under 0.05 is raised to
     * 0.05. The width and rest-travel appliers below follow the same pattern.
     */
    private void applyRadius(double value) {
        radius = Math.max(MIN_RADIUS, finiteOr(value, WheelProfiles.SMALL_WHEEL.radius()));
    }

    private void applyWidth(double value) {
        width = Math.max(MIN_RADIUS, finiteOr(value, WheelProfiles.SMALL_WHEEL.width()));
    }

    private void applyRestTravel(double value) {
        restTravel = Math.max(MIN_RADIUS, finiteOr(value, WheelProfiles.SMALL_WHEEL.restTravel()));
    }

    /**
     * Support weight is floored at 0.01 instead of MIN_RADIUS, keeping it strictly positive.
     */
    private void applySupportWeight(double value) {
        supportWeight = Math.max(0.01, finiteOr(value, WheelProfiles.SMALL_WHEEL.supportWeight()));
    }

    /**
     * Clamped on both sides, so 0.001 becomes 0.005 and 3.0 becomes 1.0.
     */
    private void applyTargetCompressionRatio(double value) {
        targetCompressionRatio = Mth.clamp(
            finiteOr(value, WheelProfiles.SMALL_WHEEL.targetCompressionRatio()),
            MIN_TARGET_COMPRESSION_RATIO,
            MAX_TARGET_COMPRESSION_RATIO
        );
    }

    private void applyDampingRatio(double value) {
        dampingRatio = Math.max(0.0, finiteOr(value, WheelProfiles.SMALL_WHEEL.dampingRatio()));
    }

    private void applyDriveGrip(double value) {
        driveGrip = Math.max(0.0, finiteOr(value, WheelProfiles.SMALL_WHEEL.driveGrip()));
    }

    private void applySideGrip(double value) {
        sideGrip = Math.max(0.0, finiteOr(value, WheelProfiles.SMALL_WHEEL.sideGrip()));
    }

    private void applyBrakeGrip(double value) {
        brakeGrip = Math.max(0.0, finiteOr(value, WheelProfiles.SMALL_WHEEL.brakeGrip()));
    }

    private void applyRollingResistance(double value) {
        rollingResistance = Math.max(0.0, finiteOr(value, WheelProfiles.SMALL_WHEEL.rollingResistance()));
    }

    /**
     * Floored at 1 degree per second, matching the bottom of the UI range.
     */
    private void applySteerRate(double value) {
        steerRateDegreesPerSecond = Math.max(1.0, finiteOr(value, WheelProfiles.SMALL_WHEEL.steerRateDegreesPerSecond()));
    }

    private void applyOffsetForward(double value) {
        offsetForward = Mth.clamp(finiteOr(value, 0.0), -MAX_OFFSET, MAX_OFFSET);
    }

    private void applyOffsetAxial(double value) {
        offsetAxial = Mth.clamp(finiteOr(value, 0.0), -MAX_OFFSET, MAX_OFFSET);
    }

    private void applyOffsetVertical(double value) {
        offsetVertical = Mth.clamp(finiteOr(value, 0.0), -MAX_OFFSET, MAX_OFFSET);
    }

    /**
     * These runtime appliers run on clients when synced values arrive, and they replace non-finite
     * values with 0 just as publishDouble does on the server.
     */
    private void applyCurrentGrounded(boolean value) {
        currentGrounded = value;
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
     * Harder settings give lower target compression by dividing by the square root of hardness,
     * clamped to the ratio bounds. A profile ratio of 0.2 becomes 0.1 at hardness 4 and 0.4 at
     * hardness 0.25.
     */
    private static double hardnessMappedTargetCompression(WheelProfile profile, double hardness) {
        double h = sanitizeHardness(hardness);
        return Mth.clamp(
            profile.targetCompressionRatio() / Math.sqrt(h),
            MIN_TARGET_COMPRESSION_RATIO,
            MAX_TARGET_COMPRESSION_RATIO
        );
    }

    /**
     * Damping grows with the square root of hardness. A profile damping ratio of 0.5 becomes 1.0
     * at hardness 4.
     */
    private static double hardnessMappedDamping(WheelProfile profile, double hardness) {
        double h = sanitizeHardness(hardness);
        return Math.max(0.0, profile.dampingRatio() * Math.sqrt(h));
    }

    /**
     * Trims the id and accepts it only if the registry resolves it. Otherwise, and for blank
     * input, it returns the fallback profile's id.
     */
    private static String sanitizeProfileId(String value) {
        if (value == null || value.isBlank()) {
            return WheelProfiles.fallback().id();
        }
        String trimmed = value.trim();
        return WheelProfiles.get(trimmed).isPresent() ? trimmed : WheelProfiles.fallback().id();
    }

    /**
     * A non-finite value becomes 1.0 before clamping into the hardness range.
     */
    private static double sanitizeHardness(double value) {
        return Mth.clamp(finiteOr(value, 1.0), MIN_HARDNESS, MAX_HARDNESS);
    }

    /**
     * Validation runs first, so a non-tire item becomes EMPTY. A valid tire stack of any size is
     * reduced to a one-item copy.
     */
    private static ItemStack sanitizeTireStack(ItemStack stack) {
        if (!validTireStack(stack)) {
            return ItemStack.EMPTY;
        }
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }

    /**
     * Null and empty stacks count as valid because they mean "no tire". Only a non-tire item or
     * one without the WHEEL role is rejected.
     */
    private static boolean validTireStack(ItemStack stack) {
        return stack == null
            || stack.isEmpty()
            || (stack.getItem() instanceof WheelTireItem tireItem && tireItem.supports(WheelMountRole.WHEEL));
    }

    /**
     * Boxed form for validators, and it rejects null before checking that the value is finite.
     */
    private static boolean finite(Double value) {
        return value != null && Double.isFinite(value);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Goes through set rather than seed, so a change beyond EPSILON is picked up by the next
     * publishControlIntentState.
     */
    private void updateSteer(double value) {
        steer.set(sanitizeSteer(value));
    }

    private void updateBrake(double value) {
        brake.set(sanitizeBrake(value));
    }

    /**
     * Built fresh from the trackers' current values. The lease supplier calls this, so it sees
     * requests that have not been published yet.
     */
    private WheelIntent controlIntent() {
        return new WheelIntent(steer(), brake());
    }

    /**
     * Polls each tracker whose value changed and queues only that field dirty, which sends each
     * change once.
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

    /**
     * A non-finite request keeps the current steer, and the result is clamped to the current
     * limit. With a limit of 30, a request of 45 gives 30 and NaN leaves steer unchanged.
     */
    private double sanitizeSteer(double value) {
        return Mth.clamp(finiteOr(value, steer()), -maxSteerDegrees, maxSteerDegrees);
    }

    /**
     * Same rule for the brake: a non-finite request keeps the current value, and the result is
     * clamped to the range 0 to 1.
     */
    private double sanitizeBrake(double value) {
        return Mth.clamp(finiteOr(value, brake()), 0.0, 1.0);
    }

    /**
     * Immutable snapshot returned by readPlantSample. It carries the runtime fields in the order
     * the constructor call supplies them.
     */
    public record PlantSample(
        double rpm,
        double groundSpeed,
        double targetSpeed,
        double slip,
        double load,
        boolean grounded
    ) {
    }
}
