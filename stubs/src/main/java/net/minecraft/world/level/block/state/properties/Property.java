// Stand-in for the host class net.minecraft.world.level.block.state.properties.Property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Equality is identity here; Minecraft's compares name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    // True when the value is one this property can take (used by BlockState.setValue).
    public boolean allows(Object value) {
        return values.contains(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
