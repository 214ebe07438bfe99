/*
 * Entity standing in a commander formation and animating its orders. configure sets owner,
 * formation id, spawn time and starting yaw; command and aim write the order timing and target
 * angles into synced data, so visualYaw computes the same turn from the same values on each side.
 * On the server each tick the entity removes itself once CommanderCommand.ownsEcho rejects it, and
 * a bolt scheduled by scheduleBolt plays its effect only within a window after the fire tick.
 */
package dev.mivaren.commander;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CommanderEchoEntity extends Entity {

    private static final EntityDataAccessor<Boolean> COMPACT = SynchedEntityData
            .m_135353_(CommanderEchoEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Owner and formation are plain fields, not synced data, so they hold values only on the side
     * that ran configure.
     */
    private UUID owner;

    private static final EntityDataAccessor<Long> COMMAND_START = SynchedEntityData
            .m_135353_(CommanderEchoEntity.class, EntityDataSerializers.f_244073_);

    private static final EntityDataAccessor<Integer> FIRE_TICK = SynchedEntityData
            .m_135353_(CommanderEchoEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Float> COMMAND_YAW = SynchedEntityData
            .m_135353_(CommanderEchoEntity.class, EntityDataSerializers.f_135029_);

    private static final EntityDataAccessor<Float> COMMAND_PITCH = SynchedEntityData
            .m_135353_(CommanderEchoEntity.class, EntityDataSerializers.f_135029_);

    private static final EntityDataAccessor<Float> TURN_FROM = SynchedEntityData
            .m_135353_(CommanderEchoEntity.class, EntityDataSerializers.f_135029_);

    private long formation;

    private static final EntityDataAccessor<Long> SPAWN_TIME = SynchedEntityData
            .m_135353_(CommanderEchoEntity.class, EntityDataSerializers.f_244073_);

    /**
     * Set by scheduleBolt and cleared by every new command, so a pending bolt never carries into
     * the next order.
     */
    private boolean boltPending;

    public CommanderEchoEntity(EntityType<? extends CommanderEchoEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
    }

    public void configure(UUID owner, long formation, Vec3 feet, float yaw) {
        configure(owner, formation, feet, yaw, false);
    }

    public void configure(UUID owner, long formation, Vec3 feet, float yaw, boolean compact) {
        this.owner = owner;
        this.formation = formation;
        f_19804_.m_135381_(COMPACT, compact);
        f_19804_.m_135381_(SPAWN_TIME, m_9236_().m_46467_());
        f_19804_.m_135381_(TURN_FROM, yaw);
        f_19804_.m_135381_(COMMAND_YAW, yaw);
        m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, 0);
    }

    public boolean compactCarry() {
        return f_19804_.m_135370_(COMPACT);
    }

    public void command(long start, int fire, float yaw) {
        command(start, fire, yaw, 0);
    }

    /**
     * Stores the currently shown yaw as TURN_FROM before writing the new COMMAND_YAW, so the new
     * turn begins where the previous one visually stood instead of snapping; COMMAND_START
     * restarts commandAge for the new order.
     */
    public void command(long start, int fire, float yaw, float pitch) {
        boltPending = false;
        float from = Mth.m_14177_(visualYaw(0));
        f_19804_.m_135381_(TURN_FROM, from);
        f_19804_.m_135381_(COMMAND_YAW, from + Mth.m_14177_(yaw - from));
        f_19804_.m_135381_(COMMAND_PITCH, pitch);
        f_19804_.m_135381_(FIRE_TICK, fire);
        f_19804_.m_135381_(COMMAND_START, start);
    }

    /**
     * Retargets without restarting: TURN_FROM and COMMAND_START are kept, so visualYaw continues
     * at the same progress toward the new yaw.
     */
    public void aim(float yaw, float pitch) {
        float previous = commandYaw();
        f_19804_.m_135381_(COMMAND_YAW, previous + Mth.m_14177_(yaw - previous));
        f_19804_.m_135381_(COMMAND_PITCH, pitch);
    }

    /**
     * Returns -1 until the first command, since COMMAND_START defaults to -1; otherwise ticks
     * since the command plus the partial tick, e.g. start 100, time 105 and partial 0.5 give 5.5.
     */
    public float commandAge(float partial) {
        long start = f_19804_.m_135370_(COMMAND_START);
        return start < 0 ? -1 : m_9236_().m_46467_() - start + partial;
    }

    public int fireTick() {
        return f_19804_.m_135370_(FIRE_TICK);
    }

    public float commandYaw() {
        return f_19804_.m_135370_(COMMAND_YAW);
    }

    public float commandPitch() {
        return f_19804_.m_135370_(COMMAND_PITCH);
    }

    public float turnFromYaw() {
        return f_19804_.m_135370_(TURN_FROM);
    }

    public float spawnAge(float partial) {
        return m_9236_().m_46467_() - f_19804_.m_135370_(SPAWN_TIME) + partial;
    }

    void scheduleBolt() {
        boltPending = true;
    }

    /**
     * Blends linearly between TURN_FROM and COMMAND_YAW with the weight CommanderMotion.turn gives
     * for the command age; a weight of 0 shows TURN_FROM and 1 shows COMMAND_YAW.
     */
    public float visualYaw(float partial) {
        return turnFromYaw() + (commandYaw() - turnFromYaw())
                * CommanderMotion.turn(commandAge(partial));
    }

    public boolean ownedBy(Player player) {
        return player.m_20148_().equals(owner);
    }

    /**
     * FIRE_TICK starts at 22 and COMMAND_START at -1, so an echo that has never been commanded
     * reports age -1.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(COMPACT, false);
        f_19804_.m_135372_(COMMAND_START, -1L);
        f_19804_.m_135372_(FIRE_TICK, 22);
        f_19804_.m_135372_(COMMAND_YAW, 0F);
        f_19804_.m_135372_(COMMAND_PITCH, 0F);
        f_19804_.m_135372_(SPAWN_TIME, 0L);
        f_19804_.m_135372_(TURN_FROM, 0F);
    }

    @Override
    public AABB m_6921_() {
        return m_20191_().m_82377_(1.3, .2, 1.3);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        if (!m_9236_().f_46443_) {
            if (!CommanderCommand.ownsEcho(owner, formation, this)) {
                m_146870_();
                return;
            }
            // The bolt fires once, from the first server tick where the age reaches fireTick + 8
            // and only while it is below fireTick + 13; with fire tick 22, ages 30 to 34 play it,
            // while a later first check only clears the flag.
            if (boltPending && commandAge(0) >= fireTick() + 8) {
                boltPending = false;
                if (commandAge(0) < fireTick() + 13)
                    CommanderEffects.bolt(this);
            }
        }
    }
}
