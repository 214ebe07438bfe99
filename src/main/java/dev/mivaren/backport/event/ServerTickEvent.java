/*
 * Carries the server being ticked. TickBridge posts Pre for START and Post otherwise, using the
 * server from ServerLifecycleHooks.
 */
package dev.mivaren.backport.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerTickEvent extends Event {
    private final MinecraftServer value;
    public ServerTickEvent(MinecraftServer value) { this.value = value; }
    public MinecraftServer getServer() { return value; }
    public static class Pre extends ServerTickEvent { public Pre(MinecraftServer value) { super(value); } }
    public static class Post extends ServerTickEvent { public Post(MinecraftServer value) { super(value); } }
}
