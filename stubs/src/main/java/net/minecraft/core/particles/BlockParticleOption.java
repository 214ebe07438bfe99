// Stand-in for the host class net.minecraft.core.particles.BlockParticleOption.
package net.minecraft.core.particles;


public class BlockParticleOption implements ParticleOptions {
}
