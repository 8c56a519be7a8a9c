// Stand-in for Minecraft's Inventory: a player's 36 item slots (the first 9 the hotbar) and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    /** The selected hotbar slot, 0..8: the main hand. */
    public int selected;

    public ItemStack getSelected() {
        return items.get(selected);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    public int countItem(Item item) {
        return items.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum()
                + offhand.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Moves the stack into the slots: first onto stacks of the same item, then into empty slots. What does not
     * fit stays in the given stack (the game would drop it at the player's feet).
     */
    public void placeItemBackInInventory(ItemStack stack) {
        // Merging goes in slot order here; Minecraft fills the selected slot and the off hand
        // first.
        for (ItemStack held : items) {
            if (!stack.isEmpty() && !held.isEmpty() && held.getItem() == stack.getItem()) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(Math.max(moved, 0));
                stack.shrink(Math.max(moved, 0));
            }
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack.copy());
                stack.setCount(0);
            }
        }
    }
}
