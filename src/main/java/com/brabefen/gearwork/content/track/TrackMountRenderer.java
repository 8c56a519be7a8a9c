/*
 * Draws a track mount block entity on the client. With no track fitted it draws only a mount
 * indicator yawed to the axle's facing. Otherwise it picks a cog or wheel model from the track
 * role and visual tier, yaws it to the axle axis and shifts it by the mount's offsets. It then
 * spins the model by the interpolated track angle and hands off to TrackBeltRenderer to draw the
 * belt.
 */
package com.brabefen.gearwork.content.track;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.gearwork.registry.TracksPartialModels;
import com.brabefen.gearwork.track.model.TrackRole;
import com.brabefen.gearwork.track.model.TrackVisualTier;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class TrackMountRenderer extends SafeBlockEntityRenderer<TrackMountBlockEntity> {
    public TrackMountRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(TrackMountBlockEntity be, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        // An empty mount shows only the indicator, and the belt renderer is never reached.
        if (!be.hasTrack()) {
            renderMountIndicator(be, poseStack, buffer, light);
            return;
        }

        BlockState state = be.getBlockState();
        Direction axleDirection = be.axleDirection();
        Direction.Axis trackAxis = axleDirection.getAxis();
        // The model faces the X axis by default, so a Z axle needs a 90 degree turn.
        float trackYRot = trackAxis == Direction.Axis.X ? 0f : 90f;
        float forwardOffset = be.getPointForwardOffset();
        float axialOffset = signedAxialOffset(be);
        float verticalOffset = be.getPointVerticalOffset();

        float angle = be.getTrackAngle(partialTicks);
        // Negating the angle for X axles keeps the spin direction consistent with the 90 degree
        // yaw that Z axles get.
        if (trackAxis == Direction.Axis.X)
            angle *= -1;

        PartialModel model = model(be.trackRole(), be.trackVisualTier());
        // Without a model, both the wheel and the belt are skipped for this frame.
        if (model == null) {
            return;
        }

        SuperByteBuffer trackWheel = CachedBuffers.partial(model, state);
        trackWheel.center()
                .rotateYDegrees(trackYRot);

        if (be.trackRole() == TrackRole.SUSPENSION) {
            // Downward travel is only the part of the travel beyond the radius, and it is never
            // negative. For example, travel 0.8 with radius 0.5 drops the wheel by 0.3, while
            // travel 0.4 drops it by 0.
            float downwardTravel = Math.max(0f, be.getTrackTravel(partialTicks) - be.getTrackRadius());
            // The suspension wheel is first raised to its radius above the block's half height,
            // then lowered by its travel and pushed forward.
            trackWheel.translate(axialOffset, be.getTrackRadius() - .5f + verticalOffset, 0)
                    .translate(0, -downwardTravel, forwardOffset);
        } else {
            trackWheel.translate(axialOffset, verticalOffset, forwardOffset);
        }

        // The spin is applied before the 0.5625 lift and before uncentering. This way the wheel
        // turns about its own offset centre, not about the block corner.
        trackWheel
                .rotateXDegrees(-angle)
                .translate(0, .5f + .0625f, 0)
                .uncenter()
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));

        // The belt is drawn after the wheel, using the same pose stack, buffer source and light.
        TrackBeltRenderer.renderBelt(be, partialTicks, poseStack, buffer, light);
    }

    private static void renderMountIndicator(TrackMountBlockEntity be, PoseStack poseStack, MultiBufferSource buffer, int light) {
        // UP, DOWN and any other direction fall back to no yaw.
        float yRotation = switch (be.axleDirection()) {
            case NORTH -> 0f;
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };

        CachedBuffers.partial(TracksPartialModels.TRACK_MOUNT_INDICATOR, be.getBlockState())
                .center()
                .rotateYDegrees(yRotation)
                .uncenter()
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));
    }

    static float signedAxialOffset(TrackMountBlockEntity be) {
        // The configured axial offset points the way the axle faces, as the physics anchor does.
        // After the yaw, model x is east for an X axle and north for a Z axle, so e.g. 0.25 becomes
        // -0.25 for axles facing west or south.
        float sign = be.axleDirection() == Direction.EAST || be.axleDirection() == Direction.NORTH ? 1f : -1f;
        return be.getPointAxialOffset() * sign;
    }

    /**
     * Each role has one model per tier: drive mounts use cogs and suspension mounts use wheels.
     */
    private static PartialModel model(TrackRole role, TrackVisualTier tier) {
        return switch (role) {
            case DRIVE -> switch (tier) {
                case STANDARD -> TracksPartialModels.TRACK_COGS;
                case MEDIUM -> TracksPartialModels.MED_TRACK_COGS;
                case LARGE -> TracksPartialModels.LARGE_TRACK_COGS;
            };
            case SUSPENSION -> switch (tier) {
                case STANDARD -> TracksPartialModels.TRACK_WHEELS;
                case MEDIUM -> TracksPartialModels.MED_TRACK_WHEELS;
                case LARGE -> TracksPartialModels.LARGE_TRACK_WHEELS;
            };
        };
    }

    @Override
    public int getViewDistance() {
        // A view distance of 1024 keeps the mounts drawn far beyond the renderer's default range.
        return 1024;
    }
}
