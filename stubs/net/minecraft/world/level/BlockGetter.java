// Stand-in for Minecraft's BlockGetter: read access to the blocks of a level or of part of one.
package net.minecraft.world.level;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    int getHeight();

    int getMinBuildHeight();

    /** Where the segment first enters the shape placed at pos, or null. */
    @Nullable
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        // The interaction shape never changes the hit face here, unlike Minecraft.
        return shape.clip(from, to, pos);
    }
}
