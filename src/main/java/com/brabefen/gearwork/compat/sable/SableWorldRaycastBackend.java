/*
 * Answers world raycasts on the server by running a terrain trace through the level and a trace
 * through each physics sub-level the ray may cross, then returning whichever hit is closer. A
 * batch resolves the server level, the ignored-body set, a terrain accessor and the sub-level
 * container once, so several rays in one dimension share that setup; a single request opens a
 * batch, casts once and closes it. Body traces move the world segment into the body's local frame
 * through its pose, clip it to the plot bounds padded by one block, walk the block grid there and
 * map the hit point and normal back to world space. Each hit carries a friction value from block
 * physics properties and the surface velocity the physics layer reports at the hit point.
 */
package com.brabefen.gearwork.compat.sable;

import com.brabefen.gearwork.wheel.raycast.WorldRaycastBatch;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastHit;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastRegistry;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastRequest;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastService;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.sable.SableBodyIds;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.util.LevelAccelerator;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableWorldRaycastBackend implements WorldRaycastService {
    /**
     * Sole instance; the constructor is private, so register() passes this one object to the
     * registry.
     */
    private static final SableWorldRaycastBackend INSTANCE = new SableWorldRaycastBackend();
    /**
     * Cap on grid cells tested by the terrain trace, counting the first cell; past it the terrain
     * trace reports no hit, while body traces use their own cap.
     */
    private static final int TERRAIN_MAX_STEPS = 512;
    /**
     * Threshold below which a ray length counts as zero; normal() also uses it to detect a
     * zero-length face vector.
     */
    private static final double RAY_EPSILON = 1.0e-9;
    /**
     * Slack allowed beyond the ray length, so rounding in a computed hit point does not drop a hit
     * that lies on the end of the ray.
     */
    private static final double HIT_DISTANCE_EPSILON = 1.0e-3;

    private SableWorldRaycastBackend() {
    }

    /**
     * Hands the shared instance to WorldRaycastRegistry; nothing else in this class registers it.
     */
    public static void register() {
        WorldRaycastRegistry.register(INSTANCE);
    }

    @Override
    public Optional<WorldRaycastHit> raycast(WorldRaycastRequest request) {
        // The batch is closed by try-with-resources as soon as its one ray has been cast.
        try (WorldRaycastBatch batch = beginBatch(request.dimension(), request.ignoredBodies())) {
            return batch.raycast(request.fromWorld(), request.toWorld());
        }
    }

    @Override
    public WorldRaycastBatch beginBatch(ResourceKey<Level> dimension, Set<BodyId> ignoredBodies) {
        // With no running server or no level for the key, an EmptyBatch that misses every ray is
        // returned instead of failing.
        ServerLevel level = level(dimension);
        if (level == null) {
            return EmptyBatch.INSTANCE;
        }
        return new SableBatch(level, ignoredBodies);
    }

    private static ServerLevel level(ResourceKey<Level> dimension) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getLevel(dimension);
    }

    /**
     * A ray piece in a body's plot coordinates, produced by clipToBounds.
     */
    private record Segment(Vec3 start, Vec3 end) {
    }

    private enum EmptyBatch implements WorldRaycastBatch {
        INSTANCE;

        @Override
        public Optional<WorldRaycastHit> raycast(Vector3dc fromWorld, Vector3dc toWorld) {
            return Optional.empty();
        }
    }

    /**
     * Batch bound to one level; rays cast through it reuse the copied ignore sets, one
     * LevelAccelerator for terrain reads and the level's sub-level container.
     */
    private static final class SableBatch implements WorldRaycastBatch {
        private final ServerLevel level;
        private final Set<BodyId> ignoredBodies;
        /**
         * UUIDs of ignored non-ground bodies in this level's dimension, checked before building
         * the full BodyId of a candidate.
         */
        private final Set<UUID> ignoredBodyIds;
        private final LevelAccelerator terrain;
        /**
         * May be null, in which case bodyIdAt reports no owner for any cell.
         */
        private final SubLevelContainer container;

        private SableBatch(ServerLevel level, Set<BodyId> ignoredBodies) {
            this.level = level;
            // Null becomes an empty set; Set.copyOf throws if the set holds a null element.
            this.ignoredBodies = ignoredBodies == null ? Set.of() : Set.copyOf(ignoredBodies);
            this.ignoredBodyIds = ignoredBodyIds(level, this.ignoredBodies);
            this.terrain = new LevelAccelerator(level);
            this.container = SubLevelContainer.getContainer(level);
        }

        @Override
        public Optional<WorldRaycastHit> raycast(Vector3dc fromWorld, Vector3dc toWorld) {
            // Null, NaN or infinite endpoints miss.
            if (!finite(fromWorld) || !finite(toWorld)) {
                return Optional.empty();
            }

            Vec3 start = toVec3(fromWorld);
            Vec3 end = toVec3(toWorld);
            double rayLength = start.distanceTo(end);
            // Zero-length rays miss, as do rays whose length overflows to infinity even with
            // finite endpoints.
            if (!Double.isFinite(rayLength) || rayLength < RAY_EPSILON) {
                return Optional.empty();
            }

            // Both traces always run; nearest() keeps the terrain hit when the distances tie.
            Optional<WorldRaycastHit> terrainHit = raycastTerrain(start, end, rayLength);
            Optional<WorldRaycastHit> bodyHit = raycastBodies(start, end, rayLength);
            return nearest(terrainHit, bodyHit);
        }

        private Optional<WorldRaycastHit> raycastTerrain(Vec3 start, Vec3 end, double rayLength) {
            return traceBlocks(terrain, start, end, TERRAIN_MAX_STEPS)
                    .flatMap(trace -> terrainHit(start, rayLength, trace));
        }

        /**
         * The terrain trace works in world coordinates, so the hit location is used directly and
         * measured from the original start.
         */
        private Optional<WorldRaycastHit> terrainHit(Vec3 start, double rayLength, BlockTraceHit trace) {
            Vector3d pointWorld = SableWorldRaycastBackend.toVector(trace.result().getLocation());
            double distance = pointWorld.distance(SableWorldRaycastBackend.toVector(start));
            if (!validDistance(distance, rayLength)) {
                return Optional.empty();
            }
            // Terrain hits are reported against the ground body of this level's dimension.
            return Optional.of(hit(
                    pointWorld,
                    normal(trace.result().getDirection()),
                    distance,
                    BodyId.ground(level.dimension()),
                    trace.state()));
        }

        private Optional<WorldRaycastHit> raycastBodies(Vec3 start, Vec3 end, double rayLength) {
            WorldRaycastHit nearest = null;
            // Broad phase keeps only sub-levels whose bounds meet the box spanned by the two
            // endpoints; the strict comparison keeps the earlier candidate on equal distances.
            for (SubLevel candidate : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(start, end))) {
                Optional<WorldRaycastHit> hit = raycastBody(candidate, start, end, rayLength);
                if (hit.isPresent() && (nearest == null || hit.get().distance() < nearest.distance())) {
                    nearest = hit.get();
                }
            }
            return Optional.ofNullable(nearest);
        }

        private Optional<WorldRaycastHit> raycastBody(
                SubLevel candidate,
                Vec3 start,
                Vec3 end,
                double rayLength) {
            // Only server sub-levels that are not removed can be hit.
            if (!(candidate instanceof ServerSubLevel subLevel) || subLevel.isRemoved()) {
                return Optional.empty();
            }
            UUID uuid = subLevel.getUniqueId();
            // Quick UUID rejection first; the BodyId comparison below still catches ignored
            // entries that the UUID set skipped.
            if (uuid != null && ignoredBodyIds.contains(uuid)) {
                return Optional.empty();
            }
            BodyId hitBody = SableBodyIds.of(level, subLevel);
            if (ignoredBodies.contains(hitBody)) {
                return Optional.empty();
            }

            // The pose maps plot coordinates to world space, so its inverse brings both ray
            // endpoints into the coordinates where the body's blocks are stored.
            Pose3dc pose = SableWorldRaycastBackend.pose(level, subLevel);
            Vec3 localStart = JOMLConversion.toMojang(pose.transformPositionInverse(JOMLConversion.toJOML(start)));
            Vec3 localEnd = JOMLConversion.toMojang(pose.transformPositionInverse(JOMLConversion.toJOML(end)));
            // Bounds are padded one block on every side; clipToBounds also adds 1 to each max so
            // that whole edge cells are covered.
            BoundingBox3i expanded = new BoundingBox3i(subLevel.getPlot().getBoundingBox()).expand(1, 1, 1);
            Optional<Segment> clipped = clipToBounds(localStart, localEnd, expanded);
            if (clipped.isEmpty()) {
                return Optional.empty();
            }

            Segment segment = clipped.orElseThrow();
            BodyLocalBlockGetter localBlocks = new BodyLocalBlockGetter(subLevel);
            // The step cap comes from the clipped segment's length instead of TERRAIN_MAX_STEPS.
            Optional<BlockTraceHit> localTrace = traceBlocks(localBlocks, segment.start(), segment.end(), bodyLocalMaxSteps(segment));
            if (localTrace.isEmpty()) {
                return Optional.empty();
            }
            BlockTraceHit trace = localTrace.orElseThrow();
            // A hit is discarded when the container assigns the hit cell to a different sub-level;
            // it is kept when either UUID is unknown.
            Optional<UUID> owner = bodyIdAt(trace.result().getBlockPos());
            if (owner.isPresent() && uuid != null && !uuid.equals(owner.orElseThrow())) {
                return Optional.empty();
            }

            Vector3d localPoint = toVector(trace.result().getLocation());
            // The local hit point goes back through the pose, and the distance is measured in
            // world space from the original, unclipped start.
            Vector3d pointWorld = pose.transformPosition(localPoint, new Vector3d());
            double distance = pointWorld.distance(toVector(start));
            if (!validDistance(distance, rayLength)) {
                return Optional.empty();
            }

            // The face normal is rotated by the pose and renormalised.
            Vector3d normalWorld = pose.transformNormal(normal(trace.result().getDirection()), new Vector3d()).normalize();
            return Optional.of(hit(pointWorld, normalWorld, distance, hitBody, trace.state()));
        }

        private Optional<UUID> bodyIdAt(BlockPos pos) {
            if (container == null) {
                return Optional.empty();
            }
            // The arithmetic shift floors block coordinates to chunk coordinates, e.g. x = -1
            // gives chunk -1 and x = 17 gives chunk 1.
            LevelPlot plot = container.getPlot(pos.getX() >> 4, pos.getZ() >> 4);
            if (plot == null) {
                return Optional.empty();
            }
            SubLevel subLevel = plot.getSubLevel();
            if (subLevel == null || subLevel.isRemoved()) {
                return Optional.empty();
            }
            return Optional.ofNullable(subLevel.getUniqueId());
        }

        private WorldRaycastHit hit(Vector3d pointWorld, Vector3d normalWorld, double distance, BodyId hitBody, BlockState state) {
            double friction = friction(state);
            // Velocity of the hit body at the hit point as reported by the physics layer, or a
            // zero vector when none is reported.
            Vector3d surfaceVelocity = (Vector3d) SynaxisPhysics.spatialQueries()
                    .velocityAt(level, hitBody, pointWorld, new Vector3d())
                    .orElseGet(Vector3d::new);
            return new WorldRaycastHit(pointWorld, normalWorld, distance, hitBody, friction, surfaceVelocity);
        }
    }

    // Grid traversal along the segment, testing each block cell's collision shape, capped at maxSteps cells.
    private static Optional<BlockTraceHit> traceBlocks(BlockGetter blocks, Vec3 start, Vec3 end, int maxSteps) {
        // A degenerate segment returns no hit without testing any cell.
        if (start.equals(end)) {
            return Optional.empty();
        }

        // Collision shapes only, with fluids ignored and an empty collision context.
        ClipContext context = new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
        // The start and end are each pushed 1e-7 of the segment length outward, so a ray beginning
        // or ending exactly on a block face still visits that cell.
        double endX = Mth.lerp(-1.0E-7, end.x, start.x);
        double endY = Mth.lerp(-1.0E-7, end.y, start.y);
        double endZ = Mth.lerp(-1.0E-7, end.z, start.z);
        double startX = Mth.lerp(-1.0E-7, start.x, end.x);
        double startY = Mth.lerp(-1.0E-7, start.y, end.y);
        double startZ = Mth.lerp(-1.0E-7, start.z, end.z);
        // The cell holding the nudged start is tested before any stepping, so a ray that begins
        // inside a solid shape can hit at once.
        int x = Mth.floor(startX);
        int y = Mth.floor(startY);
        int z = Mth.floor(startZ);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, y, z);
        // Counts cells tested so far, so maxSteps bounds the total including this first one.
        int steps = 1;
        Optional<BlockTraceHit> hit = testCell(blocks, start, end, mutable, context);
        if (hit.isPresent()) {
            return hit;
        }

        double deltaX = endX - startX;
        double deltaY = endY - startY;
        double deltaZ = endZ - startZ;
        int stepX = Mth.sign(deltaX);
        int stepY = Mth.sign(deltaY);
        int stepZ = Mth.sign(deltaZ);
        // Fraction of the segment needed to cross one whole cell on each axis; a delta of 10 gives
        // 0.1. An axis with no movement gets Double.MAX_VALUE so it is never chosen.
        double stepScaleX = stepX == 0 ? Double.MAX_VALUE : stepX / deltaX;
        double stepScaleY = stepY == 0 ? Double.MAX_VALUE : stepY / deltaY;
        double stepScaleZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / deltaZ;
        // Fraction of the segment until the first boundary on each axis. Example: startX = 2.25
        // moving +x with stepScaleX = 0.1 gives 0.1 * 0.75 = 0.075.
        double nextX = stepScaleX * (stepX > 0 ? 1.0 - Mth.frac(startX) : Mth.frac(startX));
        double nextY = stepScaleY * (stepY > 0 ? 1.0 - Mth.frac(startY) : Mth.frac(startY));
        double nextZ = stepScaleZ * (stepZ > 0 ? 1.0 - Mth.frac(startZ) : Mth.frac(startZ));

        while (steps < maxSteps) {
            // When every next boundary lies past fraction 1, the next cell is beyond the segment's
            // end and the walk stops.
            if (nextX > 1.0 && nextY > 1.0 && nextZ > 1.0) {
                return Optional.empty();
            }
            // Steps along the axis whose boundary comes first; on ties the later axis wins, so z
            // beats x or y and y beats x.
            if (nextX < nextY) {
                if (nextX < nextZ) {
                    x += stepX;
                    nextX += stepScaleX;
                } else {
                    z += stepZ;
                    nextZ += stepScaleZ;
                }
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += stepScaleY;
            } else {
                z += stepZ;
                nextZ += stepScaleZ;
            }

            steps++;
            // The mutable position is reused for each cell; the clip itself always uses the
            // un-nudged endpoints.
            hit = testCell(blocks, start, end, mutable.set(x, y, z), context);
            if (hit.isPresent()) {
                return hit;
            }
        }
        return Optional.empty();
    }

    /**
     * Clips the segment against this one cell's collision shape through
     * BlockGetter.clipWithInteractionOverride, turning a null or MISS result into an empty
     * optional.
     */
    private static Optional<BlockTraceHit> testCell(BlockGetter blocks, Vec3 start, Vec3 end, BlockPos pos, ClipContext context) {
        BlockState state = blocks.getBlockState(pos);
        VoxelShape blockShape = context.getBlockShape(state, blocks, pos);
        BlockHitResult blockHit = blocks.clipWithInteractionOverride(start, end, pos, blockShape, state);
        if (blockHit == null || blockHit.getType() == HitResult.Type.MISS) {
            return Optional.empty();
        }
        return Optional.of(new BlockTraceHit(blockHit, state));
    }

    /**
     * Uses the pose the level extension supplies when the level implements it, otherwise the
     * sub-level's logical pose.
     */
    private static Pose3dc pose(ServerLevel level, ServerSubLevel subLevel) {
        if (level instanceof LevelPoseProviderExtension extension) {
            return extension.sable$getPose(subLevel);
        }
        return subLevel.logicalPose();
    }

    private static int bodyLocalMaxSteps(Segment segment) {
        Vec3 delta = segment.end().subtract(segment.start());
        // Manhattan length rounded up plus four spare cells; a delta of (2.5, 0, 1.2) gives
        // ceil(3.7) + 4 = 8. Non-finite or huge values fall back to Integer.MAX_VALUE.
        double required = Math.ceil(Math.abs(delta.x) + Math.abs(delta.y) + Math.abs(delta.z)) + 4.0;
        if (!Double.isFinite(required) || required > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, (int) required);
    }

    /**
     * Slab clipping: each axis narrows the parameter range from [0, 1], and the segment survives
     * only if the range stays non-empty. An inverted box is rejected, and each max gets +1 so the
     * integer bounds cover whole cells.
     */
    private static Optional<Segment> clipToBounds(Vec3 start, Vec3 end, BoundingBox3ic bounds) {
        if (bounds.maxX() < bounds.minX() || bounds.maxY() < bounds.minY() || bounds.maxZ() < bounds.minZ()) {
            return Optional.empty();
        }
        Vec3 delta = end.subtract(start);
        double[] range = new double[]{0.0, 1.0};
        if (!clipAxis(start.x, delta.x, bounds.minX(), bounds.maxX() + 1.0, range)
                || !clipAxis(start.y, delta.y, bounds.minY(), bounds.maxY() + 1.0, range)
                || !clipAxis(start.z, delta.z, bounds.minZ(), bounds.maxZ() + 1.0, range)) {
            return Optional.empty();
        }
        return Optional.of(new Segment(pointOnLine(start, delta, range[0]), pointOnLine(start, delta, range[1])));
    }

    private static boolean clipAxis(double start, double delta, double min, double max, double[] range) {
        // A segment parallel to this slab keeps its range only if its start lies within it.
        if (delta == 0.0) {
            return start >= min && start <= max;
        }
        // With start 0, delta 10, min 2 and max 5 this gives near 0.2 and far 0.5.
        double near = (min - start) / delta;
        double far = (max - start) / delta;
        // A negative delta reaches max first, so the two are swapped.
        if (near > far) {
            double swap = near;
            near = far;
            far = swap;
        }
        range[0] = Math.max(range[0], near);
        range[1] = Math.min(range[1], far);
        return range[0] <= range[1];
    }

    private static Vec3 pointOnLine(Vec3 start, Vec3 delta, double t) {
        return new Vec3(start.x + delta.x * t, start.y + delta.y * t, start.z + delta.z * t);
    }

    private static Optional<WorldRaycastHit> nearest(Optional<WorldRaycastHit> first, Optional<WorldRaycastHit> second) {
        if (first.isEmpty()) {
            return second;
        }
        if (second.isEmpty()) {
            return first;
        }
        // Equal distances return the first argument.
        return first.orElseThrow().distance() <= second.orElseThrow().distance() ? first : second;
    }

    private static Set<UUID> ignoredBodyIds(Level level, Set<BodyId> ignoredBodies) {
        Set<UUID> ids = new HashSet<>();
        for (BodyId bodyId : ignoredBodies) {
            // Null ids, ground bodies and bodies of other dimensions are skipped, since only ids
            // that can match a sub-level in this level are kept.
            if (bodyId == null || bodyId.isGround() || !level.dimension().equals(bodyId.dimension())) {
                continue;
            }
            ids.add(bodyId.id());
        }
        return Set.copyOf(ids);
    }

    private static boolean validDistance(double distance, double rayLength) {
        // Rejects NaN, negative distances and distances beyond the ray length plus
        // HIT_DISTANCE_EPSILON.
        return Double.isFinite(distance)
                && distance >= 0.0
                && distance <= rayLength + HIT_DISTANCE_EPSILON;
    }

    private static double friction(BlockState state) {
        double value = PhysicsBlockPropertyHelper.getFriction(state);
        // Non-finite, zero or negative friction reads as 1.0; values below 1 are lifted into [0.1,
        // 1), so 0.5 becomes 0.55, and values of 1 or more pass through unchanged.
        if (!Double.isFinite(value) || value <= 0.0) {
            return 1.0;
        }
        return value < 1.0 ? 0.1 + value * 0.9 : value;
    }

    private static Vector3d normal(Direction direction) {
        // Unit vector of the hit face, replaced by straight up if it is ever non-finite or
        // zero-length.
        Vector3d normal = new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        if (!normal.isFinite() || normal.lengthSquared() < RAY_EPSILON) {
            normal.set(0.0, 1.0, 0.0);
        }
        return normal.normalize();
    }

    private static Vec3 toVec3(Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    private static Vector3d toVector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    private record BlockTraceHit(BlockHitResult result, BlockState state) {
    }

    private static boolean finite(Vector3dc value) {
        // Null counts as not finite.
        return value != null
                && Double.isFinite(value.x())
                && Double.isFinite(value.y())
                && Double.isFinite(value.z());
    }

    private static boolean contains(BoundingBox3ic bounds, BlockPos pos) {
        // Inclusive block bounds; an inverted box contains no position.
        return bounds.maxX() >= bounds.minX()
                && bounds.maxY() >= bounds.minY()
                && bounds.maxZ() >= bounds.minZ()
                && pos.getX() >= bounds.minX()
                && pos.getX() <= bounds.maxX()
                && pos.getY() >= bounds.minY()
                && pos.getY() <= bounds.maxY()
                && pos.getZ() >= bounds.minZ()
                && pos.getZ() <= bounds.maxZ();
    }

    /**
     * Reads blocks of one sub-level's plot at plot coordinates, treating positions outside the
     * plot bounds or in unloaded chunk holders as air, while block entities and height queries go
     * to the sub-level's level.
     */
    private static final class BodyLocalBlockGetter implements BlockGetter {
        private final LevelPlot plot;
        private final BlockGetter backingLevel;

        private BodyLocalBlockGetter(ServerSubLevel subLevel) {
            this.plot = subLevel.getPlot();
            this.backingLevel = subLevel.getLevel();
        }

        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
            return backingLevel.getBlockEntity(pos);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            if (!SableWorldRaycastBackend.contains(plot.getBoundingBox(), pos)) {
                return Blocks.AIR.defaultBlockState();
            }
            // The world chunk position is converted to the plot's local chunk index before the
            // holder lookup.
            PlotChunkHolder holder = plot.getChunkHolder(plot.toLocal(new ChunkPos(pos)));
            if (holder == null) {
                return Blocks.AIR.defaultBlockState();
            }
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) {
                return Blocks.AIR.defaultBlockState();
            }
            return chunk.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // Fluids come from the block state, so they follow the same air fallback as blocks.
            return getBlockState(pos).getFluidState();
        }

        @Override
        public int getHeight() {
            return backingLevel.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return backingLevel.getMinBuildHeight();
        }
    }
}
