// Stand-in for the host class net.minecraftforge.client.event.RegisterShadersEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RegisterShadersEvent extends Event {
}
