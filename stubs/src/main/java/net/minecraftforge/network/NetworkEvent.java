// Stand-in for the host class net.minecraftforge.network.NetworkEvent.
package net.minecraftforge.network;


public class NetworkEvent {
    public static class Context {
    }
}
