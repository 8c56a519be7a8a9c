/*
 * Applies track suspension, traction and look-ahead lift forces to physics bodies on each physics
 * substep. onSubstep visits every body that carries a track attachment. solveBody groups that
 * body's enabled track nodes into runs of adjacent blocks, and solveRun samples ground contact
 * patches along each run, turning them into support and planar friction force commands. All
 * commands for a body are collected first and then scaled together by applyBodyLimitedForces, so
 * the whole cluster of connected bodies stays under an acceleration cap. Mass, centre and inertia
 * are pooled over that cluster. Per-node diagnostics start in a missing state and are overwritten
 * by each run that finishes.
 */
package com.brabefen.gearwork.track.physics;

import com.brabefen.gearwork.track.attachment.TrackAttachments;
import com.brabefen.gearwork.track.attachment.TrackBodyAttachment;
import com.brabefen.gearwork.track.attachment.TrackLease;
import com.brabefen.gearwork.track.model.TrackDiagnostics;
import com.brabefen.gearwork.track.model.TrackIntent;
import com.brabefen.gearwork.track.model.TrackNodeId;
import com.brabefen.gearwork.track.model.TrackNodeState;
import com.brabefen.gearwork.track.model.TrackProfile;
import com.brabefen.gearwork.track.model.TrackRole;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastBatch;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastRegistry;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastService;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;

/**
 * Holds no instance state. The constructor is private, and all work enters through the static
 * onSubstep.
 */
public final class TrackPhysicsSubstepSolver {

    /**
     * One sampler instance serves every run of every body. It turns a patch seed into a contact
     * patch using the raycast batch of the current run.
     */
    private static final TrackContactSampler CONTACT_SAMPLER = new TrackContactSampler();
    /**
     * Used as m/s² to turn a mass share into the load each patch is expected to carry at rest.
     */
    private static final double GRAVITY = 9.81;
    /**
     * Floor for the cluster mass, so divisions by mass in the force cap and in the effective mass
     * never meet zero or a negative value.
     */
    private static final double MIN_MASS = 1.0;
    /**
     * Lower bound on target compression. It keeps spring rate = load / compression finite when a
     * profile has zero rest travel or a zero compression ratio.
     */
    private static final double MIN_TARGET_COMPRESSION = 0.005;
    /**
     * Acceleration bound for the suspension, gravity included. suspensionForce subtracts GRAVITY
     * from it to get the headroom above the static load.
     */
    private static final double SUSPENSION_ACCEL_LIMIT = 90.0;
    /**
     * Seconds over which the forward force tries to cancel forward slip, since force = mass × slip
     * / time × gain. The same value is used for passive rolling resistance.
     */
    private static final double LONGITUDINAL_RESPONSE_TIME = 0.18;
    /**
     * Shorter forward response time, used whenever any brake is applied, so braking slip is
     * corrected faster than drive slip.
     */
    private static final double BRAKE_RESPONSE_TIME = 0.13;
    /**
     * Response time for the common sideways drift of the whole run.
     */
    private static final double SIDE_RESPONSE_TIME = 0.11;
    /**
     * Response time for the yaw scrub, the part of the side velocity that varies along the run.
     */
    private static final double SCRUB_RESPONSE_TIME = 0.14;
    /**
     * Cap in m/s² on the cluster's linear acceleration, and on the tangential acceleration at its
     * radius of gyration, from the summed track forces.
     */
    private static final double MAX_TOTAL_ACCEL = 95.0;

    private TrackPhysicsSubstepSolver() {
    }

    /**
     * Returns at once when the context refuses forces. The raycast service is looked up once and
     * may be null; in that case runs produce no contact forces. One support cache is shared by
     * every body in this substep, so each cluster's total support weight is summed only once.
     */
    public static void onSubstep(PhysicsSubstepContext context) {
        if (!context.canApplyForces()) {
            return;
        }

        WorldRaycastService raycastService = WorldRaycastRegistry.service().orElse(null);
        ClusterSupportCache supportCache = new ClusterSupportCache();

        for (BodyId bodyId : context.bodies()) {
            SynaxisPhysics.attachments().get(bodyId, TrackAttachments.TRACK_BODY)
                .ifPresent(attachment -> solveBody(context, bodyId, attachment, raycastService, supportCache));
        }
    }

    /**
     * Solves one tracked body: it builds the node runtimes, works out the cluster's mass and
     * support weight, solves each run into force commands, applies the capped forces and publishes
     * diagnostics.
     */
    private static void solveBody(
        PhysicsSubstepContext context,
        BodyId bodyId,
        TrackBodyAttachment attachment,
        WorldRaycastService raycasts,
        ClusterSupportCache supportCache
    ) {
        Collection<TrackLease> leases = attachment.leasesSnapshot();
        // With no leases, the body is skipped without publishing any diagnostics.
        if (leases.isEmpty()) {
            return;
        }

        // A missing body becomes the EMPTY view, which also ends the solve before any diagnostics
        // are published.
        PhysicsBodyView body = context.body(bodyId).orElse(PhysicsBodyView.EMPTY);
        if (body.isEmpty()) {
            return;
        }

        // The returned set has two roles. It is the cluster whose mass and support weight are
        // pooled, and it is the set of bodies the ground raycasts ignore.
        Set<BodyId> ignoredBodies = attachment.ignoredBodies(bodyId, context.sequence(), SynaxisPhysics.constraintTopology());
        ClusterMassProperties clusterProperties = clusterMassProperties(context, ignoredBodies, body);
        // Every lease becomes a runtime, including disabled ones, so that each node gets a
        // diagnostics entry. Only runtimes whose intent and state are both enabled are grouped
        // into runs.
        List<TrackRuntime> runtimes = leases.stream()
            .map(lease -> new TrackRuntime(lease.nodeId(), lease.state(), lease.resolveIntent()))
            .toList();
        List<TrackRuntime> activeRuntimes = runtimes.stream()
            .filter(runtime -> runtime.intent().enabled() && runtime.state().enabled())
            .toList();
        // Pre-filled with missing entries. solveRun overwrites the entries for nodes in the runs
        // it completes, so disabled nodes and nodes in skipped runs keep the missing state.
        Map<TrackNodeId, TrackDiagnostics> diagnostics = new HashMap<>();
        for (TrackRuntime runtime : runtimes) {
            diagnostics.put(runtime.nodeId(), TrackDiagnostics.missing(runtime.state(), runtime.intent(), context.sequence()));
        }

        // Fallback for when the cluster cache finds no weight: this body's own enabled support
        // weight, with negative weights counted as zero.
        double localSupportWeight = activeRuntimes.stream()
            .mapToDouble(runtime -> Math.max(0.0, runtime.state().profile().supportWeight()))
            .sum();
        // Summed over the whole cluster, so a run's mass share is its weight over every track in
        // the cluster. Example: if this body's nodes weigh 2 and another member's weigh 2, a run
        // of weight 2 gets half the cluster mass.
        double totalSupportWeight = supportCache.trackSupportWeight(bodyId, ignoredBodies);
        if (totalSupportWeight <= 0.0) {
            totalSupportWeight = localSupportWeight;
        }
        // With no positive weight there is no way to share out mass. The missing diagnostics are
        // published and no force is applied.
        if (totalSupportWeight <= 0.0) {
            attachment.publishDiagnostics(diagnostics, context.sequence());
            return;
        }

        // Commands from all runs are gathered before any is applied, so the acceleration cap sees
        // the body's total force and torque.
        List<ForceCommand> commands = new ArrayList<>();
        for (TrackRun run : groupRuns(activeRuntimes)) {
            solveRun(context, body, raycasts, ignoredBodies, clusterProperties, totalSupportWeight, run, commands, diagnostics);
        }
        PhysicsForceSink forceSink = context.forces(bodyId).orElse(PhysicsForceSink.NONE);
        applyBodyLimitedForces(forceSink, body, clusterProperties, commands);
        attachment.publishDiagnostics(diagnostics, context.sequence());
    }

