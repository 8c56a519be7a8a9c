/*
 * Draws a steerable small wheel with its suspension rib and, for variants that have one, a spring,
 * posed each frame from the block entity's travel, offsets and steering. renderSafe takes a yaw
 * and sign flips from the facing, then feeds one travel value to both ribTransform and the spring
 * geometry so the rib tilt and spring length agree. The spin comes from getAngleForBE, which
 * returns either the entity's free-wheel angle or a time-driven angle.
 */
package com.brabefen.gearwork.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.foundation.render.CachedBufferer;
import com.simibubi.create.foundation.render.SuperByteBuffer;
import com.simibubi.create.foundation.utility.AnimationTickHolder;
import com.brabefen.gearwork.client.GearworkPartialModels;
import com.brabefen.gearwork.content.wheel.SmallSimpleWheelBlockEntity;

import edn.stratodonut.trackwork.TrackworkConfigs;
import edn.stratodonut.trackwork.tracks.blocks.WheelBlock;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SmallSimpleWheelRenderer extends KineticBlockEntityRenderer<SmallSimpleWheelBlockEntity> {
    public SmallSimpleWheelRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(SmallSimpleWheelBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        BlockState blockState = be.m_58900_();
        Direction.Axis shaftDirection = getRotationAxisOf(be);
        BlockPos pos = be.m_58899_();
        float rotation = getAngleForBE(be, pos, shaftDirection, partialTicks);
        Direction trackAxis = blockState.m_61143_(HorizontalKineticBlock.HORIZONTAL_FACING);
        // axisRatio is 1 for an X-aligned facing and -1 otherwise; each sideways offset below is
        // multiplied by -axisRatio, so an offset of 0.2 becomes -0.2 on X and 0.2 on Z.
        float axisRatio = trackAxis.m_122434_() == Direction.Axis.X ? 1 : -1;
        float horizontalOffset = be.getPointHorizontalOffset();
        float axialOffset = be.getPointAxialOffset();
        boolean flipped = trackAxis.m_122421_() == Direction.AxisDirection.NEGATIVE;

        // Positive facings negate the spin; negative facings keep the spin but mirror both offsets
        // instead.
        if(!flipped) rotation = -rotation;
        else {
            horizontalOffset = -horizontalOffset;
            axialOffset = -axialOffset;
        }

        float yRot = trackAxis.m_122435_();
        float travel = be.getWheelTravel(partialTicks) - be.getWheelRadius();

        // rib

        double springEndpointHeight = Math.sqrt(2.25d - Math.min(1, travel * travel)) - 1.5 - axialOffset;

        var ribUndercutting = CachedBufferer.partial(GearworkPartialModels.SIMPLE_WHEEL_RIB, blockState);
        ribTransform(ribUndercutting, yRot, travel, ms, buffer, light, new Vec3(horizontalOffset * -axisRatio, 0, axialOffset));

        // upper rib and spring

        if(blockState.m_61138_(WheelBlock.VISUAL_VARIANT) && blockState.m_61143_(WheelBlock.VISUAL_VARIANT) != WheelBlock.VisualVariant.NO_SPRING) {
            var ribOverhanging = CachedBufferer.partial(GearworkPartialModels.SIMPLE_WHEEL_RIB_UPPER, blockState);
            ribTransform(ribOverhanging, yRot, travel, ms, buffer, light, new Vec3(horizontalOffset * -axisRatio, -9f/16, axialOffset));
            // The rotateX sits between a move to a point and the move back, so the angle turns the
            // part about that point rather than the origin.
            BiConsumer<SuperByteBuffer, Float> springTransform = (springPart, angle) -> {
                springPart
                        .translate(0d, 7f/8, 6f/16)
                        .translate(0d, -7f/16, 12f/16)
                        .rotateX(angle)
                        .translate(0d, -7f/16, -12f/16);
            };

            // spring length and tilt from the triangle between the fixed mount, the rib pivot and the rib's spring point

            float fixedSpringPoint = (float)(4 / 2f) / 8;
            float movingSpringPoint = (float)(12 / 2f) / 8;

            double alongRib = Math.sqrt(movingSpringPoint * movingSpringPoint + fixedSpringPoint * fixedSpringPoint);
            double theta2 = -Math.atan(fixedSpringPoint);

            double alpha = Math.PI / 2 - Math.abs(theta2);

            float betaOffset = 0.3f;
            float betaUpper = 1.1f;
            // beta uses the same 0.3 and 1.1 as the tilt in ribTransform, so the spring follows
            // the rib; at travel 0 it is atan(0.3/1.1), about 0.27 rad.
            double beta = Math.atan((travel + betaOffset) / betaUpper);

            // The law of cosines gives the mount-to-spring distance, and the law of sines on the
            // same triangle gives the coil's tilt, converted to degrees.
            double lFromMountToSpring = Math.sqrt(movingSpringPoint * movingSpringPoint + alongRib * alongRib - 2.0f * movingSpringPoint * alongRib * Math.cos(Math.PI/2 + beta - theta2));
            float angleAlongRib = (float)Math.toDegrees(Math.asin(movingSpringPoint * Math.sin(Math.PI/2 + beta - theta2) / lFromMountToSpring) + alpha - Math.PI/2);

            var springBase = CachedBufferer.partial(GearworkPartialModels.SIMPLE_WHEEL_SPRING_BASE, blockState);
            springBase
                    .centre()
                    .rotateY(-yRot);
            springTransform.accept(springBase, 0f);
            springBase.translate((flipped ? 12f/16 : 0f) + horizontalOffset * -axisRatio, 0, axialOffset)
                    .unCentre();
            springBase.light(light).renderInto(ms, buffer.m_6299_(RenderType.m_110451_()));

            var spring = CachedBufferer.partial(GearworkPartialModels.SIMPLE_WHEEL_SPRING_COIL, blockState);
            spring
                    .centre()
                    .rotateY(-yRot);
            springTransform.accept(spring, angleAlongRib);
            spring.translate((flipped ? 12f/16 : 0f) + horizontalOffset * -axisRatio, 7f/16, axialOffset)
                    .scale(1, (float)lFromMountToSpring / (21f/16), 1)
                    .translate(0d, -7f/16, 0d)
                    .unCentre();
            spring.light(light).renderInto(ms, buffer.m_6299_(RenderType.m_110463_()));
        }

        // wheel

        SuperByteBuffer wheel = CachedBufferer.partial(GearworkPartialModels.SMALL_SIMPLE_WHEEL, blockState);
        // Steering is scaled by 30 into degrees, so a value of 0.5 yaws the wheel 15 degrees.
        float elementAngle = be.getSteeringValue() * 30;

        // Order matters: yaw to the facing, shift by travel and springEndpointHeight, steer, then
        // spin about Z, so the spin stays about the steered axle.
        wheel
                .centre()
                .rotateY(-yRot)
                .translate(horizontalOffset * -axisRatio, -travel - 0.5, -springEndpointHeight)
                .rotateY(elementAngle)
                .rotateZ(-rotation)
                .unCentre();


        wheel.light(light).renderInto(ms, buffer.m_6299_(RenderType.m_110463_()));
    }

    /**
     * Tilts the rib by -atan((travel + 0.3) / 1.1) in degrees about a pivot set by offset, then
     * undoes the y part of that offset.
     */
    public static void ribTransform(SuperByteBuffer rib, float yRot, float travel, PoseStack ms, MultiBufferSource buffer, int light, Vec3 offset) {
        rib.centre()
                .rotateY(-yRot)
                .translate(offset.f_82479_, -8f/16 - offset.f_82480_, 24f/16 + offset.f_82481_)
                .rotateX((float)-Math.toDegrees(Math.atan((travel + 0.3f) / 1.1f)))
                .translate(0d, 8f/16 + offset.f_82480_, -22f/16)
                .unCentre();

        rib.light(light).renderInto(ms, buffer.m_6299_(RenderType.m_110451_()));
    }

    public static float getAngleForBE(SmallSimpleWheelBlockEntity be, BlockPos pos, Direction.Axis axis, float partialTicks) {
        // Otherwise the angle is render time times wheel speed times 0.3 plus a per-position
        // offset: time 100, speed 16, offset 0 gives 480 % 360 = 120; negative results stay
        // negative because Java's % keeps the sign.
        if(be.isFreespin)
            return be.getFreeWheelAngle(partialTicks);
        float time = AnimationTickHolder.getRenderTime(be.m_58904_());
        float offset = getRotationOffsetForPosition(be, pos, axis);
        float angle = (time * be.getWheelSpeed() * 3/10f + offset) % 360;
        return angle;
    }

    @Override
    protected BlockState getRenderedBlockState(SmallSimpleWheelBlockEntity be) {
        // The base renderer gets a shaft along the wheel's rotation axis instead of the wheel
        // block's own state.
        return shaft(getRotationAxisOf(be));
    }

    /**
     * Reads trackRenderDist from the Trackwork client config and unboxes it.
     */
    public int m_142163_() {
        return (Integer) TrackworkConfigs.client().trackRenderDist.get();
    }

}
