// Stand-in for Flywheel's PartialModel: a model drawn on top of a block, named by its model id.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.resources.ResourceLocation;

public record PartialModel(ResourceLocation modelLocation) {
    public static PartialModel of(ResourceLocation modelLocation) {
        return new PartialModel(modelLocation);
    }
}
