// Stand-in for the host class net.minecraftforge.client.event.RenderGuiEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RenderGuiEvent extends Event {
    public static class Post extends RenderGuiEvent {
    }
    public static class Pre extends RenderGuiEvent {
    }
}
