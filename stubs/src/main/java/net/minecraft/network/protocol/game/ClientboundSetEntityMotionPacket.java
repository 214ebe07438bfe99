// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket.
package net.minecraft.network.protocol.game;


public class ClientboundSetEntityMotionPacket {
}
