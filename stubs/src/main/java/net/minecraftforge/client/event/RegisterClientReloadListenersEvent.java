// Stand-in for the host class net.minecraftforge.client.event.RegisterClientReloadListenersEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RegisterClientReloadListenersEvent extends Event {
}
