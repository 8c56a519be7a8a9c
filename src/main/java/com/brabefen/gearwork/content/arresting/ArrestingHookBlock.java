/*
 * A horizontally facing hook block whose ACTIVE flag flips on each rising redstone edge, and whose
 * block entity is told whenever that flag changes. POWERED stores the last seen signal so edges
 * can be detected, and placement records the current signal without counting it as an edge.
 */
package com.brabefen.gearwork.content.arresting;

import com.simibubi.create.foundation.block.IBE;
import com.brabefen.gearwork.GearworkBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrestingHookBlock extends HorizontalDirectionalBlock implements IBE<ArrestingHookBlockEntity> {
    /**
     * POWERED mirrors the last seen signal; ACTIVE is the toggled flag that the hook entity reads
     * through isActive.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    /**
     * Returned for every state by the shape override below.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(5.5, 0.0, 5.5, 10.5, 13.0, 10.5);

    public ArrestingHookBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new hook starts inactive, so no cable can capture it until it receives a rising edge.
        m_49959_(m_49965_().m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(POWERED, false)
                .m_61124_(ACTIVE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(POWERED, ACTIVE, f_54117_);
    }

    /**
     * POWERED is taken from the current signal at placement while ACTIVE stays false, so a hook
     * placed on a powered block needs the power to drop and return before it turns active.
     */
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_()
                .m_61124_(f_54117_, context.m_8125_().m_122424_())
                .m_61124_(POWERED, context.m_43725_().m_276867_(context.m_8083_()));
    }

    @Override
    public @NotNull BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public @NotNull BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        // Edges are detected on the server only.
        if (level.f_46443_) {
            return;
        }

        boolean powered = level.m_276867_(pos);
        boolean wasPowered = state.m_61143_(POWERED);
        // Example: an inactive hook that gets a signal turns active; when the signal drops it
        // stays active; the next signal turns it inactive.
        if (wasPowered != powered) {
            boolean active = state.m_61143_(ACTIVE);
            // A rising redstone edge toggles the hook.
            if (!wasPowered && powered) {
                active = !active;
            }

            // Flag 2 sends the new state to clients without updating neighbours; POWERED is stored
            // on falling edges too, so the next rise is seen.
            level.m_7731_(pos, state.m_61124_(POWERED, powered).m_61124_(ACTIVE, active), 2);
            // The entity hears only about real changes to ACTIVE, and turning inactive makes it
            // release any cable.
            if (active != state.m_61143_(ACTIVE)) {
                boolean nextActive = active;
                withBlockEntityDo(level, pos, be -> be.onActiveStateUpdated(nextActive));
            }
        }
    }

    @Override
    public @NotNull VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public Class<ArrestingHookBlockEntity> getBlockEntityClass() {
        return ArrestingHookBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ArrestingHookBlockEntity> getBlockEntityType() {
        return GearworkBlockEntityTypes.ARRESTING_HOOK.get();
    }
}
