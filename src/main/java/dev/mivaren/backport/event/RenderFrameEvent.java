/*
 * Frame events wrapping the frame's partial tick in a DeltaTracker.
 */
package dev.mivaren.backport.event;

import dev.mivaren.backport.client.DeltaTracker;

import net.minecraftforge.eventbus.api.Event;

public class RenderFrameEvent extends Event {
    private final DeltaTracker delta;
    /**
     * Each event builds its own tracker, so listeners never share one across frames.
     */
    public RenderFrameEvent(float partialTick) { this.delta = new DeltaTracker(partialTick); }
    /**
     * Returns the tracker itself, not a float.
     */
    public DeltaTracker getPartialTick() { return delta; }
    public static class Pre extends RenderFrameEvent { public Pre(float partialTick) { super(partialTick); } }
    public static class Post extends RenderFrameEvent { public Post(float partialTick) { super(partialTick); } }
}
