/*
 * Defines the State payload for one entity's Taran state, its byte codec, and the registration
 * that routes received payloads to a replaceable client receiver. The register method binds State
 * to its codec for server-to-client play. Each decoded payload is queued with enqueueWork and then
 * passed to whichever receiver is set when that work runs.
 */
package dev.mivaren.taran.network;

import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.RegisterPayloadHandlersEvent;
import dev.mivaren.backport.network.StreamCodec;
import dev.mivaren.taran.TaranArmor;

import net.minecraft.network.FriendlyByteBuf;

/** Payload and client endpoint for the Taran state stream. */
public final class TaranNetwork {
    public record State(int entityId, int phase, int outcome, int ticks, int cooldown, int maxCooldown,
            float power, float dx, float dz) implements CustomPacketPayload {

        public static final Type<State> TYPE = new Type<>(TaranArmor.id("state"));
        public static final StreamCodec<FriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buffer, state) -> {
                    buffer.m_130130_(state.entityId);
                    // Phase and outcome are written as single bytes and read back unsigned, so
                    // only 0–255 round-trip; a phase of 300 would arrive as 44. The reader takes
                    // fields in exactly this write order.
                    buffer.writeByte(state.phase);
                    buffer.writeByte(state.outcome);
                    buffer.m_130130_(state.ticks);
                    buffer.m_130130_(state.cooldown);
                    buffer.m_130130_(state.maxCooldown);
                    buffer.writeFloat(state.power);
                    buffer.writeFloat(state.dx);
                    buffer.writeFloat(state.dz);
                },
                buffer -> new State(buffer.m_130242_(), buffer.readUnsignedByte(), buffer.readUnsignedByte(),
                        buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readFloat(),
                        buffer.readFloat(), buffer.readFloat()));

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    public interface StateReceiver { void accept(State state); }

    /**
     * Defaults to a no-op, so payloads that arrive before a client handler is assigned are dropped
     * silently.
     */
    public static StateReceiver receiver = state -> {};

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("12").playToClient(State.TYPE, State.CODEC,
                (state, context) -> context.enqueueWork(() -> receiver.accept(state)));
    }

    private TaranNetwork() {}
}
