// Stand-in for the host class net.minecraftforge.client.event.RegisterClientReloadListenersEvent.
package net.minecraftforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

import java.util.ArrayList;
import java.util.List;

/** Mod-bus event: collects listeners the client runs on each resource reload. */
public class RegisterClientReloadListenersEvent extends Event {
    public final List<PreparableReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(PreparableReloadListener reloadListener) {
        listeners.add(reloadListener);
    }
}
