/*
 * Items that fit a wheel mount expose a wheel profile and the mount roles they support.
 */
package com.brabefen.gearwork.content.common;

import com.brabefen.gearwork.wheel.model.WheelProfile;

public interface WheelMountAttachmentItem {

    WheelProfile profile();

    boolean supports(WheelMountRole role);

}
