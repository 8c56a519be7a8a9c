// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: posted once per creative tab; accepted stacks become its contents.
package net.neoforged.neoforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        this.tab = tab;
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** Adds the stack to the end of the tab's contents. */
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        // Visibility is ignored here, unlike NeoForge.
        tab.getDisplayItems().add(stack);
    }
}
