// Stand-in for the host class net.minecraftforge.client.event.ComputeFovModifierEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class ComputeFovModifierEvent extends Event {
}
