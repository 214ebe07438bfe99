/*
 * Implements a short-lived, non-colliding marker entity whose synced integers pick a visual effect
 * code, an optional entity to follow, an optional source entity, a lifetime in ticks and a free
 * integer value. Callers set it up through configure, and clients read the synced fields through
 * the getters. Each tick it follows its attached entity and removes itself when that entity is
 * gone or when the lifetime ends. Nothing is saved, so a reloaded instance falls back to the
 * defaults.
 */
package dev.mivaren.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ForgeVisualEntity extends Entity {
    /**
     * Effect codes stored in the synced EFFECT field; only WAVE changes behaviour here, by
     * widening the culling box.
     */
    public static final int WINDUP = 0, WAVE = 1, BRAND = 2, HIT = 3, DETONATE = 4,
            REFORGE_ORBIT = 5, PLATE_STRIKE = 6, TARGET_FRACTURE = 7, FORGE_SLAM = 8, REFORGE_RETURN = 9,
            SIEGE_BRACE = 10, SIEGE_ARMED = 11, SIEGE_RAM = 12, SIEGE_IMPACT = 13, SIEGE_VENT = 14;
    private static final EntityDataAccessor<Integer> EFFECT = SynchedEntityData.m_135353_(ForgeVisualEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TARGET_ID = SynchedEntityData.m_135353_(ForgeVisualEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DURATION = SynchedEntityData.m_135353_(ForgeVisualEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SOURCE_ID = SynchedEntityData.m_135353_(ForgeVisualEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> VALUE = SynchedEntityData.m_135353_(ForgeVisualEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Physics and gravity are turned off so the marker stays exactly where it is placed or
     * attached.
     */
    public ForgeVisualEntity(EntityType<? extends ForgeVisualEntity> type, Level level) { super(type, level); this.f_19794_ = true; this.m_20242_(true); }
    public void configure(int effect, Entity target, Vec3 position, int duration) { configure(effect, target, null, position, duration, 0); }

    public void configure(int effect, Entity target, Entity source, Vec3 position, int duration, int value) {
        // Entity references are synced as numeric ids, with -1 meaning none.
        f_19804_.m_135381_(EFFECT, effect); f_19804_.m_135381_(TARGET_ID, target == null ? -1 : target.m_19879_());
        f_19804_.m_135381_(SOURCE_ID, source == null ? -1 : source.m_19879_());
        // Duration is clamped to at least 1, so zero or negative inputs still give a marker that
        // lasts one tick past spawning.
        f_19804_.m_135381_(DURATION, Math.max(1, duration)); f_19804_.m_135381_(VALUE, value);
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
    }
    public int getEffect() { return f_19804_.m_135370_(EFFECT); }
    public int getDuration() { return f_19804_.m_135370_(DURATION); }
    /**
     * Resolves the id in the current level each call and returns null if that entity is not
     * present on this side.
     */
    public Entity getAttachedEntity() { int id = f_19804_.m_135370_(TARGET_ID); return id < 0 ? null : m_9236_().m_6815_(id); }
    public Entity getSourceEntity() { int id = f_19804_.m_135370_(SOURCE_ID); return id < 0 ? null : m_9236_().m_6815_(id); }
    public int getValue() { return f_19804_.m_135370_(VALUE); }
    public void setValue(int value) { f_19804_.m_135381_(VALUE, value); }
    /**
     * Defaults apply to fresh and reloaded instances alike: a WAVE effect with no target or
     * source, a 30-tick lifetime and value 0.
     */
    @Override protected void m_8097_() { f_19804_.m_135372_(EFFECT, WAVE); f_19804_.m_135372_(TARGET_ID, -1); f_19804_.m_135372_(DURATION, 30); f_19804_.m_135372_(SOURCE_ID, -1); f_19804_.m_135372_(VALUE, 0); }
    @Override public boolean m_6087_() { return false; }
    @Override public PushReaction m_7752_() { return PushReaction.IGNORE; }
    @Override public void m_8119_() {
        super.m_8119_(); Entity target = getAttachedEntity();
        // An attached marker is removed as soon as its target is missing or dead; otherwise it
        // snaps to the target's position each tick.
        if (f_19804_.m_135370_(TARGET_ID) >= 0) {
            if (target == null || !target.m_6084_()) { m_146870_(); return; }
            this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        }
        // Lifetime check uses strictly greater, so a duration of 30 removes the marker on tick 31.
        if (f_19797_ > getDuration()) m_146870_();
    }
    /**
     * WAVE markers get a culling box grown 12 horizontally and 3 vertically, while other effects
     * grow by 8 on every axis, so a visual larger than the tiny hitbox is not culled while still
     * on screen.
     */
    @Override public AABB m_6921_() { return getEffect() == WAVE ? m_20191_().m_82377_(12, 3, 12) : m_20191_().m_82400_(8); }
    /**
     * The argument is a squared distance; 25,600 is 160 squared, so the marker renders up to 160
     * blocks away.
     */
    @Override public boolean m_6783_(double distance) { return distance < 25_600.0; }
    /**
     * Load and save are left empty, so no effect state survives a reload.
     */
    @Override protected void m_7378_(CompoundTag compound) {}
    @Override protected void m_7380_(CompoundTag compound) {}
}
