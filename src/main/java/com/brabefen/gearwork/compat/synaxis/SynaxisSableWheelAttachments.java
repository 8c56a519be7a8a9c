/*
 * Registers the wheel body attachment type as a transient type with the Sable attachment bindings,
 * through one static hook on a class that can't be instantiated.
 */
package com.brabefen.gearwork.compat.synaxis;

import com.brabefen.gearwork.wheel.attachment.WheelAttachments;
import com.brabefen.synaxis.foundation.physics.sable.attachment.SableAttachmentBindings;

public final class SynaxisSableWheelAttachments {

    private SynaxisSableWheelAttachments() {
    }

    public static void register() {
        SableAttachmentBindings.transientType(WheelAttachments.WHEEL_BODY);
    }

}
