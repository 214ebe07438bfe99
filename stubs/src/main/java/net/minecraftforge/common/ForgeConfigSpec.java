// Stand-in for the host class net.minecraftforge.common.ForgeConfigSpec.
package net.minecraftforge.common;


public class ForgeConfigSpec {
    public static class BooleanValue extends ConfigValue<Boolean> {
    }
    public static class Builder {
    }
    public static class ConfigValue<T> {
    }
    public static class DoubleValue extends ConfigValue<Double> {
    }
    public static class IntValue extends ConfigValue<Integer> {
    }
}
