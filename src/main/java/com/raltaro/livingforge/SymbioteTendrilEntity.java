/*
 * Draws a short-lived tendril between a symbiote wearer and a struck target. spawn stores the
 * owner's and target's entity ids and a variant in synced data, and it refuses to add a fifth
 * tendril for the same owner within 48 blocks. Each tick the tendril moves to the owner's
 * position. It is removed on the server once it reaches LIFETIME ticks or when its owner or target
 * is missing or dead. getFade gives renderers a grow-and-shrink alpha based on age.
 */
package com.raltaro.livingforge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Cosmetic entity that stretches from the symbiote wearer to struck enemies. */
public final class SymbioteTendrilEntity extends Entity {
    /**
     * Age in ticks at which the server removes the tendril; getFade also reaches zero here.
     */
    public static final int LIFETIME = 10;

    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.m_135353_(SymbioteTendrilEntity.class,
                    EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TARGET_ID =
            SynchedEntityData.m_135353_(SymbioteTendrilEntity.class,
                    EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.m_135353_(SymbioteTendrilEntity.class,
                    EntityDataSerializers.f_135028_);

    public SymbioteTendrilEntity(EntityType<? extends SymbioteTendrilEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
        f_19811_ = true;
        m_20242_(true);
    }

    public static void spawn(ServerPlayer owner, LivingEntity target, int variant) {
        ServerLevel level = owner.m_284548_();
        AABB activeArea = owner.m_20191_().m_82400_(48.0D);
        int activeForOwner = level.m_6443_(
                SymbioteTendrilEntity.class, activeArea,
                tendril -> tendril.f_19804_.m_135370_(OWNER_ID) == owner.m_19879_()).size();
        if (activeForOwner >= 4) {
            return;
        }

        SymbioteTendrilEntity lash = new SymbioteTendrilEntity(
                LivingForgeMod.SYMBIOTE_TENDRIL.get(), level);
        lash.f_19804_.m_135381_(OWNER_ID, owner.m_19879_());
        lash.f_19804_.m_135381_(TARGET_ID, target.m_19879_());
        // Masks the variant to the range 0 to 3, whatever the caller passes.
        lash.f_19804_.m_135381_(VARIANT, variant & 3);
        lash.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        level.m_7967_(lash);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Entity owner = getOwner();
        Entity target = getTarget();
        // Only the server discards the entity; the client returns early and waits for the removal.
        if (owner == null || target == null || !target.m_6084_()) {
            if (!m_9236_().f_46443_) {
                m_146870_();
            }
            return;
        }

        // Follow the wearer until the lifetime runs out.
        m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        if (!m_9236_().f_46443_ && f_19797_ >= LIFETIME) {
            m_146870_();
        }
    }

    @Nullable
    public Entity getOwner() {
        return m_9236_().m_6815_(f_19804_.m_135370_(OWNER_ID));
    }

    @Nullable
    public Entity getTarget() {
        return m_9236_().m_6815_(f_19804_.m_135370_(TARGET_ID));
    }

    public int getVariant() {
        return f_19804_.m_135370_(VARIANT);
    }

    /**
     * Fades in over 2.5 ticks and out over the last 3, taking the smaller of the two. At age 1 the
     * fade is 0.4; at age 5 it is 1; at age 9 it is about 0.33. Past LIFETIME it is clamped to 0.
     */
    public float getFade(float partialTick) {
        float age = f_19797_ + partialTick;
        float grow = Math.min(1.0F, age / 2.5F);
        float shrink = Math.min(1.0F, (LIFETIME - age) / 3.0F);
        return Math.max(0.0F, Math.min(grow, shrink));
    }

    @Override
    public boolean m_6783_(double distance) {
        // Compares the squared distance, so the entity renders within 128 blocks.
        return distance < 128.0D * 128.0D;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(OWNER_ID, 0);
        f_19804_.m_135372_(TARGET_ID, 0);
        f_19804_.m_135372_(VARIANT, 0);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Saved ids are entity ids from the level they were written in; getOwner and getTarget
        // resolve them again through the level.
        f_19804_.m_135381_(OWNER_ID, tag.m_128451_("OwnerId"));
        f_19804_.m_135381_(TARGET_ID, tag.m_128451_("TargetId"));
        f_19804_.m_135381_(VARIANT, tag.m_128451_("Variant"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("OwnerId", f_19804_.m_135370_(OWNER_ID));
        tag.m_128405_("TargetId", f_19804_.m_135370_(TARGET_ID));
        tag.m_128405_("Variant", f_19804_.m_135370_(VARIANT));
    }
}
