// Stand-in for the host class net.minecraft.world.damagesource.DamageSource.
package net.minecraft.world.damagesource;


public class DamageSource {
}
