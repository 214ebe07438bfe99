// Stand-in for the host class net.minecraftforge.client.event.ModelEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class ModelEvent extends Event {
    public static class RegisterAdditional extends ModelEvent {
    }
}
