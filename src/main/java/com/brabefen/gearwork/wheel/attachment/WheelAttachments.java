/*
 * Holds the wheel body attachment type, keyed by Tracks.id("wheel_body").
 */
package com.brabefen.gearwork.wheel.attachment;

import com.brabefen.gearwork.Tracks;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentThreadModel;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;

public final class WheelAttachments {
    /**
     * The type is transient and marked PHYSICS_SAFE, and its instances are built with the
     * no-argument WheelBodyAttachment constructor.
     */
    public static final BodyAttachmentType<WheelBodyAttachment> WHEEL_BODY = BodyAttachmentType
            .builder(Tracks.id("wheel_body"), WheelBodyAttachment.class)
            .transientLifetime()
            .threadModel(BodyAttachmentThreadModel.PHYSICS_SAFE)
            .factory(WheelBodyAttachment::new)
            .build();

    private WheelAttachments() {
    }
}
