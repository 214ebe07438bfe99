// Stand-in for the host class net.minecraft.world.level.GameRules.
package net.minecraft.world.level;


public class GameRules {
    public static class BooleanValue {
    }
}
