/*
 * Tire item that names a wheel profile, a visual size and the mount roles it can fill. The
 * constructor normalises missing inputs: a blank or null profile id becomes the fallback profile's
 * id, a null size becomes SMALL, and a null or empty role set becomes WHEEL alone. profile()
 * resolves the id each time it is called.
 */
package com.brabefen.gearwork.content.wheel;

import com.brabefen.gearwork.content.common.WheelMountAttachmentItem;
import com.brabefen.gearwork.content.common.WheelMountRole;
import com.brabefen.gearwork.wheel.model.WheelProfile;
import com.brabefen.gearwork.wheel.model.WheelProfiles;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.item.Item;

public class WheelTireItem extends Item implements WheelMountAttachmentItem {
    private final String profileId;
    private final VisualModel visualModel;
    private final Set<WheelMountRole> supportedRoles;

    public WheelTireItem(Properties properties, String profileId, VisualModel visualModel) {
        this(properties, profileId, visualModel, EnumSet.of(WheelMountRole.WHEEL));
    }

    public WheelTireItem(
        Properties properties,
        String profileId,
        VisualModel visualModel,
        Set<WheelMountRole> supportedRoles
    ) {
        super(properties);
        this.profileId = (profileId == null || profileId.isBlank())
            ? WheelProfiles.fallback().id()
            : profileId;
        this.visualModel = visualModel == null ? VisualModel.SMALL : visualModel;
        // The roles are copied into a new EnumSet, so later changes to the caller's set do not
        // alter this item.
        this.supportedRoles = supportedRoles == null || supportedRoles.isEmpty()
            ? EnumSet.of(WheelMountRole.WHEEL)
            : EnumSet.copyOf(supportedRoles);
    }

    public String profileId() {
        return profileId;
    }

    @Override
    public WheelProfile profile() {
        // An id with no registered profile yields the fallback profile instead of an empty result.
        return WheelProfiles.get(profileId).orElseGet(WheelProfiles::fallback);
    }

    public VisualModel visualModel() {
        return visualModel;
    }

    @Override
    public boolean supports(WheelMountRole role) {
        return supportedRoles.contains(role);
    }

    /**
     * Each size carries its own default radius, and the radii rise from SMALL to LARGE.
     */
    public enum VisualModel {
        SMALL(0.5537053282467723),
        MEDIUM(0.7437402756906568),
        STANDARD(0.9855300762787507),
        LARGE(1.46875);

        private final double defaultRadius;

        VisualModel(double defaultRadius) {
            this.defaultRadius = defaultRadius;
        }

        public double defaultRadius() {
            return defaultRadius;
        }
    }
}
