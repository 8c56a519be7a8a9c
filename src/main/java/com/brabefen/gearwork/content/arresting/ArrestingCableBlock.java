/*
 * Lets a player pair two cable blocks by using them in turn while player.m_6144_() holds, and
 * mirrors the neighbor signal from m_276867_ into POWERED. Pending first picks live in one static
 * map keyed by player UUID, shared by every block on the server. The first use records a pick.
 * Using the same block again clears that block's pair, and using a different block gives each
 * cable the other's position with opposite master flags. In m_6861_, a change in signal rewrites
 * POWERED and then calls onPowerStateUpdated on the block entity.
 */
package com.brabefen.gearwork.content.arresting;

import com.simibubi.create.foundation.block.IBE;
import com.brabefen.gearwork.GearworkBlockEntityTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrestingCableBlock extends Block implements IBE<ArrestingCableBlockEntity> {

    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    private static final VoxelShape SHAPE = Block.m_49796_(6.0d, 0.0d, 6.0d, 10.0d, 16.0d, 10.0d);
    /**
     * Entries are added and removed only on the non-client branch of m_6227_; a pick stays until
     * it is replaced, paired or cleared.
     */
    private static final Map<UUID, PairingSelection> PENDING_SELECTION = new HashMap<>();

    public ArrestingCableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state starts unpowered; placement and m_6861_ set the real value.
        m_49959_(this.m_49965_().m_61090_().m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(POWERED);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement reads the signal at the new position so POWERED is right from the start, but
        // onPowerStateUpdated is not called here.
        return this.m_49966_().m_61124_(
                POWERED,
                context.m_43725_().m_276867_(context.m_8083_())
        );
    }

    @Override
    public void m_6861_(BlockState blockState, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        // Client levels return at once; only the other side writes state.
        if(level.f_46443_) return;
        boolean powered = level.m_276867_(pos);
        // Comparing first means an update with an unchanged signal neither rewrites the state nor
        // notifies the block entity.
        if(blockState.m_61143_(POWERED) != powered){
            level.m_7731_(pos, blockState.m_61124_(POWERED, powered), 2);
            withBlockEntityDo(level, pos, be -> {
                be.onPowerStateUpdated(powered);
            });
        }
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // The client reports success without acting, leaving all pairing logic to the other side.
        if(level.f_46443_)return InteractionResult.SUCCESS;
        if(!player.m_6144_()) return InteractionResult.PASS;

        BlockEntity be = level.m_7702_(pos);
        if(!(be instanceof ArrestingCableBlockEntity cable)) return InteractionResult.PASS;

        UUID playerId = player.m_20148_();
        PairingSelection pendingSelection = PENDING_SELECTION.get(playerId);

        // With no pending pick, or one from another dimension, this block becomes the first anchor
        // and the use ends.
        if(pendingSelection == null || !pendingSelection.dimension.equals(level.m_46472_())) {
            PENDING_SELECTION.put(playerId, new PairingSelection(level.m_46472_(), pos.m_7949_()));
            player.m_5661_(
                    Component
                            .m_237113_("Selected first arresting cable anchor.")
                            .m_130940_(ChatFormatting.YELLOW),
                    true
            );
            return InteractionResult.SUCCESS;
        }

        // Using the first anchor again cancels the pick and calls clearPair on this cable only;
        // its former partner is not touched.
        if(pendingSelection.pos.equals(pos)) {
            PENDING_SELECTION.remove(playerId);
            cable.clearPair();
            player.m_5661_(
                    Component
                            .m_237113_("Cleared cable pair.")
                            .m_130940_(ChatFormatting.GRAY),
                    true
            );
            return InteractionResult.SUCCESS;
        }

        // If the first anchor no longer holds a cable block entity, the current block becomes the
        // new first anchor instead of pairing.
        BlockEntity first = level.m_7702_(pendingSelection.pos);
        if(!(first instanceof ArrestingCableBlockEntity firstCable)) {
            PENDING_SELECTION.put(playerId, new PairingSelection(level.m_46472_(), pos.m_7949_()));
            player.m_5661_(
                    Component
                            .m_237113_("Previous selection is invalid. Reselected current anchor.")
                            .m_130940_(ChatFormatting.RED),
                    true
            );
            return InteractionResult.SUCCESS;
        }

        // The block with the smaller m_121878_ value is master. Example: if A's value is 5 and B's
        // is 9 and B is clicked second, B gets (A, false) and A gets (B, true).
        boolean currentIsMaster = pos.m_121878_() < pendingSelection.pos.m_121878_();
        cable.setPair(pendingSelection.pos, currentIsMaster);
        firstCable.setPair(pos, !currentIsMaster);
        PENDING_SELECTION.remove(playerId);
        player.m_5661_(
                Component
                        .m_237113_("Arresting cable anchors paired.")
                        .m_130940_(ChatFormatting.GREEN),
                true
        );
        return InteractionResult.SUCCESS;
    }

    @Override
    public @NotNull VoxelShape m_5940_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        return SHAPE;
    }

    @Override
    public Class<ArrestingCableBlockEntity> getBlockEntityClass() {
        return ArrestingCableBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ArrestingCableBlockEntity> getBlockEntityType() {
        return GearworkBlockEntityTypes.ARRESTING_CABLE.get();
    }

    /**
     * Keeps the dimension with the position so that a pick in one dimension is never paired with a
     * block in another.
     */
    private static class PairingSelection {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;

        private PairingSelection(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }
    }
}
