// Stand-in for the host class net.minecraft.world.level.block.CampfireBlock.
package net.minecraft.world.level.block;


public class CampfireBlock extends Block {
}
