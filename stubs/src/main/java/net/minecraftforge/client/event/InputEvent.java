// Stand-in for the host class net.minecraftforge.client.event.InputEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class InputEvent extends Event {
    public static class InteractionKeyMappingTriggered extends InputEvent {
    }
    public static class Key extends InputEvent {
    }
    public static class MouseButton extends InputEvent {
        public static class Pre extends MouseButton {
        }
    }
}
