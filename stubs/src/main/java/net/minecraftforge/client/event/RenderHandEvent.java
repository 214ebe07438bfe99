// Stand-in for the host class net.minecraftforge.client.event.RenderHandEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RenderHandEvent extends Event {
}
