// Stand-in for Minecraft's NumericTag: a number tag readable as any numeric type.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();

    default int getAsInt() {
        return getAsNumber().intValue();
    }

    default float getAsFloat() {
        return getAsNumber().floatValue();
    }

    default double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    default byte getAsByte() {
        return getAsNumber().byteValue();
    }

    @Override
    default String getAsString() {
        return getAsNumber().toString();
    }
}