    /**
     * Memo for one substep of the total track support weight per cluster. It is keyed by each
     * member body, so the first body solved in a cluster pays for the sum and the others reuse it.
     */
    private static final class ClusterSupportCache {
        private final Map<BodyId, Double> trackSupportByBody = new HashMap<>();

        double trackSupportWeight(BodyId bodyId, Set<BodyId> clusterBodies) {
            Double cached = trackSupportByBody.get(bodyId);
            if (cached != null) {
                return cached;
            }
            // A null or empty cluster set stands for a cluster holding only this body.
            Set<BodyId> bodies = clusterBodies == null || clusterBodies.isEmpty()
                ? Set.of(bodyId)
                : clusterBodies;
            double supportWeight = 0.0;
            for (BodyId member : bodies) {
                // Ground bodies are never summed or cached.
                if (member == null || member.isGround()) {
                    continue;
                }
                supportWeight += SynaxisPhysics.attachments().get(member, TrackAttachments.TRACK_BODY)
                    .map(ClusterSupportCache::trackSupportWeight)
                    .orElse(0.0);
            }
            // Every member of the cluster shares the same total, so cache it for all of them.
            for (BodyId member : bodies) {
                if (member == null || member.isGround()) {
                    continue;
                }
                trackSupportByBody.put(member, supportWeight);
            }
            return supportWeight;
        }

        /**
         * Sums the support weight of one body's nodes whose state and intent are both enabled,
         * counting negative weights as zero. This is the same filter solveBody uses for its local
         * weight.
         */
        private static double trackSupportWeight(TrackBodyAttachment attachment) {
            double supportWeight = 0.0;
            for (TrackLease lease : attachment.leasesSnapshot()) {
                TrackNodeState state = lease.state();
                TrackIntent intent = lease.resolveIntent();
                if (!state.enabled() || !intent.enabled()) {
                    continue;
                }
                supportWeight += Math.max(0.0, state.profile().supportWeight());
            }
            return supportWeight;
        }
    }

    /**
     * Solves one run. It samples evenly spaced contact patches, gives each grounded patch a
     * suspension force and a capped planar friction force, adds preview lift at the leading drive
     * nodes, then writes one diagnostics entry per node.
     */
    private static void solveRun(
        PhysicsSubstepContext context,
        PhysicsBodyView body,
        WorldRaycastService raycasts,
        Set<BodyId> ignoredBodies,
        ClusterMassProperties clusterProperties,
        double totalSupportWeight,
        TrackRun run,
        List<ForceCommand> commands,
        Map<TrackNodeId, TrackDiagnostics> diagnostics
    ) {
        // Support geometry comes from the suspension profile with the largest contact radius, with
        // ties going to the larger support weight. If there is none, the largest profile of any
        // role is used. Drive tuning falls back to this profile when the run has no drive node.
        TrackProfile supportProfile = supportProfile(run);
        TrackProfile driveProfile = driveProfile(run).orElse(supportProfile);
        RunTuning tuning = runTuning(run, driveProfile);
        RunGeometry geometry = geometry(run);
        // Always at least one patch. Example: a length of 3 with targetPatchLength 0.75 gives
        // ceil(4) = 4 patches.
        int patchCount = patchCount(supportProfile, geometry.length());
        // A missing raycast service leaves this run's nodes with their missing diagnostics.
        if (patchCount <= 0 || raycasts == null) {
            return;
        }
        // Try-with-resources closes the batch only after both patch sampling and the preview rays
        // have used it.
        try (WorldRaycastBatch batch = raycasts.beginBatch(context.dimension(), ignoredBodies)) {
            List<TrackContactPatch> patches = new ArrayList<>(patchCount);
            // Each patch covers an equal slice of the run and its seed gets half of that slice.
            // Example: anchors at 0, 1 and 2 give length 3 and four patches of 0.75. Their centres
            // sit at 0, 0.667, 1.333 and 2, seeded with offsets from -1 to 1 around centre 1 and a
            // half-length of 0.375.
            double patchLength = geometry.length() / patchCount;
            for (double coordinate : patchCoordinates(geometry, patchCount)) {
                Vector3d centerBody = new Vector3d(geometry.baseBody()).fma(coordinate, geometry.runAxisBody());
                TrackPatchSeed seed = new TrackPatchSeed(
                    supportProfile,
                    centerBody,
                    geometry.suspensionAxisBody(),
                    geometry.runAxisBody(),
                    geometry.axleAxisBody(),
                    patchLength * 0.5,
                    coordinate - geometry.centerCoordinate()
                );
                TrackContactPatch patch = CONTACT_SAMPLER.sample(body, seed, batch);
                // Ungrounded patches are dropped, but massShare below still divides by patchCount.
                // Each grounded patch therefore expects the same load no matter how many patches
                // touch the ground.
                if (patch.grounded()) {
                    patches.add(patch);
                }
            }

            double runSupportWeight = run.runtimes().stream()
                .filter(runtime -> runtime.state().enabled() && runtime.intent().enabled())
                .mapToDouble(runtime -> Math.max(0.0, runtime.state().profile().supportWeight()))
                .sum();
            // Example: cluster mass 1000, run weight 2 and total weight 4 give 500, which is 125
            // per patch with four patches.
            double runMassShare = clusterProperties.mass() * runSupportWeight / totalSupportWeight;
            RunIntent runIntent = aggregateIntent(run);
            // The axes come from the grounded patch normals and the side fit from their side
            // velocities. Both are needed before the per-patch loop.
            RunAxes axes = axes(body, geometry, patches);
            SideFit sideFit = sideFit(body, axes, patches);

            double loadSum = 0.0;
            double compressionSum = 0.0;
            double groundSpeedSum = 0.0;
            double slipSum = 0.0;
            int groundedCount = patches.size();

            for (TrackContactPatch patch : patches) {
                Vector3d forcePointLocal = new Vector3d(patch.centerBody());
                Vector3d forcePointWorld = body.bodyToWorldPosition(forcePointLocal);
                // Velocity is taken relative to the ground surface, so a moving surface under the
                // track counts as slip.
                Vector3d contactVelocity = velocityAt(body, forcePointWorld).sub(patch.surfaceVelocityWorld());
                double forwardSpeed = contactVelocity.dot(axes.forwardWorld());
                double massShare = runMassShare / patchCount;
                // The spring rate uses the static share, but damping uses that share scaled by how
                // much of it the point actually feels once the cluster can rotate. Patches far
                // from the centre of mass therefore get less damping.
                double dynamicMassShare = massShare * clusterProperties.effectiveMassRatio(forcePointWorld, axes.supportWorld());
                double expectedLoad = massShare * GRAVITY;
                double supportForce = suspensionForce(supportProfile, patch, contactVelocity, axes.suspensionWorld(), dynamicMassShare, expectedLoad);
                // The load factor scales the traction budget. A patch pushing twice its expected
                // load gets 1.6, a barely loaded one 0.35, and a non-finite ratio falls to 0.35
                // through clamp.
                double loadFactor = clamp(supportForce / Math.max(1.0e-6, expectedLoad), 0.35, 1.6);
                double friction = clamp(patch.frictionHint(), 0.25, 1.75);

                // The suspension only pushes, so a zero force adds no command.
                if (supportForce > 0.0) {
                    commands.add(new ForceCommand(new Vector3d(axes.supportWorld()).mul(supportForce), forcePointLocal));
                }

                // Yaw scrub at this patch from the fitted slope. patch.runCoordinate is measured
                // from the run centre, matching the coordinates sideFit used.
                double scrubVelocity = sideFit.scrubVelocityAt(patch.runCoordinate());
                PlanarFrictionSample frictionSample = addPlanarFrictionForce(
                    commands, axes, tuning, runIntent, forwardSpeed, sideFit.sideDrift(), scrubVelocity,
                    massShare, loadFactor, friction, forcePointLocal
                );

                loadSum += supportForce;
                compressionSum += patch.compression();
                groundSpeedSum += forwardSpeed;
                slipSum += frictionSample.slipMagnitude();
            }
            // Preview lift is added after the patch forces and works from the whole run's mass
            // share rather than the per-patch share.
            addPreviewForces(body, batch, runMassShare, run, geometry, patches, commands);

            boolean grounded = groundedCount > 0;
            // This ratio counts all sampled patches, so 3 of 4 grounded gives 0.75. It is then
            // multiplied by the mean hit ratio of the grounded patches only.
            double contactRatio = patchCount <= 0 ? 0.0 : (double) groundedCount / patchCount;
            double avgCompression = grounded ? compressionSum / groundedCount : 0.0;
            double avgGroundSpeed = grounded ? groundSpeedSum / groundedCount : 0.0;
            double avgSlip = grounded ? slipSum / groundedCount : 0.0;
            double hitRatio = patches.stream().mapToDouble(TrackContactPatch::hitRatio).average().orElse(0.0);
            // Every node in the run gets the same run-level values except two: its compression,
            // read from the nearest patch, and its load, which is the run's total support force
            // split evenly across its nodes.
            for (TrackRuntime runtime : run.runtimes()) {
                TrackDiagnostics next = new TrackDiagnostics(
                    grounded,
                    runtime.state().freeSpin() || runtime.intent().freeSpin(),
                    runtime.state().enabled() && runtime.intent().enabled(),
                    runtime.state().createRpm(),
                    runIntent.targetSurfaceSpeed(),
                    avgGroundSpeed,
                    runIntent.brake(),
                    avgSlip,
                    nearestCompression(runtime, geometry, patches, avgCompression),
                    loadSum / Math.max(1, run.runtimes().size()),
                    geometry.length(),
                    patchCount,
                    contactRatio * hitRatio,
                    sideFit.sideDrift(),
                    sideFit.averageScrubMagnitude(),
                    tuning.mixed(),
                    tuning.maxTrackAccel(),
                    context.sequence()
                );
                diagnostics.put(runtime.nodeId(), next);
            }
        }
    }

