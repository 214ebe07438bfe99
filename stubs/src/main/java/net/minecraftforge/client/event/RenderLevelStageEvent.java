// Stand-in for the host class net.minecraftforge.client.event.RenderLevelStageEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RenderLevelStageEvent extends Event {
    public static class Stage {
    }
}
