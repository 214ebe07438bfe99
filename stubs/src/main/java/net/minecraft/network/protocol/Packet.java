// Stand-in for the host class net.minecraft.network.protocol.Packet.
package net.minecraft.network.protocol;


// A vanilla packet; the stand-in keeps its fields and describes itself through toString().
public interface Packet<T> {
}
