// Stand-in for the host class net.minecraft.world.effect.MobEffects.
package net.minecraft.world.effect;


public class MobEffects {
}
