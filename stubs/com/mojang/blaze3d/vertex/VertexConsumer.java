// Stand-in for Mojang's VertexConsumer: a buffer geometry is drawn into; see RecordingVertexConsumer for the one that keeps it.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
