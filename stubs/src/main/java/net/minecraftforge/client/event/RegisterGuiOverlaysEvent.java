// Stand-in for the host class net.minecraftforge.client.event.RegisterGuiOverlaysEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RegisterGuiOverlaysEvent extends Event {
}
