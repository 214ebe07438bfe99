// Stand-in for the host class net.minecraft.server.MinecraftServer.
package net.minecraft.server;


public class MinecraftServer {
}
