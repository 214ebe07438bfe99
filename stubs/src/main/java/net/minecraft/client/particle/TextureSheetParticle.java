// Stand-in for the host class net.minecraft.client.particle.TextureSheetParticle.
package net.minecraft.client.particle;


public class TextureSheetParticle extends Particle {
}
