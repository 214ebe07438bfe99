// Stand-in for the host class net.minecraftforge.client.event.RegisterKeyMappingsEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RegisterKeyMappingsEvent extends Event {
}
