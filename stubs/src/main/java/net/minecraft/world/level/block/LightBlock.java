// Stand-in for the host class net.minecraft.world.level.block.LightBlock.
package net.minecraft.world.level.block;


public class LightBlock extends Block {
}
