// Stand-in for the host class net.minecraftforge.event.level.BlockEvent.
package net.minecraftforge.event.level;

import net.minecraftforge.eventbus.api.Event;
public class BlockEvent extends Event {
    public static class BreakEvent extends BlockEvent {
    }
}
