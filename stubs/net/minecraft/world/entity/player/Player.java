// Stand-in for Minecraft's Player: a player, with inventory, abilities and hands.
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public abstract class Player {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setItem(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }
}
