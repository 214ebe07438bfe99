/*
 * Carries the hammer state of one entity, identified by entityId, as a record whose codec writes
 * every component in a fixed order and reads them back in that same order. The shorter
 * constructors fill the trailing components with fixed values and each chains into the next longer
 * one, ending at the canonical constructor. That chain derives variant from phase: it is 1 when
 * phase is 4 and 0 otherwise.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.Buffers;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Hammer state: phase, anchor and receiver placement, ridge cooldown and
 * variant data for one entity.
 */
public record HammerStatePayload(int entityId, int phase, int elapsed, int serial, int source, float space, Vec3 anchor, float yaw, Vec3 receiver, float receiverYaw, int ridgeCooldown, int ridgeCooldownTotal, int queued, boolean recallPending, int variant, int entryVariant, int entryAge) implements CustomPacketPayload {
    /**
     * Sets variant from phase, entryVariant to 0 and entryAge to 8; for example, phase 4 gives
     * variant 1 and phase 2 gives variant 0.
     */
    public HammerStatePayload(int entityId, int phase, int elapsed, int serial, int source, float space, Vec3 anchor, float yaw, Vec3 receiver, float receiverYaw, int ridgeCooldown, int ridgeCooldownTotal, int queued, boolean recallPending) {
        this(entityId, phase, elapsed, serial, source, space, anchor, yaw, receiver, receiverYaw, ridgeCooldown, ridgeCooldownTotal, queued, recallPending, phase == 4 ? 1 : 0, 0, 8);
    }
    public HammerStatePayload(int entityId, int phase, int elapsed, int serial, int source, float space, Vec3 anchor, float yaw, Vec3 receiver, float receiverYaw) {
        // Sets ridgeCooldown to 0, ridgeCooldownTotal to 120, queued to 0 and recallPending to
        // false, then goes through the constructor above, so variant still follows phase.
        this(entityId, phase, elapsed, serial, source, space, anchor, yaw, receiver, receiverYaw, 0, 120, 0, false);
    }
    public HammerStatePayload(int entityId, int phase, int elapsed, int serial, int source, float space) {
        // Sets both anchor and receiver to Vec3.f_82478_ and both yaws to 0.
        this(entityId, phase, elapsed, serial, source, space, Vec3.f_82478_, 0, Vec3.f_82478_, 0);
    }
    public static final Type<HammerStatePayload> TYPE = new Type<>(MivaRen.id("hammer_state"));
    /**
     * Java evaluates constructor arguments left to right, so the decoder's reads must mirror the
     * encoder's writes one for one. Adding, dropping or swapping a field on only one side shifts
     * every later value. Ints are written with m_130130_ and read with m_130242_, and both vectors
     * go through Buffers.
     */
    public static final StreamCodec<FriendlyByteBuf,HammerStatePayload> STREAM_CODEC = StreamCodec.of(
            (b,p)->{b.m_130130_(p.entityId);b.m_130130_(p.phase);b.m_130130_(p.elapsed);b.m_130130_(p.serial);b.m_130130_(p.source);b.writeFloat(p.space);Buffers.write(b,p.anchor);b.writeFloat(p.yaw);Buffers.write(b,p.receiver);b.writeFloat(p.receiverYaw);b.m_130130_(p.ridgeCooldown);b.m_130130_(p.ridgeCooldownTotal);b.m_130130_(p.queued);b.writeBoolean(p.recallPending);b.m_130130_(p.variant);b.m_130130_(p.entryVariant);b.m_130130_(p.entryAge);},
            b->new HammerStatePayload(b.m_130242_(),b.m_130242_(),b.m_130242_(),b.m_130242_(),b.m_130242_(),b.readFloat(),Buffers.read(b),b.readFloat(),Buffers.read(b),b.readFloat(),b.m_130242_(),b.m_130242_(),b.m_130242_(),b.readBoolean(),b.m_130242_(),b.m_130242_(),b.m_130242_()));
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
