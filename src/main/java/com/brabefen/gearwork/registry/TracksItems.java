/*
 * Registers the wheel tire, oleo wheel and track items through the shared Registrate, giving every
 * item an existing asset model, a stack size of one and an English name. Each wheel tire pairs a
 * WheelProfiles id with a visual model, and each track item carries a TrackProfiles id. The two
 * oleo wheels differ only by their Style. The entries register during class initialization, which
 * register() triggers.
 */
package com.brabefen.gearwork.registry;

import com.simibubi.create.foundation.data.AssetLookup;
import com.tterrag.registrate.util.entry.ItemEntry;
import com.brabefen.gearwork.Tracks;
import com.brabefen.gearwork.content.common.WheelMountRole;
import com.brabefen.gearwork.content.landinggear.OleoWheelItem;
import com.brabefen.gearwork.content.track.TrackItem;
import com.brabefen.gearwork.content.wheel.WheelTireItem;
import com.brabefen.gearwork.track.model.TrackProfiles;
import com.brabefen.gearwork.wheel.model.WheelProfiles;

import java.util.EnumSet;

public final class TracksItems {
    /**
     * The lambda body, including the profile id lookup, runs only when Registrate invokes the item
     * factory, not when this field is initialized.
     */
    public static final ItemEntry<WheelTireItem> SMALL_WHEEL_TIRE = Tracks.getRegistrate()
            .item("small_wheel_tire", properties -> new WheelTireItem(
                    properties,
                    WheelProfiles.SMALL_WHEEL.id(),
                    WheelTireItem.VisualModel.SMALL
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Small Wheel Tire")
            .register();

    public static final ItemEntry<WheelTireItem> MEDIUM_WHEEL_TIRE = Tracks.getRegistrate()
            .item("medium_wheel_tire", properties -> new WheelTireItem(
                    properties,
                    WheelProfiles.MEDIUM_WHEEL.id(),
                    WheelTireItem.VisualModel.MEDIUM
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Medium Wheel Tire")
            .register();

    public static final ItemEntry<WheelTireItem> STANDARD_WHEEL_TIRE = Tracks.getRegistrate()
            .item("standard_wheel_tire", properties -> new WheelTireItem(
                    properties,
                    WheelProfiles.STANDARD_WHEEL.id(),
                    WheelTireItem.VisualModel.STANDARD
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Standard Wheel Tire")
            .register();

    /**
     * Each of these four tires uses the WheelTireItem.VisualModel constant of its own size, but a
     * new tire can reuse an existing visual, as the landing gear tire below does.
     */
    public static final ItemEntry<WheelTireItem> LARGE_WHEEL_TIRE = Tracks.getRegistrate()
            .item("large_wheel_tire", properties -> new WheelTireItem(
                    properties,
                    WheelProfiles.LARGE_WHEEL.id(),
                    WheelTireItem.VisualModel.LARGE
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Large Wheel Tire")
            .register();

    /**
     * Unlike the four tires above, this one passes a role set that holds only
     * WheelMountRole.LANDING_GEAR. It reuses the MEDIUM visual model while taking its id from the
     * LANDING_GEAR_WHEEL profile.
     */
    public static final ItemEntry<WheelTireItem> LANDING_GEAR_WHEEL_TIRE = Tracks.getRegistrate()
            .item("landing_gear_wheel_tire", properties -> new WheelTireItem(
                    properties,
                    WheelProfiles.LANDING_GEAR_WHEEL.id(),
                    WheelTireItem.VisualModel.MEDIUM,
                    EnumSet.of(WheelMountRole.LANDING_GEAR)
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Landing Gear Wheel Tire")
            .register();

    /**
     * Oleo wheels carry no profile id, so the Style constant, SINGLE here and TWIN below, is all
     * that tells the two items apart.
     */
    public static final ItemEntry<OleoWheelItem> OLEO_WHEEL = Tracks.getRegistrate()
            .item("oleo_wheel", properties -> new OleoWheelItem(
                    properties,
                    OleoWheelItem.Style.SINGLE
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Oleo Wheel")
            .register();

    /**
     * Same settings as OLEO_WHEEL except the style, id and display name.
     */
    public static final ItemEntry<OleoWheelItem> TWIN_OLEO_WHEEL = Tracks.getRegistrate()
            .item("twin_oleo_wheel", properties -> new OleoWheelItem(
                    properties,
                    OleoWheelItem.Style.TWIN
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Twin Oleo Wheel")
            .register();

    /**
     * Track items take only a TrackProfiles id, and the six entries from here on differ solely in
     * id, profile and display name.
     */
    public static final ItemEntry<TrackItem> SUSPENSION_TRACK = Tracks.getRegistrate()
            .item("suspension_track", properties -> new TrackItem(
                    properties,
                    TrackProfiles.SUSPENSION_TRACK.id()
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Suspension Track")
            .register();

    public static final ItemEntry<TrackItem> MED_SUSPENSION_TRACK = Tracks.getRegistrate()
            .item("med_suspension_track", properties -> new TrackItem(
                    properties,
                    TrackProfiles.MED_SUSPENSION_TRACK.id()
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Medium Suspension Track")
            .register();

    public static final ItemEntry<TrackItem> LARGE_SUSPENSION_TRACK = Tracks.getRegistrate()
            .item("large_suspension_track", properties -> new TrackItem(
                    properties,
                    TrackProfiles.LARGE_SUSPENSION_TRACK.id()
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Large Suspension Track")
            .register();

    /**
     * Each track profile is the TrackProfiles constant that matches the item name. A new track
     * therefore needs a profile there, an entry here, an item model asset and a line in
     * TracksCreativeTabs.addItems.
     */
    public static final ItemEntry<TrackItem> PHYS_TRACK = Tracks.getRegistrate()
            .item("phys_track", properties -> new TrackItem(
                    properties,
                    TrackProfiles.PHYS_TRACK.id()
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Physical Track")
            .register();

    public static final ItemEntry<TrackItem> MED_PHYS_TRACK = Tracks.getRegistrate()
            .item("med_phys_track", properties -> new TrackItem(
                    properties,
                    TrackProfiles.MED_PHYS_TRACK.id()
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Medium Physical Track")
            .register();

    public static final ItemEntry<TrackItem> LARGE_PHYS_TRACK = Tracks.getRegistrate()
            .item("large_phys_track", properties -> new TrackItem(
                    properties,
                    TrackProfiles.LARGE_PHYS_TRACK.id()
            ))
            .model(AssetLookup.existingItemModel())
            .properties(p -> p.stacksTo(1))
            .lang("Large Physical Track")
            .register();

    private TracksItems() {
    }

    /**
     * Has no body; calling it initializes the class so every item entry above registers.
     */
    public static void register() {
    }
}
