package com.brabefen.gearwork.content.track;

import com.brabefen.gearwork.registry.TracksPartialModels;
import com.brabefen.gearwork.registry.TracksSpriteShifts;
import com.brabefen.gearwork.track.model.TrackRole;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Draws the belt of a track run. Coordinates are those of the track model after the mount
 * renderer's yaw: x along the axle, z along the run, origin at the block centre. Each mount
 * draws the straight links above and below its wheel up to the next mount of its run, and the
 * wrapped links round its wheel where the run ends.
 */
final class TrackBeltRenderer {
    private TrackBeltRenderer() {
    }

    /**
     * Draws nothing while the block entity has no level.
     */
    static void renderBelt(TrackMountBlockEntity be, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light) {
        Level level = be.getLevel();
        if (level == null) {
            return;
        }
        // Same run order as the block entity's run scan: south for an X axle, east for a Z axle,
        // which is +z of the model after the mount renderer's yaw.
        Direction runDirection = be.axleDirection().getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        // The model is yawed 0 degrees for an X axle and 90 degrees for a Z axle.
        float trackYRot = be.axleDirection().getAxis() == Direction.Axis.X ? 0f : 90f;
        // The texture moves one belt length per block travelled.
        float scroll = (float) Mth.frac((level.getGameTime() + partialTicks) / 20.0 * be.getVisualTrackSurfaceSpeed());
        VertexConsumer consumer = buffer.getBuffer(RenderType.solid());
        Vector3f axle = axlePoint(be, partialTicks);

        TrackMountBlockEntity next = runPeer(be, level, runDirection);
        if (next != null) {
            // The peer's axle point is in its own block's frame; the peer sits one block along +z,
            // so adding 1 on z moves it into this block's frame.
            Vector3f nextAxle = axlePoint(next, partialTicks).add(0f, 0f, 1f);
            // Side -1 is the bottom run and +1 the top; each end is offset by its own wheel's
            // radius, so a belt between wheels of different sizes slopes.
            for (int side = -1; side <= 1; side += 2) {
                Vector3f from = new Vector3f(axle).add(0f, side * be.getTrackRadius(), 0f);
                Vector3f to = new Vector3f(nextAxle).add(0f, side * next.getTrackRadius(), 0f);
                // The span's length stretches the link along z, and its pitch comes from
                // atan2(span.y, span.z). Example: a span of (0, 0, 1) gives no tilt and a length
                // of 1.
                Vector3f span = new Vector3f(to).sub(from);
                Vector3f middle = new Vector3f(from).add(to).mul(0.5f);
                // The bottom of the belt runs the opposite way to the top.
                link(be, TracksPartialModels.TRACK_LINK, trackYRot, middle, 0f, side * scroll, light)
                        .rotateXDegrees((float) -Math.toDegrees(Math.atan2(span.y, span.z)))
                        .scale(be.getTrackVisualScale(), be.getTrackVisualScale(), span.length())
                        .uncenter()
                        .renderInto(poseStack, consumer);
            }
        } else {
            // No peer ahead, so this end of the run wraps round the wheel at yaw 0.
            renderWrap(be, trackYRot, axle, 0f, scroll, poseStack, consumer, light);
        }
        // No peer behind, so the other end wraps too, turned 180 degrees.
        if (runPeer(be, level, runDirection.getOpposite()) == null) {
            renderWrap(be, trackYRot, axle, 180f, scroll, poseStack, consumer, light);
        }
    }

    private static void renderWrap(TrackMountBlockEntity be, float trackYRot, Vector3f axle, float endYRot, float scroll,
                                   PoseStack poseStack, VertexConsumer consumer, int light) {
        // A wrapped link is scaled evenly and never stretched.
        link(be, TracksPartialModels.WRAPPED_TRACK_LINK, trackYRot, axle, endYRot, scroll, light)
                .scale(be.getTrackVisualScale(), be.getTrackVisualScale(), be.getTrackVisualScale())
                .uncenter()
                .renderInto(poseStack, consumer);
    }

    private static SuperByteBuffer link(TrackMountBlockEntity be, PartialModel model, float trackYRot, Vector3f at,
                                        float endYRot, float scroll, int light) {
        // The order matters: the translation happens in the track's yawed frame, and the end yaw
        // turns the link about the point it has just been moved to.
        return CachedBuffers.partial(model, be.getBlockState())
                .center()
                .rotateYDegrees(trackYRot)
                .translate(at.x, at.y, at.z)
                .rotateYDegrees(endYRot)
                .shiftUVScrolling(TracksSpriteShifts.BELT, scroll)
                .light(light);
    }

    /**
     * Where the mount renderer puts the wheel's axle: the axial offset signed as it signs it, and
     * suspension wheels hanging by their travel beyond the radius.
     */
    private static Vector3f axlePoint(TrackMountBlockEntity be, float partialTicks) {
        float height = be.getPointVerticalOffset();
        if (be.trackRole() == TrackRole.SUSPENSION) {
            // A suspension wheel's height gains radius - 0.5, less any travel beyond the radius.
            // Example: radius 0.75 and travel 1.0 give 0.75 - 0.5 - 0.25 = 0.
            height += be.getTrackRadius() - .5f - Math.max(0f, be.getTrackTravel(partialTicks) - be.getTrackRadius());
        }
        return new Vector3f(TrackMountRenderer.signedAxialOffset(be), height, be.getPointForwardOffset());
    }

    /**
     * The neighbour on that side when it is a mount with a track on the same axle axis; the
     * client has no body ids, so adjacency decides.
     */
    private static TrackMountBlockEntity runPeer(TrackMountBlockEntity be, Level level, Direction direction) {
        // A neighbour with no track or with a different axle axis breaks the run, so this end gets
        // a wrap.
        return level.getBlockEntity(be.getBlockPos().relative(direction)) instanceof TrackMountBlockEntity peer
                && peer.hasTrack()
                && peer.axleDirection().getAxis() == be.axleDirection().getAxis() ? peer : null;
    }
}
