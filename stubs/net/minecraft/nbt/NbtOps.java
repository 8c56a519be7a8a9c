// Stand-in for Minecraft's NbtOps: lets codecs write and read NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag compound = new CompoundTag();
        map.forEach((key, value) -> compound.put(key.getAsString(), value));
        return compound;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag tag ? DataResult.success(tag.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag tag ? DataResult.success(tag.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Tag> get(Tag input, String key) {
        if (input instanceof CompoundTag compound && compound.contains(key)) {
            return DataResult.success(compound.get(key));
        }
        return DataResult.error(() -> "No key " + key + " in " + input);
    }
}
