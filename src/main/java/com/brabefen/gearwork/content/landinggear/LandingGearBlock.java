/*
 * Extends WheelBlock with a powered flag, a fold direction and a length variant. On the client, a
 * main-hand right-click with an empty hand while not sneaking goes to displayScreen; any other
 * click falls through to WheelBlock. On the server, neighbor changes and first placement are
 * passed to LandingGearBlockEntity, which owns the signal handling. The collision shape is one
 * fixed shape in the upper part of the block.
 */
package com.brabefen.gearwork.content.landinggear;

import com.brabefen.gearwork.GearworkBlockEntityTypes;

import edn.stratodonut.trackwork.tracks.blocks.WheelBlock;
import edn.stratodonut.trackwork.tracks.blocks.WheelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

public class LandingGearBlock extends WheelBlock {
    /**
     * Reuses WheelBlock's horizontal facing property under a local name.
     */
    public static final Property<Direction> FACING = HORIZONTAL_FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;
    /**
     * Both enum properties store their values as the lower-case constant names from m_7912_, such
     * as "forward" or "long".
     */
    public static final EnumProperty<FoldDirection> FOLD_DIRECTION = EnumProperty.m_61587_("fold_direction", FoldDirection.class);
    public static final EnumProperty<LengthVariant> LENGTH = EnumProperty.m_61587_("length", LengthVariant.class);
    /**
     * Union of two boxes in sixteenths of a block: a 6×4×6 cap at the top and a 4×3×4 neck under
     * it. Collision covers only the upper part of the block.
     */
    private static final VoxelShape UPPER_COLLISION_SHAPE = Shapes.m_83110_(
            Block.m_49796_(5.0, 12.0, 5.0, 11.0, 16.0, 11.0),
            Block.m_49796_(6.0, 9.0, 6.0, 10.0, 12.0, 10.0)
    );
    /**
     * Both names refer to the same shape, so the POWERED check in m_5940_ returns the same
     * collision either way.
     */
    private static final VoxelShape DEPLOYED_SHAPE = UPPER_COLLISION_SHAPE;
    private static final VoxelShape RETRACTED_SHAPE = UPPER_COLLISION_SHAPE;

    public LandingGearBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state must set the added properties. Together with m_7926_, this makes every
        // new state start facing north, folding forward, long and unpowered.
        m_49959_(
                m_49966_()
                        .m_61124_(FACING, Direction.NORTH)
                        .m_61124_(VISUAL_VARIANT, WheelBlock.VisualVariant.DEFAULT)
                        .m_61124_(FOLD_DIRECTION, FoldDirection.FORWARD)
                        .m_61124_(LENGTH, LengthVariant.LONG)
                        .m_61124_(POWERED, false)
        );
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Super may return null when placement is refused; otherwise the placed gear always starts
        // unpowered.
        BlockState placed = super.m_5573_(context);
        return placed == null ? null : placed.m_61124_(POWERED, false);
    }

    public void displayScreen(BlockPos pos) {
    }

    @Override
    @NotNull
    public InteractionResult m_6227_(BlockState state, Level worldIn, BlockPos pos, Player player, InteractionHand handIn, BlockHitResult hit) {
        // Takes this path only on the client, for the main hand, with an empty main hand and while
        // not sneaking, and returns SUCCESS without calling WheelBlock.
        if (worldIn.f_46443_ && handIn == InteractionHand.MAIN_HAND && player.m_21120_(InteractionHand.MAIN_HAND).m_41619_() && !player.m_6144_()) {
            this.displayScreen(pos);
            return InteractionResult.SUCCESS;
        }

        return super.m_6227_(state, worldIn, pos, player, handIn, hit);
    }

    /**
     * Runs only on the server and only when the block entity here is a LandingGearBlockEntity,
     * passing it the position of the neighbor that changed.
     */
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof LandingGearBlockEntity landingGearBlockEntity) {
            landingGearBlockEntity.onNeighborSignalChanged(fromPos);
        }
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        // The latch is initialized only when this block replaces a different block. A state change
        // of the same block, such as POWERED toggling, does not reset it.
        if (!level.f_46443_ && !oldState.m_60713_(state.m_60734_()) && level.m_7702_(pos) instanceof LandingGearBlockEntity landingGearBlockEntity) {
            landingGearBlockEntity.initializeSignalLatch();
        }
    }

    public BlockEntityType<WheelBlockEntity> getBlockEntityType() {
        // Raw cast so the landing gear's registered type can be returned where WheelBlock expects
        // a WheelBlockEntity type.
        return (BlockEntityType) GearworkBlockEntityTypes.LANDING_GEAR.get();
    }

    public Class<WheelBlockEntity> getBlockEntityClass() {
        // Casting through Class<?> is how Java lets the landing gear class be returned as
        // Class<WheelBlockEntity>.
        return (Class<WheelBlockEntity>)(Class<?>)LandingGearBlockEntity.class;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(POWERED) ? RETRACTED_SHAPE : DEPLOYED_SHAPE;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Adds the three properties on top of WheelBlock's. Without this, setting them in the
        // constructor's default state would fail.
        builder.m_61104_(POWERED, FOLD_DIRECTION, LENGTH);
    }

    /**
     * Which way the gear folds; stored as a block state value.
     */
    public enum FoldDirection implements StringRepresentable {
        FORWARD,
        BACKWARD;

        @NotNull
        @Override
        public String m_7912_() {
            return this.name().toLowerCase();
        }
    }

    /**
     * Long or short leg variant; stored as a block state value.
     */
    public enum LengthVariant implements StringRepresentable {
        LONG,
        SHORT;

        @NotNull
        @Override
        public String m_7912_() {
            return this.name().toLowerCase();
        }
    }
}
