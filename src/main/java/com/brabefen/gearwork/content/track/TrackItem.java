/*
 * Gives a track item a profile id and resolves it through TrackProfiles, so the role and visual
 * tier it reports come from the resolved profile rather than from the item itself.
 */
package com.brabefen.gearwork.content.track;

import com.brabefen.gearwork.track.model.TrackProfile;
import com.brabefen.gearwork.track.model.TrackProfiles;
import com.brabefen.gearwork.track.model.TrackRole;
import com.brabefen.gearwork.track.model.TrackVisualTier;

import net.minecraft.world.item.Item;

public class TrackItem extends Item {

    private final String profileId;

    public TrackItem(Properties properties, String profileId) {
        super(properties);
        // A null or blank id is replaced by the fallback profile's id, so the stored id is never
        // empty.
        this.profileId = profileId == null || profileId.isBlank() ? TrackProfiles.fallback().id() : profileId;
    }

    public String profileId() {
        return profileId;
    }

    public TrackProfile profile() {
        // The lookup runs on every call; an id not found in TrackProfiles yields the fallback
        // profile instead of failing.
        return TrackProfiles.get(profileId).orElseGet(TrackProfiles::fallback);
    }

    public TrackRole role() {
        return profile().role();
    }

    public TrackVisualTier visualTier() {
        return profile().visualTier();
    }

}
