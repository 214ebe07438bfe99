// Stand-in for the host class net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;
public class FMLClientSetupEvent extends Event {
}
