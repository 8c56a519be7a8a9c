/*
 * Registers the track body attachment type as a transient type with the Sable attachment bindings,
 * through one static hook on a class that can't be instantiated.
 */
package com.brabefen.gearwork.compat.synaxis;

import com.brabefen.gearwork.track.attachment.TrackAttachments;
import com.brabefen.synaxis.foundation.physics.sable.attachment.SableAttachmentBindings;

public class SynaxisSableTrackAttachments {

    private SynaxisSableTrackAttachments() {
    }

    public static void register() {
        SableAttachmentBindings.transientType(TrackAttachments.TRACK_BODY);
    }

}
