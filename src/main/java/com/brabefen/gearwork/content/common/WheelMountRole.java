/*
 * Mount kinds an attachment item can support, as checked through
 * WheelMountAttachmentItem.supports.
 */
package com.brabefen.gearwork.content.common;

public enum WheelMountRole {

    WHEEL,
    LANDING_GEAR

}
