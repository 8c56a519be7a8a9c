/*
 * Creates the mod's single creative tab and fills it with the mount blocks and the wheel, oleo and
 * track items. register() has to attach the deferred register to the mod event bus for the tab to
 * exist. addItems has to receive BuildCreativeModeTabContentsEvent, and it ignores every tab
 * except this one.
 */
package com.brabefen.gearwork.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TracksCreativeTabs {
    /**
     * Entries are registered under the "gearwork" namespace once the register is attached in
     * register().
     */
    private static final DeferredRegister<CreativeModeTab> REGISTER =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "gearwork");

    /**
     * The tab sorts after the vanilla spawn-eggs tab, and its icon supplier builds the wheel mount
     * stack only when the tab asks for it.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            REGISTER.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.gearwork.main"))
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                    .icon(TracksBlocks.WHEEL_MOUNT::asStack)
                    .build());

    private TracksCreativeTabs() {
    }

    public static void register(IEventBus modEventBus) {
        REGISTER.register(modEventBus);
    }

    public static void addItems(BuildCreativeModeTabContentsEvent event) {
        // Comparing resource keys lets one listener run for every tab while only MAIN receives
        // entries.
        if (!event.getTabKey().equals(MAIN.getKey()))
            return;

        // The order of these calls is the order the stacks appear in the tab, and an item missing
        // from this list does not show up here at all.
        accept(event, TracksBlocks.WHEEL_MOUNT.asStack());
        accept(event, TracksBlocks.OLEO_LANDING_GEAR_MOUNT.asStack());
        accept(event, TracksBlocks.TRACK_MOUNT.asStack());
        accept(event, new ItemStack(TracksItems.SMALL_WHEEL_TIRE.get()));
        accept(event, new ItemStack(TracksItems.MEDIUM_WHEEL_TIRE.get()));
        accept(event, new ItemStack(TracksItems.STANDARD_WHEEL_TIRE.get()));
        accept(event, new ItemStack(TracksItems.LARGE_WHEEL_TIRE.get()));
        accept(event, new ItemStack(TracksItems.LANDING_GEAR_WHEEL_TIRE.get()));
        accept(event, new ItemStack(TracksItems.OLEO_WHEEL.get()));
        accept(event, new ItemStack(TracksItems.TWIN_OLEO_WHEEL.get()));
        accept(event, new ItemStack(TracksItems.SUSPENSION_TRACK.get()));
        accept(event, new ItemStack(TracksItems.MED_SUSPENSION_TRACK.get()));
        accept(event, new ItemStack(TracksItems.LARGE_SUSPENSION_TRACK.get()));
        accept(event, new ItemStack(TracksItems.PHYS_TRACK.get()));
        accept(event, new ItemStack(TracksItems.MED_PHYS_TRACK.get()));
        accept(event, new ItemStack(TracksItems.LARGE_PHYS_TRACK.get()));
    }

    private static void accept(BuildCreativeModeTabContentsEvent event, ItemStack stack) {
        // Empty stacks are skipped, and PARENT_TAB_ONLY keeps the entries out of the search tab.
        if (!stack.isEmpty())
            event.accept(stack, CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
    }
}