    /**
     * Builds one combined forward, side and scrub force for a patch. It limits the combined force
     * to the patch's traction budget, adds it as a command, and returns the slips for the
     * diagnostics.
     */
    private static PlanarFrictionSample addPlanarFrictionForce(
        List<ForceCommand> commands,
        RunAxes axes,
        RunTuning tuning,
        RunIntent runIntent,
        double forwardSpeed,
        double sideDrift,
        double scrubVelocity,
        double massShare,
        double loadFactor,
        double friction,
        Vector3d pointLocal
    ) {
        double forwardSlip = 0.0;
        double forwardGain = 0.0;
        double forwardResponse = LONGITUDINAL_RESPONSE_TIME;
        // When no enabled node in the run resists free spin, forward slip and gain stay zero and
        // only the side and scrub forces remain.
        if (!runIntent.runFreeSpin()) {
            if (runIntent.driveActive()) {
                // Braking scales the target toward zero and blends the gain toward brakeGain.
                // Example: target 6 with brake 0.5 gives 3; with forward speed 1 and maxDriveSlip
                // 4, the slip is 2.
                double target = runIntent.targetSurfaceSpeed() * (1.0 - runIntent.brake());
                forwardSlip = clamp(target - forwardSpeed, -tuning.maxDriveSlip(), tuning.maxDriveSlip());
                forwardResponse = runIntent.brake() > 0.0 ? BRAKE_RESPONSE_TIME : LONGITUDINAL_RESPONSE_TIME;
                forwardGain = lerp(tuning.driveGain(), tuning.brakeGain(), runIntent.brake());
            } else {
                // With no drive weight, the track resists rolling in proportion to forward speed,
                // using the drive gain.
                forwardSlip = clamp(-forwardSpeed * tuning.passiveLongitudinalDamping(), -tuning.maxDriveSlip(), tuning.maxDriveSlip());
                forwardGain = tuning.driveGain();
            }
        }
        // Side and scrub slips oppose the measured drift and scrub velocities, and each is clamped
        // to its own limit.
        double sideSlip = clamp(-sideDrift, -tuning.maxSideSlip(), tuning.maxSideSlip());
        double scrubSlip = clamp(-scrubVelocity, -tuning.maxScrubSlip(), tuning.maxScrubSlip());
        // Example: mass share 125, slip 2, response time 0.18 and gain 1 give 125 × 2 / 0.18 ≈
        // 1389 N forward.
        double forwardForce = forceMagnitude(massShare, forwardSlip, forwardResponse, forwardGain);
        double sideForce = forceMagnitude(massShare, sideSlip, SIDE_RESPONSE_TIME, tuning.sideGrip());
        double scrubForce = forceMagnitude(massShare, scrubSlip, SCRUB_RESPONSE_TIME, tuning.scrubGrip());
        // Drift and scrub share the side axis, so their forces add together before the budget
        // applies.
        Vector3d desiredForce = new Vector3d(axes.forwardWorld()).mul(forwardForce)
            .fma(sideForce + scrubForce, axes.sideWorld());
        double desiredMagnitude = desiredForce.length();
        if (desiredMagnitude > 1.0e-5) {
            // The combined planar force is capped by a traction budget scaled by load and surface friction.
            double budgetGain = Math.max(
                Math.max(activeGain(forwardForce, forwardGain), activeGain(sideForce, tuning.sideGrip())),
                activeGain(scrubForce, tuning.scrubGrip())
            );
            // Example: 125 × maxTrackAccel 20 × gain 1 × load factor 1 × friction 1 = 2500 N. A
            // desired force of 3000 N is multiplied by 2500/3000 and keeps its direction.
            double budget = massShare * tuning.maxTrackAccel()
                * Math.max(1.0, budgetGain)
                * loadFactor
                * friction;
            if (desiredMagnitude > budget) {
                desiredForce.mul(budget / desiredMagnitude);
            }
            commands.add(new ForceCommand(desiredForce, pointLocal));
        }
        // The magnitude combines forward slip with the summed side slips and feeds the run's
        // average slip diagnostic.
        return new PlanarFrictionSample(forwardSlip, sideSlip, scrubSlip, Math.hypot(forwardSlip, sideSlip + scrubSlip));
    }

    /**
     * Force that would cancel the slip within the response time for this mass share, scaled by
     * gain. It is zero for a non-positive gain or negligible slip, and the time is floored at 1e-4
     * s.
     */
    private static double forceMagnitude(double massShare, double slip, double responseTime, double gain) {
        if (gain <= 0.0 || Math.abs(slip) < 1.0e-5) {
            return 0.0;
        }
        return massShare * slip / Math.max(1.0e-4, responseTime) * gain;
    }

    /**
     * A component's gain counts toward the budget only if that component produced force. Negative
     * gains count as zero, and the floor of 1 in the budget keeps gains below 1 from shrinking it.
     */
    private static double activeGain(double force, double gain) {
        return Math.abs(force) > 1.0e-5 ? Math.max(0.0, gain) : 0.0;
    }

