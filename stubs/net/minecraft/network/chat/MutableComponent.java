// Stand-in for Minecraft's MutableComponent: a literal text or a translation key with its arguments.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args == null ? new Object[0] : args.clone();
    }

    /** The translation key, or null for literal text. */
    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    @Override
    public String getString() {
        if (literal != null) {
            return literal;
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        return resolved.length == 0 ? key : key + Arrays.toString(resolved);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component
                && Objects.equals(literal, component.literal)
                && Objects.equals(key, component.key)
                && Arrays.equals(args, component.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return getString();
    }
}
