/*
 * Declares the one attachment type that ties a TrackBodyAttachment to a physics body. It is built
 * once at class load with a transient lifetime, a physics-safe thread model and a factory that
 * creates an empty attachment.
 */
package com.brabefen.gearwork.track.attachment;

import com.brabefen.gearwork.Tracks;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentThreadModel;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;

public final class TrackAttachments {
    public static final BodyAttachmentType<TrackBodyAttachment> TRACK_BODY = BodyAttachmentType.builder(
                    Tracks.id("track_body"),
                    TrackBodyAttachment.class
            )
            .transientLifetime()
            .threadModel(BodyAttachmentThreadModel.PHYSICS_SAFE)
            .factory(TrackBodyAttachment::new)
            .build();

    private TrackAttachments() {
    }
}
