// Stand-in for the host class net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/**
 * Entity types here are built through the chained Builder, which carries size, fire immunity,
 * summon and save flags, tracking range and update interval into the private constructor. The
 * static block then registers each of the fourteen distinct constants in the built-in entity
 * registry, keyed by its id. Creation delegates to the factory and gives null when none is set, as
 * for the player type.
 */
public class EntityType<T extends Entity> {
    /** Tag membership of entity types (tag -> members); filled by whoever loads tag data. */

    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20704_(null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_("minecraft:player");
    public static final EntityType<IronGolem> f_20460_ = Builder.<IronGolem>m_20704_(IronGolem::new, MobCategory.MISC).m_20699_(1.4F, 2.7F).m_20712_("minecraft:iron_golem");
    public static final EntityType<ArmorStand> ARMOR_STAND = Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F).m_20712_("minecraft:armor_stand");
    public static final EntityType<EnderDragon> f_20565_ = Builder.<EnderDragon>m_20704_(EnderDragon::new, MobCategory.MONSTER).m_20719_().m_20699_(16.0F, 8.0F).m_20712_("minecraft:ender_dragon");
    public static final EntityType<WitherBoss> f_20496_ = Builder.<WitherBoss>m_20704_(WitherBoss::new, MobCategory.MONSTER).m_20719_().m_20699_(0.9F, 3.5F).m_20712_("minecraft:wither");
    public static final EntityType<EnderDragon> ENDER_DRAGON = f_20565_;
    public static final EntityType<WitherBoss> WITHER = f_20496_;
    public static final EntityType<Husk> HUSK = Builder.<Husk>m_20704_(Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("minecraft:husk");
    public static final EntityType<Zombie> ZOMBIE = Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("minecraft:zombie");
    public static final EntityType<Pig> PIG = Builder.<Pig>m_20704_(Pig::new, MobCategory.MISC).m_20699_(0.9F, 0.9F).m_20712_("minecraft:pig");
    public static final EntityType<Wolf> WOLF = Builder.<Wolf>m_20704_(Wolf::new, MobCategory.MISC).m_20699_(0.6F, 0.85F).m_20712_("minecraft:wolf");
    public static final EntityType<Silverfish> SILVERFISH = Builder.<Silverfish>m_20704_(Silverfish::new, MobCategory.MONSTER).m_20699_(0.4F, 0.3F).m_20712_("minecraft:silverfish");
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = Builder.<WitherSkeleton>m_20704_(WitherSkeleton::new, MobCategory.MONSTER).m_20719_().m_20699_(0.7F, 2.4F).m_20712_("minecraft:wither_skeleton");
    /**
     * In this stub the ravager type creates a plain Monster, unlike the public class, whose
     * ravager type creates a Ravager.
     */
    public static final EntityType<Monster> RAVAGER = Builder.<Monster>m_20704_(Monster::new, MobCategory.MONSTER).m_20699_(1.95F, 2.2F).m_20712_("minecraft:ravager");
    public static final EntityType<Arrow> ARROW = Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("minecraft:arrow");
    /**
     * In this stub the villager type creates a plain PathfinderMob, unlike the public class, whose
     * villager type creates a Villager.
     */
    public static final EntityType<PathfinderMob> VILLAGER = Builder.<PathfinderMob>m_20704_(PathfinderMob::new, MobCategory.MISC).m_20699_(0.6F, 1.95F).m_20712_("minecraft:villager");

    static {
        for (EntityType<?> type : List.of(f_20532_, f_20460_, ARMOR_STAND, f_20565_, f_20496_, HUSK, ZOMBIE, PIG, WOLF, SILVERFISH,
                WITHER_SKELETON, RAVAGER, ARROW, VILLAGER)) {
            BuiltInRegistries.registry(Registries.f_256939_).register(ResourceKey.m_135785_(Registries.f_256939_, new ResourceLocation(type.id)), type);
        }
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean fireImmune;
        private boolean summon = true;
        private boolean save = true;
        private int trackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> m_20702_(int chunks) {
            trackingRange = chunks;
            return this;
        }

        public Builder<T> m_20717_(int ticks) {
            updateInterval = ticks;
            return this;
        }

        public Builder<T> m_20719_() {
            fireImmune = true;
            return this;
        }

        /** Not summonable by command. */
        public Builder<T> m_20698_() {
            summon = false;
            return this;
        }

        /** Not saved with the chunk. */
        public Builder<T> m_20716_() {
            save = false;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(id, factory, category, width, height, fireImmune, summon, save, trackingRange, updateInterval);
        }
    }

    private final String id;
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean fireImmune;
    private final boolean summonable;
    private final boolean saveable;
    private final int trackingRange;
    private final int updateInterval;

    private EntityType(String id, EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune,
            boolean summonable, boolean saveable, int trackingRange, int updateInterval) {
        this.id = id;
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
        this.summonable = summonable;
        this.saveable = saveable;
        this.trackingRange = trackingRange;
        this.updateInterval = updateInterval;
    }

    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public T create(Level level) {
        return m_20615_(level);
    }

    public MobCategory m_20674_() {
        return category;
    }

    /**
     * These getters are package-private in this stub, while the public class exposes getWidth,
     * getHeight and fireImmune publicly.
     */
    float getWidth() {
        return width;
    }

    float getHeight() {
        return height;
    }

    boolean fireImmune() {
        return fireImmune;
    }

    // Tag members come from the data files (data/<ns>/tags/entity_types/<path>.json).
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return tag.contains(new ResourceLocation(id));
    }

    @Override
    public String toString() {
        return id;
    }
}
