// Stand-in for Synaxis's BodyAttachmentRegistry: the attachment types that bodies may carry.
package com.brabefen.synaxis.foundation.physics.attachment;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BodyAttachmentRegistry {
    private static final Set<BodyAttachmentType<?>> TYPES = ConcurrentHashMap.newKeySet();

    private BodyAttachmentRegistry() {
    }

    public static void register(BodyAttachmentType<?> type) {
        TYPES.add(type);
    }

    public static boolean isRegistered(BodyAttachmentType<?> type) {
        return TYPES.contains(type);
    }
}
