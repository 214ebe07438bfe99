// Stand-in for the host class net.minecraftforge.client.event.RegisterParticleProvidersEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RegisterParticleProvidersEvent extends Event {
}
