// Stand-in for the host class net.minecraftforge.network.simple.SimpleChannel.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** In-process channel: each message is encoded into bytes, decoded again and handed to its handler. */
public class SimpleChannel {
    private record Registration<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                     Function<FriendlyByteBuf, MSG> decoder,
                                     BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Registration<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        if (byIndex.containsKey(index) || byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Message " + messageType.getName() + " or index " + index + " registered twice on " + name);
        }
        Registration<MSG> registration = new Registration<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, registration);
        byType.put(messageType, registration);
    }

    /** Sends a message from the client to the server player. */
    public <MSG> void sendToServer(MSG message) {
        // Delivers to the one player the launcher set, synchronously on the caller's thread; Forge
        // queues the packet on the client's connection instead.
        ServerPlayer sender = NetworkRegistry.serverPlayer;
        boolean delivered = NetworkRegistry.clientConnected && sender != null;
        record(NetworkDirection.PLAY_TO_SERVER, message, delivered);
        if (delivered) deliver(NetworkDirection.PLAY_TO_SERVER, message, sender);
    }

    /** Sends a message from the server to the client when the target includes the connected player. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        // Only the single connected player is checked against the target, while Forge sends to
        // every player the distributor selects.
        boolean delivered = NetworkRegistry.clientConnected && target.reaches(NetworkRegistry.serverPlayer);
        record(NetworkDirection.PLAY_TO_CLIENT, message, delivered);
        if (delivered) deliver(NetworkDirection.PLAY_TO_CLIENT, message, null);
    }

    private void record(NetworkDirection direction, Object message, boolean delivered) {
        NetworkRegistry.SENT.add(new NetworkRegistry.SentMessage(direction, name, message.getClass().getName(), message, delivered));
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(NetworkDirection direction, MSG message, ServerPlayer sender) {
        Registration<MSG> out = (Registration<MSG>) byType.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        // The encode, decode and handler all run before the send call returns; in Forge the
        // receiving side decodes later, on its network thread.
        ByteBuf wire = Unpooled.buffer();
        wire.writeByte(out.index);
        out.encoder.accept(message, new FriendlyByteBuf(wire));
        byte[] bytes = new byte[wire.readableBytes()];
        wire.readBytes(bytes);

        ByteBuf received = Unpooled.wrappedBuffer(bytes);
        int index = received.readUnsignedByte();
        Registration<Object> in = (Registration<Object>) byIndex.get(index);
        if (in == null) throw new IllegalStateException("Received unknown message index " + index + " on channel " + name);
        Object decoded = in.decoder.apply(new FriendlyByteBuf(received));
        if (received.isReadable()) {
            throw new IllegalStateException(in.type.getName() + " left " + received.readableBytes() + " bytes unread on channel " + name);
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        in.handler.accept(decoded, () -> context);
    }
}
