// Stand-in for Catnip's SuperByteBuffer: a model's draw with its transforms (applied in call order) and light.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.RecordingVertexConsumer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class SuperByteBuffer {
    private final PartialModel model;
    private final Matrix4f transforms = new Matrix4f();
    private int light;

    public SuperByteBuffer(PartialModel model) {
        this.model = model;
    }

    public SuperByteBuffer translate(float x, float y, float z) {
        transforms.translate(x, y, z);
        return this;
    }

    public SuperByteBuffer translate(double x, double y, double z) {
        return translate((float) x, (float) y, (float) z);
    }

    public SuperByteBuffer center() {
        return translate(0.5f, 0.5f, 0.5f);
    }

    public SuperByteBuffer uncenter() {
        return translate(-0.5f, -0.5f, -0.5f);
    }

    public SuperByteBuffer rotate(Quaternionfc rotation) {
        transforms.rotate(rotation);
        return this;
    }

    public SuperByteBuffer rotateXDegrees(float degrees) {
        transforms.rotateX((float) Math.toRadians(degrees));
        return this;
    }

    public SuperByteBuffer rotateYDegrees(float degrees) {
        transforms.rotateY((float) Math.toRadians(degrees));
        return this;
    }

    public SuperByteBuffer rotateZDegrees(float degrees) {
        transforms.rotateZ((float) Math.toRadians(degrees));
        return this;
    }

    public SuperByteBuffer scale(float x, float y, float z) {
        transforms.scale(x, y, z);
        return this;
    }

    /** Moves the texture from the entry's original sprite towards its target; this stand-in holds no vertices to move. */
    public SuperByteBuffer shiftUVScrolling(SpriteShiftEntry entry, float scrollV) {
        return this;
    }

    public SuperByteBuffer light(int light) {
        this.light = light;
        return this;
    }

    /** The pose stack's current pose, then this buffer's transforms; a recording consumer keeps the draw. */
    public void renderInto(PoseStack poseStack, VertexConsumer consumer) {
        Matrix4f pose = new Matrix4f(poseStack.last().pose()).mul(transforms);
        if (consumer instanceof RecordingVertexConsumer recording) {
            recording.draw(model.modelLocation(), pose, light);
        }
    }
}
