// Stand-in for the host class net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

// The client's connection to the server; present once the client has joined.
public class ClientPacketListener {
}
