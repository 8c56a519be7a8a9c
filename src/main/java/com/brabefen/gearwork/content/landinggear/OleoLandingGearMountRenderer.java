/*
 * Client renderer for the oleo landing gear mount. With no gear fitted it draws a mount indicator
 * turned to the axle direction; otherwise it draws the upper strut, the lower strut and a single
 * or twin wheel. Each frame it reads fold progress, wheel travel, spin angle and steering from the
 * block entity using partial ticks. It then shifts the whole gear by the anchor offset, swings it
 * about the top-centre fold pivot, and orients each model with a base rotation built from the axle
 * direction.
 */
package com.brabefen.gearwork.content.landinggear;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.gearwork.registry.TracksPartialModels;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class OleoLandingGearMountRenderer extends SafeBlockEntityRenderer<OleoLandingGearMountBlockEntity> {

    /**
     * Fold progress at or above 1 minus this value counts as fully retracted, and the gear is then
     * not drawn at all.
     */
    private static final float RETRACTED_RENDER_EPSILON = 0.001f;
    /**
     * Half a block, subtracted from the wheel travel and again from the wheel's own drop, so the
     * wheel sits further down than the lower strut.
     */
    private static final float DEFAULT_PIVOT_VERTICAL_OFFSET = 0.5f;

    public OleoLandingGearMountRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
            OleoLandingGearMountBlockEntity be,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        if (!be.hasGear()) {
            renderMountIndicator(be, poseStack, buffer, light);
            return;
        }

        BlockState state = be.getBlockState();
        float progress = be.getFoldProgress(partialTicks);
        if (progress >= 1.0f - RETRACTED_RENDER_EPSILON) {
            return;
        }

        Direction axleDirection = be.axleDirection();
        // The spin angle is flipped for positive axle directions and flipped again for the X axis,
        // so EAST and NORTH keep their sign while SOUTH and WEST are negated.
        boolean springFlip = axleDirection.getAxisDirection() == Direction.AxisDirection.NEGATIVE;
        float angle = be.getWheelAngle(partialTicks);
        if (!springFlip) {
            angle *= -1.0f;
        }
        if (axleDirection.getAxis() == Direction.Axis.X) {
            angle *= -1.0f;
        }
        // Example: a travel of 1.5 with a radius of 0.5 gives 1.5 - 0.5 - 0.5 = 0.5, so the lower
        // strut drops 0.5 and the wheel drops 1.0.
        float wheelTravel = be.getWheelTravel(partialTicks) - be.getWheelRadius() - DEFAULT_PIVOT_VERTICAL_OFFSET;

        Vector3f renderOffset = anchorRenderOffset(
                axleDirection,
                be.getPointForwardOffset(),
                be.getPointAxialOffset(),
                be.getPointVerticalOffset()
        );
        // The fold rotates about the top centre of the block.
        Vector3f foldPivot = new Vector3f(0.5f, 1.0f, 0.5f);
        Quaternionf baseTransform = baseTransform(axleDirection);
        Quaternionf foldTransform = foldRotation(be.foldWorldDirection(), progress);

        // The offset and the fold apply to all three parts and are popped at the end so they don't
        // carry into later rendering.
        poseStack.pushPose();
        poseStack.translate(renderOffset.x, renderOffset.y, renderOffset.z);
        applyFoldPose(poseStack, foldTransform, foldPivot);

        SuperByteBuffer strutUpper = CachedBuffers.partial(TracksPartialModels.OLEO_STRUT_UPPER, state);
        strutUpper.center()
                .rotate(baseTransform)
                .uncenter()
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.cutout()));

        SuperByteBuffer strutLower = CachedBuffers.partial(TracksPartialModels.OLEO_STRUT_LOWER, state);
        // Only the lower strut slides with the wheel travel, giving the oleo compression, while
        // the upper strut stays fixed.
        strutLower.center()
                .rotate(baseTransform)
                .translate(0.0f, -wheelTravel, 0.0f)
                .uncenter()
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.cutout()));

        // Both Style values are covered, so the switch needs no default.
        SuperByteBuffer wheel = CachedBuffers.partial(switch(be.oleoWheelStyle()) {
            case SINGLE -> TracksPartialModels.OLEO_WHEEL_SINGLE;
            case TWIN -> TracksPartialModels.OLEO_WHEEL_TWIN;
        }, state);
        float wheelVisualScale = be.getWheelVisualScale();
        // Order matters here: translating before scaling keeps the drop unscaled, steering turns
        // about the model's vertical axis, and the spin about model Z follows the axle because
        // baseTransform maps Z onto it.
        wheel.center()
                .rotate(baseTransform)
                .translate(0.0f, -wheelTravel - DEFAULT_PIVOT_VERTICAL_OFFSET, 0.0f)
                .scale(wheelVisualScale, wheelVisualScale, wheelVisualScale)
                .rotateYDegrees(be.getSteeringDegrees(partialTicks))
                .rotateZDegrees(-angle)
                .uncenter()
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.cutout()));

        poseStack.popPose();
    }

    private static void renderMountIndicator(OleoLandingGearMountBlockEntity be, PoseStack poseStack, MultiBufferSource buffer, int light) {
        // Only horizontal axle directions get a turn; UP and DOWN fall back to 0 degrees.
        float yRotation = switch (be.axleDirection()) {
            case NORTH -> 0.0f;
            case EAST -> 90.0f;
            case SOUTH -> 180.0f;
            case WEST -> 270.0f;
            default -> 0.0f;
        };
        CachedBuffers.partial(TracksPartialModels.TRACK_MOUNT_INDICATOR, be.getBlockState())
                .center()
                .rotateYDegrees(yRotation)
                .uncenter()
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));
    }

    /**
     * Translating to the pivot, rotating, then translating back makes the fold turn about the
     * pivot instead of the block origin.
     */
    private static void applyFoldPose(PoseStack poseStack, Quaternionf foldTransform, Vector3f foldPivot) {
        poseStack.translate(foldPivot.x, foldPivot.y, foldPivot.z);
        poseStack.mulPose(foldTransform);
        poseStack.translate(-foldPivot.x, -foldPivot.y, -foldPivot.z);
    }

    /**
     * The matrix columns map model X to up × axle, Y to up and Z to the axle; for a NORTH axle
     * (0,0,-1), model X becomes (-1,0,0).
     */
    private static Quaternionf baseTransform(Direction axleDirection) {
        Vector3f strutDir = new Vector3f(Direction.DOWN.step()).negate();
        Vector3fc axleDir = axleDirection.step();
        Vector3f crossDir = new Vector3f(strutDir).cross(axleDir);
        return new Quaternionf()
                .setFromNormalized(new Matrix3f(crossDir, strutDir, axleDir))
                .normalize();
    }

    /**
     * Rotates from straight down toward the fold direction by 90 degrees times the clamped
     * progress, about down × foldDirection. Example: NORTH gives axis (1,0,0), and progress 0.5
     * gives 45 degrees. Progress at or below 0, or an UP or DOWN fold direction whose cross
     * product is zero, returns the identity.
     */
    private static Quaternionf foldRotation(Direction foldDirection, float progress) {
        float clamped = Math.max(0.0f, Math.min(1.0f, progress));
        if (clamped <= 0.0f) {
            return new Quaternionf();
        }
        Vector3f down = new Vector3f(0.0f, -1.0f, 0.0f);
        Vector3f target = new Vector3f(foldDirection.step());
        Vector3f axis = down.cross(target, new Vector3f());
        if (axis.lengthSquared() < 1.0e-6f) {
            return new Quaternionf();
        }
        axis.normalize();
        return new Quaternionf().rotationAxis((float) Math.toRadians(90.0f * clamped), axis);
    }

    /**
     * For an X-axis axle the axial offset goes on X and the forward offset on Z; otherwise the two
     * swap.
     */
    private static Vector3f anchorRenderOffset(Direction axleDirection, float forwardOffset, float axialOffset, float verticalOffset) {
        return axleDirection.getAxis() == Direction.Axis.X
                ? new Vector3f(axialOffset, verticalOffset, forwardOffset)
                : new Vector3f(forwardOffset, verticalOffset, axialOffset);
    }

    /**
     * Keeps the gear drawn up to 1024 blocks away.
     */
    @Override
    public int getViewDistance() {
        return 1024;
    }

}
