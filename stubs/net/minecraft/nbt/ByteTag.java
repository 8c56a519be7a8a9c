// Stand-in for Minecraft's ByteTag: a byte value in NBT.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
