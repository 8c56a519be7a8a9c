/*
 * Keeps the settings and live state of one track mounted on a block, and drives that track through
 * the physics attachment on the body the block belongs to. Every setting is declared once as a
 * state key. The schema, command registry, redstone proxy and UI pages all bind to those keys, and
 * apply* setters clamp each incoming value. On each server tick the entity does five things: it
 * seeds default redstone wiring once, publishes brake changes, renews a lease describing this node
 * on the body's track attachment, copies that attachment's diagnostics into the current* fields
 * and refreshes a plant port in the level runtime. Client ticks animate travel and spin from the
 * synced current* fields, and run commands copy tuning to contiguous mounts along the same axle
 * line.
 */
package com.brabefen.gearwork.content.track;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.foundation.ui.GearworkUiText;
import com.brabefen.gearwork.registry.TracksBlockEntities;
import com.brabefen.gearwork.track.attachment.TrackAttachments;
import com.brabefen.gearwork.track.attachment.TrackLease;
import com.brabefen.gearwork.track.model.TrackDiagnostics;
import com.brabefen.gearwork.track.model.TrackIntent;
import com.brabefen.gearwork.track.model.TrackNodeId;
import com.brabefen.gearwork.track.model.TrackNodeState;
import com.brabefen.gearwork.track.model.TrackProfile;
import com.brabefen.gearwork.track.model.TrackProfiles;
import com.brabefen.gearwork.track.model.TrackRole;
import com.brabefen.gearwork.track.model.TrackVisualTier;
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

import java.util.ArrayList;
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
 * The split-shaft base supplies kinetic speed (getSpeed) and the hooks used here for state,
 * commands, redstone, UI and ticking. As a PlantEndpointProvider the entity exposes a per-instance
 * endpoint id, which the plant port registered in refreshPlantRegistration carries.
 */
public class TrackMountBlockEntity extends NetworkedSplitShaftBlockEntity implements PlantEndpointProvider {
    private static final String DEFAULT_DEVICE_NAME = "Track";
    /**
     * Time-to-live in game ticks handed to each TrackLease together with the current game time.
     * refreshTrackLease upserts a new lease every server tick, so a live mount renews its lease
     * each tick.
     */
    private static final long LEASE_TTL_TICKS = 4L;
    /**
     * Change threshold shared by the brake tracker and publishDouble. A new value that differs
     * from the stored one by 0.00001 or less is neither stored nor marked dirty, which keeps tiny
     * numeric jitter from forcing a resync.
     */
    private static final double EPSILON = 0.00001;
    /**
     * Hardness bounds used by sanitizeHardness and the UI slider. Keeping hardness at 0.25 or
     * above means its square root is at least 0.5, so the divisor in
     * hardnessMappedTargetCompression never reaches zero.
     */
    private static final double MIN_HARDNESS = 0.25;
    private static final double MAX_HARDNESS = 4.0;
    /**
     * Lower bound for drive radius, contact radius, width and rest travel. Visual code also uses
     * it as a divisor guard, for example so a tiny contact radius cannot make the spin rate blow
     * up.
     */
    private static final double MIN_RADIUS = 0.05;
    /**
     * Symmetric limit in blocks for each of the three anchor offsets, applied both by the offset
     * setters and by the UI ranges.
     */
    private static final double MAX_OFFSET = 3.0;
    /**
     * Range that applyTargetCompressionRatio and hardnessMappedTargetCompression clamp the target
     * compression ratio into.
     */
    private static final double MIN_TARGET_COMPRESSION_RATIO = 0.005;
    private static final double MAX_TARGET_COMPRESSION_RATIO = 1.0;
    /**
     * Upper clamps for the preview lift factor and preview spring gain, shared by their setters
     * and their UI sliders.
     */
    private static final double MAX_PREVIEW_LIFT_FACTOR = 8.0;
    private static final double MAX_PREVIEW_SPRING_GAIN = 32.0;
    /**
     * Choices for the profile dropdown, built once from all registered profile ids in sorted order
     * so the list shows a stable order. Each id is shown as literal text.
     */
    private static final OptionSet<String> PROFILE_OPTIONS =
        OptionSet.of(String.class, TrackProfiles.ids().stream().sorted().toList(), Component::literal);

    /**
     * Each StateKey names one persistent or synced value. The schema in defineState decides
     * whether the value is saved, editable, or synced to the renderer or UI.
     */
    public static final StateKey<String> DEVICE_NAME = StateKey.string(Tracks.id("track_mount/device_name"), DEFAULT_DEVICE_NAME);
    /**
     * Uses the optional item codecs so that an empty stack, meaning no track mounted, can be
     * encoded and synced like any other value.
     */
    public static final StateKey<ItemStack> TRACK_STACK =
        StateKey.of(Tracks.id("track_mount/track_stack"), ItemStack.OPTIONAL_CODEC, ItemStack.OPTIONAL_STREAM_CODEC, ItemStack.EMPTY);
    /**
     * Default of "None" matches what trackLabel() returns for an empty stack, so a fresh entity
     * and an emptied one show the same text.
     */
    public static final StateKey<String> TRACK_LABEL = StateKey.string(Tracks.id("track_mount/track_label"), "None");

    /**
     * Tuning keys take their defaults from the suspension track profile, so an entity that has
     * never had a profile applied still carries a full and consistent parameter set.
     */
    public static final StateKey<String> PROFILE_ID =
        StateKey.string(Tracks.id("track_mount/profile_id"), TrackProfiles.SUSPENSION_TRACK.id());
    /**
     * A hardness of 1.0 leaves a profile's compression and damping unchanged, because both
     * hardness mappings scale by the square root of hardness and sqrt(1) is 1.
     */
    public static final StateKey<Double> HARDNESS = StateKey.doubleKey(Tracks.id("track_mount/hardness"), 1.0);
    public static final StateKey<Double> BRAKE = StateKey.doubleKey(Tracks.id("track_mount/brake"), 0.0);
    public static final StateKey<Boolean> FREE_SPIN = StateKey.bool(Tracks.id("track_mount/free_spin"), false);
    public static final StateKey<Boolean> ENABLED = StateKey.bool(Tracks.id("track_mount/enabled"), true);
    /**
     * Persisted flag recording that initializeRedstoneDefaults has already run, so the default
     * brake wiring is added at most once over the entity's saved lifetime.
     */
    private static final StateKey<Boolean> REDSTONE_DEFAULTS_INITIALIZED = StateKey.bool(Tracks.id("track_mount/redstone_defaults_initialized"), false);

    /**
     * Dynamics and traction keys. This group is what copyDynamicsFrom transfers to run peers and
     * what applyProfilePreset overwrites from a profile.
     */
    public static final StateKey<Double> DRIVE_RADIUS =
        StateKey.doubleKey(Tracks.id("track_mount/drive_radius"), TrackProfiles.SUSPENSION_TRACK.driveRadius());
    public static final StateKey<Double> CONTACT_RADIUS =
        StateKey.doubleKey(Tracks.id("track_mount/contact_radius"), TrackProfiles.SUSPENSION_TRACK.contactRadius());
    public static final StateKey<Double> WIDTH =
        StateKey.doubleKey(Tracks.id("track_mount/width"), TrackProfiles.SUSPENSION_TRACK.width());
    public static final StateKey<Double> REST_TRAVEL =
        StateKey.doubleKey(Tracks.id("track_mount/rest_travel"), TrackProfiles.SUSPENSION_TRACK.restTravel());
    public static final StateKey<Double> SUPPORT_WEIGHT =
        StateKey.doubleKey(Tracks.id("track_mount/support_weight"), TrackProfiles.SUSPENSION_TRACK.supportWeight());
    public static final StateKey<Double> TARGET_COMPRESSION_RATIO =
        StateKey.doubleKey(Tracks.id("track_mount/target_compression_ratio"), TrackProfiles.SUSPENSION_TRACK.targetCompressionRatio());
    public static final StateKey<Double> DAMPING_RATIO =
        StateKey.doubleKey(Tracks.id("track_mount/damping_ratio"), TrackProfiles.SUSPENSION_TRACK.dampingRatio());
    public static final StateKey<Double> DRIVE_GAIN =
        StateKey.doubleKey(Tracks.id("track_mount/drive_gain"), TrackProfiles.SUSPENSION_TRACK.driveGain());
    public static final StateKey<Double> BRAKE_GAIN =
        StateKey.doubleKey(Tracks.id("track_mount/brake_gain"), TrackProfiles.SUSPENSION_TRACK.brakeGain());
    public static final StateKey<Double> SIDE_GRIP =
        StateKey.doubleKey(Tracks.id("track_mount/side_grip"), TrackProfiles.SUSPENSION_TRACK.sideGrip());
    public static final StateKey<Double> SCRUB_GRIP =
        StateKey.doubleKey(Tracks.id("track_mount/scrub_grip"), TrackProfiles.SUSPENSION_TRACK.scrubGrip());
    public static final StateKey<Double> PASSIVE_LONGITUDINAL_DAMPING =
        StateKey.doubleKey(Tracks.id("track_mount/passive_longitudinal_damping"), TrackProfiles.SUSPENSION_TRACK.passiveLongitudinalDamping());
    public static final StateKey<Double> MAX_DRIVE_SLIP =
        StateKey.doubleKey(Tracks.id("track_mount/max_drive_slip"), TrackProfiles.SUSPENSION_TRACK.maxDriveSlip());
    public static final StateKey<Double> MAX_SIDE_SLIP =
        StateKey.doubleKey(Tracks.id("track_mount/max_side_slip"), TrackProfiles.SUSPENSION_TRACK.maxSideSlip());
    public static final StateKey<Double> MAX_SCRUB_SLIP =
        StateKey.doubleKey(Tracks.id("track_mount/max_scrub_slip"), TrackProfiles.SUSPENSION_TRACK.maxScrubSlip());
    public static final StateKey<Double> MAX_TRACK_ACCEL =
        StateKey.doubleKey(Tracks.id("track_mount/max_track_accel"), TrackProfiles.SUSPENSION_TRACK.maxTrackAccel());

    /**
     * Preview keys. These are the values copyPreviewFrom transfers to the drive mounts at the ends
     * of a run.
     */
    public static final StateKey<Boolean> PREVIEW_ENABLED =
        StateKey.bool(Tracks.id("track_mount/preview_enabled"), TrackProfiles.SUSPENSION_TRACK.previewEnabled());
    public static final StateKey<Double> PREVIEW_PREDICT_TIME =
        StateKey.doubleKey(Tracks.id("track_mount/preview_predict_time"), TrackProfiles.SUSPENSION_TRACK.previewPredictTime());
    public static final StateKey<Double> PREVIEW_MAX_LEAD_DISTANCE =
        StateKey.doubleKey(Tracks.id("track_mount/preview_max_lead_distance"), TrackProfiles.SUSPENSION_TRACK.previewMaxLeadDistance());
    public static final StateKey<Double> PREVIEW_VERTICAL_LIFT =
        StateKey.doubleKey(Tracks.id("track_mount/preview_vertical_lift"), TrackProfiles.SUSPENSION_TRACK.previewVerticalLift());
    public static final StateKey<Double> PREVIEW_MAX_COMPRESSION_DELTA =
        StateKey.doubleKey(
            Tracks.id("track_mount/preview_max_compression_delta"),
            TrackProfiles.SUSPENSION_TRACK.previewMaxCompressionDelta()
        );
    public static final StateKey<Double> PREVIEW_LIFT_FACTOR =
        StateKey.doubleKey(Tracks.id("track_mount/preview_lift_factor"), TrackProfiles.SUSPENSION_TRACK.previewLiftFactor());
    public static final StateKey<Double> PREVIEW_SPRING_GAIN =
        StateKey.doubleKey(Tracks.id("track_mount/preview_spring_gain"), TrackProfiles.SUSPENSION_TRACK.previewSpringGain());

    /**
     * Anchor offsets that anchorPosition uses to shift the contact anchor along the run axis, the
     * axle axis and world up.
     */
    public static final StateKey<Double> OFFSET_FORWARD = StateKey.doubleKey(Tracks.id("track_mount/offset_forward"), 0.0);
    public static final StateKey<Double> OFFSET_AXIAL = StateKey.doubleKey(Tracks.id("track_mount/offset_axial"), 0.0);
    public static final StateKey<Double> OFFSET_VERTICAL = StateKey.doubleKey(Tracks.id("track_mount/offset_vertical"), 0.0);

