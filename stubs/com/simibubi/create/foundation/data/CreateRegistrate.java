// Stand-in for Create's CreateRegistrate: collects the mod's blocks, items and block-entity types and registers them on the register events.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.builders.BlockBuilder;
import com.tterrag.registrate.builders.BlockEntityBuilder;
import com.tterrag.registrate.builders.ItemBuilder;
import com.tterrag.registrate.util.entry.RegistryEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

public class CreateRegistrate {
    private final String modid;
    private final List<RegistryEntry<?, ?>> entries = new ArrayList<>();
    private final List<Consumer<EntityRenderersEvent.RegisterRenderers>> renderers = new ArrayList<>();

    protected CreateRegistrate(String modid) {
        this.modid = modid;
    }

    public static CreateRegistrate create(String modid) {
        return new CreateRegistrate(modid);
    }

    /** Renderers are bound on the client's renderer event, which only a client posts. */
    public CreateRegistrate registerEventListeners(IEventBus modBus) {
        // Only the register and renderer events are heard here; Registrate also hooks data
        // generation, which this stub lacks.
        modBus.addListener(RegisterEvent.class, event -> entries.forEach(entry -> entry.register(event)));
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> renderers.forEach(r -> r.accept(event)));
        return this;
    }

    /** The tab's contents are left to its owner, which fills it on the tab's contents event. */
    public CreateRegistrate setCreativeTab(DeferredHolder<CreativeModeTab, CreativeModeTab> tab) {
        return this;
    }

    public <T extends Block> BlockBuilder<T> block(String name, NonNullFunction<BlockBehaviour.Properties, T> factory) {
        return new BlockBuilder<>(this, name, factory);
    }

    public <T extends Item> ItemBuilder<T, CreateRegistrate> item(String name, NonNullFunction<Item.Properties, T> factory) {
        return new ItemBuilder<>(this, this, name, factory);
    }

    public <T extends BlockEntity> BlockEntityBuilder<T> blockEntity(String name, BlockEntityBuilder.BlockEntityFactory<T> factory) {
        return new BlockEntityBuilder<>(this, name, factory);
    }

    public ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath(modid, name);
    }

    public <E extends RegistryEntry<?, ?>> E entry(E entry) {
        entries.add(entry);
        return entry;
    }

    public void addRenderer(Consumer<EntityRenderersEvent.RegisterRenderers> renderer) {
        renderers.add(renderer);
    }
}