    /**
     * Spring-damper force for one patch along the support direction, limited to the range from
     * zero up to an acceleration cap.
     */
    private static double suspensionForce(
        TrackProfile profile,
        TrackContactPatch patch,
        Vector3d contactVelocity,
        Vector3d suspensionWorld,
        double dynamicMassShare,
        double expectedLoad
    ) {
        // The rate is chosen so the spring alone carries the expected load at the target
        // compression. Example: restTravel 0.4, ratio 0.5 and load 1226.25 N give 0.2 m and
        // 6131.25 N/m, so a compression of 0.3 yields about 1839 N.
        double targetCompression = Math.max(MIN_TARGET_COMPRESSION, profile.restTravel() * profile.targetCompressionRatio());
        double springRate = expectedLoad / targetCompression;
        // Critical damping 2√(k·m) times the profile's damping ratio, where m is the dynamic mass
        // share.
        double damping = 2.0 * Math.sqrt(Math.max(0.0, springRate * dynamicMassShare)) * profile.dampingRatio();
        double springForce = springRate * patch.compression();
        // suspensionWorld points toward the ground, since the preview rays travel along it. Motion
        // into the ground therefore gives a positive damping force.
        double damperForce = contactVelocity.dot(suspensionWorld) * damping;
        double dynamicAccelerationBudget = Math.max(0.0, SUSPENSION_ACCEL_LIMIT - GRAVITY);
        // Never pulls. The cap is the static load plus the dynamic share times the headroom
        // SUSPENSION_ACCEL_LIMIT − GRAVITY; for example, a load of 1226.25 N and a dynamic share
        // of 125 cap at about 11250 N.
        return clamp(springForce + damperForce, 0.0, expectedLoad + dynamicMassShare * dynamicAccelerationBudget);
    }

    /**
     * For leading drive nodes, casts a ray ahead of the anchor in the direction of travel. When
     * the ground there rises above the current endpoint contact, it adds an upward spring force at
     * the anchor.
     */
    private static void addPreviewForces(
        PhysicsBodyView body,
        WorldRaycastBatch raycasts,
        double runMassShare,
        TrackRun run,
        RunGeometry geometry,
        List<TrackContactPatch> patches,
        List<ForceCommand> commands
    ) {
        if (raycasts == null || patches.isEmpty()) {
            return;
        }
        // Block coordinates from groupRuns. Only nodes at either end of the run are candidates.
        int min = run.runtimes().stream().mapToInt(TrackRuntime::runCoordinate).min().orElse(0);
        int max = run.runtimes().stream().mapToInt(TrackRuntime::runCoordinate).max().orElse(0);
        Vector3d runWorld = body.bodyToWorldDirection(geometry.runAxisBody()).normalize();
        Vector3d suspensionWorld = body.bodyToWorldDirection(geometry.suspensionAxisBody()).normalize();
        Vector3d supportWorld = new Vector3d(suspensionWorld).negate();
        for (TrackRuntime runtime : run.runtimes()) {
            TrackNodeState state = runtime.state();
            TrackProfile profile = state.profile();
            boolean endpoint = runtime.runCoordinate() == min || runtime.runCoordinate() == max;
            if (!endpoint
                || profile.role() != TrackRole.DRIVE
                || !profile.previewEnabled()
                || !state.enabled()
                || !runtime.intent().enabled()
                || state.freeSpin()
                || runtime.intent().freeSpin()) {
                continue;
            }
            // Probe the ground ahead of the leading drive node in its direction of travel.
            double sign = runtime.runCoordinate() == min ? -1.0 : 1.0;
            Vector3d outwardWorld = new Vector3d(runWorld).mul(sign);
            Vector3d anchorWorld = body.bodyToWorldPosition(state.anchorBody());
            double leadSpeed = velocityAt(body, anchorWorld).dot(outwardWorld);
            // Lead distance grows with outward speed. Moving inward gives 0 and no probe. Example:
            // 4 m/s with a predict time of 0.25 gives 1 m, capped by previewMaxLeadDistance.
            double leadDistance = clamp(leadSpeed * profile.previewPredictTime(), 0.0, profile.previewMaxLeadDistance());
            if (leadDistance <= 1.0e-5) {
                continue;
            }
            // The ray starts rayLift above the lead point and ends contactRadius + restTravel
            // below the anchor height. A hit at exactly the full ray length therefore means zero
            // compression.
            double rayLift = profile.previewVerticalLift();
            double rayLength = profile.contactRadius() + profile.restTravel() + rayLift;
            Vector3d from = new Vector3d(anchorWorld)
                .fma(leadDistance, outwardWorld)
                .fma(rayLift, supportWorld);
            Vector3d to = new Vector3d(from).fma(rayLength, suspensionWorld);
            raycasts.raycast(from, to).ifPresent(hit -> {
                // Hits whose normal tilts more than about 70 degrees from the support direction
                // (dot product below 0.35) are ignored.
                if (hit.normalWorld().dot(supportWorld) < 0.35) {
                    return;
                }
                double previewCompression = Math.max(0.0, rayLength - hit.distance());
                // Only a rise over the current endpoint compression counts, and only up to
                // previewMaxCompressionDelta. Example: a preview compression of 0.25 against an
                // endpoint of 0.1 gives a delta of 0.15.
                double endpointCompression = nearestCompression(runtime, geometry, patches, 0.0);
                double delta = previewCompression - endpointCompression;
                if (delta <= 1.0e-5 || delta > profile.previewMaxCompressionDelta()) {
                    return;
                }
                // Same spring law as suspensionForce, but on the whole run's mass share. It is
                // scaled by previewSpringGain and capped at previewLiftFactor times that load.
                double expectedLoad = runMassShare * GRAVITY;
                double targetCompression = Math.max(MIN_TARGET_COMPRESSION, profile.restTravel() * profile.targetCompressionRatio());
                double springRate = expectedLoad / targetCompression * profile.previewSpringGain();
                double cap = expectedLoad * profile.previewLiftFactor();
                double force = clamp(springRate * delta, 0.0, cap);
                if (force > 1.0e-5) {
                    commands.add(new ForceCommand(new Vector3d(supportWorld).mul(force), new Vector3d(state.anchorBody())));
                }
            });
        }
    }

    /**
     * Merges the intents of a run's nodes into one target speed, one brake value and the free-spin
     * and drive flags used by the friction step.
     */
    private static RunIntent aggregateIntent(TrackRun run) {
        double targetSum = 0.0;
        double driveWeight = 0.0;
        double brake = 0.0;
        boolean anyEnabled = false;
        boolean anyNonFreeSpin = false;
        for (TrackRuntime runtime : run.runtimes()) {
            TrackNodeState state = runtime.state();
            TrackIntent intent = runtime.intent();
            boolean enabled = state.enabled() && intent.enabled();
            anyEnabled |= enabled;
            boolean freeSpin = state.freeSpin() || intent.freeSpin();
            anyNonFreeSpin |= enabled && !freeSpin;
            // Brake is the strongest brake of any enabled node, whatever its role or free-spin
            // state.
            brake = Math.max(brake, enabled ? intent.brake() : 0.0);
            if (!enabled || freeSpin || state.profile().role() != TrackRole.DRIVE) {
                continue;
            }
            // Drive nodes are weighted by drive gain times support weight, with support weight at
            // least 0.1. Example: targets 4 and 6 with weights 1 and 3 average to 5.5.
            double weight = Math.max(0.0, state.profile().driveGain())
                * Math.max(0.1, state.profile().supportWeight());
            if (weight <= 0.0) {
                continue;
            }
            targetSum += state.targetSurfaceSpeed(intent) * weight;
            driveWeight += weight;
        }
        double target = driveWeight <= 0.0 ? 0.0 : targetSum / driveWeight;
        // runFreeSpin is true when no enabled node resists free spin, which includes the case
        // where none is enabled. driveActive needs a positive drive weight.
        return new RunIntent(anyEnabled, !anyNonFreeSpin, driveWeight > 0.0, target, clamp(brake, 0.0, 1.0));
    }

