/*
 * Applies wheel forces to physics bodies on each physics substep. onSubstep visits each body in
 * the context that has a wheel attachment. For that body, solveBody samples every leased wheel's
 * ground contact through one raycast batch and records diagnostics. solveWheel then turns each
 * grounded contact's suspension compression and slip into force commands, and
 * applyBodyLimitedForces scales them together and sends them to the body's force sink. Mass and
 * wheel support weight are summed over the body's cluster, which is its ignored-body set, and a
 * ClusterSupportCache created per substep shares the support sum between member bodies.
 */
package com.brabefen.gearwork.wheel.physics;

import com.brabefen.gearwork.wheel.attachment.WheelAttachments;
import com.brabefen.gearwork.wheel.attachment.WheelBodyAttachment;
import com.brabefen.gearwork.wheel.attachment.WheelLease;
import com.brabefen.gearwork.wheel.model.WheelDiagnostics;
import com.brabefen.gearwork.wheel.model.WheelIntent;
import com.brabefen.gearwork.wheel.model.WheelNodeId;
import com.brabefen.gearwork.wheel.model.WheelNodeState;
import com.brabefen.gearwork.wheel.model.WheelProfile;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class WheelPhysicsSubstepSolver {
    private static final WheelContactSampler CONTACT_SAMPLER = new WheelContactSampler();

    /**
     * Gravity in m/s², used to turn a wheel's mass share into its expected static load in newtons.
     */
    private static final double GRAVITY = 9.81;
    /**
     * Floor for any mass used as a divisor, so accelerations and budgets stay finite for massless
     * or tiny bodies.
     */
    private static final double MIN_MASS = 1.0;
    /**
     * Floor for the target compression, which keeps the spring rate expectedLoad /
     * targetCompression from growing without bound.
     */
    private static final double MIN_TARGET_COMPRESSION = 0.005;
    /**
     * Slip divided by a response time gives the acceleration needed to cancel that slip in that
     * many seconds, so a shorter time gives a stiffer response.
     */
    private static final double DRIVE_RESPONSE_TIME = 0.18;
    private static final double ROLLING_RESPONSE_TIME = 0.25;
    private static final double BRAKE_RESPONSE_TIME = 0.12;
    private static final double SIDE_RESPONSE_TIME = 0.10;
    /**
     * Per-unit-mass acceleration caps: each force is at most massShare times its cap, before grip,
     * load and friction factors.
     */
    private static final double MAX_SUSPENSION_ACCEL = 90.0;
    private static final double MAX_DRIVE_ACCEL = 16.0;
    private static final double MAX_ROLLING_ACCEL = 6.0;
    private static final double MAX_BRAKE_ACCEL = 24.0;
    private static final double MAX_SIDE_ACCEL = 28.0;
    private static final double MAX_TOTAL_ACCEL = 95.0;
    /**
     * Lerp factors from the contact point toward the wheel anchor, so 0 is the contact and 1 is
     * the anchor.
     */
    private static final double CONTACT_POINT_BIAS = 0.25;
    private static final double TIRE_POINT_BIAS = 0.85;

    private WheelPhysicsSubstepSolver() {
    }

    /**
     * When the context refuses forces, nothing is sampled and no diagnostics are published.
     */
    public static void onSubstep(PhysicsSubstepContext context) {
        if (!context.canApplyForces()) {
            return;
        }
        // The raycast service may be absent; solveBody then receives null, and every wheel gets
        // the MISS patch instead of a sampled one.
        Optional<WorldRaycastService> raycasts = WorldRaycastRegistry.service();
        // One cache per substep, so cluster sums are shared between bodies in this pass but are
        // never carried into the next substep.
        ClusterSupportCache supportCache = new ClusterSupportCache();
        for (BodyId bodyId : context.bodies()) {
            SynaxisPhysics.attachments().get(bodyId, WheelAttachments.WHEEL_BODY)
                .ifPresent(attachment -> solveBody(context, bodyId, attachment, raycasts.orElse(null), supportCache));
        }
    }

    private static void solveBody(
        PhysicsSubstepContext context,
        BodyId bodyId,
        WheelBodyAttachment attachment,
        WorldRaycastService raycasts,
        ClusterSupportCache supportCache
    ) {
        // A body with no leases returns before any diagnostics are published.
        Collection<WheelLease> leases = attachment.leasesSnapshot();
        if (leases.isEmpty()) {
            return;
        }
        // A missing body view also returns early, so no diagnostics are published for it.
        PhysicsBodyView body = context.body(bodyId).orElse(PhysicsBodyView.EMPTY);
        if (body.isEmpty()) {
            return;
        }

        // This set is used both to exclude bodies from the raycasts and as the cluster for mass
        // and support-weight sums.
        Set<BodyId> ignoredBodies = attachment.ignoredBodies(
            bodyId,
            context.sequence(),
            SynaxisPhysics.constraintTopology()
        );
        double clusterMass = clusterMass(context, ignoredBodies, body);
        // Without force access the NONE sink is used, so the solve still runs and diagnostics are
        // still published.
        PhysicsForceSink forceSink = context.forces(bodyId).orElse(PhysicsForceSink.NONE);

        Map<WheelNodeId, WheelDiagnostics> diagnostics = new HashMap<>();
        List<WheelRuntime> runtimes = new ArrayList<>();
        double localSupportWeightSum = 0.0;
        // try-with-resources accepts a null resource and skips close for it; a non-null batch is
        // closed once all wheels are sampled.
        try (WorldRaycastBatch batch = raycasts == null ? null : raycasts.beginBatch(context.dimension(), ignoredBodies)) {
            for (WheelLease lease : leases) {
                WheelNodeState state = lease.state();
                WheelIntent intent = lease.resolveIntent();
                WheelContactPatch patch = batch == null
                    ? WheelContactPatch.MISS
                    : CONTACT_SAMPLER.sample(body, state, intent, batch);
                WheelRuntime runtime = new WheelRuntime(lease.nodeId(), state, intent, patch);
                runtimes.add(runtime);
                // Negative support weights count as zero, which matches how the cluster cache sums
                // them.
                localSupportWeightSum += Math.max(0.0, state.profile().supportWeight());
                diagnostics.put(lease.nodeId(), diagnostics(body, state, intent, patch, context.sequence()));
            }
        }

        // The sum covers wheels on every cluster member. If it comes back zero, for example when
        // no member has a wheel attachment, this body's own wheels are used.
        double nominalSupportWeightSum = supportCache.wheelSupportWeight(bodyId, ignoredBodies);
        if (nominalSupportWeightSum <= 0.0) {
            nominalSupportWeightSum = localSupportWeightSum;
        }
        // A zero sum would divide by zero in massShare, so no forces are produced; diagnostics are
        // still published. Example: a cluster mass of 1000 over four wheels of weight 1 gives each
        // wheel a massShare of 250.
        if (nominalSupportWeightSum > 0.0) {
            List<ForceCommand> commands = new ArrayList<>();
            for (WheelRuntime runtime : runtimes) {
                Optional<WheelSolveResult> result = solveWheel(
                    body,
                    runtime,
                    nominalSupportWeightSum,
                    clusterMass,
                    commands
                );
                result.ifPresent(solved -> diagnostics.put(runtime.nodeId(), solved.diagnostics(context.sequence())));
            }
            // All of this body's commands are limited together, not wheel by wheel.
            applyBodyLimitedForces(forceSink, body, clusterMass, commands);
        }
        attachment.publishDiagnostics(diagnostics, context.sequence());
    }

    /**
     * Caches the total wheel support weight of a body cluster, shared by every member body within one substep.
     */
    private static final class ClusterSupportCache {
        /**
         * Holds an entry for every non-ground member, so later bodies of the same cluster hit the
         * cache instead of summing again.
         */
        private final Map<BodyId, Double> wheelSupportByBody = new HashMap<>();

        double wheelSupportWeight(BodyId bodyId, Set<BodyId> clusterBodies) {
            Double cached = wheelSupportByBody.get(bodyId);
            if (cached != null) {
                return cached;
            }
            // With no cluster, only the body itself is summed.
            Set<BodyId> bodies = clusterBodies == null || clusterBodies.isEmpty() ? Set.of(bodyId) : clusterBodies;
            double supportWeight = 0.0;
            for (BodyId member : bodies) {
                if (member == null || member.isGround()) {
                    continue;
                }
                supportWeight += SynaxisPhysics.attachments().get(member, WheelAttachments.WHEEL_BODY)
                    .map(ClusterSupportCache::wheelSupportWeight)
                    .orElse(0.0);
            }
            // The same total is stored under each member, because every member shares one cluster
            // sum.
            for (BodyId member : bodies) {
                if (member != null && !member.isGround()) {
                    wheelSupportByBody.put(member, supportWeight);
                }
            }
            return supportWeight;
        }

        /**
         * Sums the clamped-to-zero support weights of one attachment's current leases.
         */
        private static double wheelSupportWeight(WheelBodyAttachment attachment) {
            double supportWeight = 0.0;
            for (WheelLease lease : attachment.leasesSnapshot()) {
                supportWeight += Math.max(0.0, lease.state().profile().supportWeight());
            }
            return supportWeight;
        }
    }

    /**
     * Returns empty for a wheel without ground contact and adds no commands for it. Otherwise it
     * appends a support command and up to four slip commands, then returns the values needed for
     * diagnostics.
     */
    private static Optional<WheelSolveResult> solveWheel(
        PhysicsBodyView body,
        WheelRuntime runtime,
        double nominalSupportWeightSum,
        double clusterMass,
        List<ForceCommand> commands
    ) {
        WheelNodeState state = runtime.state();
        WheelIntent intent = runtime.intent();
        WheelContactPatch patch = runtime.patch();
        if (!patch.grounded()) {
            return Optional.empty();
        }

        WheelProfile profile = state.profile();
        // Splits cluster mass by support weight. Example: 1000 × 1 / 4 = 250 kg, so expectedLoad =
        // 250 × 9.81 = 2452.5 N.
        double massShare = clusterMass * profile.supportWeight() / nominalSupportWeightSum;
        double expectedLoad = massShare * GRAVITY;
        WheelAxes axes = axes(body, state, intent, patch);
        // Velocity relative to the surface, so a wheel resting on a moving surface has no slip.
        Vector3d contactVelocity = velocityAt(body, patch.pointWorld()).sub(patch.surfaceVelocityWorld());
        double forwardSpeed = contactVelocity.dot(axes.forwardWorld());
        double sideSpeed = contactVelocity.dot(axes.sideWorld());

        double brake = clamp(intent.brake(), 0.0, 1.0);
        // Drive fades as braking rises and is zero for a free-spinning wheel. Example: target 5,
        // forward 3, brake 0.5 gives driveSlip (5 − 3) × 0.5 = 1.
        double driveAuthority = state.freeSpin() ? 0.0 : (1.0 - brake);
        double driveSlip = (state.targetSurfaceSpeed() - forwardSpeed) * driveAuthority;
        // Rolling and brake slip both oppose the current forward speed, and side slip opposes
        // lateral speed.
        double rollingSlip = -forwardSpeed * profile.rollingResistance();
        double brakeSlip = -forwardSpeed * brake;
        double sideSlip = -sideSpeed;

        double suspensionForce = suspensionForce(
            state,
            patch,
            contactVelocity,
            axes.suspensionWorld(),
            massShare,
            expectedLoad
        );
        // Ratio of actual suspension force to static load, clamped to 0.35–1.50; the 1e-6 floor
        // keeps the division finite. Example: 3000 / 2452.5 gives 1.22.
        double loadFactor = clamp(suspensionForce / Math.max(1.0e-6, expectedLoad), 0.35, 1.50);
        double friction = clamp(patch.frictionHint(), 0.25, 1.75);
        // Each budget caps its slip force. The drive budget is zero when the wheel spins freely or
        // the brake is full, and the brake budget is zero when brake is 0.
        double driveBudget = massShare * MAX_DRIVE_ACCEL * profile.driveGrip() * loadFactor * friction * driveAuthority;
        double rollingBudget = massShare * MAX_ROLLING_ACCEL * profile.rollingResistance() * loadFactor * friction;
        double brakeBudget = massShare * MAX_BRAKE_ACCEL * profile.brakeGrip() * loadFactor * friction * brake;
        double sideBudget = massShare * MAX_SIDE_ACCEL * profile.sideGrip() * loadFactor * friction;

        // Forces act between the contact point and the wheel anchor rather than at the contact itself.
        Vector3d contactLocal = body.worldToBodyPosition(patch.pointWorld());
        // Copied so the lerps below do not change the state's anchor vector.
        Vector3d anchorLocal = new Vector3d(state.anchorBody());
        // Example: contact (0,−1,0) and anchor (0,0,0) give a suspension point of (0,−0.75,0) and
        // a tire point of (0,−0.15,0).
        Vector3d suspensionPoint = new Vector3d(contactLocal).lerp(anchorLocal, CONTACT_POINT_BIAS);
        Vector3d tirePoint = new Vector3d(contactLocal).lerp(anchorLocal, TIRE_POINT_BIAS);
        // suspensionForce is clamped to be non-negative, so a zero force adds no command.
        if (suspensionForce > 0.0) {
            commands.add(new ForceCommand(new Vector3d(axes.supportWorld()).mul(suspensionForce), suspensionPoint));
        }
        // Drive, rolling and brake each add their own command along the forward axis, each clamped
        // to its own budget.
        addSlipForce(commands, axes.forwardWorld(), driveSlip, massShare, DRIVE_RESPONSE_TIME, driveBudget, tirePoint);
        addSlipForce(commands, axes.forwardWorld(), rollingSlip, massShare, ROLLING_RESPONSE_TIME, rollingBudget, tirePoint);
        addSlipForce(commands, axes.forwardWorld(), brakeSlip, massShare, BRAKE_RESPONSE_TIME, brakeBudget, tirePoint);
        addSlipForce(commands, axes.sideWorld(), sideSlip, massShare, SIDE_RESPONSE_TIME, sideBudget, tirePoint);

        // Reported slip combines forward speed error and lateral speed, ignoring drive authority
        // and brake.
        double slip = Math.hypot(state.targetSurfaceSpeed() - forwardSpeed, sideSpeed);
        return Optional.of(new WheelSolveResult(
            state,
            intent,
            true,
            forwardSpeed,
            slip,
            patch.compression(),
            suspensionForce
        ));
    }

    /**
     * Applies all wheel forces of a body, scaled down uniformly so that neither the net linear acceleration
     * nor the net torque exceeds the total acceleration limit.
     */
    private static void applyBodyLimitedForces(
        PhysicsForceSink forceSink,
        PhysicsBodyView body,
        double clusterMass,
        List<ForceCommand> commands
    ) {
        if (commands.isEmpty()) {
            return;
        }
        Vector3d netForce = new Vector3d();
        Vector3d netTorque = new Vector3d();
        // Starting at 1 keeps the torque budget at least clusterMass × MAX_TOTAL_ACCEL, even when
        // every point lies close to the origin.
        double maxLever = 1.0;
        for (ForceCommand command : commands) {
            netForce.add(command.forceWorld());
            // The body-local point is rotated into world axes and used as the lever arm about the
            // body origin.
            Vector3d leverWorld = body.bodyToWorldDirection(command.pointLocal());
            maxLever = Math.max(maxLever, leverWorld.length());
            netTorque.add(leverWorld.cross(command.forceWorld(), new Vector3d()));
        }
        // Example: a net force of 120000 N on 1000 kg is 120 m/s², so forceScale = 95 / 120 ≈
        // 0.79.
        double forceAcceleration = netForce.length() / clusterMass;
        double forceScale = forceAcceleration > MAX_TOTAL_ACCEL
            ? MAX_TOTAL_ACCEL / forceAcceleration
            : 1.0;
        double torqueBudget = clusterMass * maxLever * MAX_TOTAL_ACCEL;
        double torqueScale = netTorque.length() > torqueBudget
            ? torqueBudget / netTorque.length()
            : 1.0;
        // The smaller factor is applied to every command, which keeps the ratios between the
        // forces and the points where they act.
        double scale = Math.min(forceScale, torqueScale);
        for (ForceCommand command : commands) {
            Vector3d force = new Vector3d(command.forceWorld()).mul(scale);
            forceSink.applyWorldForceAtLocalPoint(force, command.pointLocal());
        }
    }

    /**
     * Sets force = massShare × slip / responseTime, clamped to ±budget. Example: 250 × 1 / 0.18 ≈
     * 1389 N, below a drive budget of 250 × 16 × 0.5 = 2000 N with unit grip, load and friction.
     */
    private static void addSlipForce(
        List<ForceCommand> commands,
        Vector3d directionWorld,
        double slip,
        double massShare,
        double responseTime,
        double budget,
        Vector3d pointLocal
    ) {
        // Zero budgets and negligible slip add no command.
        if (budget <= 0.0 || Math.abs(slip) < 1.0e-5) {
            return;
        }
        double magnitude = clamp(massShare * slip / responseTime, -budget, budget);
        // Catches forces that the clamp shrank to a negligible size.
        if (Math.abs(magnitude) < 1.0e-5) {
            return;
        }
        commands.add(new ForceCommand(new Vector3d(directionWorld).mul(magnitude), pointLocal));
    }

    /**
     * The spring rate is chosen so the target compression carries the expected load. Example:
     * restTravel 0.2 × ratio 0.5 = 0.1 m, giving 2452.5 / 0.1 = 24525 N/m.
     */
    private static double suspensionForce(
        WheelNodeState state,
        WheelContactPatch patch,
        Vector3d contactVelocity,
        Vector3d suspensionWorld,
        double massShare,
        double expectedLoad
    ) {
        WheelProfile profile = state.profile();
        double targetCompression = Math.max(
            MIN_TARGET_COMPRESSION,
            profile.restTravel() * profile.targetCompressionRatio()
        );
        double springRate = expectedLoad / targetCompression;
        // Critical damping 2√(k·m) times the profile's damping ratio. Example: 2√(24525 × 250) ≈
        // 4952 N·s/m at ratio 1.
        double damping = 2.0 * Math.sqrt(Math.max(0.0, springRate * massShare)) * profile.dampingRatio();
        double springForce = springRate * patch.compression();
        double damperForce = contactVelocity.dot(suspensionWorld) * damping;
        double maxForce = massShare * MAX_SUSPENSION_ACCEL;
        // Clamped at zero so the suspension only pushes, and capped at massShare × 90 m/s².
        return clamp(springForce + damperForce, 0.0, maxForce);
    }

    private static WheelAxes axes(
        PhysicsBodyView body,
        WheelNodeState state,
        WheelIntent intent,
        WheelContactPatch patch
    ) {
        // Steering is clamped to ±maxSteerDegrees and turns the drive axis about the negated
        // suspension axis.
        double steerDegrees = clamp(intent.steerDegrees(), -state.maxSteerDegrees(), state.maxSteerDegrees());
        Vector3d suspensionBody = new Vector3d(state.suspensionAxisBody()).normalize();
        Vector3d driveBody = new Vector3d(state.driveAxisBody()).normalize();
        if (Math.abs(steerDegrees) > 1.0e-5) {
            Vector3d steeringAxisBody = new Vector3d(suspensionBody).negate();
            new Quaterniond()
                .rotateAxis(Math.toRadians(steerDegrees), steeringAxisBody.x, steeringAxisBody.y, steeringAxisBody.z)
                .transform(driveBody);
        }

        Vector3d suspensionWorld = body.bodyToWorldDirection(suspensionBody).normalize();
        Vector3d supportWorld = new Vector3d(suspensionWorld).negate();
        // Flips the support direction when it points away from the contact normal, so support
        // forces push off the surface.
        if (supportWorld.dot(patch.normalWorld()) < 0.0) {
            supportWorld.negate();
        }

        // Forward lies in the contact plane. If the drive axis is parallel to the normal, the axle
        // axis is tried, and then world X.
        Vector3d forwardWorld = projectOnPlane(body.bodyToWorldDirection(driveBody), patch.normalWorld());
        if (forwardWorld.lengthSquared() < 1.0e-9) {
            forwardWorld = projectOnPlane(body.bodyToWorldDirection(state.axleAxisBody()), patch.normalWorld());
        }
        if (forwardWorld.lengthSquared() < 1.0e-9) {
            forwardWorld.set(1.0, 0.0, 0.0);
        } else {
            forwardWorld.normalize();
        }
        // Side is normal × forward, which is perpendicular to both; world Z is the fallback for a
        // degenerate result.
        Vector3d sideWorld = new Vector3d(patch.normalWorld()).cross(forwardWorld);
        if (sideWorld.lengthSquared() < 1.0e-9) {
            sideWorld.set(0.0, 0.0, 1.0);
        } else {
            sideWorld.normalize();
        }
        return new WheelAxes(suspensionWorld, supportWorld, forwardWorld, sideWorld);
    }

    // Removes the normal component in place and returns the same vector.
    private static Vector3d projectOnPlane(Vector3d vector, Vector3d normal) {
        // Removes the full normal component only when normal has unit length.
        return vector.sub(new Vector3d(normal).mul(vector.dot(normal)));
    }

    /**
     * Repeats solveWheel's speed and slip calculation without producing forces and reports a load
     * of 0.0.
     */
    private static WheelDiagnostics diagnostics(
        PhysicsBodyView body,
        WheelNodeState state,
        WheelIntent intent,
        WheelContactPatch patch,
        long sequence
    ) {
        if (!patch.grounded()) {
            return WheelDiagnostics.missing(state, intent, sequence);
        }
        Vector3d contactVelocity = velocityAt(body, patch.pointWorld()).sub(patch.surfaceVelocityWorld());
        WheelAxes axes = axes(body, state, intent, patch);
        double groundSpeed = contactVelocity.dot(axes.forwardWorld());
        double sideSpeed = contactVelocity.dot(axes.sideWorld());
        double slip = Math.hypot(state.targetSurfaceSpeed() - groundSpeed, sideSpeed);
        return new WheelDiagnostics(
            true,
            state.freeSpin(),
            state.createRpm(),
            state.targetSurfaceSpeed(),
            groundSpeed,
            intent.steerDegrees(),
            intent.brake(),
            slip,
            patch.compression(),
            0.0,
            sequence
        );
    }

    private static double effectiveMass(PhysicsBodyView body) {
        double mass = body.mass();
        // Non-finite masses and masses at or below 1 become 1. Example: 0.4 gives 1.0.
        return Double.isFinite(mass) && mass > MIN_MASS ? mass : MIN_MASS;
    }

    /**
     * Sums finite, positive masses of non-ground members. Example: members of 800 and 200 plus
     * ground give 1000. When no member contributes, the fallback body's effective mass is used.
     */
    private static double clusterMass(
        PhysicsSubstepContext context,
        Set<BodyId> cluster,
        PhysicsBodyView fallbackBody
    ) {
        double total = 0.0;
        boolean foundMass = false;
        Set<BodyId> bodies = cluster == null || cluster.isEmpty() ? Set.of(fallbackBody.bodyId()) : cluster;
        for (BodyId bodyId : bodies) {
            if (bodyId == null || bodyId.isGround()) {
                continue;
            }
            // The view already fetched is reused for the solving body itself.
            PhysicsBodyView body = bodyId.equals(fallbackBody.bodyId()) ? fallbackBody : context.body(bodyId).orElse(PhysicsBodyView.EMPTY);
            if (body.isEmpty()) {
                continue;
            }
            double mass = body.mass();
            if (Double.isFinite(mass) && mass > 0.0) {
                total += mass;
                foundMass = true;
            }
        }
        return foundMass ? Math.max(MIN_MASS, total) : effectiveMass(fallbackBody);
    }

    // Non-finite values collapse to the lower bound.
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rigid-body point velocity v + ω × r, where r is measured from the body position.
     */
    private static Vector3d velocityAt(PhysicsBodyView body, Vector3d worldPoint) {
        return new Vector3d(body.omega())
            .cross(new Vector3d(worldPoint).sub(body.positionWorld()))
            .add(body.velocity());
    }

    /**
     * One wheel's sample, kept between raycasting and solving.
     */
    private record WheelRuntime(WheelNodeId nodeId, WheelNodeState state, WheelIntent intent, WheelContactPatch patch) {
    }

    private record WheelAxes(Vector3d suspensionWorld, Vector3d supportWorld, Vector3d forwardWorld, Vector3d sideWorld) {
    }

    /**
     * The force is in world axes; the point is in body-local coordinates, as the force sink
     * expects.
     */
    private record ForceCommand(Vector3d forceWorld, Vector3d pointLocal) {
    }

    private record WheelSolveResult(
        WheelNodeState state,
        WheelIntent intent,
        boolean grounded,
        double groundSpeed,
        double slip,
        double compression,
        double load
    ) {
        /**
         * Same fields as the pre-solve diagnostics, but reports the solved suspension force as
         * load.
         */
        WheelDiagnostics diagnostics(long sequence) {
            return new WheelDiagnostics(
                grounded,
                state.freeSpin(),
                state.createRpm(),
                state.targetSurfaceSpeed(),
                groundSpeed,
                intent.steerDegrees(),
                intent.brake(),
                slip,
                compression,
                load,
                sequence
            );
        }
    }
}
