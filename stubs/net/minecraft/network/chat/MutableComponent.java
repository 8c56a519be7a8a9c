// Stand-in for Minecraft's MutableComponent: a literal text or a translation key with its arguments.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Objects;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args == null ? new Object[0] : args.clone();
    }

    /** Literal text, or the key's English text from {@link Language} with the arguments put in for %s and %n$s. */
    @Override
    public String getString() {
        if (literal != null) {
            return literal;
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        }
        String format = Language.getInstance().getOrDefault(key);
        try {
            // Any Java specifier is tried; Minecraft takes only %s and %%, else shows the raw
            // text.
            return String.format(format, resolved);
        } catch (IllegalFormatException e) {
            return format;
        }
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