    /**
     * Runtime status keys, filled on the server from physics diagnostics or from local fallbacks.
     * They are never saved, and the ones listed in defineRuntimeState are synced to clients.
     */
    public static final StateKey<Boolean> CURRENT_GROUNDED = StateKey.bool(Tracks.id("track_mount/current_grounded"), false);
    public static final StateKey<Boolean> CURRENT_FREE_SPIN = StateKey.bool(Tracks.id("track_mount/current_free_spin"), false);
    public static final StateKey<Boolean> CURRENT_ENABLED = StateKey.bool(Tracks.id("track_mount/current_enabled"), true);
    public static final StateKey<Double> CURRENT_COMPRESSION = StateKey.doubleKey(Tracks.id("track_mount/current_compression"), 0.0);
    public static final StateKey<Double> CURRENT_BRAKE = StateKey.doubleKey(Tracks.id("track_mount/current_brake"), 0.0);
    public static final StateKey<Double> CURRENT_RPM = StateKey.doubleKey(Tracks.id("track_mount/current_rpm"), 0.0);
    public static final StateKey<Double> CURRENT_TARGET_SPEED = StateKey.doubleKey(Tracks.id("track_mount/current_target_speed"), 0.0);
    public static final StateKey<Double> CURRENT_GROUND_SPEED = StateKey.doubleKey(Tracks.id("track_mount/current_ground_speed"), 0.0);
    public static final StateKey<Double> CURRENT_SLIP = StateKey.doubleKey(Tracks.id("track_mount/current_slip"), 0.0);
    public static final StateKey<Double> CURRENT_LOAD = StateKey.doubleKey(Tracks.id("track_mount/current_load"), 0.0);
    public static final StateKey<Double> CURRENT_RUN_LENGTH = StateKey.doubleKey(Tracks.id("track_mount/current_run_length"), 0.0);
    public static final StateKey<Double> CURRENT_PATCH_COUNT = StateKey.doubleKey(Tracks.id("track_mount/current_patch_count"), 0.0);
    public static final StateKey<Double> CURRENT_CONTACT_RATIO = StateKey.doubleKey(Tracks.id("track_mount/current_contact_ratio"), 0.0);
    public static final StateKey<Double> CURRENT_SIDE_DRIFT = StateKey.doubleKey(Tracks.id("track_mount/current_side_drift"), 0.0);
    public static final StateKey<Double> CURRENT_SCRUB_VELOCITY = StateKey.doubleKey(Tracks.id("track_mount/current_scrub_velocity"), 0.0);
    public static final StateKey<Boolean> CURRENT_RUN_TUNING_MIXED = StateKey.bool(Tracks.id("track_mount/current_run_tuning_mixed"), false);
    public static final StateKey<Double> CURRENT_RUN_AVG_MAX_ACCEL = StateKey.doubleKey(Tracks.id("track_mount/current_run_avg_max_accel"), 0.0);

    /**
     * Setter commands derived from their state keys, so a command writes its field through the
     * same validation and apply* setter the schema binds.
     */
    public static final CommandKey<String> SET_DEVICE_NAME = CommandKey.fromState(Tracks.id("track_mount/set_device_name"), DEVICE_NAME);
    public static final CommandKey<String> SET_PROFILE_ID = CommandKey.fromState(Tracks.id("track_mount/set_profile_id"), PROFILE_ID);
    public static final CommandKey<Double> SET_HARDNESS = CommandKey.fromState(Tracks.id("track_mount/set_hardness"), HARDNESS);
    public static final CommandKey<Double> SET_BRAKE = CommandKey.fromState(Tracks.id("track_mount/set_brake"), BRAKE);
    public static final CommandKey<Boolean> SET_FREE_SPIN = CommandKey.fromState(Tracks.id("track_mount/set_free_spin"), FREE_SPIN);
    public static final CommandKey<Boolean> SET_ENABLED = CommandKey.fromState(Tracks.id("track_mount/set_enabled"), ENABLED);
    /**
     * Payload-free action commands that trigger bulk operations: applying a profile, applying
     * hardness, copying tuning to the run, and resetting offsets.
     */
    public static final CommandKey<Unit> APPLY_PROFILE = CommandKey.of(Tracks.id("track_mount/apply_profile"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> APPLY_HARDNESS = CommandKey.of(Tracks.id("track_mount/apply_hardness"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> APPLY_DYNAMICS_TO_RUN = CommandKey.of(Tracks.id("track_mount/apply_dynamics_to_run"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> APPLY_PREVIEW_TO_RUN = CommandKey.of(Tracks.id("track_mount/apply_preview_to_run"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> RESET_OFFSET = CommandKey.of(Tracks.id("track_mount/reset_offset"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> APPLY_OFFSET_TO_RUN = CommandKey.of(Tracks.id("track_mount/apply_offset_to_run"), SynaxisCodecs.UNIT);

    /**
     * Backing values for the keys above. Each is written only through its apply* setter or
     * setState, so it always holds a sanitized value.
     */
    private String deviceName = DEFAULT_DEVICE_NAME;
    private ItemStack trackStack = ItemStack.EMPTY;
    private String trackLabel = "None";

    private String profileId = TrackProfiles.SUSPENSION_TRACK.id();
    private double hardness = 1.0;
    /**
     * Tracks the brake value together with a changed flag. publishControlIntentState polls that
     * flag to publish BRAKE only when the value moved by more than EPSILON.
     */
    private final PublishedDoubleTracker brake = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    /**
     * Volatile so a write from one thread is seen by reads on another without locking. The physics
     * write hooks and the lease's intent supplier both touch these two flags.
     */
    private volatile boolean freeSpin;
    private volatile boolean enabled = true;
    /**
     * In-memory copy of REDSTONE_DEFAULTS_INITIALIZED, restored from saved state through
     * applyRedstoneDefaultsInitialized.
     */
    private boolean redstoneDefaultsInitialized;

    /**
     * Working tuning set. effectiveProfile combines these fields with the registry profile's role,
     * visual tier and patch length to build the profile sent in each lease.
     */
    private double driveRadius = TrackProfiles.SUSPENSION_TRACK.driveRadius();
    private double contactRadius = TrackProfiles.SUSPENSION_TRACK.contactRadius();
    private double width = TrackProfiles.SUSPENSION_TRACK.width();
    private double restTravel = TrackProfiles.SUSPENSION_TRACK.restTravel();
    private double supportWeight = TrackProfiles.SUSPENSION_TRACK.supportWeight();
    private double targetCompressionRatio = TrackProfiles.SUSPENSION_TRACK.targetCompressionRatio();
    private double dampingRatio = TrackProfiles.SUSPENSION_TRACK.dampingRatio();
    private double driveGain = TrackProfiles.SUSPENSION_TRACK.driveGain();
    private double brakeGain = TrackProfiles.SUSPENSION_TRACK.brakeGain();
    private double sideGrip = TrackProfiles.SUSPENSION_TRACK.sideGrip();
    private double scrubGrip = TrackProfiles.SUSPENSION_TRACK.scrubGrip();
    private double passiveLongitudinalDamping = TrackProfiles.SUSPENSION_TRACK.passiveLongitudinalDamping();
    private double maxDriveSlip = TrackProfiles.SUSPENSION_TRACK.maxDriveSlip();
    private double maxSideSlip = TrackProfiles.SUSPENSION_TRACK.maxSideSlip();
    private double maxScrubSlip = TrackProfiles.SUSPENSION_TRACK.maxScrubSlip();
    private double maxTrackAccel = TrackProfiles.SUSPENSION_TRACK.maxTrackAccel();
    private boolean previewEnabled = TrackProfiles.SUSPENSION_TRACK.previewEnabled();
    private double previewPredictTime = TrackProfiles.SUSPENSION_TRACK.previewPredictTime();
    private double previewMaxLeadDistance = TrackProfiles.SUSPENSION_TRACK.previewMaxLeadDistance();
    private double previewVerticalLift = TrackProfiles.SUSPENSION_TRACK.previewVerticalLift();
    private double previewMaxCompressionDelta = TrackProfiles.SUSPENSION_TRACK.previewMaxCompressionDelta();
    private double previewLiftFactor = TrackProfiles.SUSPENSION_TRACK.previewLiftFactor();
    private double previewSpringGain = TrackProfiles.SUSPENSION_TRACK.previewSpringGain();

    /**
     * Anchor offsets in blocks, each clamped to plus or minus MAX_OFFSET.
     */
    private double offsetForward;
    private double offsetAxial;
    private double offsetVertical;

    /**
     * Latest runtime status. publishRuntimeState updates these on the server, while clients
     * receive them through the sync bindings and read them for animation.
     */
    private boolean currentGrounded;
    private boolean currentFreeSpin;
    private boolean currentEnabled = true;
    private double currentCompression;
    private double currentBrake;
    private double currentRpm;
    private double currentTargetSpeed;
    private double currentGroundSpeed;
    private double currentSlip;
    private double currentLoad;
    private double currentRunLength;
    private double currentPatchCount;
    private double currentContactRatio;
    private double currentSideDrift;
    private double currentScrubVelocity;
    private boolean currentRunTuningMixed;
    private double currentRunAvgMaxAccel;

    /**
     * Created fresh on each construction and not part of the state schema, so a reloaded entity
     * registers its plant port under a new id.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Client-side eased value for how far the track hangs below the axle, read by renderers
     * through getTrackTravel.
     */
    private final LerpedFloat clientTrackTravel = LerpedFloat.linear();

    /**
     * Body that currently holds this node's lease, or null when none is held. removeSubmittedLease
     * uses it to find which attachment to clean up.
     */
    private BodyId submittedBody;
    /**
     * Set once the plant port is registered, so later ticks refresh the port instead of
     * registering it again, and unregisterPlant knows there is something to remove.
     */
    private boolean plantRegistered;
    /**
     * Current and previous visual spin angles in degrees, kept as a pair so getTrackAngle can
     * interpolate between ticks.
     */
    private float previousTrackAngle;
    private float trackAngle;

    public TrackMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Convenience constructor that uses the registered track-mount block entity type.
     */
    public TrackMountBlockEntity(BlockPos pos, BlockState state) {
        this(TracksBlockEntities.TRACK_MOUNT.get(), pos, state);
    }

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    /**
     * Declares the identity, control and profile fields, then delegates the remaining groups to
     * the define*State helpers. Each bind pairs a getter with the apply* setter that sanitizes
     * incoming values.
     */
    @Override
    protected void defineState(StateSchema.Builder builder) {
        // Validation rejects null or blank names. applyDeviceName also falls back to the default
        // and trims the value, so any path that skips validation still stores a usable name.
        builder.field(DEVICE_NAME)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> value != null && !value.isBlank())
            .bind(this::deviceName, this::applyDeviceName);

        // Synced to both renderer and UI so the mounted model and the label can change together.
        // The validator allows an empty stack so that extraction can clear the field.
        builder.field(TRACK_STACK)
            .persistent()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(TrackMountBlockEntity::validTrackStack)
            .bind(this::trackStack, this::applyTrackStack);

        // Derived, read-only field with no setter. updateTrackLabel marks it dirty whenever the
        // displayed name changes.
        builder.field(TRACK_LABEL)
            .runtime()
            .serverOnly()
            .sync(SyncTarget.UI)
            .readOnly(this::trackLabel);

        // Any non-blank id passes validation, but applyProfileId then replaces an unknown id with
        // the fallback profile's id.
        builder.field(PROFILE_ID)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(value -> value != null && !value.isBlank())
            .bind(this::profileId, this::applyProfileId);

        // Validation requires a positive finite value, and applyHardnessValue then clamps it into
        // 0.25 to 4.0. For example, a submitted 10 is stored as 4.0.
        builder.field(HARDNESS)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::hardness, this::applyHardnessValue);

        // Finite values pass validation. applyBrake then clamps them to 0..1 and seeds the
        // tracker, so a synced or loaded brake value becomes the tracker's baseline.
        builder.field(BRAKE)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(TrackMountBlockEntity::finite)
            .bind(this::brake, this::applyBrake);

        builder.field(FREE_SPIN)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .bind(this::freeSpin, this::applyFreeSpin);

        builder.field(ENABLED)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .bind(this::enabled, this::applyEnabled);

        // Persisted but neither synced nor editable. Only initializeRedstoneDefaults writes it.
        builder.field(REDSTONE_DEFAULTS_INITIALIZED)
            .persistent()
            .bind(() -> redstoneDefaultsInitialized, this::applyRedstoneDefaultsInitialized);

        // The order of the four helper calls only affects the order in which fields are declared.
        defineDynamicsState(builder);
        definePreviewState(builder);
        defineOffsetState(builder);
        defineRuntimeState(builder);
    }

    /**
     * Radius, width and travel values must be strictly positive, while gains, grips and damping
     * may be zero. The bound setters then apply their own floors, such as MIN_RADIUS or 0.1 for
     * the slip limits.
     */
    private void defineDynamicsState(StateSchema.Builder builder) {
        builder.field(DRIVE_RADIUS)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::driveRadius, this::applyDriveRadius);

        builder.field(CONTACT_RADIUS)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::contactRadius, this::applyContactRadius);

        builder.field(WIDTH)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::width, this::applyWidth);

        builder.field(REST_TRAVEL)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::restTravel, this::applyRestTravel);

        builder.field(SUPPORT_WEIGHT)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::supportWeight, this::applySupportWeight);

        // Any positive value passes validation here, but applyTargetCompressionRatio then clamps
        // it into 0.005..1.0. For example, 2.5 is stored as 1.0.
        builder.field(TARGET_COMPRESSION_RATIO)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::targetCompressionRatio, this::applyTargetCompressionRatio);

        builder.field(DAMPING_RATIO)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::dampingRatio, this::applyDampingRatio);

        builder.field(DRIVE_GAIN)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::driveGain, this::applyDriveGain);

        builder.field(BRAKE_GAIN)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::brakeGain, this::applyBrakeGain);

