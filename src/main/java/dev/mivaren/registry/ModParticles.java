/*
 * Registers the mod's particle types on one DeferredRegister for Registries.f_256890_ in the
 * "mivaren" namespace. Each type is exposed as a DeferredHolder typed as SimpleParticleType. Every
 * entry is produced by a supplier that builds new SimpleParticleType(false), so all types share
 * the same constructor setting. Fields initialize top to bottom, and REGISTRY is declared above
 * them all.
 */
package dev.mivaren.registry;

import dev.mivaren.backport.registry.DeferredHolder;
import dev.mivaren.backport.registry.DeferredRegister;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;

/** Регистрация частиц Graviton Armor. */
public final class ModParticles {
    /**
     * All particle ids here share the "mivaren" namespace, so names must be unique within
     * this register.
     */
    public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(Registries.f_256890_, "mivaren");

    /**
     * The first registration; it relies on REGISTRY being initialized already.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GRAVITY_MOTE =
            REGISTRY.register("gravity_mote", () -> new SimpleParticleType(false));
    /**
     * Each id must be unique within this register, because a repeated name would clash in the
     * shared namespace.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GRAVITY_RIFT =
            REGISTRY.register("gravity_rift", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FORGE_SPARK =
            REGISTRY.register("forge_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FORGE_SMOKE =
            REGISTRY.register("forge_smoke", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JUGGERNAUT_MUZZLE_FLASH =
            REGISTRY.register("juggernaut_muzzle_flash", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JUGGERNAUT_TRACER =
            REGISTRY.register("juggernaut_tracer", () -> new SimpleParticleType(false));
    /**
     * The "juggernaut_fp_" ids are separate entries from the plain juggernaut muzzle flash and
     * tracer, so each pair needs distinct names.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JUGGERNAUT_FP_MUZZLE_FLASH =
            REGISTRY.register("juggernaut_fp_muzzle_flash", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JUGGERNAUT_FP_TRACER =
            REGISTRY.register("juggernaut_fp_tracer", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JUGGERNAUT_CASING =
            REGISTRY.register("juggernaut_casing", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JUGGERNAUT_BELT_LINK =
            REGISTRY.register("juggernaut_belt_link", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JUGGERNAUT_ENTITY_IMPACT =
            REGISTRY.register("juggernaut_entity_impact", () -> new SimpleParticleType(false));
    /**
     * Created like the others with false; changing that argument here affects only this type.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FLAMETHROWER_JET =
            REGISTRY.register("flamethrower_jet", () -> new SimpleParticleType(false));

    /**
     * Holds static handles only, so no instance is ever created.
     */
    private ModParticles() {
    }
}
