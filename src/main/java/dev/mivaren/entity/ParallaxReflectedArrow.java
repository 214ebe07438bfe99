/*
 * Implements an arrow sent back at a target with fixed damage decided by whoever configures it,
 * never pickable, and removed from the server after 40 ticks or on its first hit. The configure
 * call stores the damage, a status effect duration and a single-item copy of the original stack,
 * and sets a synced spectral flag from that stack. On an entity hit, a player owner who passes the
 * reflection rules deals the stored damage and may apply the effect. Damage, duration and item are
 * saved and reloaded, and the flag is rebuilt from the item.
 */
package dev.mivaren.entity;

import dev.mivaren.mechanic.ParallaxCombat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class ParallaxReflectedArrow extends Arrow {
    private static final EntityDataAccessor<Boolean> SPECTRAL = SynchedEntityData.m_135353_(ParallaxReflectedArrow.class, EntityDataSerializers.f_135035_);
    /**
     * The reflected item keeps its own copy, kept apart from the stack handed to the base class.
     */
    private float reflectedDamage; private int spectralDuration; private ItemStack reflectedItem = ItemStack.f_41583_;
    private void setPickupItemStack(ItemStack item) { reflectedItem = item.m_41777_(); m_36878_(item); }
    private ItemStack getPickupItemStackOrigin() { return reflectedItem; }
    /**
     * Pickup is disallowed from construction so the reflected arrow can never be collected.
     */
    public ParallaxReflectedArrow(EntityType<? extends ParallaxReflectedArrow> type, Level level) { super(type, level); this.f_36705_ = AbstractArrow.Pickup.DISALLOWED; }
    public void configure(float damage, ItemStack original, int glowingTicks) {
        // Negative effect durations are clamped to 0, which turns the effect off.
        reflectedDamage = damage; spectralDuration = Math.max(0, glowingTicks);
        // An empty original is swapped for a default single item; otherwise only one item of the
        // stack is kept.
        setPickupItemStack(original.m_41619_() ? new ItemStack(Items.f_42412_) : original.m_255036_(1));
        f_19804_.m_135381_(SPECTRAL, original.m_150930_(Items.f_42737_)); m_36762_(false);
    }
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(SPECTRAL, false); }
    public boolean isSpectral() { return f_19804_.m_135370_(SPECTRAL); }
    /**
     * Setting an owner can change the base class's pickup rule, so it is forced back to disallowed
     * afterwards.
     */
    @Override public void m_5602_(Entity owner) { super.m_5602_(owner); f_36705_ = AbstractArrow.Pickup.DISALLOWED; }
    /**
     * Server-side lifetime cap: the arrow is removed once 40 ticks have passed, about two seconds
     * at 20 ticks per second.
     */
    @Override public void m_8119_() { super.m_8119_(); if (!m_9236_().f_46443_ && f_19797_ >= 40) m_146870_(); }
    @Override protected void m_5790_(EntityHitResult hit) {
        if (m_9236_().f_46443_) return;
        // The stored damage applies only when the owner is a player, the struck entity is living,
        // and the reflection rules allow this pairing.
        if (m_19749_() instanceof ServerPlayer player && hit.m_82443_() instanceof LivingEntity target && ParallaxCombat.canReflectTo(player, target)) {
            // Post-hurt effects and the status effect run only when the hurt call reports that
            // damage landed.
            if (target.m_6469_(ParallaxCombat.reflectionSource(player, this, target), reflectedDamage)) {
                m_7761_(target);
                if (spectralDuration > 0) target.m_147207_(new MobEffectInstance(MobEffects.f_19619_, spectralDuration), player);
            }
        }
        // Removal happens on every server-side entity hit, including refused ones, so the arrow
        // never passes through or bounces.
        m_146870_();
    }
    /**
     * A block hit first runs the base handling, then the arrow is removed on the server so it
     * never stays stuck in the block.
     */
    @Override protected void m_8060_(BlockHitResult hit) { super.m_8060_(hit); if (!m_9236_().f_46443_) m_146870_(); }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag); tag.m_128350_("ParallaxDamage", reflectedDamage);
        tag.m_128405_("ParallaxSpectralDuration", spectralDuration);
        tag.m_128365_("ParallaxItem", reflectedItem.m_41739_(new CompoundTag()));
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag); reflectedDamage = tag.m_128457_("ParallaxDamage"); spectralDuration = tag.m_128451_("ParallaxSpectralDuration");
        reflectedItem = ItemStack.m_41712_(tag.m_128469_("ParallaxItem"));
        // The spectral flag is not saved; it is rebuilt from the restored item so it stays in step
        // with that item.
        f_19804_.m_135381_(SPECTRAL, getPickupItemStackOrigin().m_150930_(Items.f_42737_));
        f_36705_ = AbstractArrow.Pickup.DISALLOWED;
    }
}
