// Stand-in for Minecraft's InteractionResult: the outcome of using a block or an item.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS,
    FAIL;

    /** True when the action happened, so nothing else should handle it. */
    public boolean consumesAction() {
        return this == SUCCESS;
    }
}
