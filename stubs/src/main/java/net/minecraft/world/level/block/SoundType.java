// Stand-in for the host class net.minecraft.world.level.block.SoundType.
package net.minecraft.world.level.block;


public class SoundType {
}
