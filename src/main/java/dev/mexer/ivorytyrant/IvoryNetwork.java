/*
 * Declares the four custom packets of the feature and registers their handlers under protocol
 * version "9". The client sends BeamInput with a pressed or released flag, which IvoryAbilities
 * answers with BeamState updates; BeamImpact and AuthorityState also travel server to client. The
 * three client handlers defer their work through enqueueWork before touching client state.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.backport.network.ByteBufCodecs;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.IPayloadContext;
import dev.mivaren.backport.network.RegisterPayloadHandlersEvent;
import dev.mivaren.backport.network.StreamCodec;
import dev.mexer.ivorytyrant.client.ClientDominionState;
import dev.mexer.ivorytyrant.client.ClientLaserState;
import dev.mexer.ivorytyrant.client.JudgeImpactEffects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class IvoryNetwork {
    private IvoryNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("9").playToServer(BeamInput.TYPE, BeamInput.STREAM_CODEC, IvoryNetwork::handleInput)
            .playToClient(BeamState.TYPE, BeamState.STREAM_CODEC, IvoryNetwork::handleState)
            .playToClient(BeamImpact.TYPE, BeamImpact.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> JudgeImpactEffects.accept(payload)))
            .playToClient(AuthorityState.TYPE, AuthorityState.STREAM_CODEC, IvoryNetwork::handleAuthorityState);
    }

    /**
     * Passes the flag on to setBeamRequested; senders that are not server players are ignored.
     */
    private static void handleInput(BeamInput payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            IvoryAbilities.setBeamRequested(player, payload.active());
        }
    }

    private static void handleState(BeamState payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientLaserState.accept(payload));
    }

    private static void handleAuthorityState(AuthorityState payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientDominionState.accept(payload));
    }

    /**
     * Single boolean: true asks to fire, false releases.
     */
    public record BeamInput(boolean active) implements CustomPacketPayload {
        public static final Type<BeamInput> TYPE = new Type<>(
            new ResourceLocation("mivaren", "laser_input"));
        public static final StreamCodec<FriendlyByteBuf, BeamInput> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, BeamInput::active, BeamInput::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Codec field order must match the constructor: id, active, energy, focus, kind. targetKind
     * carries 0 for none, 1 for a normal target and 2 for a boss, as set in IvoryAbilities.
     */
    public record BeamState(int entityId, boolean active, int energy, int focusTicks, int targetKind)
        implements CustomPacketPayload {
        public static final Type<BeamState> TYPE = new Type<>(
            new ResourceLocation("mivaren", "laser_state"));
        public static final StreamCodec<FriendlyByteBuf, BeamState> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BeamState::entityId,
            ByteBufCodecs.BOOL, BeamState::active,
            ByteBufCodecs.VAR_INT, BeamState::energy,
            ByteBufCodecs.VAR_INT, BeamState::focusTicks,
            ByteBufCodecs.VAR_INT, BeamState::targetKind,
            BeamState::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Hand-written codec, so the reader must consume fields in exactly the order the writer emits
     * them: dimension, three varints, a long, then three vectors of three doubles each, 72 bytes
     * in all.
     */
    public record BeamImpact(ResourceLocation dimension, int wearerId, int targetId, int stage, long time,
                             Vec3 position, Vec3 offset, Vec3 normal)
        implements CustomPacketPayload {
        public static final Type<BeamImpact> TYPE = new Type<>(
            new ResourceLocation("mivaren", "laser_impact"));
        public static final StreamCodec<FriendlyByteBuf, BeamImpact> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.m_130085_(value.dimension);
                buf.m_130130_(value.wearerId); buf.m_130130_(value.targetId); buf.m_130130_(value.stage);
                buf.writeLong(value.time);
                writeVec(buf, value.position); writeVec(buf, value.offset); writeVec(buf, value.normal);
            },
            buf -> new BeamImpact(buf.m_130281_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readLong(), readVec(buf), readVec(buf), readVec(buf))
        );

        /**
         * Writes x, y, z in that order, which readVec reads back the same way.
         */
        private static void writeVec(FriendlyByteBuf buf, Vec3 v) {
            buf.writeDouble(v.f_82479_); buf.writeDouble(v.f_82480_); buf.writeDouble(v.f_82481_);
        }

        private static Vec3 readVec(FriendlyByteBuf buf) {
            return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Fourteen fields written by hand; the writer and reader sequences must stay aligned field by
     * field, or every later value is read from the wrong bytes.
     */
    public record AuthorityState(int entityId, boolean active, int authority, int remainingTicks,
                                 int durationTicks, int rechargeTicks,
                                 boolean enthroned, int thronePreparationTicks, int throneSeatingTicks,
                                 int leftState, int rightState, int blockCooldown, int orderCooldown,
                                 boolean suspended)
        implements CustomPacketPayload {
        public static final Type<AuthorityState> TYPE = new Type<>(
            new ResourceLocation("mivaren", "authority_state"));
        public static final StreamCodec<FriendlyByteBuf, AuthorityState> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.m_130130_(value.entityId);
                buf.writeBoolean(value.active);
                buf.m_130130_(value.authority);
                buf.m_130130_(value.remainingTicks);
                buf.m_130130_(value.durationTicks);
                buf.m_130130_(value.rechargeTicks);
                buf.writeBoolean(value.enthroned);
                buf.m_130130_(value.thronePreparationTicks); buf.m_130130_(value.throneSeatingTicks);
                buf.m_130130_(value.leftState); buf.m_130130_(value.rightState);
                buf.m_130130_(value.blockCooldown); buf.m_130130_(value.orderCooldown);
                buf.writeBoolean(value.suspended);
            },
            buf -> new AuthorityState(buf.m_130242_(), buf.readBoolean(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
