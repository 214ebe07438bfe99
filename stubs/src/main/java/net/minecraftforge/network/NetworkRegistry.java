// Stand-in for the host class net.minecraftforge.network.NetworkRegistry.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The in-process connection: one server player joined by one client. */
public class NetworkRegistry {
    /** One message sent over a channel, as recorded for the launcher to print. */
    public record SentMessage(NetworkDirection direction, ResourceLocation channel, String messageClass, Object message, boolean delivered) {
        @Override
        public String toString() {
            return direction + " " + channel + " " + messageClass + (delivered ? "" : " (no receiver)") + " " + message;
        }
    }

    /** The connected player: sender of server-bound messages and the one client's player for client-bound ones. Set by the launcher. */
    public static ServerPlayer serverPlayer;
    /** Whether the client is connected, so client-bound messages reach it. Set by the launcher. */
    public static boolean clientConnected;
    /** Every message sent on any channel, in order. */
    public static final List<SentMessage> SENT = new ArrayList<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        // Both ends run the same code here, so each side must accept the version the other reports.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
            // Forge creates the channel without this check and tests the predicates against the
            // other side's version when connecting.
            throw new IllegalStateException("Channel " + name + " refuses its own protocol version " + version);
        }
        return new SimpleChannel(name);
    }
}
