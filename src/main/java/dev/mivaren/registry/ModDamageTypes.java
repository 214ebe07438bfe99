/*
 * Defines three ResourceKey constants in Registries.f_268580_, each built from a MivaRen.id path.
 * They only name entries and register nothing themselves.
 */
package dev.mivaren.registry;

import dev.mivaren.MivaRen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class ModDamageTypes {
    public static final ResourceKey<DamageType> COMMANDER_VOLLEY = ResourceKey.m_135785_(Registries.f_268580_,
            MivaRen.id("commander_volley"));
    public static final ResourceKey<DamageType> JUGGERNAUT_MINIGUN = ResourceKey.m_135785_(Registries.f_268580_,
            MivaRen.id("juggernaut_minigun"));
    public static final ResourceKey<DamageType> GRAVITY_COLLAPSE = ResourceKey.m_135785_(Registries.f_268580_,
            MivaRen.id("gravity_collapse"));

    /**
     * The private constructor keeps this constants-only class from being instantiated.
     */
    private ModDamageTypes() {
    }
}
