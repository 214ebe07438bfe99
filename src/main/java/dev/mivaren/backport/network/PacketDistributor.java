/*
 * Sends every mod payload over one Forge SimpleChannel. register fills ENTRIES with each type id's
 * codec, handler and direction. The send methods wrap a payload in an Envelope, and the channel's
 * single message encodes it by writing the id and then using that entry's codec. On receipt, the
 * id is read back to pick the codec, the direction is checked, and the handler is queued on the
 * game thread. Any payload must be registered on both sides before it is sent or received.
 */
package dev.mivaren.backport.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's payload registrar implemented on Forge's {@link SimpleChannel}.
 * Every payload travels in a uniform envelope keyed by its registered type
 * id, so a single channel serves the whole mod. Each payload is registered
 * for one direction; a packet arriving from the other direction is rejected.
 */
public final class PacketDistributor {
    /**
     * The client and server predicates accept only the identical version string, so a peer that
     * reports any other version fails the check.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("mivaren", "forge_network"),
        () -> "2.9.0-forge-1",
        v -> "2.9.0-forge-1".equals(v),
        v -> "2.9.0-forge-1".equals(v));

    /**
     * The codec and handler are stored erased to CustomPacketPayload so that payloads of every
     * type fit in one map; direction is the only side allowed to receive the payload.
     */
    private record Entry(
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec,
        BiConsumer<CustomPacketPayload, IPayloadContext> handler,
        NetworkDirection direction) { }

    /** Wraps a payload; encoded as its type id followed by the payload's own codec data. */
    private record Envelope(CustomPacketPayload payload) { }

    /**
     * Keyed by type id, written only by register and read by entry during encode, decode and
     * handling.
     */
    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();

    static {
        // Index 0 is the channel's only message, so every payload goes out as an Envelope.
        CHANNEL.registerMessage(0, Envelope.class,
            (message, buffer) -> {
                ResourceLocation id = message.payload.type().id();
                // The id goes first so the receiver can choose the right codec before reading any
                // payload data.
                buffer.m_130085_(id);
                entry(id).codec.encode(buffer, message.payload);
            },
            buffer -> {
                // An id with no registered entry makes entry throw here, before any payload bytes
                // are read.
                ResourceLocation id = buffer.m_130281_();
                return new Envelope(entry(id).codec.decode(buffer));
            },
            (message, supplier) -> {
                NetworkEvent.Context context = supplier.get();
                Entry entry = entry(message.payload.type().id());
                // For example, a payload registered playToServer that arrives at a client throws
                // here, and its handler never runs.
                if (context.getDirection() != entry.direction) {
                    throw new IllegalArgumentException("Invalid packet direction");
                }
                // The handler runs inside Forge's enqueueWork on the game thread, which is why the
                // context's own enqueueWork below can run work inline.
                context.enqueueWork(() -> entry.handler.accept(message.payload, new IPayloadContext() {
                    @Override
                    public Player player() {
                        // Server-bound packets resolve to their sender; client-bound ones go
                        // through ClientReceiver, whose client classes are only resolved when this
                        // branch runs.
                        return context.getDirection() == NetworkDirection.PLAY_TO_SERVER
                            ? context.getSender() : ClientReceiver.player();
                    }

                    @Override
                    public CompletableFuture<Void> enqueueWork(Runnable work) {
                        // Work runs synchronously on the calling thread, and an already completed
                        // future is returned.
                        work.run();
                        return CompletableFuture.completedFuture(null);
                    }
                }));
                // Marked as handled once the work is queued, not once the handler finishes.
                context.setPacketHandled(true);
            });
    }

    private static Entry entry(ResourceLocation id) {
        Entry entry = ENTRIES.get(id);
        if (entry == null) {
            // Unregistered payload: hard protocol error.
            throw new IllegalArgumentException("Unknown packet: " + id);
        }
        return entry;
    }

    public static <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec,
            BiConsumer<T, IPayloadContext> handler, NetworkDirection direction) {
        // putIfAbsent returns the earlier entry for a repeated id, so a duplicate throws and the
        // first registration stays. The raw casts rely on each id only ever carrying payloads of
        // the type registered for it.
        if (ENTRIES.putIfAbsent(type.id(), new Entry((StreamCodec) codec,
                (BiConsumer) handler, direction)) != null) {
            throw new IllegalStateException("Duplicate packet " + type.id());
        }
    }

    public static void sendToServer(CustomPacketPayload payload) {
        CHANNEL.sendToServer(new Envelope(payload));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Each send method wraps the payload in a new Envelope and lets a Forge distributor target
        // pick the recipients.
        CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
            new Envelope(payload));
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        CHANNEL.send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> entity),
            new Envelope(payload));
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload) {
        CHANNEL.send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
            new Envelope(payload));
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer except,
            double x, double y, double z, double radius, CustomPacketPayload payload) {
        // Targets players within radius of (x, y, z) in the given level, leaving out the except
        // player.
        CHANNEL.send(net.minecraftforge.network.PacketDistributor.NEAR.with(
            () -> new net.minecraftforge.network.PacketDistributor.TargetPoint(except, x, y, z, radius,
                level.m_46472_())), new Envelope(payload));
    }

    /** Client-only player resolution kept out of the common dispatch path. */
    private static final class ClientReceiver {
        static Player player() {
            return Minecraft.m_91087_().f_91074_;
        }
    }
}
