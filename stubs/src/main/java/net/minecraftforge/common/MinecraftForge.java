// Stand-in for the host class net.minecraftforge.common.MinecraftForge.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game bus: tick, entity, player, level, server and render events. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
