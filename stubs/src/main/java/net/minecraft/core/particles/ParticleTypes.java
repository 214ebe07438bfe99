// Stand-in for the host class net.minecraft.core.particles.ParticleTypes.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// Vanilla particle types, registered under their ids in the particle type registry.
public class ParticleTypes {
    /**
     * The registry holds just these fourteen types, in this order; Minecraft's particle type
     * registry holds every vanilla type in its own order.
     */
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>(false));
    public static final SimpleParticleType f_123795_ = register("bubble", new SimpleParticleType(false));
    public static final SimpleParticleType f_123796_ = register("cloud", new SimpleParticleType(false));
    public static final SimpleParticleType CLOUD = f_123796_;
    public static final SimpleParticleType f_123797_ = register("crit", new SimpleParticleType(false));
    public static final ParticleType<DustParticleOptions> f_123811_ = register("dust", new ParticleType<>(false));
    public static final SimpleParticleType f_123810_ = register("end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType f_123813_ = register("explosion", new SimpleParticleType(true));
    public static final SimpleParticleType f_123744_ = register("flame", new SimpleParticleType(false));
    public static final SimpleParticleType f_123755_ = register("large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = register("poof", new SimpleParticleType(true));
    public static final SimpleParticleType POOF = f_123759_;
    public static final SimpleParticleType f_123762_ = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType f_123777_ = register("campfire_cosy_smoke", new SimpleParticleType(true));
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = f_123777_;
    public static final SimpleParticleType f_175834_ = register("electric_spark", new SimpleParticleType(true));
    public static final SimpleParticleType ELECTRIC_SPARK = f_175834_;
    public static final SimpleParticleType SMALL_FLAME = register("small_flame", new SimpleParticleType(false));

    private static <T extends ParticleType<?>> T register(String name, T type) {
        BuiltInRegistries.registry(Registries.f_256890_).register(
                ResourceKey.m_135785_(Registries.f_256890_, new ResourceLocation("minecraft", name)), type);
        return type;
    }
}
