/*
 * A registrar whose two methods forward to PacketDistributor.register with a fixed direction and
 * return the same registrar, so registrations can be chained.
 */
package dev.mivaren.backport.network;

import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;

/**
 * The registrar that binds payloads to direction-specific handlers. All
 * handlers run on the game thread.
 */
public final class RegisterPayloadHandlersEvent {
    /**
     * The version argument is ignored. Every Registrar writes into PacketDistributor's one static
     * map, so each type id can be registered only once across all registrars.
     */
    public Registrar registrar(String version) {
        return new Registrar();
    }

    public static final class Registrar {
        public <T extends CustomPacketPayload> Registrar playToServer(
                CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec,
                BiConsumer<T, IPayloadContext> handler) {
            // A packet registered this way is only accepted when it arrives at the server;
            // arriving at a client, it throws.
            PacketDistributor.register(type, codec, handler, NetworkDirection.PLAY_TO_SERVER);
            return this;
        }

        public <T extends CustomPacketPayload> Registrar playToClient(
                CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec,
                BiConsumer<T, IPayloadContext> handler) {
            // The reverse case: the packet is accepted only on a client, and its handler's player
            // is the client's local player.
            PacketDistributor.register(type, codec, handler, NetworkDirection.PLAY_TO_CLIENT);
            return this;
        }
    }
}
