// Stand-in for Synaxis's BodyAttachmentType: a kind of per-body data, with the factory of its instances.
package com.brabefen.synaxis.foundation.physics.attachment;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** Attachments are never saved here, and their store is safe for any thread, so lifetime and thread model are only declared. */
public record BodyAttachmentType<T>(ResourceLocation id, Class<T> type, Supplier<T> factory) {
    public static <T> Builder<T> builder(ResourceLocation id, Class<T> type) {
        return new Builder<>(id, type);
    }

    public static final class Builder<T> {
        private final ResourceLocation id;
        private final Class<T> type;
        private Supplier<T> factory;

        private Builder(ResourceLocation id, Class<T> type) {
            this.id = id;
            this.type = type;
        }

        /** Not saved; lives while the body is loaded. */
        public Builder<T> transientLifetime() {
            return this;
        }

        public Builder<T> threadModel(BodyAttachmentThreadModel threadModel) {
            return this;
        }

        public Builder<T> factory(Supplier<T> factory) {
            this.factory = factory;
            return this;
        }

        public BodyAttachmentType<T> build() {
            return new BodyAttachmentType<>(id, type, factory);
        }
    }
}
