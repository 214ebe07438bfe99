// Stand-in for the host class net.minecraftforge.event.server.ServerStartingEvent.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStartingEvent extends Event {
    public ServerStartingEvent() {
    }
}
