// Stand-in for the host class net.minecraftforge.event.TickEvent.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;
public class TickEvent extends Event {
    public static class ClientTickEvent extends TickEvent {
    }
    public static class LevelTickEvent extends TickEvent {
    }
    public enum Phase {
        START, END;
    }
    public static class PlayerTickEvent extends TickEvent {
    }
    public static class RenderTickEvent extends TickEvent {
    }
    public static class ServerTickEvent extends TickEvent {
    }
}
