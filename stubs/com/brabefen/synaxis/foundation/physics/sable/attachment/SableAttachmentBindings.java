// Stand-in for Synaxis's SableAttachmentBindings: attachment types that live and die with a Sable sub-level.
package com.brabefen.synaxis.foundation.physics.sable.attachment;

import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SableAttachmentBindings {
    private static final Set<BodyAttachmentType<?>> TRANSIENT = ConcurrentHashMap.newKeySet();

    private SableAttachmentBindings() {
    }

    /** Instances of {@code type} are not saved and are dropped once their sub-level is gone. */
    public static void transientType(BodyAttachmentType<?> type) {
        TRANSIENT.add(type);
    }

    public static boolean isTransient(BodyAttachmentType<?> type) {
        return TRANSIENT.contains(type);
    }
}
