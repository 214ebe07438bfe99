// Stand-in for the host class net.minecraft.world.level.block.state.properties.IntegerProperty.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    protected IntegerProperty(String name, int min, int max) {
        // Minecraft throws for min below 0 or max not above min; here any range passes, and max
        // below min gives no values.
        super(name, range(min, max));
    }

    private static List<Integer> range(int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int i = min; i <= max; i++) values.add(i);
        return values;
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }
}
