// Stand-in for the game's vertex buffers, kept by the host: records each model drawn into it instead of its vertices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class RecordingVertexConsumer implements VertexConsumer {
    private final List<Draw> draws = new ArrayList<>();

    /** Records the model with this id drawn with the full transform (pose stack and buffer transforms) and packed light. */
    public void draw(ResourceLocation model, Matrix4fc transform, int light) {
        draws.add(new Draw(model, new Matrix4f(transform), light));
    }

    /** Everything drawn so far, in order. */
    public List<Draw> draws() {
        return Collections.unmodifiableList(draws);
    }

    public record Draw(ResourceLocation model, Matrix4f transform, int light) {
    }
}
