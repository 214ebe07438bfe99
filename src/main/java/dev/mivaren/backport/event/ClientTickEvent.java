/*
 * Payload-free tick marker; listeners pick a phase by subscribing to Pre or Post.
 */
package dev.mivaren.backport.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {}
    public static class Post extends ClientTickEvent {}
}
