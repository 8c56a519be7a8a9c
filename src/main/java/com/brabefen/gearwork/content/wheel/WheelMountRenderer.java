/*
 * Client renderer that draws a mounted tire and its suspension. renderSafe reads the axle facing,
 * offsets, travel, spin and steering from the block entity and normalises their signs by axle axis
 * and direction. It then draws the optional lower rib and the optional upper rib with spring, and
 * finally the wheel model chosen by size. The ribs and the spring coil derive their tilt from the
 * same rib angle atan((wheelTravel + 0.3) / 1.1), so they stay aligned as the wheel moves.
 */
package com.brabefen.gearwork.content.wheel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.gearwork.registry.TracksPartialModels;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.function.BiConsumer;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class WheelMountRenderer extends SafeBlockEntityRenderer<WheelMountBlockEntity> {
    public WheelMountRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
        WheelMountBlockEntity be,
        float partialTicks,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int light,
        int overlay
    ) {
        // Without a tire nothing is drawn, including the ribs and spring.
        if (!be.hasTire()) return;

        BlockState state = be.getBlockState();
        Direction axleDirection = be.axleDirection();
        float yRot = axleDirection.toYRot();
        // X-axis axles use +1 and Z-axis axles use -1. The horizontal offset is multiplied by this
        // value wherever it is applied.
        float axisMult = axleDirection.getAxis() == Direction.Axis.X ? 1f : -1f;
        float horizontalOffset = be.getPointHorizontalOffset();
        float axialOffset = be.getPointAxialOffset();
        float verticalOffset = be.getPointVerticalOffset();
        boolean springFlip = axleDirection.getAxisDirection() == Direction.AxisDirection.NEGATIVE;

        float angle = be.getWheelAngle(partialTicks);
        // For EAST the angle is negated twice and ends unchanged, and for SOUTH it is negated
        // once. For WEST the offsets are flipped and the angle is negated once. For NORTH the
        // offsets are flipped and the angle is left as is.
        if (!springFlip) {
            angle *= -1f;
        } else {
            horizontalOffset *= -1f;
            axialOffset *= -1f;
        }
        if (axleDirection.getAxis() == Direction.Axis.X)
            angle *= -1f;

        float radius = be.getWheelRadius();
        // Travel is measured relative to the wheel radius plus half a block. For example, a travel
        // of 1.5 with radius 1 gives 0.
        float wheelTravel = be.getWheelTravel(partialTicks) - radius - .5f;
        // This is a circle of radius 1.5. The squared travel is capped at 1, so the root's
        // argument stays at or above 1.25. A travel of 0 gives a tuck of -axialOffset, and
        // |travel| ≥ 1 gives about -0.382 - axialOffset.
        double wheelTuck = Math.sqrt(2.25 - Math.min(1, wheelTravel * wheelTravel)) - 1.5 - axialOffset;

        if (be.renderLowerRib()) {
            SuperByteBuffer wheelRib = CachedBuffers.partial(TracksPartialModels.SIMPLE_WHEEL_RIB, state);
            ribTransform(wheelRib, yRot, wheelTravel, poseStack, buffer, light,
                new Vec3(horizontalOffset * -axisMult, 0, axialOffset), verticalOffset);
        }

        if (be.renderSpring()) {
            SuperByteBuffer ribUpper = CachedBuffers.partial(TracksPartialModels.SIMPLE_WHEEL_RIB_UPPER, state);
            ribTransform(ribUpper, yRot, wheelTravel, poseStack, buffer, light,
                new Vec3(horizontalOffset * -axisMult, -0.5625, axialOffset), verticalOffset);
            renderSpring(state, yRot, wheelTravel, horizontalOffset, axialOffset, verticalOffset,
                axisMult, springFlip, poseStack, buffer, light);
        }

        // The switch expression must cover every VisualModel constant, so adding a constant
        // requires a new case here.
        PartialModel wheelModel = switch (be.wheelVisualModel()) {
            case SMALL -> TracksPartialModels.SMALL_SIMPLE_WHEEL;
            case MEDIUM -> TracksPartialModels.MED_SIMPLE_WHEEL;
            case STANDARD -> TracksPartialModels.SIMPLE_WHEEL;
            case LARGE -> TracksPartialModels.LARGE_SIMPLE_WHEEL;
        };

        SuperByteBuffer wheels = CachedBuffers.partial(wheelModel, state);
        float wheelVisualScale = be.getWheelVisualScale();
        // Scaling comes after the translate, so offsets are not scaled. Steering and spin are
        // applied after scaling, about the model's centre.
        wheels.center()
            .rotateYDegrees(-yRot)
            .translate(horizontalOffset * -axisMult, -wheelTravel - 0.5 + verticalOffset, -wheelTuck)
            .scale(wheelVisualScale, wheelVisualScale, wheelVisualScale)
            .rotateYDegrees(be.getSteeringDegrees(partialTicks))
            .rotateZDegrees(-angle)
            .uncenter()
            .light(light)
            .renderInto(poseStack, buffer.getBuffer(RenderType.cutout()));
    }

    private static void renderSpring(
        BlockState state,
        float yRot,
        float wheelTravel,
        float horizontalOffset,
        float axialOffset,
        float verticalOffset,
        float axisMult,
        boolean springFlip,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int light
    ) {
        // The three translations move the model to a pivot, rotate it about X, and move it back.
        // At angle 0 they net to (0, 0, 0.375).
        BiConsumer<SuperByteBuffer, Float> springTransform = (spring, angle) ->
            spring.translate(0.0, .875, .375)
                .translate(0.0, -.4375, .75)
                .rotateXDegrees(angle)
                .translate(0.0, -.4375, -.75);

        float springBaseLength = 0.25f;
        float springEndPointLength = 0.75f;
        // The diagonal is sqrt(0.5625 + 0.0625) ≈ 0.7906, and atan(0.25) ≈ 0.2450 rad, so the
        // spring offset is about 1.3258 rad.
        double diagonalLength = Math.sqrt(springEndPointLength * springEndPointLength + springBaseLength * springBaseLength);
        double diagonalRibOffset = -Math.atan(springBaseLength);
        double diagonalSpringOffset = Math.PI * .5 - Math.abs(diagonalRibOffset);
        double ribAngle = Math.atan((wheelTravel + .3f) / 1.1f);
        // The law of cosines gives the coil length. At wheelTravel 0 the rib angle is about
        // 0.2662, the included angle is about 2.082 rad, and scaleLength is about 1.33.
        double scaleLength = Math.sqrt(
            springEndPointLength * springEndPointLength
                + diagonalLength * diagonalLength
                - 2 * springEndPointLength * diagonalLength * Math.cos(Math.PI * .5 + ribAngle - diagonalRibOffset)
        );
        // The law of sines gives the coil tilt. At wheelTravel 0 this is asin(0.75·0.8715/1.33) ≈
        // 0.514, and adding 1.3258 and subtracting π/2 gives about 0.269 rad, or 15.4°.
        float springAngle = (float) Math.toDegrees(Math.asin(springEndPointLength * Math.sin(Math.PI * .5 + ribAngle - diagonalRibOffset) / scaleLength) + diagonalSpringOffset - Math.PI * .5);

        SuperByteBuffer springBase = CachedBuffers.partial(TracksPartialModels.SIMPLE_WHEEL_SPRING_BASE, state);
        springBase.center().rotateYDegrees(-yRot);
        springTransform.accept(springBase, 0f);
        // Negative-direction axles shift the spring parts 0.75 along the rotated X axis.
        springBase.translate((springFlip ? 0.75 : 0.0) + horizontalOffset * -axisMult, verticalOffset, axialOffset)
            .uncenter()
            .light(light)
            .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));

        SuperByteBuffer springCoil = CachedBuffers.partial(TracksPartialModels.SIMPLE_WHEEL_SPRING_COIL, state);
        springCoil.center().rotateYDegrees(-yRot);
        springTransform.accept(springCoil, springAngle);
        // Scaling between +0.4375 and -0.4375 stretches the coil about that height. A length of
        // 1.3125 leaves it unscaled, so at wheelTravel 0 the stretch is about 1.013.
        springCoil.translate((springFlip ? 0.75 : 0.0) + horizontalOffset * -axisMult, .4375 + verticalOffset, axialOffset)
            .scale(1f, (float) scaleLength / 1.3125f, 1f)
            .translate(0.0, -.4375, 0.0)
            .uncenter()
            .light(light)
            .renderInto(poseStack, buffer.getBuffer(RenderType.cutout()));
    }

    /**
     * Each rib is tilted about X around the point at y = -0.5 - offset.y, z = 1.5 + offset.z. At
     * zero tilt the translations net to (offset.x, 0, 0.125 + offset.z).
     */
    private static void ribTransform(
        SuperByteBuffer rib,
        float yRot,
        float wheelTravel,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int light,
        Vec3 offset,
        float verticalOffset
    ) {
        rib.center()
            .rotateYDegrees(-yRot)
            .translate(0.0, verticalOffset, 0.0)
            .translate(offset.x, -.5 - offset.y, 1.5 + offset.z)
            .rotateXDegrees((float) -Math.toDegrees(Math.atan((wheelTravel + .3f) / 1.1f)))
            .translate(0.0, .5 + offset.y, -1.375)
            .uncenter()
            .light(light)
            .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));
    }

    @Override
    public int getViewDistance() {
        // A large view distance keeps the wheel drawn when the camera is far from the block.
        return 1024;
    }
}