        builder.field(SIDE_GRIP)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::sideGrip, this::applySideGrip);

        builder.field(SCRUB_GRIP)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::scrubGrip, this::applyScrubGrip);

        builder.field(PASSIVE_LONGITUDINAL_DAMPING)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::passiveLongitudinalDamping, this::applyPassiveLongitudinalDamping);

        // Validation only requires a positive value, but applyMaxDriveSlip raises anything below
        // 0.1 up to 0.1. For example, 0.02 is stored as 0.1.
        builder.field(MAX_DRIVE_SLIP)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::maxDriveSlip, this::applyMaxDriveSlip);

        builder.field(MAX_SIDE_SLIP)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::maxSideSlip, this::applyMaxSideSlip);

        builder.field(MAX_SCRUB_SLIP)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::maxScrubSlip, this::applyMaxScrubSlip);

        builder.field(MAX_TRACK_ACCEL)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::maxTrackAccel, this::applyMaxTrackAccel);
    }

    /**
     * PREVIEW_ENABLED has no validator since any boolean is acceptable. Each numeric preview field
     * is clamped by its setter to the same range its UI slider shows.
     */
    private void definePreviewState(StateSchema.Builder builder) {
        builder.field(PREVIEW_ENABLED)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .bind(() -> previewEnabled, this::applyPreviewEnabled);

        builder.field(PREVIEW_PREDICT_TIME)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::previewPredictTime, this::applyPreviewPredictTime);

        builder.field(PREVIEW_MAX_LEAD_DISTANCE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::previewMaxLeadDistance, this::applyPreviewMaxLeadDistance);

        builder.field(PREVIEW_VERTICAL_LIFT)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::previewVerticalLift, this::applyPreviewVerticalLift);

        // Must be strictly positive, and the setter clamps it to between 0.05 and 3.0.
        builder.field(PREVIEW_MAX_COMPRESSION_DELTA)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value > 0.0)
            .bind(this::previewMaxCompressionDelta, this::applyPreviewMaxCompressionDelta);

        builder.field(PREVIEW_LIFT_FACTOR)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::previewLiftFactor, this::applyPreviewLiftFactor);

        builder.field(PREVIEW_SPRING_GAIN)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> TrackMountBlockEntity.finite(value) && value >= 0.0)
            .bind(this::previewSpringGain, this::applyPreviewSpringGain);
    }

    /**
     * Offsets are synced to the renderer as well as the UI, because the drawn track position
     * depends on them.
     */
    private void defineOffsetState(StateSchema.Builder builder) {
        builder.field(OFFSET_FORWARD)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(TrackMountBlockEntity::finite)
            .bind(this::offsetForward, this::applyOffsetForward);

        builder.field(OFFSET_AXIAL)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(TrackMountBlockEntity::finite)
            .bind(this::offsetAxial, this::applyOffsetAxial);

        builder.field(OFFSET_VERTICAL)
            .persistent()
            .editable()
            .sync(SyncTarget.RENDER, SyncTarget.UI)
            .validate(TrackMountBlockEntity::finite)
            .bind(this::offsetVertical, this::applyOffsetVertical);
    }

    /**
     * Runtime fields are server-only and never saved, and clients only receive them. The throttle
     * values appear to limit how often each field is sent: compression uses 1, the others 2.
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

        builder.field(CURRENT_RUN_LENGTH)
            .runtime()
            .serverOnly()
            .sync(SyncTarget.UI)
            .throttle(2)
            .bind(this::currentRunLength, this::applyCurrentRunLength);

        builder.field(CURRENT_CONTACT_RATIO)
            .runtime()
            .serverOnly()
            .sync(SyncTarget.UI)
            .throttle(2)
            .bind(this::currentContactRatio, this::applyCurrentContactRatio);
    }

    /**
     * Registers a setter for each editable field and a handler for each action. The action
     * handlers ignore their Unit payload and call the matching private method.
     */
    @Override
    protected void defineCommands(CommandRegistry commands) {
        commands.registerSetField(SET_DEVICE_NAME, DEVICE_NAME);
        commands.registerSetField(SET_PROFILE_ID, PROFILE_ID);
        commands.registerSetField(SET_HARDNESS, HARDNESS);
        commands.registerSetField(SET_BRAKE, BRAKE);
        commands.registerSetField(SET_FREE_SPIN, FREE_SPIN);
        commands.registerSetField(SET_ENABLED, ENABLED);
        // Applies the selected profile with the current hardness, overwriting every tuning field
        // from the profile.
        commands.register(APPLY_PROFILE, (context, ignored) -> applySelectedProfile());
        commands.register(APPLY_HARDNESS, (context, ignored) -> applyHardnessToProfile());
        commands.register(APPLY_DYNAMICS_TO_RUN, (context, ignored) -> applyDynamicsToRun());
        commands.register(APPLY_PREVIEW_TO_RUN, (context, ignored) -> applyPreviewToRun());
        commands.register(RESET_OFFSET, (context, ignored) -> resetOffset());
        commands.register(APPLY_OFFSET_TO_RUN, (context, ignored) -> applyOffsetToRun());

        // These setter commands are built inline rather than held in constants. defineUi builds
        // matching keys from the same ids, so the ids must stay identical in both places for UI
        // edits to reach the registered handler.
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_drive_radius"), DRIVE_RADIUS), DRIVE_RADIUS);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_contact_radius"), CONTACT_RADIUS), CONTACT_RADIUS);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_width"), WIDTH), WIDTH);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_rest_travel"), REST_TRAVEL), REST_TRAVEL);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_support_weight"), SUPPORT_WEIGHT), SUPPORT_WEIGHT);
        commands.registerSetField(
            CommandKey.fromState(Tracks.id("track_mount/set_target_compression_ratio"), TARGET_COMPRESSION_RATIO),
            TARGET_COMPRESSION_RATIO
        );
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_damping_ratio"), DAMPING_RATIO), DAMPING_RATIO);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_drive_gain"), DRIVE_GAIN), DRIVE_GAIN);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_brake_gain"), BRAKE_GAIN), BRAKE_GAIN);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_side_grip"), SIDE_GRIP), SIDE_GRIP);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_scrub_grip"), SCRUB_GRIP), SCRUB_GRIP);
        commands.registerSetField(
            CommandKey.fromState(Tracks.id("track_mount/set_passive_longitudinal_damping"), PASSIVE_LONGITUDINAL_DAMPING),
            PASSIVE_LONGITUDINAL_DAMPING
        );
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_max_drive_slip"), MAX_DRIVE_SLIP), MAX_DRIVE_SLIP);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_max_side_slip"), MAX_SIDE_SLIP), MAX_SIDE_SLIP);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_max_scrub_slip"), MAX_SCRUB_SLIP), MAX_SCRUB_SLIP);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_max_track_accel"), MAX_TRACK_ACCEL), MAX_TRACK_ACCEL);

        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_preview_enabled"), PREVIEW_ENABLED), PREVIEW_ENABLED);
        commands.registerSetField(
            CommandKey.fromState(Tracks.id("track_mount/set_preview_predict_time"), PREVIEW_PREDICT_TIME),
            PREVIEW_PREDICT_TIME
        );
        commands.registerSetField(
            CommandKey.fromState(Tracks.id("track_mount/set_preview_max_lead_distance"), PREVIEW_MAX_LEAD_DISTANCE),
            PREVIEW_MAX_LEAD_DISTANCE
        );
        commands.registerSetField(
            CommandKey.fromState(Tracks.id("track_mount/set_preview_vertical_lift"), PREVIEW_VERTICAL_LIFT),
            PREVIEW_VERTICAL_LIFT
        );
        commands.registerSetField(
            CommandKey.fromState(Tracks.id("track_mount/set_preview_max_compression_delta"), PREVIEW_MAX_COMPRESSION_DELTA),
            PREVIEW_MAX_COMPRESSION_DELTA
        );
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_preview_lift_factor"), PREVIEW_LIFT_FACTOR), PREVIEW_LIFT_FACTOR);
        commands.registerSetField(
            CommandKey.fromState(Tracks.id("track_mount/set_preview_spring_gain"), PREVIEW_SPRING_GAIN),
            PREVIEW_SPRING_GAIN
        );
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_offset_forward"), OFFSET_FORWARD), OFFSET_FORWARD);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_offset_axial"), OFFSET_AXIAL), OFFSET_AXIAL);
        commands.registerSetField(CommandKey.fromState(Tracks.id("track_mount/set_offset_vertical"), OFFSET_VERTICAL), OFFSET_VERTICAL);
    }

    /**
     * Exposes the brake as a redstone-driven slot. Redstone writes go through setBrake, which
     * clamps the value and publishes it on the same call. initializeRedstoneDefaults looks this
     * slot up by its "brake" id.
     */
    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        redstone.doubleSlot("brake", BRAKE, this::setBrake)
            .label(GearworkUiText.text("common.field.brake"))
            .suggestedRange(0.0, 1.0);
    }

    /**
     * Builds five pages: basic, dynamics, traction, preview, offset, plus a read-only status page.
     * Each control binds to a state key and the command that writes it, and the slider ranges and
     * formats here are presentation only.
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
            .readonly(TRACK_LABEL)
            .id("track")
            .label(GearworkUiText.text("track_mount.field.mounted_track"))
            .labelTooltip(GearworkUiText.text("track_mount.field.mounted_track.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.mounted_track.value_tooltip"))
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
            .number(BRAKE)
            .id("brake")
            .label(GearworkUiText.text("common.field.brake"))
            .labelTooltip(GearworkUiText.text("track_mount.field.brake.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.brake.value_tooltip"))
            .range(0.0, 1.0)
            .format("%.2f")
            .command(SET_BRAKE)
            .toggle(FREE_SPIN)
            .id("free_spin")
            .label(GearworkUiText.text("common.field.free_spin"))
            .labelTooltip(GearworkUiText.text("track_mount.field.free_spin.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.free_spin.value_tooltip"))
            .command(SET_FREE_SPIN)
            .toggle(ENABLED)
            .id("enabled")
            .label(GearworkUiText.text("common.field.enabled"))
            .labelTooltip(GearworkUiText.text("track_mount.field.enabled.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.enabled.value_tooltip"))
            .command(SET_ENABLED);

        // Geometry and suspension controls. The apply-to-run action copies every dynamics and
        // traction field to matching run peers, not just the fields on this page.
        ui.page("dynamics", GearworkUiText.text("track_mount.page.dynamics"))
            .group("geometry", GearworkUiText.text("common.group.geometry"))
            .number(DRIVE_RADIUS)
            .id("drive_radius")
            .label(GearworkUiText.text("track_mount.field.drive_radius"))
            .labelTooltip(GearworkUiText.text("track_mount.field.drive_radius.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.drive_radius.value_tooltip"))
            .range(MIN_RADIUS, 4.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_drive_radius"), DRIVE_RADIUS))
            .number(CONTACT_RADIUS)
            .id("contact_radius")
            .label(GearworkUiText.text("track_mount.field.contact_radius"))
            .labelTooltip(GearworkUiText.text("track_mount.field.contact_radius.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.contact_radius.value_tooltip"))
            .range(MIN_RADIUS, 4.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_contact_radius"), CONTACT_RADIUS))
            .number(WIDTH)
            .id("width")
            .label(GearworkUiText.text("common.field.width"))
            .labelTooltip(GearworkUiText.text("common.field.width.label_tooltip"))
            .valueTooltip(GearworkUiText.text("common.field.width.value_tooltip"))
            .range(MIN_RADIUS, 4.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_width"), WIDTH))
            .number(REST_TRAVEL)
            .id("rest_travel")
            .label(GearworkUiText.text("common.field.rest_travel"))
            .labelTooltip(GearworkUiText.text("common.field.rest_travel.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.rest_travel.value_tooltip"))
            .range(MIN_RADIUS, 5.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_rest_travel"), REST_TRAVEL))
            .group("suspension", GearworkUiText.text("common.group.suspension"))
            .number(SUPPORT_WEIGHT)
            .id("support_weight")
            .label(GearworkUiText.text("common.field.support_weight"))
            .labelTooltip(GearworkUiText.text("common.field.support_weight.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.support_weight.value_tooltip"))
            .range(0.1, 20.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_support_weight"), SUPPORT_WEIGHT))
            .number(TARGET_COMPRESSION_RATIO)
            .id("target_compression")
            .label(GearworkUiText.text("common.field.target_compression"))
            .labelTooltip(GearworkUiText.text("common.field.target_compression.label_tooltip"))
            .valueTooltip(GearworkUiText.text("common.field.target_compression.value_tooltip"))
            .range(MIN_TARGET_COMPRESSION_RATIO, MAX_TARGET_COMPRESSION_RATIO)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_target_compression_ratio"), TARGET_COMPRESSION_RATIO))
            .number(DAMPING_RATIO)
            .id("damping")
            .label(GearworkUiText.text("common.field.damping"))
            .labelTooltip(GearworkUiText.text("common.field.damping.label_tooltip"))
            .valueTooltip(GearworkUiText.text("common.field.damping.value_tooltip"))
            .range(0.0, 10.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_damping_ratio"), DAMPING_RATIO))
            .action("apply_dynamics_to_run")
            .label(GearworkUiText.text("common.action.apply_to_run"))
            .labelTooltip(GearworkUiText.text("common.action.apply_to_run.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.action.apply_dynamics_to_run.value_tooltip"))
            .command(APPLY_DYNAMICS_TO_RUN);

        // The traction page's apply action deliberately sends APPLY_DYNAMICS_TO_RUN, so it copies
        // the geometry and suspension fields as well as traction to run peers.
        ui.page("traction", GearworkUiText.text("track_mount.page.traction"))
            .group("drive", GearworkUiText.text("common.group.drive"))
            .number(DRIVE_GAIN)
            .id("drive_gain")
            .label(GearworkUiText.text("track_mount.field.drive_gain"))
            .labelTooltip(GearworkUiText.text("track_mount.field.drive_gain.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.drive_gain.value_tooltip"))
            .range(0.0, 40.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_drive_gain"), DRIVE_GAIN))
            .number(BRAKE_GAIN)
            .id("brake_gain")
            .label(GearworkUiText.text("track_mount.field.brake_gain"))
            .labelTooltip(GearworkUiText.text("track_mount.field.brake_gain.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.brake_gain.value_tooltip"))
            .range(0.0, 40.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_brake_gain"), BRAKE_GAIN))
            .number(PASSIVE_LONGITUDINAL_DAMPING)
            .id("passive_longitudinal_damping")
            .label(GearworkUiText.text("track_mount.field.passive_longitudinal_damping"))
            .labelTooltip(GearworkUiText.text("track_mount.field.passive_longitudinal_damping.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.passive_longitudinal_damping.value_tooltip"))
            .range(0.0, 5.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_passive_longitudinal_damping"), PASSIVE_LONGITUDINAL_DAMPING))
            .number(MAX_DRIVE_SLIP)
            .id("max_drive_slip")
            .label(GearworkUiText.text("track_mount.field.max_drive_slip"))
            .labelTooltip(GearworkUiText.text("track_mount.field.max_drive_slip.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.max_drive_slip.value_tooltip"))
            .range(0.1, 40.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_max_drive_slip"), MAX_DRIVE_SLIP))
            .group("lateral", GearworkUiText.text("common.group.lateral"))
            .number(SIDE_GRIP)
            .id("side_grip")
            .label(GearworkUiText.text("common.field.side_grip"))
            .labelTooltip(GearworkUiText.text("track_mount.field.side_grip.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.side_grip.value_tooltip"))
            .range(0.0, 40.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_side_grip"), SIDE_GRIP))
            .number(SCRUB_GRIP)
            .id("scrub_grip")
            .label(GearworkUiText.text("track_mount.field.scrub_grip"))
            .labelTooltip(GearworkUiText.text("track_mount.field.scrub_grip.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.scrub_grip.value_tooltip"))
            .range(0.0, 20.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_scrub_grip"), SCRUB_GRIP))
            .number(MAX_SIDE_SLIP)
            .id("max_side_slip")
            .label(GearworkUiText.text("track_mount.field.max_side_slip"))
            .labelTooltip(GearworkUiText.text("track_mount.field.max_side_slip.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.max_side_slip.value_tooltip"))
            .range(0.1, 40.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_max_side_slip"), MAX_SIDE_SLIP))
            .number(MAX_SCRUB_SLIP)
            .id("max_scrub_slip")
            .label(GearworkUiText.text("track_mount.field.max_scrub_slip"))
            .labelTooltip(GearworkUiText.text("track_mount.field.max_scrub_slip.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.max_scrub_slip.value_tooltip"))
            .range(0.1, 40.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_max_scrub_slip"), MAX_SCRUB_SLIP))
            .number(MAX_TRACK_ACCEL)
            .id("max_track_accel")
            .label(GearworkUiText.text("track_mount.field.max_track_accel"))
            .labelTooltip(GearworkUiText.text("track_mount.field.max_track_accel.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.max_track_accel.value_tooltip"))
            .range(1.0, 200.0)
            .format("%.1f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_max_track_accel"), MAX_TRACK_ACCEL))
            .action("apply_traction_to_run")
            .label(GearworkUiText.text("common.action.apply_to_run"))
            .labelTooltip(GearworkUiText.text("common.action.apply_to_run.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.action.apply_traction_to_run.value_tooltip"))
            .command(APPLY_DYNAMICS_TO_RUN);

        // Preview sampling and force controls. Its apply action sends APPLY_PREVIEW_TO_RUN, which
        // only copies to drive mounts at the two ends of the run.
        ui.page("preview", GearworkUiText.text("track_mount.page.preview"))
            .group("sampling", GearworkUiText.text("common.group.sampling"))
            .toggle(PREVIEW_ENABLED)
            .id("preview_enabled")
            .label(GearworkUiText.text("common.field.enabled"))
            .labelTooltip(GearworkUiText.text("track_mount.field.preview_enabled.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.preview_enabled.value_tooltip"))
            .command(CommandKey.fromState(Tracks.id("track_mount/set_preview_enabled"), PREVIEW_ENABLED))
            .number(PREVIEW_PREDICT_TIME)
            .id("preview_predict_time")
            .label(GearworkUiText.text("track_mount.field.preview_predict_time"))
            .labelTooltip(GearworkUiText.text("track_mount.field.preview_predict_time.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.preview_predict_time.value_tooltip"))
            .range(0.0, 1.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_preview_predict_time"), PREVIEW_PREDICT_TIME))
            .number(PREVIEW_MAX_LEAD_DISTANCE)
            .id("preview_max_lead")
            .label(GearworkUiText.text("track_mount.field.preview_max_lead"))
            .labelTooltip(GearworkUiText.text("track_mount.field.preview_max_lead.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.preview_max_lead.value_tooltip"))
            .range(0.0, 2.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_preview_max_lead_distance"), PREVIEW_MAX_LEAD_DISTANCE))
            .number(PREVIEW_VERTICAL_LIFT)
            .id("preview_lift")
            .label(GearworkUiText.text("track_mount.field.preview_vertical_lift"))
            .labelTooltip(GearworkUiText.text("track_mount.field.preview_vertical_lift.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.preview_vertical_lift.value_tooltip"))
            .range(0.0, 3.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_preview_vertical_lift"), PREVIEW_VERTICAL_LIFT))
            .number(PREVIEW_MAX_COMPRESSION_DELTA)
            .id("preview_max_delta")
            .label(GearworkUiText.text("track_mount.field.preview_max_compression_delta"))
            .labelTooltip(GearworkUiText.text("track_mount.field.preview_max_compression_delta.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.preview_max_compression_delta.value_tooltip"))
            .range(0.05, 3.0)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_preview_max_compression_delta"), PREVIEW_MAX_COMPRESSION_DELTA))
            .group("force", GearworkUiText.text("common.group.force"))
            .number(PREVIEW_LIFT_FACTOR)
            .id("preview_lift_factor")
            .label(GearworkUiText.text("track_mount.field.preview_lift_factor"))
            .labelTooltip(GearworkUiText.text("track_mount.field.preview_lift_factor.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.preview_lift_factor.value_tooltip"))
            .range(0.0, MAX_PREVIEW_LIFT_FACTOR)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_preview_lift_factor"), PREVIEW_LIFT_FACTOR))
            .number(PREVIEW_SPRING_GAIN)
            .id("preview_spring_gain")
            .label(GearworkUiText.text("track_mount.field.preview_spring_gain"))
            .labelTooltip(GearworkUiText.text("track_mount.field.preview_spring_gain.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.field.preview_spring_gain.value_tooltip"))
            .range(0.0, MAX_PREVIEW_SPRING_GAIN)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_preview_spring_gain"), PREVIEW_SPRING_GAIN))
            .action("apply_preview_to_run")
            .label(GearworkUiText.text("common.action.apply_to_run"))
            .labelTooltip(GearworkUiText.text("common.action.apply_to_run.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.action.apply_preview_to_run.value_tooltip"))
            .command(APPLY_PREVIEW_TO_RUN);

        // Reset zeroes all three offsets on this mount only, while apply-to-run copies this
        // mount's offsets to peers with the same role.
        ui.page("offset", GearworkUiText.text("common.page.offset"))
            .group("anchor", GearworkUiText.text("track_mount.group.anchor"))
            .number(OFFSET_FORWARD)
            .id("offset_forward")
            .label(GearworkUiText.text("common.field.offset_forward"))
            .labelTooltip(GearworkUiText.text("common.field.offset_forward.label_tooltip"))
            .valueTooltip(GearworkUiText.text("common.field.offset_forward.value_tooltip"))
            .range(-MAX_OFFSET, MAX_OFFSET)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_offset_forward"), OFFSET_FORWARD))
            .number(OFFSET_AXIAL)
            .id("offset_axial")
            .label(GearworkUiText.text("common.field.offset_axial"))
            .labelTooltip(GearworkUiText.text("common.field.offset_axial.label_tooltip"))
            .valueTooltip(GearworkUiText.text("common.field.offset_axial.value_tooltip"))
            .range(-MAX_OFFSET, MAX_OFFSET)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_offset_axial"), OFFSET_AXIAL))
            .number(OFFSET_VERTICAL)
            .id("offset_vertical")
            .label(GearworkUiText.text("common.field.offset_vertical"))
            .labelTooltip(GearworkUiText.text("common.field.offset_vertical.label_tooltip"))
            .valueTooltip(GearworkUiText.text("common.field.offset_vertical.value_tooltip"))
            .range(-MAX_OFFSET, MAX_OFFSET)
            .format("%.3f")
            .command(CommandKey.fromState(Tracks.id("track_mount/set_offset_vertical"), OFFSET_VERTICAL))
            .action("reset_offset")
            .label(GearworkUiText.text("common.action.reset_offset"))
            .labelTooltip(GearworkUiText.text("common.action.reset_offset.label_tooltip"))
            .valueTooltip(GearworkUiText.text("common.action.reset_offset.value_tooltip"))
            .command(RESET_OFFSET)
            .action("apply_offset_to_run")
            .label(GearworkUiText.text("common.action.apply_to_run"))
            .labelTooltip(GearworkUiText.text("common.action.apply_to_run.label_tooltip"))
            .valueTooltip(GearworkUiText.text("track_mount.action.apply_offset_to_run.value_tooltip"))
            .command(APPLY_OFFSET_TO_RUN);

        // Read-only status values drawn from the runtime keys, which publishRuntimeState refreshes
        // each server tick.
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
            .format("%.3f")
            .readonly(CURRENT_RUN_LENGTH)
            .id("run_length")
            .label(GearworkUiText.text("track_mount.field.run_length"))
            .format("%.2f")
            .readonly(CURRENT_CONTACT_RATIO)
            .id("contact_ratio")
            .label(GearworkUiText.text("track_mount.field.contact_ratio"))
            .format("%.2f");
    }

    /**
     * Order matters here. Redstone defaults are seeded first, then pending brake changes are
     * published, so the lease built next carries the fresh intent. The diagnostics read afterwards
     * belong to the body that now holds the lease, and the plant port is refreshed last.
     */
    @Override
    protected void serverTick() {
        initializeRedstoneDefaults();
        publishControlIntentState();
        refreshTrackLease();
        publishRuntimeState();
        refreshPlantRegistration();
    }

    /**
     * Client ticks only animate. All physics and registration work happens on the server.
     */
    @Override
    protected void clientTick() {
        tickClientAnimation();
    }

    /**
     * Looks up the physics body that contains this block position, or returns empty when the
     * entity has no level yet.
     */
    public Optional<BodyId> physicsBodyId() {
        if (level == null) {
            return Optional.empty();
        }
        return SynaxisPhysics.bodyAt(level, getBlockPos());
    }

    /**
     * Returns 1.0 for every face, so the split shaft passes rotation through unchanged in both
     * directions.
     */
    @Override
    public float getRotationSpeedModifier(Direction face) {
        return 1.0f;
    }

    /**
     * Mounts one item from the held stack, replacing any existing track. It returns false,
     * changing nothing, when the held item is not a TrackItem.
     */
    public boolean installTrack(Player player, ItemStack heldStack) {
        if (!(heldStack.getItem() instanceof TrackItem trackItem)) {
            return false;
        }

        // The old stack is copied before setState replaces it, so the previous track can still be
        // handed back afterwards.
        ItemStack previous = trackStack.copy();
        ItemStack mounted = heldStack.copy();
        mounted.setCount(1);

        setState(TRACK_STACK, mounted);
        // Mounting applies the item's own profile while keeping the mount's current hardness. This
        // overwrites all tuning fields, discarding any manual edits.
        applyProfilePreset(trackItem.profile(), hardness);

        // Creative-mode players keep their stack. Otherwise exactly one item is consumed, matching
        // the count of 1 set on the mounted copy.
        if (!player.getAbilities().instabuild) {
            heldStack.shrink(1);
        }
        // Any replaced track returns to the player's inventory, so a swap never destroys an item.
        if (!previous.isEmpty()) {
            player.getInventory().placeItemBackInInventory(previous);
        }
        return true;
    }

    /**
     * Returns false when nothing is mounted. Otherwise it clears the slot and gives the player the
     * removed stack.
     */
    public boolean extractTrack(Player player) {
        if (trackStack.isEmpty()) {
            return false;
        }

        ItemStack extracted = trackStack.copy();
        setState(TRACK_STACK, ItemStack.EMPTY);
        // Drops the lease immediately rather than waiting for refreshTrackLease to notice the
        // empty slot on the next tick.
        removeSubmittedLease();
        player.getInventory().placeItemBackInInventory(extracted);
        return true;
    }

    /**
     * Path used by redstone: updates the tracker and publishes the change on the same call,
     * instead of waiting for the next serverTick.
     */
    public void setBrake(double value) {
        updateBrake(value);
        publishControlIntentState();
    }

    /**
     * These go through setState, so the schema setter runs and the change is synced.
     */
    public void setFreeSpin(boolean value) {
        setState(FREE_SPIN, value);
    }

    public void setEnabled(boolean value) {
        setState(ENABLED, value);
    }

    /**
     * Physics-side writes update only the local value. The brake still reaches clients at the next
     * serverTick, when publishControlIntentState sees the tracker changed.
     */
    public void writePhysicsBrake(double value, long sequence) {
        updateBrake(value);
    }

    /**
     * Writes the volatile field directly without marking state dirty, so the change is not synced
     * until something else publishes FREE_SPIN.
     */
    public void writePhysicsFreeSpin(boolean value, long sequence) {
        freeSpin = value;
    }

    public void writePhysicsEnabled(boolean value, long sequence) {
        enabled = value;
    }

    /**
     * Snapshot of the current runtime values for the plant port. Slip, load, patch count, side
     * drift and scrub velocity are only ever filled by publishRuntimeState, so on clients they
     * keep whatever they last held.
     */
    public PlantSample readPlantSample() {
        return new PlantSample(
            currentRpm,
            currentGroundSpeed,
            currentTargetSpeed,
            currentSlip,
            currentLoad,
            currentRunLength,
            currentPatchCount,
            currentContactRatio,
            currentSideDrift,
            currentScrubVelocity,
            currentBrake,
            currentGrounded,
            currentFreeSpin,
            currentEnabled
        );
    }

    public String deviceName() {
        return deviceName;
    }

    /**
     * Returns a copy so the schema's getter cannot hand out the mounted stack itself for mutation.
     */
    private ItemStack trackStack() {
        return trackStack.copy();
    }

    /**
     * The private getters below exist as method references for the schema bindings in defineState.
     */
    private String profileId() {
        return profileId;
    }

    private double hardness() {
        return hardness;
    }

    private boolean freeSpin() {
        return freeSpin;
    }

    private boolean enabled() {
        return enabled;
    }

    private double driveRadius() {
        return driveRadius;
    }

    private double contactRadius() {
        return contactRadius;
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

    private double driveGain() {
        return driveGain;
    }

    private double brakeGain() {
        return brakeGain;
    }

    private double sideGrip() {
        return sideGrip;
    }

    private double scrubGrip() {
        return scrubGrip;
    }

    private double passiveLongitudinalDamping() {
        return passiveLongitudinalDamping;
    }

    private double maxDriveSlip() {
        return maxDriveSlip;
    }

    private double maxSideSlip() {
        return maxSideSlip;
    }

    private double maxScrubSlip() {
        return maxScrubSlip;
    }

    private double maxTrackAccel() {
        return maxTrackAccel;
    }

    private double previewPredictTime() {
        return previewPredictTime;
    }

    private double previewMaxLeadDistance() {
        return previewMaxLeadDistance;
    }

    private double previewVerticalLift() {
        return previewVerticalLift;
    }

    private double previewMaxCompressionDelta() {
        return previewMaxCompressionDelta;
    }

    private double previewLiftFactor() {
        return previewLiftFactor;
    }

    private double previewSpringGain() {
        return previewSpringGain;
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

    private boolean currentFreeSpin() {
        return currentFreeSpin;
    }

    private boolean currentEnabled() {
        return currentEnabled;
    }

    private double currentCompression() {
        return currentCompression;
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

    private double currentRunLength() {
        return currentRunLength;
    }

    private double currentPatchCount() {
        return currentPatchCount;
    }

    private double currentContactRatio() {
        return currentContactRatio;
    }

    private double currentSideDrift() {
        return currentSideDrift;
    }

    private double currentScrubVelocity() {
        return currentScrubVelocity;
    }

    private boolean currentRunTuningMixed() {
        return currentRunTuningMixed;
    }

    private double currentRunAvgMaxAccel() {
        return currentRunAvgMaxAccel;
    }

    /**
     * True only when a stack is mounted and it is a TrackItem. Leasing and run-peer discovery are
     * both gated on this.
     */
    public boolean hasTrack() {
        return !trackStack.isEmpty() && trackStack.getItem() instanceof TrackItem;
    }

    /**
     * A mounted TrackItem decides the role. Without one, the role comes from the registry profile
     * behind profileId, via effectiveProfile.
     */
    public TrackRole trackRole() {
        return trackStack.getItem() instanceof TrackItem trackItem ? trackItem.role() : effectiveProfile().role();
    }

    /**
     * Chosen the same way as trackRole: the mounted item first, otherwise the profile's tier.
     */
    public TrackVisualTier trackVisualTier() {
        return trackStack.getItem() instanceof TrackItem trackItem ? trackItem.visualTier() : effectiveProfile().visualTier();
    }

    /**
     * The facing property of the horizontal kinetic block is treated as the axle direction. The
     * run axis, axle axis and spin sign all derive from it.
     */
    public Direction axleDirection() {
        return getBlockState().getValue(HorizontalKineticBlock.HORIZONTAL_FACING);
    }

    public float getTrackRadius() {
        return (float) contactRadius;
    }

    /**
     * Scales the model relative to its tier's default radius, clamped to 0.25..4. For example, a
     * contact radius of 0.6 over a default radius of 0.4 gives 1.5. The divisor is floored at
     * MIN_RADIUS.
     */
    public float getTrackVisualScale() {
        double defaultRadius = Math.max(MIN_RADIUS, trackVisualTier().defaultRadius());
        return (float) Mth.clamp(contactRadius / defaultRadius, 0.25, 4.0);
    }

    /**
     * Interpolated travel between client ticks, from the value chased in tickClientAnimation.
     */
    public float getTrackTravel(float partialTicks) {
        return clientTrackTravel.getValue(partialTicks);
    }

    /**
     * Mth.rotLerp takes the shortest path around the circle. Going from 170 to -170 degrees, it
     * passes through 180 instead of sweeping back through 0.
     */
    public float getTrackAngle(float partialTicks) {
        return Mth.rotLerp(partialTicks, previousTrackAngle, trackAngle);
    }

    public double getVisualTrackSurfaceSpeed() {
        return visualTrackSurfaceSpeed();
    }

    /**
     * Offsets are exposed as floats for rendering, so the drawn track follows the same anchor
     * shift that the physics lease uses.
     */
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
     * Each teardown path first withdraws the lease and the plant port, so no attachment or runtime
     * entry outlives the block, and only then runs the base behaviour.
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
     * Builds a fresh node state and upserts a lease every server tick while a track is mounted on
     * a non-ground body. Every disqualifying case removes any lease still held, so a lease never
     * lingers on a body the mount no longer belongs to.
     */
    private void refreshTrackLease() {
        if (level == null || level.isClientSide || isRemoved() || !hasTrack()) {
            removeSubmittedLease();
            return;
        }
        // A missing body, or the static ground body, means the track has nothing to push against.
        BodyId bodyId = physicsBodyId().orElse(null);
        if (bodyId == null || bodyId.isGround()) {
            removeSubmittedLease();
            return;
        }
        // An id can resolve to an empty view, for example when the body is gone, and that is
        // treated like having no body.
        PhysicsBodyView body = SynaxisPhysics.body(bodyId).orElse(PhysicsBodyView.EMPTY);
        if (body.isEmpty()) {
            removeSubmittedLease();
            return;
        }
        // When the block has moved to a different body, the lease on the old body is removed
        // first. Without this, the old body's attachment would keep a node with this id alongside
        // the new one.
        if (submittedBody != null && !submittedBody.equals(bodyId)) {
            removeSubmittedLease();
        }
        // The snapshot combines the effective tuning, the anchor in body space, three unit axes,
        // the current kinetic speed and the control intent. The anchor is computed from the block
        // centre plus offsets.
        TrackNodeState nodeState =
            new TrackNodeState(
            effectiveProfile(),
            getBlockPos(),
            axleDirection(),
            anchorBody(body),
            suspensionAxisBody(),
            runAxisBody(),
            axleAxisBody(),
            getSpeed(),
            controlIntent(),
            freeSpin,
            enabled
        );
        // Along with the snapshot, the lease carries the current game time, the 4-tick lifetime,
        // and a supplier that lets the attachment read the intent live instead of only the value
        // frozen in nodeState.
        TrackLease lease = new TrackLease(
            nodeId(),
            nodeState,
            level.getGameTime(),
            LEASE_TTL_TICKS,
            this::controlIntent
        );
        // getOrCreate sets up the track attachment on first use. Upsert replaces the previous
        // lease with the same node id rather than adding a second one.
        SynaxisPhysics.attachments()
            .getOrCreate(bodyId, TrackAttachments.TRACK_BODY)
            .ifPresent(attachment -> attachment.upsertLease(lease));
        // Remembered so that diagnostics and later removal address the same body.
        submittedBody = bodyId;
    }

    /**
     * Removes this node's lease from whichever body last received it and forgets that body.
     */
    private void removeSubmittedLease() {
        // Without a level no node id can be built from the real dimension, so the reference is
        // simply dropped.
        if (submittedBody == null || level == null) {
            submittedBody = null;
            return;
        }
        TrackNodeId nodeId = nodeId();
        SynaxisPhysics.attachments()
            .get(submittedBody, TrackAttachments.TRACK_BODY)
            .ifPresent(attachment -> attachment.removeLease(nodeId));
        submittedBody = null;
    }

    /**
     * Refreshes the label, then fills the runtime fields either from the attachment's diagnostics
     * for this node or, when there are none, from local fallbacks.
     */
    private void publishRuntimeState() {
        // The label is re-derived each tick, but updateTrackLabel only marks it dirty when the
        // text changes.
        updateTrackLabel(trackLabel());

        // Diagnostics are only looked up when a lease is held, since the attachment only knows
        // about nodes that have submitted one.
        Optional<TrackDiagnostics> diagnostics =
            submittedBody == null
                ? Optional.empty()
                : SynaxisPhysics.attachments()
                    .get(submittedBody, TrackAttachments.TRACK_BODY)
                    .flatMap(attachment -> attachment.diagnostics(nodeId()));

        // Fallback with no diagnostics: not grounded, no compression, no contact, and the brake
        // and RPM echo the local inputs, so the UI still reacts to controls while the mount is
        // detached.
        if (diagnostics.isEmpty()) {
            publishBoolean(CURRENT_GROUNDED, false);
            // These two are assigned directly without marking dirty. readPlantSample picks them
            // up.
            currentFreeSpin = freeSpin;
            currentEnabled = enabled;
            publishDouble(CURRENT_COMPRESSION, 0.0);
            publishDouble(CURRENT_BRAKE, brake());
            publishDouble(CURRENT_RPM, getSpeed());
            // Surface speed estimated from shaft RPM: rpm × π/30 gives rad/s, times the drive
            // radius gives speed. For example, 60 rpm on a 0.5 radius gives about 3.14, which
            // becomes -3.14 for an axle that does not lie on the X axis.
            publishDouble(
                CURRENT_TARGET_SPEED,
                rpmDirectionSign() * effectiveProfile().driveRadius() * getSpeed() * (Math.PI / 30.0)
            );
            publishDouble(CURRENT_GROUND_SPEED, 0.0);
            publishDouble(CURRENT_RUN_LENGTH, 0.0);
            publishDouble(CURRENT_CONTACT_RATIO, 0.0);
            // Values with no synced key are reset directly to zero so the plant sample never
            // reports stale contact data.
            currentSlip = 0.0;
            currentLoad = 0.0;
            currentPatchCount = 0.0;
            currentSideDrift = 0.0;
            currentScrubVelocity = 0.0;
            currentRunTuningMixed = false;
            currentRunAvgMaxAccel = 0.0;
            return;
        }

        // Values from diagnostics go through publishDouble, which turns non-finite numbers into 0
        // and ignores changes of EPSILON or less.
        TrackDiagnostics value = diagnostics.get();
        publishBoolean(CURRENT_GROUNDED, value.grounded());
        currentFreeSpin = value.freeSpin();
        currentEnabled = value.enabled();
        publishDouble(CURRENT_COMPRESSION, value.compression());
        publishDouble(CURRENT_BRAKE, value.brake());
        publishDouble(CURRENT_RPM, value.rpm());
        publishDouble(CURRENT_TARGET_SPEED, value.targetSurfaceSpeed());
        publishDouble(CURRENT_GROUND_SPEED, value.groundSpeed());
        publishDouble(CURRENT_RUN_LENGTH, value.runLength());
        publishDouble(CURRENT_CONTACT_RATIO, value.contactRatio());
        // Unsynced diagnostics are kept only if finite, otherwise replaced by 0, so NaN never
        // reaches the plant sample.
        currentSlip = finiteOr(value.slip(), 0.0);
        currentLoad = finiteOr(value.load(), 0.0);
        currentPatchCount = finiteOr(value.patchCount(), 0.0);
        currentSideDrift = finiteOr(value.sideDrift(), 0.0);
        currentScrubVelocity = finiteOr(value.scrubVelocity(), 0.0);
        currentRunTuningMixed = value.runTuningMixed();
        currentRunAvgMaxAccel = finiteOr(value.runAverageMaxTrackAccel(), 0.0);
    }

    /**
     * Runs on server levels only. The first call registers a port, and every later call refreshes
     * it.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        // A new port object is built every tick, wrapping this entity and the stable endpoint id.
        // The runtime matches it to the registered port by that id.
        TrackMountPlantPort plantPort = new TrackMountPlantPort(this, plantEndpointId);
        // Registration happens only once per loaded instance. The flag is reset in
        // unregisterPlant, so a reload registers again.
        if (!plantRegistered) {
            runtime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        runtime.refreshPlantPort(plantPort);
    }

    /**
     * Does nothing on clients or when no port was registered, so the several teardown hooks can
     * all call it safely.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    /**
     * Advances the eased travel and the spin angle once per client tick from the synced
     * compression and speed fields.
     */
    private void tickClientAnimation() {
        previousTrackAngle = trackAngle;

        // The track sits at the contact radius plus any unused rest travel, and travel never drops
        // below the contact radius. For example, a radius of 0.4, rest travel 0.5 and compression
        // 0.2 give 0.7. Compression beyond the rest travel adds nothing.
        double visualTravel = contactRadius + Math.max(0.0, restTravel - currentCompression);
        // Eases toward the target exponentially at rate 0.35 rather than jumping to it, which
        // smooths the throttled compression updates.
        clientTrackTravel.chase(visualTravel, 0.35, LerpedFloat.Chaser.EXP);
        clientTrackTravel.tickChaser();

        double visualSpeed = visualTrackSurfaceSpeed();
        // Converts surface speed in blocks/s to degrees per tick: divide by the radius, convert to
        // degrees, then divide by 20 ticks. For example, speed 2 on radius 0.5 gives -4 rad/s,
        // about -11.46°/tick.
        double angularDegreesPerTick = -visualSpeed / Math.max(MIN_RADIUS, contactRadius) * (180.0 / Math.PI) / 20.0;
        // Axles on the X axis flip the sign, so the model spins the right way in both
        // orientations.
        if (axleDirection().getAxis() == Direction.Axis.X) {
            angularDegreesPerTick *= -1.0;
        }
        // Wrapped to stay within one turn, so the angle never grows without bound and rotLerp can
        // interpolate the shortest way.
        trackAngle = (float) Mth.wrapDegrees(trackAngle + angularDegreesPerTick);
    }

    /**
     * A driven track that is off the ground shows its commanded speed, since no ground speed
     * exists. A grounded or free-spinning track shows the speed measured against the ground.
     */
    private double visualTrackSurfaceSpeed() {
        return !freeSpin && !currentGrounded ? currentTargetSpeed : currentGroundSpeed;
    }

    /**
     * Falls back to the default profile when profileId is not registered, so the action always
     * applies a complete preset.
     */
    private void applySelectedProfile() {
        TrackProfile profile = TrackProfiles.get(profileId).orElseGet(TrackProfiles::fallback);
        applyProfilePreset(profile, hardness);
    }

    /**
     * Re-maps only compression and damping from the base profile at the current hardness and
     * leaves every other field as edited. For example, ratio 0.2 at hardness 4 becomes 0.1.
     */
    private void applyHardnessToProfile() {
        TrackProfile profile = TrackProfiles.get(profileId).orElseGet(TrackProfiles::fallback);
        setState(TARGET_COMPRESSION_RATIO, hardnessMappedTargetCompression(profile, hardness));
        setState(DAMPING_RATIO, hardnessMappedDamping(profile, hardness));
    }

    /**
     * Overwrites every tuning field from the profile. Target compression and damping are scaled by
     * the sanitized hardness; the other values are copied as they are.
     */
    private void applyProfilePreset(TrackProfile profile, double hardness) {
        // Sanitizing first ensures the stored hardness and both mapped values come from the same
        // clamped number.
        double sanitizedHardness = sanitizeHardness(hardness);
        setState(PROFILE_ID, profile.id());
        setState(HARDNESS, sanitizedHardness);
        setState(DRIVE_RADIUS, profile.driveRadius());
        setState(CONTACT_RADIUS, profile.contactRadius());
        setState(WIDTH, profile.width());
        setState(REST_TRAVEL, profile.restTravel());
        setState(SUPPORT_WEIGHT, profile.supportWeight());
        setState(TARGET_COMPRESSION_RATIO, hardnessMappedTargetCompression(profile, sanitizedHardness));
        setState(DAMPING_RATIO, hardnessMappedDamping(profile, sanitizedHardness));
        setState(DRIVE_GAIN, profile.driveGain());
        setState(BRAKE_GAIN, profile.brakeGain());
        setState(SIDE_GRIP, profile.sideGrip());
        setState(SCRUB_GRIP, profile.scrubGrip());
        setState(PASSIVE_LONGITUDINAL_DAMPING, profile.passiveLongitudinalDamping());
        setState(MAX_DRIVE_SLIP, profile.maxDriveSlip());
        setState(MAX_SIDE_SLIP, profile.maxSideSlip());
        setState(MAX_SCRUB_SLIP, profile.maxScrubSlip());
        setState(MAX_TRACK_ACCEL, profile.maxTrackAccel());
        setState(PREVIEW_ENABLED, profile.previewEnabled());
        setState(PREVIEW_PREDICT_TIME, profile.previewPredictTime());
        setState(PREVIEW_MAX_LEAD_DISTANCE, profile.previewMaxLeadDistance());
        setState(PREVIEW_VERTICAL_LIFT, profile.previewVerticalLift());
        setState(PREVIEW_MAX_COMPRESSION_DELTA, profile.previewMaxCompressionDelta());
        setState(PREVIEW_LIFT_FACTOR, profile.previewLiftFactor());
        setState(PREVIEW_SPRING_GAIN, profile.previewSpringGain());
    }

    /**
     * Copies this mount's dynamics and traction to every contiguous peer with the same role,
     * including this mount itself, which rewrites its own values unchanged.
     */
    private void applyDynamicsToRun() {
        TrackRole role = trackRole();
        for (TrackMountBlockEntity peer : runPeers()) {
            if (peer.trackRole() == role) {
                peer.copyDynamicsFrom(this);
            }
        }
    }

    /**
     * Each value goes through setState, so the peer's own setters clamp and sync it as they would
     * for a user edit.
     */
    private void copyDynamicsFrom(TrackMountBlockEntity source) {
        setState(DRIVE_RADIUS, source.driveRadius);
        setState(CONTACT_RADIUS, source.contactRadius);
        setState(WIDTH, source.width);
        setState(REST_TRAVEL, source.restTravel);
        setState(SUPPORT_WEIGHT, source.supportWeight);
        setState(TARGET_COMPRESSION_RATIO, source.targetCompressionRatio);
        setState(DAMPING_RATIO, source.dampingRatio);
        setState(DRIVE_GAIN, source.driveGain);
        setState(BRAKE_GAIN, source.brakeGain);
        setState(SIDE_GRIP, source.sideGrip);
        setState(SCRUB_GRIP, source.scrubGrip);
        setState(PASSIVE_LONGITUDINAL_DAMPING, source.passiveLongitudinalDamping);
        setState(MAX_DRIVE_SLIP, source.maxDriveSlip);
        setState(MAX_SIDE_SLIP, source.maxSideSlip);
        setState(MAX_SCRUB_SLIP, source.maxScrubSlip);
        setState(MAX_TRACK_ACCEL, source.maxTrackAccel);
    }

    /**
     * Only a drive mount may start this. The preview settings go only to drive peers at the two
     * ends of the run. For example, in a run spanning x=10..14, only the mounts at 10 and 14
     * receive them.
     */
    private void applyPreviewToRun() {
        if (trackRole() != TrackRole.DRIVE) {
            return;
        }
        List<TrackMountBlockEntity> peers = runPeers();
        // The run always contains this mount, so min and max exist. The orElse fallback only
        // covers an empty list, which happens on the client or without a track.
        int min = peers.stream().mapToInt(TrackMountBlockEntity::runCoordinate).min().orElse(runCoordinate());
        int max = peers.stream().mapToInt(TrackMountBlockEntity::runCoordinate).max().orElse(runCoordinate());
        for (TrackMountBlockEntity peer : peers) {
            int coordinate = peer.runCoordinate();
            // Interior drive mounts and ends with another role keep their own preview values.
            if (peer.trackRole() == TrackRole.DRIVE && (coordinate == min || coordinate == max)) {
                peer.copyPreviewFrom(this);
            }
        }
    }

    private void copyPreviewFrom(TrackMountBlockEntity source) {
        setState(PREVIEW_ENABLED, source.previewEnabled);
        setState(PREVIEW_PREDICT_TIME, source.previewPredictTime);
        setState(PREVIEW_MAX_LEAD_DISTANCE, source.previewMaxLeadDistance);
        setState(PREVIEW_VERTICAL_LIFT, source.previewVerticalLift);
        setState(PREVIEW_MAX_COMPRESSION_DELTA, source.previewMaxCompressionDelta);
        setState(PREVIEW_LIFT_FACTOR, source.previewLiftFactor);
        setState(PREVIEW_SPRING_GAIN, source.previewSpringGain);
    }

    /**
     * Applies only to this mount. Each zero still goes through setState and the offset setters.
     */
    private void resetOffset() {
        setState(OFFSET_FORWARD, 0.0);
        setState(OFFSET_AXIAL, 0.0);
        setState(OFFSET_VERTICAL, 0.0);
    }

    /**
     * Copies offsets to same-role peers in the contiguous run, this mount included.
     */
    private void applyOffsetToRun() {
        TrackRole role = trackRole();
        for (TrackMountBlockEntity peer : runPeers()) {
            if (peer.trackRole() == role) {
                peer.copyOffsetFrom(this);
            }
        }
    }

    private void copyOffsetFrom(TrackMountBlockEntity source) {
        setState(OFFSET_FORWARD, source.offsetForward);
        setState(OFFSET_AXIAL, source.offsetAxial);
        setState(OFFSET_VERTICAL, source.offsetVertical);
    }

    /**
     * Returns this mount plus the contiguous qualifying mounts on both sides along the run axis.
     * The list is empty on the client or when nothing is mounted, so run commands do nothing
     * there.
     */
    private List<TrackMountBlockEntity> runPeers() {
        List<TrackMountBlockEntity> peers = new ArrayList<>();
        if (level == null || level.isClientSide || !hasTrack()) {
            return peers;
        }
        peers.add(this);

        // The walk uses the horizontal axis perpendicular to the axle, walking both ways from this
        // block.
        Direction runDirection = canonicalRunDirection();
        collectRunPeers(peers, runDirection);
        collectRunPeers(peers, runDirection.getOpposite());
        return peers;
    }

    /**
     * Position along the run axis: Z for axles on the X axis, X otherwise. This matches the axis
     * canonicalRunDirection walks.
     */
    private int runCoordinate() {
        return canonicalRunDirection().getAxis() == Direction.Axis.X ? getBlockPos().getX() : getBlockPos().getZ();
    }

    /**
     * Steps outward block by block and stops at the first position that is not a track mount, has
     * a different axle axis, has no track, or belongs to a different body, so gaps split a run.
     */
    private void collectRunPeers(List<TrackMountBlockEntity> peers, Direction direction) {
        // Resolved once before the walk so each step compares against the same root body.
        Optional<BodyId> rootBody = physicsBodyId();
        BlockPos cursor = getBlockPos().relative(direction);
        while (level != null) {
            if (!(level.getBlockEntity(cursor) instanceof TrackMountBlockEntity peer)) {
                return;
            }
            if (!sameAxleAxis(peer) || !peer.hasTrack() || !samePhysicsBody(rootBody, cursor)) {
                return;
            }
            peers.add(peer);
            cursor = cursor.relative(direction);
        }
    }

    /**
     * When this mount has no body, every adjacent mount counts as the same body. Otherwise the
     * peer must resolve to the same body id.
     */
    private boolean samePhysicsBody(Optional<BodyId> rootBody, BlockPos otherPos) {
        if (level == null || rootBody.isEmpty()) {
            return true;
        }
        if (!(level.getBlockEntity(otherPos) instanceof TrackMountBlockEntity peer)) {
            return false;
        }
        Optional<BodyId> otherBody = peer.physicsBodyId();
        return otherBody.isPresent() && rootBody.get().equals(otherBody.get());
    }

    /**
     * Mounts facing opposite ways on the same axis still match, because only the axis is compared.
     */
    private boolean sameAxleAxis(TrackMountBlockEntity peer) {
        return peer.axleDirection().getAxis() == axleDirection().getAxis();
    }

    /**
     * Runs once per saved entity on the server. When no redstone channel is active yet, it wires
     * the brake slot to the top face over 0..1. Existing channels are left alone but still mark
     * the defaults as done.
     */
    private void initializeRedstoneDefaults() {
        if (redstoneDefaultsInitialized || level == null || level.isClientSide) {
            return;
        }

        List<RedstoneSlot> slots = redstone().slots();
        // Any active channel on any slot counts as existing configuration, so user wiring is never
        // overwritten.
        boolean hasExistingConfiguration =
            slots.stream()
                .flatMap(slot -> slot.channels().stream())
                .anyMatch(RedstoneChannelConfig::active);
        if (!hasExistingConfiguration) {
            RedstoneSlot brakeSlot =
                slots.stream()
                    .filter(slot -> slot.id().equals("brake"))
                    .findFirst()
                    .orElse(null);
            // When the brake slot is missing, the method returns before setting the flag, so the
            // next tick tries again.
            if (brakeSlot == null) {
                return;
            }
            // A signal on the top face maps linearly onto a brake value between 0 and 1.
            configureSideChannel(brakeSlot, Direction.UP, 0.0, 1.0);
        }

        // Setting the flag through state persists it, and refreshDirectInputs applies the new
        // wiring right away.
        setState(REDSTONE_DEFAULTS_INITIALIZED, true);
        redstone().refreshDirectInputs();
    }

    /**
     * Adds one channel to the slot, limited to a single face, with the given output range, and
     * enables it. If the slot cannot add a channel (addChannel returns null), nothing changes.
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
     * Builds the profile sent in each lease: role, visual tier and target patch length come from
     * the registry profile, or its fallback, and every other parameter comes from this entity's
     * tuned fields.
     */
    private TrackProfile effectiveProfile() {
        TrackProfile base = TrackProfiles.get(profileId).orElseGet(TrackProfiles::fallback);
        return new TrackProfile(
            profileId,
            base.role(),
            base.visualTier(),
            driveRadius,
            contactRadius,
            width,
            restTravel,
            supportWeight,
            targetCompressionRatio,
            dampingRatio,
            driveGain,
            brakeGain,
            sideGrip,
            scrubGrip,
            passiveLongitudinalDamping,
            maxDriveSlip,
            maxSideSlip,
            maxScrubSlip,
            maxTrackAccel,
            base.targetPatchLength(),
            previewEnabled,
            previewPredictTime,
            previewMaxLeadDistance,
            previewVerticalLift,
            previewMaxCompressionDelta,
            previewLiftFactor,
            previewSpringGain
        );
    }

    /**
     * Converts the anchor into the body's local frame. When this block sits inside that body, its
     * position is in model space; otherwise it is a world position.
     */
    private Vector3d anchorBody(PhysicsBodyView body) {
        Vector3d anchor = anchorPosition();
        if (level != null && SynaxisPhysics.bodyAt(level, getBlockPos()).filter(body.bodyId()::equals).isPresent()) {
            return body.modelToBodyPosition(anchor);
        }
        return body.worldToBodyPosition(anchor);
    }

    /**
     * Block centre, shifted along the run axis, the axle axis and world up. For example, centre
     * (10.5, 64.5, 3.5) with an EAST axle and offsets 0.5, -0.25, 0.1 gives (10.25, 64.6, 4.0).
     */
    private Vector3d anchorPosition() {
        return new Vector3d(getBlockPos().getCenter().x, getBlockPos().getCenter().y, getBlockPos().getCenter().z)
            .fma(offsetForward, runAxisBody())
            .fma(offsetAxial, axleAxisBody())
            .fma(offsetVertical, new Vector3d(0.0, 1.0, 0.0));
    }

    /**
     * The suspension always acts straight down along -Y in body space.
     */
    private Vector3d suspensionAxisBody() {
        return new Vector3d(0.0, -1.0, 0.0);
    }

    /**
     * The run axis is the horizontal axis perpendicular to the axle: +Z for axles on the X axis,
     * +X otherwise.
     */
    private Vector3d runAxisBody() {
        return axleDirection().getAxis() == Direction.Axis.X
            ? new Vector3d(0.0, 0.0, 1.0)
            : new Vector3d(1.0, 0.0, 0.0);
    }

    /**
     * Unit vector of the facing. WEST, for example, gives (-1, 0, 0), so axial offsets follow the
     * facing rather than the bare axis.
     */
    private Vector3d axleAxisBody() {
        return new Vector3d(axleDirection().getStepX(), 0.0, axleDirection().getStepZ());
    }

    /**
     * Sign applied to the fallback target speed. It mirrors the spin flip in tickClientAnimation.
     */
    private double rpmDirectionSign() {
        return axleDirection().getAxis() == Direction.Axis.X ? 1.0 : -1.0;
    }

    /**
     * A fixed positive direction per axis, so both runPeers and runCoordinate agree on the axis.
     */
    private Direction canonicalRunDirection() {
        return axleDirection().getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    private BlockPos mountedBodyProbePos() {
        return getBlockPos().relative(axleDirection().getOpposite());
    }

    /**
     * Identifies the node by dimension and position, so lease upserts and removals for this block
     * always target the same entry. Without a level, the overworld stands in as the dimension.
     */
    private TrackNodeId nodeId() {
        if (level == null) {
            return new TrackNodeId(new WorldBlockPos(Level.OVERWORLD, getBlockPos()));
        }
        return new TrackNodeId(WorldBlockPos.of(level, getBlockPos()));
    }

    /**
     * Marks the label dirty only when the text actually changes.
     */
    private void updateTrackLabel(String value) {
        if (trackLabel.equals(value)) {
            return;
        }
        trackLabel = value;
        markStateDirty(TRACK_LABEL);
    }

    /**
     * Stores and dirties a boolean runtime field only when it changes. Keys are matched by
     * identity, and any key not listed does nothing.
     */
    private void publishBoolean(StateKey<Boolean> key, boolean value) {
        if (key == CURRENT_GROUNDED && currentGrounded != value) {
            currentGrounded = value;
            markStateDirty(key);
        } else if (key == CURRENT_FREE_SPIN && currentFreeSpin != value) {
            currentFreeSpin = value;
            markStateDirty(key);
        } else if (key == CURRENT_ENABLED && currentEnabled != value) {
            currentEnabled = value;
            markStateDirty(key);
        } else if (key == CURRENT_RUN_TUNING_MIXED && currentRunTuningMixed != value) {
            currentRunTuningMixed = value;
            markStateDirty(key);
        }
    }

    /**
     * Stores and dirties a double runtime field only when it moved by more than EPSILON, so
     * per-tick noise does not trigger resyncs. Keys are matched by identity.
     */
    private void publishDouble(StateKey<Double> key, double value) {
        // Non-finite input becomes 0 before the comparison, so NaN can never be stored or
        // repeatedly marked dirty.
        double sanitized = finiteOr(value, 0.0);
        if (key == CURRENT_COMPRESSION && Math.abs(currentCompression - sanitized) > EPSILON) {
            currentCompression = sanitized;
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
        } else if (key == CURRENT_RUN_LENGTH && Math.abs(currentRunLength - sanitized) > EPSILON) {
            currentRunLength = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_PATCH_COUNT && Math.abs(currentPatchCount - sanitized) > EPSILON) {
            currentPatchCount = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_CONTACT_RATIO && Math.abs(currentContactRatio - sanitized) > EPSILON) {
            currentContactRatio = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_SIDE_DRIFT && Math.abs(currentSideDrift - sanitized) > EPSILON) {
            currentSideDrift = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_SCRUB_VELOCITY && Math.abs(currentScrubVelocity - sanitized) > EPSILON) {
            currentScrubVelocity = sanitized;
            markStateDirty(key);
        } else if (key == CURRENT_RUN_AVG_MAX_ACCEL && Math.abs(currentRunAvgMaxAccel - sanitized) > EPSILON) {
            currentRunAvgMaxAccel = sanitized;
            markStateDirty(key);
        }
    }

    /**
     * Uses the stack's display name, so renamed items show their custom name.
     */
    private String trackLabel() {
        return trackStack.isEmpty() ? "None" : trackStack.getHoverName().getString();
    }

    /**
     * Blank or null input falls back to "Track". Otherwise surrounding whitespace is trimmed.
     */
    private void applyDeviceName(String value) {
        deviceName = value == null || value.isBlank() ? DEFAULT_DEVICE_NAME : value.trim();
    }

    /**
     * Normalizes any incoming stack to either empty or a single TrackItem.
     */
    private void applyTrackStack(ItemStack value) {
        trackStack = sanitizeTrackStack(value);
    }

    /**
     * Unknown or blank ids become the fallback profile's id, so profileId always names a
     * registered profile.
     */
    private void applyProfileId(String value) {
        profileId = sanitizeProfileId(value);
    }

    private void applyHardnessValue(double value) {
        hardness = sanitizeHardness(value);
    }

    /**
     * Uses seed, the path for schema-loaded or synced values, whereas runtime writes use set and
     * are published by publishControlIntentState.
     */
    private void applyBrake(double value) {
        brake.seed(sanitizeBrake(value));
    }

    private void applyFreeSpin(boolean value) {
        freeSpin = value;
    }

    private void applyEnabled(boolean value) {
        enabled = value;
    }

    private void applyRedstoneDefaultsInitialized(boolean value) {
        redstoneDefaultsInitialized = value;
    }

    /**
     * Non-finite input falls back to the suspension profile's default. The result is then floored
     * at MIN_RADIUS, so a radius of 0.01 is stored as 0.05. The width and rest-travel setters
     * follow the same pattern.
     */
    private void applyDriveRadius(double value) {
        driveRadius = Math.max(MIN_RADIUS, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.driveRadius()));
    }

    private void applyContactRadius(double value) {
        contactRadius = Math.max(MIN_RADIUS, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.contactRadius()));
    }

    private void applyWidth(double value) {
        width = Math.max(MIN_RADIUS, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.width()));
    }

    private void applyRestTravel(double value) {
        restTravel = Math.max(MIN_RADIUS, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.restTravel()));
    }

    /**
     * Support weight has a floor of 0.01.
     */
    private void applySupportWeight(double value) {
        supportWeight = Math.max(0.01, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.supportWeight()));
    }

    /**
     * A non-finite value takes the default, then the result is clamped to 0.005..1.0.
     */
    private void applyTargetCompressionRatio(double value) {
        targetCompressionRatio = Mth.clamp(
            finiteOr(value, TrackProfiles.SUSPENSION_TRACK.targetCompressionRatio()),
            MIN_TARGET_COMPRESSION_RATIO,
            MAX_TARGET_COMPRESSION_RATIO
        );
    }

    /**
     * The damping, gain, grip and passive-damping setters only floor at zero, with no upper bound
     * here.
     */
    private void applyDampingRatio(double value) {
        dampingRatio = Math.max(0.0, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.dampingRatio()));
    }

    private void applyDriveGain(double value) {
        driveGain = Math.max(0.0, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.driveGain()));
    }

    private void applyBrakeGain(double value) {
        brakeGain = Math.max(0.0, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.brakeGain()));
    }

    private void applySideGrip(double value) {
        sideGrip = Math.max(0.0, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.sideGrip()));
    }

    private void applyScrubGrip(double value) {
        scrubGrip = Math.max(0.0, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.scrubGrip()));
    }

    private void applyPassiveLongitudinalDamping(double value) {
        passiveLongitudinalDamping = Math.max(
            0.0,
            finiteOr(value, TrackProfiles.SUSPENSION_TRACK.passiveLongitudinalDamping())
        );
    }

    /**
     * The three slip limits floor at 0.1, so a limit can never be zero.
     */
    private void applyMaxDriveSlip(double value) {
        maxDriveSlip = Math.max(0.1, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.maxDriveSlip()));
    }

    private void applyMaxSideSlip(double value) {
        maxSideSlip = Math.max(0.1, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.maxSideSlip()));
    }

    private void applyMaxScrubSlip(double value) {
        maxScrubSlip = Math.max(0.1, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.maxScrubSlip()));
    }

    /**
     * Maximum track acceleration has a floor of 1.0.
     */
    private void applyMaxTrackAccel(double value) {
        maxTrackAccel = Math.max(1.0, finiteOr(value, TrackProfiles.SUSPENSION_TRACK.maxTrackAccel()));
    }

    private void applyPreviewEnabled(boolean value) {
        previewEnabled = value;
    }

    /**
     * The preview setters clamp to the same ranges as their UI sliders. Predict time, for example,
     * stays within 0..1.
     */
    private void applyPreviewPredictTime(double value) {
        previewPredictTime = Mth.clamp(
            finiteOr(value, TrackProfiles.SUSPENSION_TRACK.previewPredictTime()),
            0.0,
            1.0
        );
    }

    private void applyPreviewMaxLeadDistance(double value) {
        previewMaxLeadDistance = Mth.clamp(
            finiteOr(value, TrackProfiles.SUSPENSION_TRACK.previewMaxLeadDistance()),
            0.0,
            2.0
        );
    }

    private void applyPreviewVerticalLift(double value) {
        previewVerticalLift = Mth.clamp(
            finiteOr(value, TrackProfiles.SUSPENSION_TRACK.previewVerticalLift()),
            0.0,
            3.0
        );
    }

    /**
     * The lower bound of 0.05 keeps the maximum compression delta strictly positive, matching its
     * validator.
     */
    private void applyPreviewMaxCompressionDelta(double value) {
        previewMaxCompressionDelta = Mth.clamp(
            finiteOr(value, TrackProfiles.SUSPENSION_TRACK.previewMaxCompressionDelta()),
            0.05,
            3.0
        );
    }

    private void applyPreviewLiftFactor(double value) {
        previewLiftFactor = Mth.clamp(
            finiteOr(value, TrackProfiles.SUSPENSION_TRACK.previewLiftFactor()),
            0.0,
            MAX_PREVIEW_LIFT_FACTOR
        );
    }

    private void applyPreviewSpringGain(double value) {
        previewSpringGain = Mth.clamp(
            finiteOr(value, TrackProfiles.SUSPENSION_TRACK.previewSpringGain()),
            0.0,
            MAX_PREVIEW_SPRING_GAIN
        );
    }

    /**
     * A non-finite offset becomes 0, then it is clamped to ±3 blocks.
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

    /**
     * The current* setters run when synced runtime values arrive. Non-finite doubles are stored as
     * 0.
     */
    private void applyCurrentGrounded(boolean value) {
        currentGrounded = value;
    }

    private void applyCurrentFreeSpin(boolean value) {
        currentFreeSpin = value;
    }

    private void applyCurrentEnabled(boolean value) {
        currentEnabled = value;
    }

    private void applyCurrentCompression(double value) {
        currentCompression = finiteOr(value, 0.0);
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

    private void applyCurrentRunLength(double value) {
        currentRunLength = finiteOr(value, 0.0);
    }

    private void applyCurrentPatchCount(double value) {
        currentPatchCount = finiteOr(value, 0.0);
    }

    private void applyCurrentContactRatio(double value) {
        currentContactRatio = finiteOr(value, 0.0);
    }

    private void applyCurrentSideDrift(double value) {
        currentSideDrift = finiteOr(value, 0.0);
    }

    private void applyCurrentScrubVelocity(double value) {
        currentScrubVelocity = finiteOr(value, 0.0);
    }

    private void applyCurrentRunTuningMixed(boolean value) {
        currentRunTuningMixed = value;
    }

    private void applyCurrentRunAvgMaxAccel(double value) {
        currentRunAvgMaxAccel = finiteOr(value, 0.0);
    }

    /**
     * Softer when hardness is below 1, firmer when it is above. The profile ratio is divided by
     * √hardness and then clamped. For example, 0.2 at hardness 0.25 gives 0.4, and at hardness 4
     * gives 0.1.
     */
    private static double hardnessMappedTargetCompression(TrackProfile profile, double hardness) {
        double h = sanitizeHardness(hardness);
        return Mth.clamp(
            profile.targetCompressionRatio() / Math.sqrt(h),
            MIN_TARGET_COMPRESSION_RATIO,
            MAX_TARGET_COMPRESSION_RATIO
        );
    }

    /**
     * Damping scales up with hardness: ratio × √hardness. For example, 0.5 at hardness 4 gives
     * 1.0.
     */
    private static double hardnessMappedDamping(TrackProfile profile, double hardness) {
        double h = sanitizeHardness(hardness);
        return Math.max(0.0, profile.dampingRatio() * Math.sqrt(h));
    }

    /**
     * Trims the input and keeps it only if the registry knows it. Otherwise it returns the
     * fallback profile's id.
     */
    private static String sanitizeProfileId(String value) {
        if (value == null || value.isBlank()) {
            return TrackProfiles.fallback().id();
        }
        String trimmed = value.trim();
        return TrackProfiles.get(trimmed).isPresent() ? trimmed : TrackProfiles.fallback().id();
    }

    /**
     * A non-finite value becomes 1.0, then the result is clamped to 0.25..4.0.
     */
    private static double sanitizeHardness(double value) {
        return Mth.clamp(finiteOr(value, 1.0), MIN_HARDNESS, MAX_HARDNESS);
    }

    /**
     * Returns a copy with a count of 1, so later changes to the caller's stack cannot change the
     * mounted track.
     */
    private static ItemStack sanitizeTrackStack(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof TrackItem)) {
            return ItemStack.EMPTY;
        }
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }

    /**
     * Accepts an empty stack as well as a track, so clearing the slot passes validation.
     */
    private static boolean validTrackStack(ItemStack stack) {
        return stack == null || stack.isEmpty() || stack.getItem() instanceof TrackItem;
    }

    /**
     * Boxed form for schema validators. A null value fails.
     */
    private static boolean finite(Double value) {
        return value != null && Double.isFinite(value);
    }

    /**
     * Returns the fallback for NaN or infinity. Finite values pass through unchanged.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Writes through the tracker's set so that publishControlIntentState can detect the change.
     */
    private void updateBrake(double value) {
        brake.set(sanitizeBrake(value));
    }

    /**
     * Snapshot of brake, free-spin and enabled. The lease also calls this through its supplier to
     * get live values.
     */
    private TrackIntent controlIntent() {
        return new TrackIntent(brake(), freeSpin, enabled);
    }

    /**
     * Publishes BRAKE only after the tracker reports a change. Polling clears the pending change
     * so it is queued just once.
     */
    private void publishControlIntentState() {
        if (brake.changed()) {
            brake.poll();
            queueDirty(BRAKE);
        }
    }

    private double brake() {
        return brake.current();
    }

    /**
     * A non-finite input keeps the current brake rather than resetting it. The result is clamped
     * to 0..1, so 1.7 becomes 1.0.
     */
    private double sanitizeBrake(double value) {
        return Mth.clamp(finiteOr(value, brake()), 0.0, 1.0);
    }

    /**
     * Immutable snapshot returned by readPlantSample, holding the motion, contact and control
     * status of this mount at the time it was read.
     */
    public record PlantSample(
        double rpm,
        double groundSpeed,
        double targetSpeed,
        double slip,
        double load,
        double runLength,
        double patchCount,
        double contactRatio,
        double sideDrift,
        double scrubVelocity,
        double brake,
        boolean grounded,
        boolean freeSpin,
        boolean enabled
    ) {
    }
}
