/*
 * Draws an arresting cable as a chain-textured rope from the block entity to its paired position.
 * When a hook has been captured, the rope bends through the hook point. Each straight stretch
 * becomes four crossed, double-sided ribbons around the line between its ends. renderChainSegment
 * picks the ribbon offsets, renderRibbon tiles each ribbon into short quads, and addQuad and
 * addVertex emit the vertices into one atlas-textured buffer shared across the whole rope.
 */
package com.brabefen.gearwork.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brabefen.gearwork.content.arresting.ArrestingCableBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class ArrestingCableRenderer implements BlockEntityRenderer<ArrestingCableBlockEntity> {
    private static final ResourceLocation CHAIN_SPRITE = new ResourceLocation("minecraft", "block/chain");
    /**
     * Half of the rope's visible thickness in blocks, so each ribbon is 0.1875 blocks wide.
     */
    private static final double CHAIN_HALF_WIDTH = 0.09375;
    /**
     * Longest piece of rope that receives one full copy of the chain sprite, so the texture
     * repeats instead of stretching.
     */
    private static final double TEXTURE_TILE_LENGTH = 0.5;

    public ArrestingCableRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(
            ArrestingCableBlockEntity be,
            float partialTicks,
            @NotNull PoseStack poseStack,
            @NotNull MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        if (!be.shouldRenderRope()) {
            return;
        }

        // A rope with no pair has no far end, so nothing is drawn.
        BlockPos pairPos = be.getPairPos();
        if (pairPos == null) {
            return;
        }

        // Resolves the vanilla chain sprite from the block atlas; its UV bounds are later mapped
        // onto every quad.
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(CHAIN_SPRITE);
        VertexConsumer chainBuffer = buffer.m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();

        // Both ends are converted through the same helper, so all rope vertices share the block
        // entity's own render origin and the current pose.
        Vec3 start = be.getRenderRelativeToSelf(be.m_58899_());
        Vec3 end = be.getRenderRelativeToSelf(pairPos);
        BlockPos hookPos = be.getCapturedHookPos();
        if (hookPos != null) {
            // 已钩住时，绳索分为两段：起点到钩点、钩点到终点。
            Vec3 hook = be.getRenderRelativeToSelf(hookPos);
            renderChainSegment(chainBuffer, pose, normal, sprite, start, hook, packedLight, packedOverlay);
            renderChainSegment(chainBuffer, pose, normal, sprite, hook, end, packedLight, packedOverlay);
            return;
        }
        renderChainSegment(chainBuffer, pose, normal, sprite, start, end, packedLight, packedOverlay);
    }

    private static void renderChainSegment(
            VertexConsumer vertexConsumer,
            Matrix4f pose,
            Matrix3f normalMatrix,
            TextureAtlasSprite sprite,
            Vec3 from,
            Vec3 to,
            int packedLight,
            int packedOverlay
    ) {
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        // Coincident ends give no direction to normalise, so a zero-length stretch is skipped.
        if (length <= 1.0E-6) return;

        Vec3 direction = delta.m_82490_(1.0 / length);
        // Crossing the direction with straight up gives a perpendicular unless the rope is nearly
        // vertical (|y| ≥ 0.95). In that case the X axis is used, so the cross product stays well
        // away from zero.
        Vec3 axis = Math.abs(direction.f_82480_) < 0.95 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        // Worked example: for direction (1,0,0) the helper is (0,1,0), which gives sideA
        // (0,0,0.09375) and then sideB (0,-0.09375,0).
        Vec3 sideA = direction.m_82537_(axis);
        if (sideA.m_82556_() <= 1.0E-8) return;
        sideA = sideA.m_82541_().m_82490_(CHAIN_HALF_WIDTH);
        // sideB is perpendicular to both the direction and sideA. The sum and difference of sideA
        // and sideB, renormalised, are the two diagonals halfway between them.
        Vec3 sideB = direction.m_82537_(sideA).m_82541_().m_82490_(CHAIN_HALF_WIDTH);
        Vec3 sideC = sideA.m_82549_(sideB).m_82541_().m_82490_(CHAIN_HALF_WIDTH);
        Vec3 sideD = sideA.m_82546_(sideB).m_82541_().m_82490_(CHAIN_HALF_WIDTH);

        // Four ribbons around the segment axis, each rotated by 45 degrees.
        renderRibbon(vertexConsumer, pose, normalMatrix, sprite, from, to, sideA, length, packedLight, packedOverlay);
        renderRibbon(vertexConsumer, pose, normalMatrix, sprite, from, to, sideB, length, packedLight, packedOverlay);
        renderRibbon(vertexConsumer, pose, normalMatrix, sprite, from, to, sideC, length, packedLight, packedOverlay);
        renderRibbon(vertexConsumer, pose, normalMatrix, sprite, from, to, sideD, length, packedLight, packedOverlay);
    }

    private static void renderRibbon(
            VertexConsumer vertexConsumer,
            Matrix4f pose,
            Matrix3f normalMatrix,
            TextureAtlasSprite sprite,
            Vec3 from,
            Vec3 to,
            Vec3 offset,
            double length,
            int packedLight,
            int packedOverlay
    ) {
        Vec3 direction = to.m_82546_(from).m_82541_();
        // The ribbon lies in the plane spanned by its offset and the rope direction. Their cross
        // product is the face normal used for lighting.
        Vec3 normal = offset.m_82541_().m_82537_(direction).m_82541_();
        if (normal.m_82556_() <= 1.0E-8) return;

        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        // Splits the ribbon into ceil(length / 0.5) pieces, with at least one. For example, a
        // length of 3.2 gives 7 pieces of about 0.457 blocks, each showing the whole sprite.
        int segmentCount = Math.max(1, (int) Math.ceil(length / TEXTURE_TILE_LENGTH));
        for (int i = 0; i < segmentCount; i++) {
            double startT = (double) i / segmentCount;
            double endT = (double) (i + 1) / segmentCount;
            Vec3 segFrom = from.m_165921_(to, startT);
            Vec3 segTo = from.m_165921_(to, endT);

            // The corners run across the start of the piece and then back across its end. This
            // gives a consistent winding for the front face.
            Vec3 p1 = segFrom.m_82549_(offset);
            Vec3 p2 = segFrom.m_82546_(offset);
            Vec3 p3 = segTo.m_82546_(offset);
            Vec3 p4 = segTo.m_82549_(offset);

            Vec3 backNormal = normal.m_82490_(-1.0);
            addQuad(vertexConsumer, pose, normalMatrix, p1, p2, p3, p4, normal, u0, u1, v0, v1, packedLight, packedOverlay);
            // The same corners in reverse order with the flipped normal form the back face, so the
            // ribbon is visible and lit from both sides.
            addQuad(vertexConsumer, pose, normalMatrix, p4, p3, p2, p1, backNormal, u0, u1, v0, v1, packedLight, packedOverlay);
        }
    }

    private static void addQuad(
            VertexConsumer vertexConsumer,
            Matrix4f pose,
            Matrix3f normalMatrix,
            Vec3 p1,
            Vec3 p2,
            Vec3 p3,
            Vec3 p4,
            Vec3 normal,
            float u0,
            float u1,
            float v0,
            float v1,
            int packedLight,
            int packedOverlay
    ) {
        float nx = (float) normal.f_82479_;
        float ny = (float) normal.f_82480_;
        float nz = (float) normal.f_82481_;

        // U runs across the ribbon width and V runs along its length, from the first corner pair
        // to the second.
        addVertex(vertexConsumer, pose, normalMatrix, p1, u0, v0, nx, ny, nz, packedLight, packedOverlay);
        addVertex(vertexConsumer, pose, normalMatrix, p2, u1, v0, nx, ny, nz, packedLight, packedOverlay);
        addVertex(vertexConsumer, pose, normalMatrix, p3, u1, v1, nx, ny, nz, packedLight, packedOverlay);
        addVertex(vertexConsumer, pose, normalMatrix, p4, u0, v1, nx, ny, nz, packedLight, packedOverlay);
    }

    private static void addVertex(
            VertexConsumer vertexConsumer,
            Matrix4f pose,
            Matrix3f normalMatrix,
            Vec3 pos,
            float u,
            float v,
            float nx,
            float ny,
            float nz,
            int packedLight,
            int packedOverlay
    ) {
        // Each vertex is full white and opaque, so the sprite colours show unchanged. Elements are
        // written in the order position, colour, UV, overlay, light, normal, and the vertex is
        // closed last.
        vertexConsumer.m_252986_(pose, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(packedOverlay)
                .m_85969_(packedLight)
                .m_252939_(normalMatrix, nx, ny, nz)
                .m_5752_();
    }

    @Override
    public boolean m_5932_(ArrestingCableBlockEntity blockEntity) {
        // Keeps the rope drawn even when the owning block is outside the view, because the rope
        // reaches out to a distant pair.
        return true;
    }

    @Override
    public int m_142163_() {
        // Lets the rope render from up to 1024 blocks away.
        return 1024;
    }
}
