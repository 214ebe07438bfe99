// Stand-in for the host class net.minecraft.client.particle.ParticleRenderType.
package net.minecraft.client.particle;


public interface ParticleRenderType {
    /**
     * Carries only a name in this stub; in the game each render type also begins and ends its own
     * batch.
     */
    ParticleRenderType f_107431_ = new Named("PARTICLE_SHEET_TRANSLUCENT");

    record Named(String name) implements ParticleRenderType {
        @Override
        public String toString() {
            return this.name;
        }
    }
}
