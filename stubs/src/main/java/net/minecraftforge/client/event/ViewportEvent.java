// Stand-in for the host class net.minecraftforge.client.event.ViewportEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class ViewportEvent extends Event {
    public static class ComputeCameraAngles extends ViewportEvent {
    }
    public static class ComputeFov extends ViewportEvent {
    }
}