    /**
     * Fits the side velocity of the contact patches along the run as a weighted line:
     * the offset is the common side drift, the slope is the scrub from yawing.
     */
    private static SideFit sideFit(PhysicsBodyView body, RunAxes axes, List<TrackContactPatch> patches) {
        if (patches.isEmpty()) {
            return SideFit.ZERO;
        }
        double weightSum = 0.0;
        double coordinateSum = 0.0;
        double sideSum = 0.0;
        for (TrackContactPatch patch : patches) {
            // Deeper patches get more weight. The 0.001 floor keeps a zero-compression patch in
            // the fit and keeps the weight sum positive.
            double weight = Math.max(0.001, patch.compression());
            double sideVelocity = velocityAt(body, body.bodyToWorldPosition(patch.centerBody()))
                .sub(patch.surfaceVelocityWorld())
                .dot(axes.sideWorld());
            weightSum += weight;
            coordinateSum += patch.runCoordinate() * weight;
            sideSum += sideVelocity * weight;
        }
        double center = coordinateSum / weightSum;
        double sideDrift = sideSum / weightSum;
        double numerator = 0.0;
        double denominator = 0.0;
        double scrubMagnitude = 0.0;
        for (TrackContactPatch patch : patches) {
            double weight = Math.max(0.001, patch.compression());
            double sideVelocity = velocityAt(body, body.bodyToWorldPosition(patch.centerBody()))
                .sub(patch.surfaceVelocityWorld())
                .dot(axes.sideWorld());
            double x = patch.runCoordinate() - center;
            // Weighted least-squares slope of side velocity against run coordinate. Example: equal
            // weights at -1 and +1 with side velocities -0.4 and 0.6 give a drift of 0.1 and a
            // slope of 0.5.
            numerator += weight * x * (sideVelocity - sideDrift);
            denominator += weight * x * x;
        }
        // A single patch, or patches all at one coordinate, give no slope and so no scrub.
        double slope = denominator <= 1.0e-9 ? 0.0 : numerator / denominator;
        for (TrackContactPatch patch : patches) {
            scrubMagnitude += Math.abs(slope * (patch.runCoordinate() - center));
        }
        // The scrub figure is the mean absolute fitted scrub velocity over the patches; in the
        // example above it is 0.5.
        return new SideFit(sideDrift, center, slope, scrubMagnitude / Math.max(1, patches.size()));
    }

    /**
     * The ground normal is the normalized sum of grounded patch normals, or the body's support
     * direction when no patch is grounded. Forward is the run axis flattened onto the ground
     * plane, falling back to the axle axis and then world X. Side is normal × forward, with world
     * Z as the last resort.
     */
    private static RunAxes axes(PhysicsBodyView body, RunGeometry geometry, List<TrackContactPatch> patches) {
        Vector3d normal = new Vector3d();
        if (patches.isEmpty()) {
            normal.set(body.bodyToWorldDirection(geometry.suspensionAxisBody())).negate().normalize();
        } else {
            for (TrackContactPatch patch : patches) {
                normal.add(patch.normalWorld());
            }
            normal.normalize();
        }
        Vector3d suspensionWorld = body.bodyToWorldDirection(geometry.suspensionAxisBody()).normalize();
        Vector3d supportWorld = new Vector3d(suspensionWorld).negate();
        // Support is flipped to the same side as the ground normal, while suspensionWorld keeps
        // the body's direction.
        if (supportWorld.dot(normal) < 0.0) {
            supportWorld.negate();
        }
        Vector3d forwardWorld = projectOnPlane(body.bodyToWorldDirection(geometry.runAxisBody()), normal);
        if (forwardWorld.lengthSquared() < 1.0e-9) {
            forwardWorld = projectOnPlane(body.bodyToWorldDirection(geometry.axleAxisBody()), normal);
        }
        if (forwardWorld.lengthSquared() < 1.0e-9) {
            forwardWorld.set(1.0, 0.0, 0.0);
        } else {
            forwardWorld.normalize();
        }
        Vector3d sideWorld = new Vector3d(normal).cross(forwardWorld);
        if (sideWorld.lengthSquared() < 1.0e-9) {
            sideWorld.set(0.0, 0.0, 1.0);
        } else {
            sideWorld.normalize();
        }
        return new RunAxes(suspensionWorld, supportWorld, forwardWorld, sideWorld);
    }

    /**
     * Buckets nodes by horizontal line, then splits each line wherever block coordinates leave a
     * gap.
     */
    private static List<TrackRun> groupRuns(List<TrackRuntime> runtimes) {
        Map<RunKey, List<TrackRuntime>> buckets = new HashMap<>();
        for (TrackRuntime runtime : runtimes) {
            TrackNodeState state = runtime.state();
            BlockPos pos = state.blockPos();
            Direction axle = state.axleDirection();
            // The run direction is horizontal and across the axle: an X axle runs along Z, and any
            // other axle runs along X.
            Direction.Axis runAxis = runGridAxis(axle);
            int line = runAxis == Direction.Axis.X ? pos.getZ() : pos.getX();
            int coordinate = runAxis == Direction.Axis.X ? pos.getX() : pos.getZ();
            // Nodes share a bucket when their axles lie on the same axis and they sit on the same
            // Y and the same cross-run line. Whether an axle faces the positive or negative way
            // does not split them.
            RunKey key = new RunKey(axle.getAxis(), pos.getY(), line);
            buckets.computeIfAbsent(key, unused -> new ArrayList<>())
                .add(runtime.withRunCoordinate(coordinate));
        }

        // Split each line into runs of adjacent blocks.
        List<TrackRun> runs = new ArrayList<>();
        for (List<TrackRuntime> bucket : buckets.values()) {
            bucket.sort(Comparator.comparingInt(TrackRuntime::runCoordinate));
            List<TrackRuntime> current = new ArrayList<>();
            Integer previous = null;
            for (TrackRuntime runtime : bucket) {
                // A gap of more than one block starts a new run, so coordinates 3, 4 and 6 give
                // runs [3, 4] and [6]. Repeated coordinates stay in the same run.
                if (previous != null && runtime.runCoordinate() > previous + 1 && !current.isEmpty()) {
                    runs.add(new TrackRun(List.copyOf(current)));
                    current.clear();
                }
                current.add(runtime);
                previous = runtime.runCoordinate();
            }
            if (!current.isEmpty()) {
                runs.add(new TrackRun(List.copyOf(current)));
            }
        }
        return runs;
    }

    /**
     * Axes are taken from the first node only. Each anchor is split into its coordinate along the
     * run axis and its offset across it; base is the mean offset, a point on the run line at
     * coordinate zero. The run extends half a unit past the outermost anchors and is at least 0.5
     * long.
     */
    private static RunGeometry geometry(TrackRun run) {
        TrackRuntime first = run.runtimes().getFirst();
        Vector3d runAxis = new Vector3d(first.state().runAxisBody()).normalize();
        Vector3d axleAxis = new Vector3d(first.state().axleAxisBody()).normalize();
        Vector3d suspensionAxis = new Vector3d(first.state().suspensionAxisBody()).normalize();
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        double coordinateSum = 0.0;
        Vector3d baseSum = new Vector3d();
        for (TrackRuntime runtime : run.runtimes()) {
            Vector3d anchor = runtime.state().anchorBody();
            double coordinate = anchor.dot(runAxis);
            min = Math.min(min, coordinate);
            max = Math.max(max, coordinate);
            coordinateSum += coordinate;
            baseSum.add(new Vector3d(anchor).fma(-coordinate, runAxis));
        }
        baseSum.div(run.runtimes().size());
        double center = coordinateSum / run.runtimes().size();
        double start = min - 0.5;
        double end = max + 0.5;
        return new RunGeometry(baseSum, runAxis, axleAxis, suspensionAxis, start, Math.max(0.5, end - start), center, min, max);
    }

