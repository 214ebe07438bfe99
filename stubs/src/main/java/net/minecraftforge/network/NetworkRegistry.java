// Stand-in for the host class net.minecraftforge.network.NetworkRegistry.
package net.minecraftforge.network;


public class NetworkRegistry {
}
