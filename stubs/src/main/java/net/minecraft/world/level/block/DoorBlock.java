// Stand-in for the host class net.minecraft.world.level.block.DoorBlock.
package net.minecraft.world.level.block;


public class DoorBlock extends Block {
}
