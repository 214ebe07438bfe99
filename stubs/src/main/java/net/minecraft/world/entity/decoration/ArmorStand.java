// Stand-in for the host class net.minecraft.world.entity.decoration.ArmorStand.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
public class ArmorStand extends LivingEntity {
}
