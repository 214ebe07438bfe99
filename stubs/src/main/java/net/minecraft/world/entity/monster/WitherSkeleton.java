// Stand-in for the host class net.minecraft.world.entity.monster.WitherSkeleton.
package net.minecraft.world.entity.monster;


public class WitherSkeleton extends Monster {
}
