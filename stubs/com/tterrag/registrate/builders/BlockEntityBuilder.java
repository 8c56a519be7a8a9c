// Stand-in for Registrate's BlockEntityBuilder: describes a block-entity type (its blocks, its renderer) and registers it.
package com.tterrag.registrate.builders;

import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityBuilder<T extends BlockEntity> {
    private final CreateRegistrate owner;
    private final String name;
    private final BlockEntityFactory<T> factory;
    private final List<NonNullSupplier<? extends Block>> validBlocks = new ArrayList<>();
    private NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer;
    private BlockEntityEntry<T> entry;

    public BlockEntityBuilder(CreateRegistrate owner, String name, BlockEntityFactory<T> factory) {
        this.owner = owner;
        this.name = name;
        this.factory = factory;
    }

    @SafeVarargs
    public final BlockEntityBuilder<T> validBlocks(NonNullSupplier<? extends Block>... blocks) {
        validBlocks.addAll(List.of(blocks));
        return this;
    }

    /** Asked only on the client, when its renderers are made. */
    public BlockEntityBuilder<T> renderer(
            NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer) {
        this.renderer = renderer;
        return this;
    }

    @SuppressWarnings("unchecked")
    public BlockEntityEntry<T> register() {
        entry = owner.entry(new BlockEntityEntry<>(owner.id(name), () -> new BlockEntityType<>(
                (pos, state) -> factory.create(entry.get(), pos, state),
                validBlocks.stream().<Block>map(NonNullSupplier::get).collect(Collectors.toSet()))));
        if (renderer != null) {
            owner.addRenderer(event -> event.registerBlockEntityRenderer(entry.get(),
                    context -> (BlockEntityRenderer<T>) renderer.get().apply(context)));
        }
        return entry;
    }

    @FunctionalInterface
    public interface BlockEntityFactory<T extends BlockEntity> {
        T create(BlockEntityType<T> type, BlockPos pos, BlockState state);
    }
}
