/*
 * Implements a thrown projectile that breaks on impact, damaging whatever living thing it strikes
 * directly and sending shard damage to every other eligible living entity within a configurable
 * radius that has a clear line to the burst. On the server, the hit handler computes the direct
 * hit, scans nearby entities through the private permission and line-of-sight checks, may grant
 * the owner an advancement, then emits particles and sound and removes itself. A release rotation
 * is kept as four synced floats, so clients can read it through the accessor, and it is written to
 * and read back from saved data. The projectile also removes itself after 70 ticks in flight.
 */
package dev.mivaren.entity;

import dev.mivaren.config.AegisConfig;
import dev.mivaren.mechanic.BrawlerAdvancements;
import dev.mivaren.mechanic.BrawlerCombat;
import dev.mivaren.registry.ModEntities;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BrawlerBottleProjectile extends ThrowableItemProjectile {
    /**
     * The four components of the release quaternion, synced from server to clients.
     */
    private static final EntityDataAccessor<Float> RELEASE_QX = SynchedEntityData.m_135353_(BrawlerBottleProjectile.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RELEASE_QY = SynchedEntityData.m_135353_(BrawlerBottleProjectile.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RELEASE_QZ = SynchedEntityData.m_135353_(BrawlerBottleProjectile.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RELEASE_QW = SynchedEntityData.m_135353_(BrawlerBottleProjectile.class, EntityDataSerializers.f_135029_);
    /**
     * Dust colours used in the impact burst, given as RGB in the 0 to 1 range with particle scale
     * 0.75.
     */
    private static final DustParticleOptions GREEN = new DustParticleOptions(new Vector3f(.30f, .48f, .19f), .75f);
    private static final DustParticleOptions AMBER = new DustParticleOptions(new Vector3f(.71f, .41f, .10f), .75f);

    public BrawlerBottleProjectile(EntityType<? extends BrawlerBottleProjectile> type, Level level) { super((EntityType) type, level); }
    public BrawlerBottleProjectile(Level level, LivingEntity owner) { super(ModEntities.BRAWLER_BOTTLE.get(), owner, level); }

    @Override protected void m_8097_() {
        super.m_8097_();
        // Defaults form the identity quaternion (0, 0, 0, 1), so an unset rotation means no turn.
        this.f_19804_.m_135372_(RELEASE_QX, 0.0f); this.f_19804_.m_135372_(RELEASE_QY, 0.0f);
        this.f_19804_.m_135372_(RELEASE_QZ, 0.0f); this.f_19804_.m_135372_(RELEASE_QW, 1.0f);
    }
    public void setReleaseRotation(Quaternionf rotation) {
        this.f_19804_.m_135381_(RELEASE_QX, rotation.x); this.f_19804_.m_135381_(RELEASE_QY, rotation.y);
        this.f_19804_.m_135381_(RELEASE_QZ, rotation.z); this.f_19804_.m_135381_(RELEASE_QW, rotation.w);
    }
    public Quaternionf releaseRotation() {
        // Builds a fresh quaternion on each call, so callers can change the result without
        // touching the synced values.
        return new Quaternionf(f_19804_.m_135370_(RELEASE_QX), f_19804_.m_135370_(RELEASE_QY), f_19804_.m_135370_(RELEASE_QZ), f_19804_.m_135370_(RELEASE_QW));
    }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("ReleaseQx", f_19804_.m_135370_(RELEASE_QX)); tag.m_128350_("ReleaseQy", f_19804_.m_135370_(RELEASE_QY));
        tag.m_128350_("ReleaseQz", f_19804_.m_135370_(RELEASE_QZ)); tag.m_128350_("ReleaseQw", f_19804_.m_135370_(RELEASE_QW));
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Rotation is restored only when the w key is present, so data saved without these keys
        // keeps the identity default instead of loading an all-zero quaternion.
        if (tag.m_128441_("ReleaseQw")) setReleaseRotation(new Quaternionf(tag.m_128457_("ReleaseQx"), tag.m_128457_("ReleaseQy"), tag.m_128457_("ReleaseQz"), tag.m_128457_("ReleaseQw")));
    }
    @Override protected Item m_7881_() { return Items.f_42590_; }
    @Override protected float m_7139_() { return .018f; }
    @Override public void m_8119_() {
        super.m_8119_();
        // Server-side lifetime cap: removal happens once the tick count passes 70, so a bottle
        // that never hits anything is gone after about 3.5 seconds at 20 ticks per second.
        if (!m_9236_().f_46443_ && f_19797_ > 70) m_146870_();
    }

    @Override protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Damage, advancements and effects run only on the server, and only once, because a
        // projectile that is already removed returns here.
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_()) return;
        Entity owner = m_19749_();
        // Only a living entity struck directly counts as the direct target; block hits and
        // non-living entities leave it null.
        LivingEntity direct = result instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity living ? living : null;
        Vec3 impact = result.m_82450_();
        // Direct damage counts only if the target passes the permission check and the hurt call
        // reports that it actually took damage.
        boolean directDamaged = direct != null && permitted(owner, direct) && direct.m_6469_(m_269291_().m_269390_(this, owner), AegisConfig.brawlerBottleDirectDamage());
        // The line-of-sight origin is lifted 0.12 above the impact point so rays do not start on
        // the ground surface.
        Vec3 source = impact.m_82520_(0.0, .12, 0.0);
        // For a block hit the origin is pushed 0.16 out along the struck face's normal, e.g. a
        // top-face hit at y = 64 starts rays at y = 64.16, which keeps the ray from beginning
        // inside the block it hit.
        if (result instanceof BlockHitResult blockHit) source = impact.m_82549_(Vec3.m_82528_(blockHit.m_82434_().m_122436_()).m_82490_(.16));
        double radius = AegisConfig.brawlerBottleShardRadius(); int shardHits = 0;
        // The query box is a cube of half-width radius, and the direct target is excluded so it is
        // not damaged twice.
        for (LivingEntity nearby : level.m_6443_(LivingEntity.class, new AABB(impact, impact).m_82400_(radius), living -> living != direct && permitted(owner, living))) {
            Vec3 center = nearby.m_20191_().m_82399_();
            // The squared-distance test trims the cube to a sphere: with radius 3, a centre offset
            // by (2, 0, 2.5) gives 10.25 > 9 and is skipped even though it lies inside the box.
            // Only successful hurts are counted.
            if (center.m_82557_(impact) <= radius*radius && visible(source, center, nearby) && nearby.m_6469_(m_269291_().m_269390_(this, owner), AegisConfig.brawlerBottleShardDamage())) shardHits++;
        }
        // The advancement needs both a successful direct hit and at least one shard hit, and only
        // player owners receive it.
        if (directDamaged && shardHits > 0 && owner instanceof ServerPlayer player) BrawlerAdvancements.award(player, "bar_fight");
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50058_.m_49966_()), impact.f_82479_, impact.f_82480_, impact.f_82481_, 24, .28, .20, .28, .18);
        level.m_8767_(GREEN, impact.f_82479_, impact.f_82480_, impact.f_82481_, 9, .30, .19, .30, .07);
        level.m_8767_(AMBER, impact.f_82479_, impact.f_82480_, impact.f_82481_, 7, .25, .17, .25, .07);
        level.m_8767_(ParticleTypes.f_123797_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 9, .27, .18, .27, .13);
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_11983_, SoundSource.PLAYERS, 1.05f, .84f+f_19796_.m_188501_()*.20f);
        // Removal comes last, after every effect has used the impact position.
        m_146870_();
    }

    // True when no block stands between the shard origin and the target.
    private boolean visible(Vec3 from, Vec3 to, Entity target) {
        // Rays test block collision shapes and ignore fluids, so shards reach targets through
        // water but not through solid blocks.
        HitResult hit = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
        // A blocking hit still counts as visible when its squared distance is within 0.3 of the
        // target's; for a target 3 blocks away (9 squared) a hit at 8.7 or more passes, roughly
        // 2.95 blocks out.
        return hit.m_6662_() == HitResult.Type.MISS || from.m_82557_(hit.m_82450_()) >= from.m_82557_(to)-.3;
    }
    private boolean permitted(Entity owner, LivingEntity target) {
        // Dead targets and the owner are never hit. Player owners defer to the brawler combat
        // rules; an ownerless bottle hits anything alive, and any other owner spares only entities
        // it is allied to.
        return target.m_6084_() && target != owner && (owner instanceof ServerPlayer player ? BrawlerCombat.canDamage(player, target) : owner == null || !owner.m_7307_(target));
    }
}
