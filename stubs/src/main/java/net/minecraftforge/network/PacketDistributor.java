// Stand-in for the host class net.minecraftforge.network.PacketDistributor.
package net.minecraftforge.network;


public class PacketDistributor {
}
