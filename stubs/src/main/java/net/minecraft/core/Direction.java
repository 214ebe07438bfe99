// Stand-in for the host class net.minecraft.core.Direction.
package net.minecraft.core;


public enum Direction {
    SOUTH, UP;
    public enum Axis {
        ;
    }
}
