// Stand-in for the host class net.minecraft.network.protocol.game.ClientGamePacketListener.
package net.minecraft.network.protocol.game;


/**
 * Empty here; the game's listener declares a handler for each packet.
 */
public interface ClientGamePacketListener {
}
