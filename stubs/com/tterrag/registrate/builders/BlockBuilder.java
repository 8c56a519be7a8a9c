// Stand-in for Registrate's BlockBuilder: describes a block (properties, block item, name) and registers it.
package com.tterrag.registrate.builders;

import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;

import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlockBuilder<T extends Block> {
    private final CreateRegistrate owner;
    private final String name;
    private final BlockEntry<T> entry;
    private NonNullSupplier<? extends Block> initialProperties;
    private NonNullUnaryOperator<BlockBehaviour.Properties> properties = p -> p;

    public BlockBuilder(CreateRegistrate owner, String name, NonNullFunction<BlockBehaviour.Properties, T> factory) {
        this.owner = owner;
        this.name = name;
        this.entry = new BlockEntry<>(owner.id(name), () -> factory.apply(properties.apply(
                initialProperties == null ? BlockBehaviour.Properties.of() : BlockBehaviour.Properties.ofFullCopy(initialProperties.get()))));
    }

    /** Starts from a copy of the given block's properties. */
    public BlockBuilder<T> initialProperties(NonNullSupplier<? extends Block> block) {
        initialProperties = block;
        return this;
    }

    public BlockBuilder<T> properties(NonNullUnaryOperator<BlockBehaviour.Properties> change) {
        NonNullUnaryOperator<BlockBehaviour.Properties> before = properties;
        properties = p -> change.apply(before.apply(p));
        return this;
    }

    public <R> R transform(NonNullFunction<BlockBuilder<T>, R> transform) {
        return transform.apply(this);
    }

    /** Block states are data generation, which is not run here. */
    public BlockBuilder<T> blockstate(Consumer<? super T> generator) {
        return this;
    }

    /** The block's item, registered under the same name when its builder is built. */
    public ItemBuilder<BlockItem, BlockBuilder<T>> item() {
        return new ItemBuilder<>(owner, this, name, p -> new BlockItem(entry.get(), p));
    }

    /** English names come from the mod's lang file, which the game reads. */
    public BlockBuilder<T> lang(String displayName) {
        return this;
    }

    public BlockEntry<T> register() {
        return owner.entry(entry);
    }
}
