// Stand-in for the host class net.minecraftforge.client.event.MovementInputUpdateEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class MovementInputUpdateEvent extends Event {
}
