// Stand-in for the host class net.minecraft.world.entity.animal.IronGolem.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
public class IronGolem extends PathfinderMob implements NeutralMob {
}
