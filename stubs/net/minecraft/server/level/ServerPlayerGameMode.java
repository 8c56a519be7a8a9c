// Stand-in for Minecraft's ServerPlayerGameMode: what happens on the server when a player uses an item on a block.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    /** The block's useItemOn, then (passed to default, main hand) its useWithoutItem. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        BlockState state = level.getBlockState(hitResult.getBlockPos());
        ItemInteractionResult itemResult = state.useItemOn(stack, level, player, hand, hitResult);
        if (itemResult.consumesAction()) {
            return itemResult.result();
        }
        if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
            return state.useWithoutItem(level, player, hitResult);
        }
        // The item's own useOn never runs here, unlike Minecraft, which tries it before giving
        // PASS.
        return InteractionResult.PASS;
    }
}
