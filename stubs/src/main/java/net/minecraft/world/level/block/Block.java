// Stand-in for the host class net.minecraft.world.level.block.Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.ItemLike;
public class Block implements ItemLike {
}
