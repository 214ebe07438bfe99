// Stand-in for the host class net.minecraftforge.client.event.RenderPlayerEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RenderPlayerEvent extends Event {
    public static class Post extends RenderPlayerEvent {
    }
    public static class Pre extends RenderPlayerEvent {
    }
}
