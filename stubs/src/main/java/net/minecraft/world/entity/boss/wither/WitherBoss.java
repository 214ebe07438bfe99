// Stand-in for the host class net.minecraft.world.entity.boss.wither.WitherBoss.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.monster.Monster;
public class WitherBoss extends Monster {
}
