// Stand-in for the host class net.minecraftforge.client.event.RenderArmEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RenderArmEvent extends Event {
}
