// Stand-in for the host class net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

import java.util.concurrent.CompletableFuture;

public class FMLClientSetupEvent extends Event {
    public FMLClientSetupEvent() {
    }

    /** The loader runs setup on the main thread here, so the work runs at once. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Forge defers this work until every mod has handled the event.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
