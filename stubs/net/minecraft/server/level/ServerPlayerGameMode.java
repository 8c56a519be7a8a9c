// Stand-in for Minecraft's ServerPlayerGameMode: what happens on the server when a player uses an item on a block.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    /**
     * Unless the player sneaks with something in a hand: the block's useItemOn, then (passed to default, main hand)
     * its useWithoutItem. If neither took the action, the item's own use (a block item places its block).
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        BlockState state = level.getBlockState(hitResult.getBlockPos());
        boolean holdsSomething = !player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                || !player.getItemInHand(InteractionHand.OFF_HAND).isEmpty();
        if (!(player.isSecondaryUseActive() && holdsSomething)) {
            ItemInteractionResult itemResult = state.useItemOn(player.getItemInHand(hand), level, player, hand, hitResult);
            if (itemResult.consumesAction()) {
                return itemResult.result();
            }
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult result = state.useWithoutItem(level, player, hitResult);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.getItem().useOn(new UseOnContext(player, hand, hitResult));
    }
}
