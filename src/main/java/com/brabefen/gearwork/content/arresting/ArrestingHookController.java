/*
 * Pulls hooked points on a ship toward an arrest anchor with a damping force along the line
 * between them, applied as a ship attachment. Outside code queues changes through updateHookedData
 * and removeHookedData into concurrent collections. At the start of each
 * applyForcesAndLookupPhysShips call, the physics side drains those queues into hookedData.
 * hookedData is a plain map that only this method reads or writes. For each hook, computeForce
 * finds the anchor (a point on another ship or a fixed world point) and its velocity. It then
 * builds a clamped force and its torque, and the controller sums these and applies them to the
 * ship.
 */
package com.brabefen.gearwork.content.arresting;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mojang.datafixers.util.Pair;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.ShipForcesInducer;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.impl.game.ships.PhysShipImpl;
import org.valkyrienskies.physics_api.PoseVel;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class ArrestingHookController implements ShipForcesInducer {
    /**
     * Compared against net force divided by ship mass, so it is an acceleration limit in the same
     * units; at or above it nothing is applied that tick.
     */
    @JsonIgnore
    private static final double MAXIMUM_G = 490.5;

    /**
     * Active hooks by hook id; a HashMap is enough because only the physics-side apply method
     * touches it.
     */
    private final HashMap<Long, HookedData> hookedData = new HashMap<>();
    /**
     * At most one pending update per hook id: a second put before the next tick replaces the
     * first, so only the latest update takes effect.
     */
    @JsonIgnore
    private final ConcurrentHashMap<Long, HookedDataUpdate> hookUpdates = new ConcurrentHashMap<>();
    /**
     * Removals are queued rather than applied directly so that hookedData is never changed off the
     * physics thread.
     */
    private final ConcurrentLinkedQueue<Long> removedHooks = new ConcurrentLinkedQueue<>();

    /**
     * Returns the existing attachment, or saves a new empty one and reads it back, so repeated
     * calls on one ship share a single controller.
     */
    public static ArrestingHookController getOrCreate(ServerShip ship) {
        if (ship.getAttachment(ArrestingHookController.class) == null) {
            ship.saveAttachment(ArrestingHookController.class, new ArrestingHookController());
        }
        return ship.getAttachment(ArrestingHookController.class);
    }

    /**
     * Only queues the data; the hook starts or changes its pull at the next physics tick.
     */
    public void updateHookedData(long hookId, HookedDataUpdate data) {
        hookUpdates.put(hookId, data);
    }

    /**
     * Removing an id that was never hooked is harmless: the map removal when drained does nothing.
     */
    public void removeHookedData(long hookId) {
        removedHooks.add(hookId);
    }

    @Override
    public void applyForcesAndLookupPhysShips(
            @NotNull PhysShip physShip,
            @NotNull Function1<? super Long, ? extends PhysShip> lookupPhysShip
    ) {
        // Updates are applied before removals, so a hook that is both updated and removed in one
        // tick ends up removed.
        // Each update is removed only if it is still the queued one, so an update the server
        // thread queues meanwhile waits for the next tick instead of being lost.
        hookUpdates.forEach((id, data) -> {
            // put replaces any earlier data for the same id, so an update re-targets an existing
            // hook instead of adding a second one.
            hookedData.put(id, HookedData.from(data));
            hookUpdates.remove(id, data);
        });

        while (!removedHooks.isEmpty()) {
            // poll may still return null if the queue empties between isEmpty and poll, hence the
            // check.
            Long removeId = removedHooks.poll();
            if (removeId != null) {
                hookedData.remove(removeId);
            }
        }

        // With no hooks the method returns before the cast below and applies nothing.
        if (hookedData.isEmpty()) return;

        // The cast needs PhysShipImpl to read inertia and pose; any other PhysShip implementation
        // would throw ClassCastException here.
        PhysShipImpl ship = (PhysShipImpl) physShip;
        double mass = ship.getInertia().getShipMass();
        Vector3d netLinearForce = new Vector3d();
        Vector3d netTorque = new Vector3d();

        // Hooks whose computeForce returns null (no anchor, zero distance, negligible force) or a
        // non-finite force add nothing to the sums.
        hookedData.forEach((id, data) -> {
            Pair<Vector3dc, Vector3dc> result = computeForce(ship, mass, data, lookupPhysShip);
            if (result == null || !result.getFirst().isFinite()) return;

            netLinearForce.add(result.getFirst());
            netTorque.add(result.getSecond());
        });

        // Skip applying anything when the resulting acceleration is non-finite or exceeds the limit
        if (!netLinearForce.isFinite() || !(netLinearForce.length() / mass < MAXIMUM_G)) return;

        // Example: mass 1000 and a net force of length 600000 gives 600, which is not below 490.5,
        // so that tick applies neither force nor torque. The force is not clamped instead. The
        // negated less-than also rejects a NaN ratio.
        physShip.applyInvariantForce(netLinearForce);
        // A non-finite torque is skipped on its own, and the linear force above is still applied.
        if (netTorque.isFinite()) {
            physShip.applyInvariantTorque(netTorque);
        }
    }

    /**
     * All force work happens in applyForcesAndLookupPhysShips, which also receives the lookup
     * needed for anchors on other ships.
     */
    @Override
    public void applyForces(@NotNull PhysShip physShip) {

    }

    /**
     * Returns the damping force on one hook and its torque about the ship's world position, or
     * null when there is no anchor or the force is negligible.
     */
    @Nullable
    private Pair<Vector3dc, Vector3dc> computeForce(
            PhysShipImpl hookShip,
            double mass,
            HookedData data,
            @NotNull Function1<? super Long, ? extends PhysShip> lookupPhysShip
    ) {
        ShipTransform hookTransform = hookShip.getTransform();
        PoseVel hookPose = hookShip.getPoseVel();

        Vector3d hookWorldPos = hookTransform.getShipToWorld().transformPosition(data.hookLocalPos, new Vector3d());
        // Velocity of the hook point itself, including the part due to the ship's rotation.
        Vector3d hookVelocity = new Vector3d(accumulatedVelocity(hookTransform, hookPose, hookWorldPos));

        ReferenceFrame arrestReference = resolveArrestReference(data, lookupPhysShip);
        if (arrestReference == null) return null;

        Vector3d lineDirection = arrestReference.worldPosition.sub(hookWorldPos, new Vector3d());
        // Distances of 1e-5 or less (squared 1e-10) are skipped because normalizing a near-zero
        // vector would give non-finite values.
        if (lineDirection.lengthSquared() <= 1e-10) return null;
        lineDirection.normalize();

        Vector3d relativeVelocity = hookVelocity.sub(arrestReference.velocity, new Vector3d());
        // Positive when the hook closes on the anchor relative to it, negative when it moves away.
        double projectedSpeed = relativeVelocity.dot(lineDirection);

        // Damping force opposing the relative speed along the line, clamped to the maximum acceleration
        Vector3d force = lineDirection.mul(-projectedSpeed * data.dampingCoefficient * mass, new Vector3d());
        // Example: damping 2, mass 1000, closing at 5 gives force length 10000 directed away from
        // the anchor. With maxAcceleration 4, maxForce is 4000, so the force is scaled by 0.4.
        double maxForce = data.maxAcceleration * mass;
        double forceLength = force.length();

        // The 1e-6 guard avoids dividing by a near-zero length. A maxAcceleration of 0 scales the
        // force to zero, and the next check then returns null.
        if (forceLength > maxForce && forceLength > 1e-6) {
            force.mul(maxForce / forceLength);
        }

        if (!force.isFinite() || force.lengthSquared() <= 1e-10) return null;

        // Lever arm from the ship's world position to the hook, so torque is r × F about that
        // point.
        Vector3dc relPos = hookWorldPos.sub(hookTransform.getPositionInWorld(), new Vector3d());
        Vector3dc torque = relPos.cross(force, new Vector3d());

        return Pair.of(force, torque);
    }

    /**
     * A ship anchor takes priority when both its id and local position are set. If that ship
     * cannot be resolved, the result is null and the world position is not used as a fallback.
     */
    @Nullable
    private ReferenceFrame resolveArrestReference(
            HookedData data,
            @NotNull Function1<? super Long, ? extends PhysShip> lookupPhysShip
    ) {
        if (data.arrestShipId != null && data.arrestLocalPos != null) {
            PhysShip arrestShip = lookupPhysShip.invoke(data.arrestShipId);
            // A null from the lookup also fails this instanceof, so a missing anchor ship yields
            // null.
            if (!(arrestShip instanceof PhysShipImpl arrestPhysShip)) return null;

            ShipTransform arrestTransform = arrestPhysShip.getTransform();
            Vector3d arrestWorldPos = arrestTransform.getShipToWorld().transformPosition(data.arrestLocalPos, new Vector3d());
            Vector3d arrestVelocity = new Vector3d(accumulatedVelocity(arrestTransform, arrestPhysShip.getPoseVel(), arrestWorldPos));

            return new ReferenceFrame(arrestWorldPos, arrestVelocity);
        }

        if (data.arrestWorldPos != null) {
            // A fixed world anchor has zero velocity, so relative velocity is just the hook's own
            // velocity.
            return new ReferenceFrame(new Vector3d(data.arrestWorldPos), new Vector3d());
        }

        return null;
    }

    /**
     * Point velocity v + ω × (p − centre), returned as a new vector. Example: ω = (0,0,1) and an
     * offset of (2,0,0) add (0,2,0) to v.
     */
    public static Vector3dc accumulatedVelocity(
            ShipTransform transform,
            PoseVel pose,
            Vector3dc worldPosition
    ) {
        return pose.getVel().add(
                pose.getOmega().cross(worldPosition.sub(transform.getPositionInWorld(), new Vector3d()), new Vector3d()),
                new Vector3d());
    }


    /**
     * Anchor position and velocity in world space, as consumed by computeForce.
     */
    private record ReferenceFrame(Vector3d worldPosition, Vector3d velocity) {
    }

    /**
     * Immutable per-hook settings held on the physics side, built only from HookedDataUpdate
     * through from or from the defaults below.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static final class HookedData {
        public final Vector3dc hookLocalPos;
        public final @Nullable Long arrestShipId;
        public final @Nullable Vector3dc arrestLocalPos;
        public final @Nullable Vector3dc arrestWorldPos;
        public final double dampingCoefficient;
        public final double maxAcceleration;

        /**
         * The defaults have zero damping and zero acceleration, so such a hook produces no force.
         */
        private HookedData() {
            this(new Vector3d(), null, null, new Vector3d(), 0.0, 0.0);
        }

        private HookedData(
                Vector3dc hookLocalPos,
                @Nullable Long arrestShipId,
                @Nullable Vector3dc arrestLocalPos,
                @Nullable Vector3dc arrestWorldPos,
                double dampingCoefficient,
                double maxAcceleration
        ) {
            this.hookLocalPos = hookLocalPos;
            this.arrestShipId = arrestShipId;
            this.arrestLocalPos = arrestLocalPos;
            this.arrestWorldPos = arrestWorldPos;
            this.dampingCoefficient = dampingCoefficient;
            this.maxAcceleration = maxAcceleration;
        }

        /**
         * Copies each vector so later changes to the update's vectors cannot reach the physics
         * side. Negative coefficients are clamped to 0; for example, a damping of -3 becomes 0 and
         * the hook then exerts nothing.
         */
        public static HookedData from(HookedDataUpdate update) {
            return new HookedData(
                    new Vector3d(update.hookLocalPos),
                    update.arrestShipId,
                    update.arrestLocalPos == null ? null : new Vector3d(update.arrestLocalPos),
                    update.arrestWorldPos == null ? null : new Vector3d(update.arrestWorldPos),
                    Math.max(update.dampingCoefficient, 0.0),
                    Math.max(update.maxAcceleration, 0.0));
        }
    }

    public record HookedDataUpdate(
            Vector3dc hookLocalPos,
            @Nullable Long arrestShipId,
            @Nullable Vector3dc arrestLocalPos,
            @Nullable Vector3dc arrestWorldPos,
            double dampingCoefficient,
            double maxAcceleration
    ) {
        @Nullable
        public Long arrestShipId() {
            return arrestShipId;
        }

        @Nullable
        public Vector3dc arrestLocalPos() {
            return arrestLocalPos;
        }

        @Nullable
        public Vector3dc arrestWorldPos() {
            return arrestWorldPos;
        }
    }
}
