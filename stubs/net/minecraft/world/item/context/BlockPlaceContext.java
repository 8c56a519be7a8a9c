// Stand-in for Minecraft's BlockPlaceContext: where a block item places its block: the clicked block if it is air, else the block against the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getPlayer(), context.getHand(), context.getHitResult());
        this.replaceClicked = getLevel().getBlockState(super.getClickedPos()).isAir();
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : super.getClickedPos().relative(getClickedFace());
    }

    public boolean canPlace() {
        return getLevel().getBlockState(getClickedPos()).isAir();
    }
}
