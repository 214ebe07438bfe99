// Stand-in for the host class net.minecraft.world.entity.animal.Wolf.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
public class Wolf extends TamableAnimal implements NeutralMob {
}
