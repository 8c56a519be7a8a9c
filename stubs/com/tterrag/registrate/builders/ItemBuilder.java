// Stand-in for Registrate's ItemBuilder: describes an item (properties, name) and registers it.
package com.tterrag.registrate.builders;

import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.util.entry.ItemEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;

/** {@code P} is what {@link #build()} returns to: the registrate, or the block builder of a block item. */
public class ItemBuilder<T extends Item, P> {
    private final CreateRegistrate owner;
    private final P parent;
    private final String name;
    private final NonNullFunction<Item.Properties, T> factory;
    private NonNullUnaryOperator<Item.Properties> properties = p -> p;

    public ItemBuilder(CreateRegistrate owner, P parent, String name, NonNullFunction<Item.Properties, T> factory) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.factory = factory;
    }

    /** Item models are data generation, which is not run here. */
    public ItemBuilder<T, P> model(Consumer<? super T> generator) {
        return this;
    }

    public ItemBuilder<T, P> properties(NonNullUnaryOperator<Item.Properties> change) {
        NonNullUnaryOperator<Item.Properties> before = properties;
        properties = p -> change.apply(before.apply(p));
        return this;
    }

    public <R> R transform(NonNullFunction<ItemBuilder<T, P>, R> transform) {
        return transform.apply(this);
    }

    /** English names come from the mod's lang file, which the game reads. */
    public ItemBuilder<T, P> lang(String displayName) {
        return this;
    }

    public ItemEntry<T> register() {
        return owner.entry(new ItemEntry<>(owner.id(name), () -> factory.apply(properties.apply(new Item.Properties()))));
    }

    /** Registers the item and goes back to the parent builder. */
    public P build() {
        register();
        return parent;
    }
}
