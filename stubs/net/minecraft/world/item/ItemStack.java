// Stand-in for Minecraft's ItemStack: a count of one item; EMPTY (or a count of zero) is no item.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

/**
 * Unlike Minecraft's, a stack in this stub holds only an item and a count, with no data
 * components, so copies and encodings carry nothing else.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    /** An empty stack is an empty map; any other is {id, count}, the id read through the item registry. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Map<T, T> map = new LinkedHashMap<>();
            if (!stack.isEmpty()) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (id == null) {
                    return DataResult.error(() -> "Unregistered item " + stack.getItem());
                }
                map.put(ops.createString("id"), ops.createString(id.toString()));
                map.put(ops.createString("count"), ops.createInt(stack.getCount()));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<T> id = ops.get(input, "id");
            // Any input without an id gives EMPTY here, while Minecraft gives EMPTY only for an
            // empty map and fails on other input that lacks an id.
            if (id.result().isEmpty()) {
                return DataResult.success(EMPTY);
            }
            // This stub accepts any count, with no 1..99 range check unlike Minecraft.
            int count = ops.get(input, "count").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(1);
            return id.flatMap(ops::getStringValue).flatMap(name -> {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(name));
                return item == null ? DataResult.error(() -> "Unknown item " + name) : DataResult.success(new ItemStack(item, count));
            });
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
    };

    private final Item item;
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    /** Ignored on EMPTY, which stays empty. */
    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public Component getHoverName() {
        return Component.translatable(getItem().getDescriptionId());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
