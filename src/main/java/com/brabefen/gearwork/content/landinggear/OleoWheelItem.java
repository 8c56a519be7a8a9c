/*
 * Landing gear wheel item: a medium tire on the landing-gear wheel profile that passes only the
 * LANDING_GEAR role to its tire base and carries a single or twin style.
 */
package com.brabefen.gearwork.content.landinggear;

import com.brabefen.gearwork.content.common.WheelMountRole;
import com.brabefen.gearwork.content.wheel.WheelTireItem;
import com.brabefen.gearwork.wheel.model.WheelProfiles;

import java.util.EnumSet;

import net.minecraft.world.item.Item;

public class OleoWheelItem extends WheelTireItem {

    private final Style style;

    public OleoWheelItem(Item.Properties properties, Style style) {
        super(
                properties,
                WheelProfiles.LANDING_GEAR_WHEEL.id(),
                WheelTireItem.VisualModel.MEDIUM,
                EnumSet.of(WheelMountRole.LANDING_GEAR)
        );
        // A null style falls back to SINGLE, so style() never returns null.
        this.style = style == null ? Style.SINGLE : style;
    }

    public Style style() {
        return style;
    }

    public enum Style {
        SINGLE,
        TWIN
    }

}
