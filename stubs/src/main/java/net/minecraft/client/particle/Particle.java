// Stand-in for the host class net.minecraft.client.particle.Particle.
package net.minecraft.client.particle;


public class Particle {
}
