// Stand-in for Synaxis's OptionSet: the choices of a drop-down field, as given.
package com.brabefen.synaxis.foundation.ui;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public record OptionSet<T>(Class<T> type, List<T> values, Function<? super T, ? extends Component> labeler) {
    public static <T> OptionSet<T> of(Class<T> type, List<T> values, Function<? super T, ? extends Component> labeler) {
        return new OptionSet<>(type, List.copyOf(values), labeler);
    }
}
