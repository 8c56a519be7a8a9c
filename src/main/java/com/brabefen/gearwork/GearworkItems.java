/*
 * Registers the GEAR item through REGISTRATE and sets REGISTRATE's creative tab to
 * BASE_CREATIVE_TAB.
 */
package com.brabefen.gearwork;

import com.tterrag.registrate.util.entry.ItemEntry;

import net.minecraft.world.item.Item;

import static com.brabefen.gearwork.GearworkMod.REGISTRATE;

public class GearworkItems {

    public static final ItemEntry<Item> GEAR = REGISTRATE
            .item("gear", Item::new)
            .properties(p -> p.m_41487_(64))
            .register();


    public static void register() {

    }

    static {
        // Java runs this block after GEAR's initializer, because static initializers run in source
        // order.
        REGISTRATE.setCreativeTab(GearworkCreativeTabs.BASE_CREATIVE_TAB);
    }
}
