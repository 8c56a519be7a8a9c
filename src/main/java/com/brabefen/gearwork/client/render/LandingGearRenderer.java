/*
 * Renders landing gear from cached partial models, using transforms built each frame from the
 * block entity's fold progress, wheel travel, steering and wheel spin. Every piece is first
 * centred and turned to face the FACING direction. Each then passes through applyFoldTransform
 * with the same parameters, so all parts swing together. Afterwards each piece gets its own
 * offsets before being uncentred and drawn. Drawing is skipped once the gear is almost fully
 * folded.
 */
package com.brabefen.gearwork.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.render.CachedBufferer;
import com.simibubi.create.foundation.render.SuperByteBuffer;
import com.brabefen.gearwork.client.GearworkPartialModels;
import com.brabefen.gearwork.content.landinggear.LandingGearBlock;
import com.brabefen.gearwork.content.landinggear.LandingGearBlockEntity;

import edn.stratodonut.trackwork.tracks.blocks.WheelBlock;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 起落架渲染：依次绘制支柱上段、支柱下段与车轮，
 * 三者共用同一折叠变换，下段与车轮随悬挂行程平移，车轮另加转向与滚动旋转。
 */
public class LandingGearRenderer implements BlockEntityRenderer<LandingGearBlockEntity> {

    public LandingGearRenderer(BlockEntityRendererProvider.Context context) {

    }

