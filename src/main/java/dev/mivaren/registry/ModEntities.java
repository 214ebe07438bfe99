/*
 * Declares the mod's entity types through one deferred register in the "mivaren" namespace and
 * exposes each one as a public holder constant. Each entry pairs a registry key with a supplier
 * lambda that builds an EntityType through EntityType.Builder in MobCategory.MISC and finishes
 * with the namespaced id built from that same key. Because the builder chains sit inside lambdas,
 * no EntityType is built while this class initialises; it is built only when the register calls
 * the supplier. Other code reaches each type through its holder constant.
 */
package dev.mivaren.registry;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.registry.DeferredHolder;
import dev.mivaren.backport.registry.DeferredRegister;
import dev.mivaren.commander.CommanderEchoEntity;
import dev.mivaren.entity.BrawlerBottleProjectile;
import dev.mivaren.entity.ForgeVisualEntity;
import dev.mivaren.entity.ParallaxReflectedArrow;
import dev.mivaren.entity.RocketProjectile;
import dev.mivaren.entity.TitanHurtboxEntity;
import dev.mexer.ivorytyrant.RoyalGuardDisplay;
import dev.mexer.ivorytyrant.RoyalGuardEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Holds only static state, so loading this class runs every REGISTRY.register call once, top to
 * bottom in declaration order.
 */
public final class ModEntities {
    /**
     * The private constructor keeps the class from being instantiated, since all access goes
     * through the static fields.
     */
    private ModEntities() {}

    /**
     * The namespace here must match the one MivaRen.id uses. Each builder's final call is
     * given MivaRen.id(name), and name is the same string as the registry key.
     */
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(Registries.f_256939_, "mivaren");

    /**
     * REGISTRY must stay declared above every holder. Static initialisers run in source order, so
     * if REGISTRY were moved below ROCKET, the call REGISTRY.register("rocketeer_rocket", ...)
     * would see a null field and throw during class initialisation.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RocketProjectile>> ROCKET =
            REGISTRY.register("rocketeer_rocket", () -> EntityType.Builder.<RocketProjectile>m_20704_(RocketProjectile::new, MobCategory.MISC)
                    .m_20699_(0.22F, 0.22F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(MivaRen.id("rocketeer_rocket").toString()));

    /**
     * The builder's type argument must match the holder's second generic parameter, here
     * EntityType<CommanderEchoEntity>. CommanderEchoEntity::new must also fit the factory shape
     * that m_20704_ takes alongside the category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CommanderEchoEntity>> COMMANDER_ECHO =
            REGISTRY.register("commander_echo", () -> EntityType.Builder.<CommanderEchoEntity>m_20704_(CommanderEchoEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 1.9F)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20719_()
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(MivaRen.id("commander_echo").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<RoyalGuardEntity>> ROYAL_GUARD =
            REGISTRY.register("royal_guard", () -> EntityType.Builder.<RoyalGuardEntity>m_20704_(RoyalGuardEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.92F)
                    .m_20702_(10)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(MivaRen.id("royal_guard").toString()));

    /**
     * This chain stops after m_20719_ and drops the m_20716_ and m_20698_ calls that ROYAL_GUARD
     * makes. That is so even though both entries build closely related types under separate keys.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RoyalGuardDisplay>> ROYAL_GUARD_DISPLAY =
            REGISTRY.register("royal_guard_display", () -> EntityType.Builder.<RoyalGuardDisplay>m_20704_(RoyalGuardDisplay::new, MobCategory.MISC)
                    .m_20699_(0.6F, 2.05F)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20719_()
                    .m_20712_(MivaRen.id("royal_guard_display").toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<ForgeVisualEntity>> FORGE_VISUAL =
            REGISTRY.register("forge_visual", () -> EntityType.Builder.<ForgeVisualEntity>m_20704_(ForgeVisualEntity::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(MivaRen.id("forge_visual").toString()));

    /**
     * This is the shortest chain in the class: unlike the other entries, it calls none of
     * m_20719_, m_20716_ or m_20698_.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BrawlerBottleProjectile>> BRAWLER_BOTTLE =
            REGISTRY.register("brawler_bottle", () -> EntityType.Builder.<BrawlerBottleProjectile>m_20704_(BrawlerBottleProjectile::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_(MivaRen.id("brawler_bottle").toString()));

    /**
     * This entry skips m_20719_ but keeps m_20716_ and m_20698_, so its chain differs from both
     * ROCKET and BRAWLER_BOTTLE.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ParallaxReflectedArrow>> PARALLAX_REFLECTED_ARROW =
            REGISTRY.register("parallax_reflected_arrow", () -> EntityType.Builder.<ParallaxReflectedArrow>m_20704_(ParallaxReflectedArrow::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(MivaRen.id("parallax_reflected_arrow").toString()));

    /**
     * TitanHurtboxEntity::new backs both this entry and TITAN_HEAD_HURTBOX. Registration yields
     * two distinct EntityType objects, so the torso and head hurtboxes are told apart by their
     * holder, not by their class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TitanHurtboxEntity>> TITAN_TORSO_HURTBOX =
            REGISTRY.register("titan_torso_hurtbox", () -> EntityType.Builder.<TitanHurtboxEntity>m_20704_(TitanHurtboxEntity::new, MobCategory.MISC)
                    .m_20699_(1.7F, 0.82F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(MivaRen.id("titan_torso_hurtbox").toString()));

    /**
     * This chain matches the torso entry except for its key and its m_20699_ arguments: 0.92F and
     * 0.85F here against 1.7F and 0.82F for the torso.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TitanHurtboxEntity>> TITAN_HEAD_HURTBOX =
            REGISTRY.register("titan_head_hurtbox", () -> EntityType.Builder.<TitanHurtboxEntity>m_20704_(TitanHurtboxEntity::new, MobCategory.MISC)
                    .m_20699_(0.92F, 0.85F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(MivaRen.id("titan_head_hurtbox").toString()));
}
