// Stand-in for Minecraft's CreativeModeTab: a creative-inventory tab and its contents (title, icon and place are the game screen's).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;

public class CreativeModeTab {
    private final List<ItemStack> displayItems = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    /** What the tab shows, as filled by the tab-contents event. */
    public List<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public enum TabVisibility {
        PARENT_TAB_ONLY
    }

    public static class Builder {
        /**
         * The arguments are ignored here; Minecraft's builder keeps them in the built tab.
         */
        public Builder title(Component displayName) {
            return this;
        }

        public Builder icon(Supplier<ItemStack> iconGenerator) {
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab();
        }
    }
}