    @Override
    public void m_6922_(LandingGearBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = blockEntity.m_58900_();

        float fold = blockEntity.getFoldProgress(partialTicks);
        // The gear folds through at most 95 degrees, so a fold progress of 0.5 gives 47.5 degrees.
        float foldAngle = 95.0F * fold;
        float deployed = 1.0F - fold;

        float foldSign = blockEntity.getFoldDirectionSign();
        // 配对时绕局部 X 轴折叠，否则绕局部 Z 轴折叠。
        boolean pairedFold = blockEntity.isPairedWheel();

        // With fold progress at 0.98 or more the gear counts as stowed, and no piece is drawn.
        if (deployed <= 0.02F)
            return;

        Direction axleDir = state.m_61143_(LandingGearBlock.FACING);
        float yRot = axleDir.m_122435_();
        Direction.Axis axis = axleDir.m_122434_();
        // On negative-facing gear, the offsets are mirrored instead of the spin angle. This keeps
        // the wheel's spin and its offset consistent on both sides.
        boolean springFlip = axleDir.m_122421_() == Direction.AxisDirection.NEGATIVE;
        // Horizontal offsets are negated along X-facing gear and kept as-is along Z-facing gear
        // when the offset is built below.
        float axisMult = axis == Direction.Axis.X ? 1 : -1;

        float horizontalOffset = blockEntity.getPointHorizontalOffset();
        float axialOffset = blockEntity.getPointAxialOffset();
        float angleForBE = blockEntity.getFreeWheelAngle(partialTicks);
        if (!springFlip) angleForBE *= -1;
        else {
            horizontalOffset *= -1;
            axialOffset *= -1;
        }

        boolean singleWheel = state.m_61143_(WheelBlock.VISUAL_VARIANT) == WheelBlock.VisualVariant.NO_SPRING;
        // 单轮变体的支柱沿 Z 偏移
        float strutOffset = singleWheel ? 0.375F : 0.0F;

        // Example: a travel of 0.8 with a radius of 0.5 gives 0.3. The lower strut then drops 0.3,
        // and the wheel drops 0.8 once its extra 0.5 is added.
        float suspensionBottom = blockEntity.getWheelTravel(partialTicks) - blockEntity.getWheelRadius();

        // 折叠枢轴与折叠角
        float hingeZ = pairedFold ? 0.25f * foldSign : 0;
        float folded = -foldAngle * foldSign;

        // An unpaired gear flips its hinge side and fold angle with the facing direction. For
        // example, foldSign 1 on a negative-facing gear puts the hinge at X = -0.25 and the angle
        // at -foldAngle.
        float unpairedForwardLocalSign = axleDir.m_122421_() == Direction.AxisDirection.POSITIVE ? 1f : -1f;
        float unpairedFoldLocalSign = foldSign * unpairedForwardLocalSign;
        float unpairedHingeX = 0.25f * unpairedFoldLocalSign;
        float unpairedFolded = foldAngle * unpairedFoldLocalSign;

        // oy is 0, so the fold pivot sits at the height of the centred origin.
        float ox = horizontalOffset * -axisMult, oz = axialOffset, oy = 0;

        // 支柱上段
        SuperByteBuffer legRise = CachedBufferer.partial(GearworkPartialModels.OLEO_STRUT_UPPER, state);
        // Centring before the rotation makes every turn and fold happen about the middle of the
        // block. The matching unCentre undoes this at the end.
        legRise
                .centre()
                .rotateY(-yRot);
        applyFoldTransform(legRise, pairedFold, hingeZ, folded, unpairedHingeX, unpairedFolded, ox, oz, oy);
        legRise
                .translate(0, 0, strutOffset)
                .unCentre()
                .light(packedLight)
                .renderInto(poseStack, bufferSource.m_6299_(RenderType.m_110463_()));

        // 支柱下段，随悬挂行程平移
        SuperByteBuffer legTelescope = CachedBufferer.partial(GearworkPartialModels.OLEO_STRUT_LOWER, state);
        legTelescope
                .centre()
                .rotateY(-yRot);
        applyFoldTransform(legTelescope, pairedFold, hingeZ, folded, unpairedHingeX, unpairedFolded, ox, oz, oy);
        legTelescope
                .translate(0, -suspensionBottom, strutOffset)
                .unCentre()
                .light(packedLight)
                .renderInto(poseStack, bufferSource.m_6299_(RenderType.m_110463_()));

        // 车轮：随悬挂行程平移，再施加转向与滚动角
        SuperByteBuffer wheel = CachedBufferer.partial(singleWheel ? GearworkPartialModels.OLEO_WHEEL_SINGLE : GearworkPartialModels.OLEO_WHEEL_TWIN, state);
        wheel
                .centre()
                .rotateY(-yRot);
        applyFoldTransform(wheel, pairedFold, hingeZ, folded, unpairedHingeX, unpairedFolded, ox, oz, oy);
        wheel
                .translate(0, -suspensionBottom - (float) (0.5f), 0)
                .rotateY(blockEntity.getSteeringValue() * 30)
                .rotateZ(-angleForBE)
                .unCentre()
                .light(packedLight)
                .renderInto(poseStack, bufferSource.m_6299_(RenderType.m_110463_()));

    }

    /**
     * 施加根部偏移与折叠变换：
     * 配对时移到枢轴 Z=hingeZ，绕局部 X 轴旋转 folded；
     * 否则移到枢轴 X=unpairedHingeX，绕局部 Z 轴旋转 unpairedFolded。
     */
    private static void applyFoldTransform(SuperByteBuffer ssb, boolean pairedFold, float hingeZ, float folded,
            float unpairedHingeX, float unpairedFolded, float ox, float oz, float oy) {
        // The root offset is applied before the fold, so the hinge moves with the offset gear.
        ssb.translate(ox, 0, oz);
        if (pairedFold) {
            // Moving to the hinge, rotating, then moving back makes the rotation pivot at the
            // hinge rather than at the block centre.
            ssb.translate(0, oy, hingeZ).rotateX(folded).translate(0, -oy, -hingeZ);
        } else {
            ssb.translate(unpairedHingeX, oy, 0).rotateZ(unpairedFolded).translate(-unpairedHingeX, -oy, 0);
        }
    }

    @Override
    public int m_142163_() {
        // Lets the gear render from up to 1024 blocks away.
        return 1024;
    }
}
