// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket.
package net.minecraft.network.protocol.game;


public class ClientboundTeleportEntityPacket {
}
