// Stand-in for the host class net.minecraft.client.particle.ParticleEngine.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    // Live particles, ticked by tick().
    public final List<Particle> particles = new ArrayList<>();
    // One line per particle created here ("type x y z"), for the launcher to print.
    public final List<String> created = new ArrayList<>();

    // The provider must make particles for options of this type (as RegisterParticleProvidersEvent collects them).
    public void register(ParticleType<?> type, ParticleProvider<?> provider) {
        this.providers.put(type, provider);
    }

    // Creates the particle through its registered provider (a plain Particle for types without one) and adds it.
    @SuppressWarnings("unchecked")
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        ClientLevel level = Minecraft.m_91087_() == null ? null : Minecraft.m_91087_().f_91073_;
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) this.providers.get(options.m_6012_());
        // A type with no provider gives a plain Particle here; the game creates nothing and
        // returns null.
        Particle particle = provider != null
                ? provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed)
                : new Particle(level, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            this.created.add(String.format(Locale.ROOT, "%s %.2f %.2f %.2f", options.m_6012_(), x, y, z));
            add(particle);
        }
        return particle;
    }

    public void add(Particle particle) {
        this.particles.add(particle);
    }

    public void tick() {
        for (Particle particle : new ArrayList<>(this.particles)) particle.m_5989_();
        this.particles.removeIf(p -> p.f_107220_);
    }

    // Draws the live particles as the game's frame does: per render type, one quad batch on the tesselator's builder
    // filled by each particle's own render, then drawn.
    public void render(Camera camera, float partialTick) {
        Map<ParticleRenderType, List<Particle>> byType = new LinkedHashMap<>();
        for (Particle particle : this.particles) byType.computeIfAbsent(particle.m_7556_(), type -> new ArrayList<>()).add(particle);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        byType.forEach((type, ofType) -> {
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
            for (Particle particle : ofType) particle.m_5744_(builder, camera, partialTick);
            BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
            if (rendered != null) BufferUploader.m_231202_(rendered);
        });
    }
}
