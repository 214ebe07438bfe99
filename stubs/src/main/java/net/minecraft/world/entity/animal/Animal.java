// Stand-in for the host class net.minecraft.world.entity.animal.Animal.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.PathfinderMob;

/**
 * Parent is PathfinderMob here, not the game's AgeableMob.
 */
public class Animal extends PathfinderMob {
    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
