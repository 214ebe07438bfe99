// Stand-in for the host class net.minecraft.world.entity.monster.Silverfish.
package net.minecraft.world.entity.monster;


public class Silverfish extends Monster {
}
