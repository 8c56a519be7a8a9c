// Stand-in for Synaxis's SynaxisPhysics: bodies over Sable sub-levels, per-body attachments, substep events, and the host's substep.
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentRegistry;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepContext;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepPhase;
import com.brabefen.synaxis.foundation.physics.sable.SableBodyIds;
import com.brabefen.synaxis.foundation.physics.sable.attachment.SableAttachmentBindings;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A body is a Sable sub-level: its model frame is the plot, its body frame has the origin at the
 * pose's rotation point (taken as the centre of mass) and the plot's axes.
 */
public final class SynaxisPhysics {
    private static final Attachments ATTACHMENTS = new Attachments();
    private static final SpatialQueries SPATIAL_QUERIES = new SpatialQueries();
    private static final SubstepEvents SUBSTEP_EVENTS = new SubstepEvents();
    private static final List<ConstraintTopologyEdge> CONSTRAINTS = new CopyOnWriteArrayList<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private SynaxisPhysics() {
    }

    /** The sub-level whose plot holds {@code pos}, else the level's ground. */
    public static Optional<BodyId> bodyAt(Level level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            LevelPlot plot = SubLevelContainer.getContainer(serverLevel).getPlot(pos.getX() >> 4, pos.getZ() >> 4);
            if (plot != null && plot.getSubLevel() instanceof ServerSubLevel subLevel && !subLevel.isRemoved()) {
                return Optional.of(SableBodyIds.of(serverLevel, subLevel));
            }
        }
        return Optional.of(BodyId.ground(level.dimension()));
    }

    /** A snapshot of the body now; empty for ground or a body that is gone. */
    public static Optional<PhysicsBodyView> body(BodyId id) {
        return subLevel(id).map(subLevel -> view(id, subLevel));
    }

    public static Attachments attachments() {
        return ATTACHMENTS;
    }

    /** The constraints the host made with {@link #constrain}. */
    public static ConstraintTopologyView constraintTopology() {
        return body -> CONSTRAINTS.stream().filter(edge -> edge.other(body).isPresent()).toList();
    }

    /** The host joins two bodies by a constraint, as a hinge or weld between them would. */
    public static void constrain(BodyId first, BodyId second) {
        CONSTRAINTS.add(new ConstraintTopologyEdge(first, second));
    }

    public static SpatialQueries spatialQueries() {
        return SPATIAL_QUERIES;
    }

    public static SubstepEvents substepEvents() {
        return SUBSTEP_EVENTS;
    }

    /**
     * The host's physics step: one substep of the sub-levels of {@code level}. Builds the context from
     * their current state, runs the registered handlers and returns, by body, the force (world frame)
     * they applied. Bodies are not moved.
     */
    public static Map<BodyId, AppliedForces> runSubstep(ServerLevel level) {
        Map<BodyId, PhysicsBodyView> bodies = new LinkedHashMap<>();
        Map<BodyId, AppliedForces> forces = new LinkedHashMap<>();
        for (ServerSubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            BodyId id = SableBodyIds.of(level, subLevel);
            bodies.put(id, view(id, subLevel));
            forces.put(id, new AppliedForces());
        }
        SUBSTEP_EVENTS.dispatch(new PhysicsSubstepContext(level.dimension(), SEQUENCE.incrementAndGet(), bodies, forces));
        return forces;
    }

    private static Optional<ServerSubLevel> subLevel(BodyId id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = id.isGround() || server == null ? null : server.getLevel(id.dimension());
        return level == null ? Optional.empty() : Optional.ofNullable(SubLevelContainer.getContainer(level).getSubLevel(id.id()));
    }

    private static PhysicsBodyView view(BodyId id, ServerSubLevel subLevel) {
        Pose3d pose = subLevel.logicalPose();
        return new PhysicsBodyView(id, subLevel.getMass(), new Vector3d(pose.rotationPoint()).add(pose.position()),
                subLevel.linearVelocity(), subLevel.angularVelocity(), pose.orientation(), subLevel.inertiaTensor(),
                pose.scale(), pose.rotationPoint());
    }

    /** One instance per body and attachment type, shared by the game and physics threads. */
    public static final class Attachments {
        private final Map<BodyId, Map<BodyAttachmentType<?>, Object>> byBody = new ConcurrentHashMap<>();

        /** The existing instance; empty for ground, a body that is gone, or none yet. */
        public <T> Optional<T> get(BodyId body, BodyAttachmentType<T> type) {
            if (!alive(body)) {
                return Optional.empty();
            }
            Map<BodyAttachmentType<?>, Object> attachments = byBody.get(body);
            return attachments == null ? Optional.empty() : Optional.ofNullable(type.type().cast(attachments.get(type)));
        }

        /** The instance, made by the type's factory on first use; empty for ground or a body that is gone. */
        public <T> Optional<T> getOrCreate(BodyId body, BodyAttachmentType<T> type) {
            if (!BodyAttachmentRegistry.isRegistered(type)) {
                throw new IllegalArgumentException("Body attachment type not registered: " + type.id());
            }
            if (!alive(body)) {
                return Optional.empty();
            }
            Object attachment = byBody.computeIfAbsent(body, ignored -> new ConcurrentHashMap<>())
                    .computeIfAbsent(type, ignored -> type.factory().get());
            return Optional.of(type.type().cast(attachment));
        }

        /** Drops the transient attachments of a body whose sub-level is gone. */
        private boolean alive(BodyId body) {
            if (body.isGround()) {
                return false;
            }
            if (subLevel(body).isPresent()) {
                return true;
            }
            Map<BodyAttachmentType<?>, Object> attachments = byBody.get(body);
            if (attachments != null) {
                attachments.keySet().removeIf(SableAttachmentBindings::isTransient);
            }
            return false;
        }
    }

    public static final class SpatialQueries {
        /**
         * The world velocity of the point of {@code body} at {@code pointWorld}, written into {@code dest}:
         * zero for ground, empty for a body that is gone.
         */
        public Optional<Vector3d> velocityAt(Level level, BodyId body, Vector3dc pointWorld, Vector3d dest) {
            if (body.isGround()) {
                return Optional.of(dest.zero());
            }
            return subLevel(body).map(subLevel -> {
                Pose3d pose = subLevel.logicalPose();
                Vector3d lever = new Vector3d(pointWorld).sub(pose.rotationPoint()).sub(pose.position());
                return new Vector3d(subLevel.angularVelocity()).cross(lever, dest).add(subLevel.linearVelocity());
            });
        }
    }

    /** Substep handlers, run by phase and then by ascending priority. */
    public static final class SubstepEvents {
        private record Handler(ResourceLocation id, PhysicsSubstepPhase phase, int priority,
                               Consumer<PhysicsSubstepContext> action) {
        }

        private final List<Handler> handlers = new CopyOnWriteArrayList<>();

        /** A handler registered again under the same id replaces the earlier one. */
        public synchronized void register(ResourceLocation id, PhysicsSubstepPhase phase, int priority,
                                          Consumer<PhysicsSubstepContext> handler) {
            handlers.removeIf(existing -> existing.id().equals(id));
            handlers.add(new Handler(id, phase, priority, handler));
            handlers.sort(Comparator.comparing(Handler::phase).thenComparingInt(Handler::priority));
        }

        private void dispatch(PhysicsSubstepContext context) {
            handlers.forEach(handler -> handler.action().accept(context));
        }
    }

    /** What the handlers of one substep applied to one body. */
    public static final class AppliedForces implements PhysicsForceSink {
        private final Vector3d force = new Vector3d();

        @Override
        public synchronized void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointLocal) {
            force.add(forceWorld);
        }

        /** World frame. */
        public synchronized Vector3dc force() {
            return new Vector3d(force);
        }
    }
}
