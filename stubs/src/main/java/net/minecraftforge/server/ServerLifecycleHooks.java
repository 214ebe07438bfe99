// Stand-in for the host class net.minecraftforge.server.ServerLifecycleHooks.
package net.minecraftforge.server;


public class ServerLifecycleHooks {
}
