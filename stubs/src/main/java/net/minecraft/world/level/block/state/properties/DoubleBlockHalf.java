// Stand-in for the host class net.minecraft.world.level.block.state.properties.DoubleBlockHalf.
package net.minecraft.world.level.block.state.properties;


public enum DoubleBlockHalf {
    UPPER, LOWER;
}
