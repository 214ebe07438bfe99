// Stand-in for the host class net.minecraft.world.entity.MobCategory.
package net.minecraft.world.entity;


public enum MobCategory {
    MISC, MONSTER;
}