    /**
     * The final orElseThrow cannot fire for runs from groupRuns, because each of them holds at
     * least one node.
     */
    private static TrackProfile supportProfile(TrackRun run) {
        return profilesForRole(run, TrackRole.SUSPENSION)
            .max(profileComparator())
            .orElseGet(() -> run.runtimes().stream()
                .map(runtime -> runtime.state().profile())
                .max(profileComparator())
                .orElseThrow());
    }

    private static Optional<TrackProfile> driveProfile(TrackRun run) {
        return profilesForRole(run, TrackRole.DRIVE).max(profileComparator());
    }

    /**
     * Drive-related values are averaged over the drive profiles, or over all profiles when the run
     * has none. Grip, slip limits and maxTrackAccel are always averaged over every profile in the
     * run.
     */
    private static RunTuning runTuning(TrackRun run, TrackProfile driveFallback) {
        List<TrackProfile> profiles = run.runtimes().stream()
            .map(runtime -> runtime.state().profile())
            .toList();
        List<TrackProfile> driveProfiles = profiles.stream()
            .filter(profile -> profile.role() == TrackRole.DRIVE)
            .toList();
        List<TrackProfile> driveSources = driveProfiles.isEmpty() ? profiles : driveProfiles;
        return new RunTuning(
            average(driveSources, TrackProfile::driveGain, driveFallback.driveGain()),
            average(driveSources, TrackProfile::brakeGain, driveFallback.brakeGain()),
            average(driveSources, TrackProfile::passiveLongitudinalDamping, driveFallback.passiveLongitudinalDamping()),
            average(driveSources, TrackProfile::maxDriveSlip, driveFallback.maxDriveSlip()),
            average(profiles, TrackProfile::sideGrip, driveFallback.sideGrip()),
            average(profiles, TrackProfile::scrubGrip, driveFallback.scrubGrip()),
            average(profiles, TrackProfile::maxSideSlip, driveFallback.maxSideSlip()),
            average(profiles, TrackProfile::maxScrubSlip, driveFallback.maxScrubSlip()),
            average(profiles, TrackProfile::maxTrackAccel, driveFallback.maxTrackAccel()),
            roleTuningMixed(profiles, TrackRole.SUSPENSION) || roleTuningMixed(profiles, TrackRole.DRIVE)
        );
    }

    /**
     * The fallback applies only to an empty list, which does not occur here because every run has
     * at least one profile.
     */
    private static double average(List<TrackProfile> profiles, ToDoubleFunction<TrackProfile> value, double fallback) {
        if (profiles.isEmpty()) {
            return fallback;
        }
        return profiles.stream().mapToDouble(value).average().orElse(fallback);
    }

    /**
     * True when two or more profiles of the given role disagree on any tuning value by more than
     * 1e-5.
     */
    private static boolean roleTuningMixed(List<TrackProfile> profiles, TrackRole role) {
        List<TrackProfile> roleProfiles = profiles.stream()
            .filter(profile -> profile.role() == role)
            .toList();
        if (roleProfiles.size() <= 1) {
            return false;
        }
        return mixed(roleProfiles, TrackProfile::driveGain)
            || mixed(roleProfiles, TrackProfile::brakeGain)
            || mixed(roleProfiles, TrackProfile::passiveLongitudinalDamping)
            || mixed(roleProfiles, TrackProfile::maxDriveSlip)
            || mixed(roleProfiles, TrackProfile::sideGrip)
            || mixed(roleProfiles, TrackProfile::scrubGrip)
            || mixed(roleProfiles, TrackProfile::maxSideSlip)
            || mixed(roleProfiles, TrackProfile::maxScrubSlip)
            || mixed(roleProfiles, TrackProfile::maxTrackAccel);
    }

