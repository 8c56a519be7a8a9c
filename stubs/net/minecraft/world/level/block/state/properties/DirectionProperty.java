// Stand-in for Minecraft's DirectionProperty: a block-state property over some of the six directions.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    protected DirectionProperty(String name, List<Direction> values) {
        super(name);
        this.values = List.copyOf(values);
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, List.of(values));
    }

    @Override
    public List<Direction> getPossibleValues() {
        return values;
    }
}
