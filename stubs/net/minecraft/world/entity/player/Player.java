// Stand-in for Minecraft's Player: a player in a level, with inventory, abilities, hands, sneaking and facing.
package net.minecraft.world.entity.player;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player {
    private final Level level;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private boolean shiftKeyDown;
    private float yRot;

    protected Player(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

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

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** Sneaking: uses skip the block's own action when a hand holds something. */
    public boolean isSecondaryUseActive() {
        return shiftKeyDown;
    }

    /** Yaw in degrees: 0 looks south, 90 west, 180 north, 270 east. */
    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The horizontal direction the player looks in. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }
}