    private static boolean mixed(List<TrackProfile> profiles, ToDoubleFunction<TrackProfile> value) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (TrackProfile profile : profiles) {
            double next = value.applyAsDouble(profile);
            min = Math.min(min, next);
            max = Math.max(max, next);
        }
        return max - min > 1.0e-5;
    }

    private static Stream<TrackProfile> profilesForRole(TrackRun run, TrackRole role) {
        return run.runtimes().stream()
            .map(runtime -> runtime.state().profile())
            .filter(profile -> profile.role() == role);
    }

    /**
     * Orders profiles by contact radius, then by support weight, so max() picks the largest
     * profile.
     */
    private static Comparator<TrackProfile> profileComparator() {
        return Comparator.comparingDouble(TrackProfile::contactRadius)
            .thenComparingDouble(TrackProfile::supportWeight);
    }

    /**
     * Rounds up so the patches never exceed targetPatchLength, and returns at least one patch.
     */
    private static int patchCount(TrackProfile profile, double runLength) {
        return Math.max(1, (int) Math.ceil(runLength / profile.targetPatchLength()));
    }

    /**
     * Patch centres are spread evenly from the first to the last anchor coordinate, both ends
     * included, using t = index / (count − 1).
     */
    private static List<Double> patchCoordinates(RunGeometry geometry, int patchCount) {
        if (patchCount <= 1 || Math.abs(geometry.lastCoordinate() - geometry.firstCoordinate()) < 1.0e-6) {
            return List.of(geometry.centerCoordinate());
        }
        List<Double> coordinates = new ArrayList<>(patchCount);
        for (int index = 0; index < patchCount; index++) {
            double t = (double) index / (patchCount - 1);
            coordinates.add(lerp(geometry.firstCoordinate(), geometry.lastCoordinate(), t));
        }
        return coordinates;
    }

    /**
     * Returns the compression of the patch nearest the node's anchor along the run, comparing in
     * the centre-relative coordinates the seeds were given. The first of equally close patches
     * wins, and fallback is used when no patch is grounded.
     */
    private static double nearestCompression(
        TrackRuntime runtime,
        RunGeometry geometry,
        List<TrackContactPatch> patches,
        double fallback
    ) {
        if (patches.isEmpty()) {
            return fallback;
        }
        double coordinate = runtime.state().anchorBody().dot(geometry.runAxisBody()) - geometry.centerCoordinate();
        double bestDistance = Double.POSITIVE_INFINITY;
        double bestCompression = fallback;
        for (TrackContactPatch patch : patches) {
            double distance = Math.abs(patch.runCoordinate() - coordinate);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestCompression = patch.compression();
            }
        }
        return bestCompression;
    }

    private static Direction.Axis runGridAxis(Direction axle) {
        return axle.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    /**
     * Sums the force and torque of all commands about the cluster's centre of mass. It then scales
     * every command by one factor so neither the linear nor the angular acceleration exceeds its
     * limit.
     */
    private static void applyBodyLimitedForces(
        PhysicsForceSink forceSink,
        PhysicsBodyView body,
        ClusterMassProperties clusterProperties,
        List<ForceCommand> commands
    ) {
        if (commands.isEmpty()) {
            return;
        }
        Vector3d netForce = new Vector3d();
        Vector3d netTorque = new Vector3d();
        for (ForceCommand command : commands) {
            netForce.add(command.forceWorld());
            Vector3d pointWorld = body.bodyToWorldPosition(command.pointLocal());
            Vector3d leverWorld = pointWorld.sub(clusterProperties.centerWorld(), new Vector3d());
            netTorque.add(leverWorld.cross(command.forceWorld(), new Vector3d()));
        }

        // Scale all forces uniformly so neither linear nor angular acceleration of the cluster exceeds the limit.
        double forceAcceleration = netForce.length() / clusterProperties.mass();
        double forceScale = forceAcceleration > MAX_TOTAL_ACCEL
            ? MAX_TOTAL_ACCEL / forceAcceleration
            : 1.0;
        double angularAcceleration = clusterProperties.angularAcceleration(netTorque);
        // The angular limit equals 95 m/s² of tangential acceleration at the radius of gyration;
        // radius 0.5 allows 190 rad/s². A non-finite angular acceleration gives torqueScale 0 and
        // therefore no force at all.
        double angularAccelerationLimit = MAX_TOTAL_ACCEL / clusterProperties.radiusOfGyration();
        double torqueScale = angularAcceleration > angularAccelerationLimit
            ? angularAccelerationLimit / angularAcceleration
            : 1.0;
        // The smaller scale multiplies every command alike, so the directions of the forces and
        // their ratios are kept.
        double scale = Math.min(forceScale, torqueScale);
        for (ForceCommand command : commands) {
            forceSink.applyWorldForceAtLocalPoint(
                new Vector3d(command.forceWorld()).mul(scale),
                command.pointLocal()
            );
        }
    }

    /**
     * Pools mass, centre, world inertia and its inverse over the usable bodies of the cluster. It
     * skips ground, empty and non-finite bodies, and falls back to the solved body alone.
     */
    private static ClusterMassProperties clusterMassProperties(
        PhysicsSubstepContext context,
        Set<BodyId> cluster,
        PhysicsBodyView fallbackBody
    ) {
        List<BodyMassSample> samples = new ArrayList<>();
        double totalMass = 0.0;
        Vector3d weightedCenter = new Vector3d();
        Set<BodyId> bodies = cluster == null || cluster.isEmpty()
            ? Set.of(fallbackBody.bodyId())
            : cluster;
        for (BodyId bodyId : bodies) {
            if (bodyId == null || bodyId.isGround()) {
                continue;
            }
            // The view already fetched is reused for the body being solved.
            PhysicsBodyView body = bodyId.equals(fallbackBody.bodyId())
                ? fallbackBody
                : context.body(bodyId).orElse(PhysicsBodyView.EMPTY);
            if (body.isEmpty()) {
                continue;
            }
            double mass = body.mass();
            if (!Double.isFinite(mass) || mass <= 0.0) {
                continue;
            }
            Vector3d centerWorld = new Vector3d(body.positionWorld());
            if (!centerWorld.isFinite()) {
                continue;
            }
            samples.add(new BodyMassSample(mass, centerWorld, worldInertia(body, mass)));
            totalMass += mass;
            weightedCenter.fma(mass, centerWorld);
        }
        // With no usable member, only the solved body is used, with its mass raised to at least
        // MIN_MASS.
        if (samples.isEmpty()) {
            double mass = effectiveMass(fallbackBody);
            Vector3d centerWorld = new Vector3d(fallbackBody.positionWorld());
            samples.add(new BodyMassSample(mass, centerWorld, worldInertia(fallbackBody, mass)));
            totalMass = mass;
            weightedCenter.set(centerWorld).mul(mass);
        }
        Vector3d centerWorld = weightedCenter.div(totalMass);
        Matrix3d inertiaWorld = new Matrix3d().zero();
        for (BodyMassSample sample : samples) {
            inertiaWorld.add(sample.inertiaWorld());
            // Each body adds its own inertia plus its parallel-axis term about the cluster centre.
            addParallelAxis(inertiaWorld, sample.mass(), new Vector3d(sample.centerWorld()).sub(centerWorld));
        }
        // Raising the mass to MIN_MASS scales the inertia by the same factor, so the radius of
        // gyration stays that of the real mass distribution.
        double effectiveClusterMass = Math.max(MIN_MASS, totalMass);
        if (effectiveClusterMass != totalMass) {
            scaleMatrix(inertiaWorld, effectiveClusterMass / totalMass);
        }
        double radiusOfGyration = radiusOfGyration(inertiaWorld, effectiveClusterMass);
        Matrix3d inverseInertiaWorld = invertInertia(inertiaWorld, effectiveClusterMass, radiusOfGyration);
        return new ClusterMassProperties(effectiveClusterMass, centerWorld, inertiaWorld, inverseInertiaWorld, radiusOfGyration);
    }

    /**
     * Gives MIN_MASS for a non-finite mass or any mass not above it.
     */
    private static double effectiveMass(PhysicsBodyView body) {
        double mass = body.mass();
        return Double.isFinite(mass) && mass > MIN_MASS ? mass : MIN_MASS;
    }

    /**
     * Rotates the body-frame tensor into world axes as R·I·Rᵀ.
     */
    private static Matrix3d worldInertia(PhysicsBodyView body, double mass) {
        Matrix3d localInertia = new Matrix3d(body.inertiaTensor());
        if (!matrixFinite(localInertia) || localInertia.m00() + localInertia.m11() + localInertia.m22() <= 1.0e-9) {
            // Fall back to a solid sphere of the body's approximate size.
            double radius = fallbackBodyRadius(body);
            // Solid-sphere moment 0.4·m·r². For example, mass 100 and radius 0.5 give 10.
            double moment = Math.max(1.0e-6, 0.4 * mass * radius * radius);
            localInertia.zero().m00(moment).m11(moment).m22(moment);
        }
        Matrix3d rotation = new Matrix3d().rotation(body.orientation());
        Matrix3d rotationTranspose = new Matrix3d(rotation).transpose();
        return rotation.mul(localInertia, new Matrix3d()).mul(rotationTranspose);
    }

    /**
     * Adds m(|d|²E − d·dᵀ) in place for the offset d. Example: mass 2 at d = (1, 0, 0) adds 2 to
     * m11 and m22 and nothing else.
     */
    private static void addParallelAxis(Matrix3d inertia, double mass, Vector3d offset) {
        double x = offset.x();
        double y = offset.y();
        double z = offset.z();
        inertia.m00(inertia.m00() + mass * (y * y + z * z))
            .m11(inertia.m11() + mass * (x * x + z * z))
            .m22(inertia.m22() + mass * (x * x + y * y))
            .m01(inertia.m01() - mass * x * y)
            .m10(inertia.m10() - mass * x * y)
            .m02(inertia.m02() - mass * x * z)
            .m20(inertia.m20() - mass * x * z)
            .m12(inertia.m12() - mass * y * z)
            .m21(inertia.m21() - mass * y * z);
    }

    /**
     * The inertia trace equals twice Σ m·r², so √(trace / 2m) is the root-mean-square distance of
     * mass from the centre. It is floored at 0.25 and returns 0.5 for unusable input; trace 120
     * with mass 100 gives about 0.775.
     */
    private static double radiusOfGyration(Matrix3dc inertia, double mass) {
        double trace = inertia.m00() + inertia.m11() + inertia.m22();
        if (!Double.isFinite(trace) || trace <= 0.0 || !Double.isFinite(mass) || mass <= 0.0) {
            return 0.5;
        }
        return Math.max(0.25, Math.sqrt(trace / (2.0 * mass)));
    }

    /**
     * Replaces a non-finite or near-singular tensor with a sphere of the given radius before
     * inverting, so the inversion always works on a diagonal, nonzero tensor.
     */
    private static Matrix3d invertInertia(Matrix3d inertia, double mass, double radius) {
        Matrix3d sanitized = new Matrix3d(inertia);
        double determinant = sanitized.determinant();
        if (!matrixFinite(sanitized) || !Double.isFinite(determinant) || Math.abs(determinant) <= 1.0e-9) {
            double moment = Math.max(1.0e-6, 0.4 * mass * radius * radius);
            sanitized.zero().m00(moment).m11(moment).m22(moment);
        }
        return sanitized.invert(new Matrix3d());
    }

    /**
     * Half the absolute scale, at least 0.5. A non-finite or zero scale gives 0.5.
     */
    private static double fallbackBodyRadius(PhysicsBodyView body) {
        double scale = Math.abs(body.scale());
        return Double.isFinite(scale) && scale > 0.0 ? Math.max(0.5, 0.5 * scale) : 0.5;
    }

    private static void scaleMatrix(Matrix3d matrix, double scale) {
        matrix.m00(matrix.m00() * scale).m01(matrix.m01() * scale).m02(matrix.m02() * scale)
            .m10(matrix.m10() * scale).m11(matrix.m11() * scale).m12(matrix.m12() * scale)
            .m20(matrix.m20() * scale).m21(matrix.m21() * scale).m22(matrix.m22() * scale);
    }

    private static boolean matrixFinite(Matrix3dc matrix) {
        return Double.isFinite(matrix.m00()) && Double.isFinite(matrix.m01()) && Double.isFinite(matrix.m02())
            && Double.isFinite(matrix.m10()) && Double.isFinite(matrix.m11()) && Double.isFinite(matrix.m12())
            && Double.isFinite(matrix.m20()) && Double.isFinite(matrix.m21()) && Double.isFinite(matrix.m22());
    }

    /**
     * Removes the normal component in place, modifying and returning the given vector. The
     * projection is exact only for a unit-length normal.
     */
    private static Vector3d projectOnPlane(Vector3d vector, Vector3d normal) {
        return vector.sub(new Vector3d(normal).mul(vector.dot(normal)));
    }

    /**
     * Rigid-body point velocity v + ω × (p − c), where c is the body's own position.
     */
    private static Vector3d velocityAt(PhysicsBodyView body, Vector3d worldPoint) {
        return new Vector3d(body.omega())
            .cross(new Vector3d(worldPoint).sub(body.positionWorld()))
            .add(body.velocity());
    }

    /**
     * t is clamped to [0, 1], so brake values outside that range cannot extrapolate the gain.
     */
    private static double lerp(double from, double to, double t) {
        return from + (to - from) * clamp(t, 0.0, 1.0);
    }

    /**
     * Any non-finite value, +infinity included, returns min, so NaN results fall to the lower
     * bound instead of spreading.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * runCoordinate stays 0 until groupRuns copies the node with its block coordinate along the
     * run direction.
     */
    private record TrackRuntime(
        TrackNodeId nodeId,
        TrackNodeState state,
        TrackIntent intent,
        int runCoordinate
    ) {
        TrackRuntime(TrackNodeId nodeId, TrackNodeState state, TrackIntent intent) {
            this(nodeId, state, intent, 0);
        }

        TrackRuntime withRunCoordinate(int coordinate) {
            return new TrackRuntime(nodeId, state, intent, coordinate);
        }
    }

    /**
     * Nodes of one run, sorted by run coordinate and never empty.
     */
    private record TrackRun(List<TrackRuntime> runtimes) {
    }

    /**
     * Averaged tuning for a run. The mixed flag is read only when the diagnostics are built.
     */
    private record RunTuning(
        double driveGain,
        double brakeGain,
        double passiveLongitudinalDamping,
        double maxDriveSlip,
        double sideGrip,
        double scrubGrip,
        double maxSideSlip,
        double maxScrubSlip,
        double maxTrackAccel,
        boolean mixed
    ) {
    }

    /**
     * Identifies one horizontal line of nodes: the axle axis, the block Y and the cross-run
     * coordinate.
     */
    private record RunKey(Direction.Axis axleAxis, int y, int line) {
    }

    /**
     * Keeps its own copies of the centre and inertia, so later changes to the caller's objects do
     * not reach the sample.
     */
    private record BodyMassSample(double mass, Vector3d centerWorld, Matrix3d inertiaWorld) {
        private BodyMassSample {
            centerWorld = new Vector3d(centerWorld);
            inertiaWorld = new Matrix3d(inertiaWorld);
        }
    }

    /**
     * Mass is floored at MIN_MASS, the radius of gyration at 0.25, and the vectors and matrices
     * are copied in.
     */
    private record ClusterMassProperties(
        double mass,
        Vector3d centerWorld,
        Matrix3d inertiaWorld,
        Matrix3d inverseInertiaWorld,
        double radiusOfGyration
    ) {
        private ClusterMassProperties {
            mass = Math.max(TrackPhysicsSubstepSolver.MIN_MASS, mass);
            centerWorld = new Vector3d(centerWorld);
            inertiaWorld = new Matrix3d(inertiaWorld);
            inverseInertiaWorld = new Matrix3d(inverseInertiaWorld);
            radiusOfGyration = Math.max(0.25, radiusOfGyration);
        }

        /**
         * Ratio of the effective mass felt at a point along a direction to the total cluster mass,
         * accounting for the rotational response of the cluster.
         */
        private double effectiveMassRatio(Vector3d pointWorld, Vector3d normalWorld) {
            Vector3d normal = new Vector3d(normalWorld);
            if (!normal.isFinite() || normal.lengthSquared() < 1.0e-9) {
                return 1.0;
            }
            normal.normalize();
            // Example: mass 100, inverse inertia 0.025 on every axis and a 1 m lever perpendicular
            // to the normal give a rotational term of 0.025 and a total of 0.035. The effective
            // mass is then about 28.6 and the ratio about 0.286.
            Vector3d lever = new Vector3d(pointWorld).sub(centerWorld);
            Vector3d momentArm = lever.cross(normal, new Vector3d());
            Vector3d rotationalResponse = inverseInertiaWorld.transform(momentArm, new Vector3d());
            double rotationalInverseMass = momentArm.dot(rotationalResponse);
            if (!Double.isFinite(rotationalInverseMass)) {
                return 1.0;
            }
            double inverseEffectiveMass = 1.0 / mass + Math.max(0.0, rotationalInverseMass);
            if (!Double.isFinite(inverseEffectiveMass) || inverseEffectiveMass <= 0.0) {
                return 1.0;
            }
            return TrackPhysicsSubstepSolver.clamp((1.0 / inverseEffectiveMass) / mass, 0.0, 1.0);
        }

        /**
         * Magnitude of I⁻¹·τ. Non-finite results become +infinity, which makes
         * applyBodyLimitedForces scale every force to zero.
         */
        private double angularAcceleration(Vector3d torqueWorld) {
            Vector3d acceleration = inverseInertiaWorld.transform(torqueWorld, new Vector3d());
            double magnitude = acceleration.length();
            return Double.isFinite(magnitude) ? magnitude : Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Run description in the body frame, with coordinates measured along runAxisBody. first and
     * last are the outermost anchor coordinates, while start and length include the half-unit
     * margins.
     */
    private record RunGeometry(
        Vector3d baseBody,
        Vector3d runAxisBody,
        Vector3d axleAxisBody,
        Vector3d suspensionAxisBody,
        double start,
        double length,
        double centerCoordinate,
        double firstCoordinate,
        double lastCoordinate
    ) {
    }

    /**
     * enabled is true when any node is enabled. brake is already clamped to [0, 1].
     */
    private record RunIntent(
        boolean enabled,
        boolean runFreeSpin,
        boolean driveActive,
        double targetSurfaceSpeed,
        double brake
    ) {
    }

    /**
     * supportWorld is the opposite of suspensionWorld, flipped when needed to face the ground
     * normal. forward and side lie in the ground plane.
     */
    private record RunAxes(
        Vector3d suspensionWorld,
        Vector3d supportWorld,
        Vector3d forwardWorld,
        Vector3d sideWorld
    ) {
    }

    private record SideFit(
        double sideDrift,
        double center,
        double scrubSlope,
        double averageScrubMagnitude
    ) {
        /**
         * Used when no patch is grounded, so every scrub velocity comes out 0.
         */
        private static final SideFit ZERO = new SideFit(0.0, 0.0, 0.0, 0.0);

        double scrubVelocityAt(double coordinate) {
            return scrubSlope * (coordinate - center);
        }
    }

    private record PlanarFrictionSample(
        double forwardSlip,
        double sideSlip,
        double scrubSlip,
        double slipMagnitude
    ) {
    }

    /**
     * Force in world axes, with its application point in the body frame. Both reach the sink
     * unchanged apart from the shared scale.
     */
    private record ForceCommand(Vector3d forceWorld, Vector3d pointLocal) {
    }
}
