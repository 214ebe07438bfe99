// Stand-in for the host class net.minecraftforge.client.event.RegisterGuiOverlaysEvent.
package net.minecraftforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

import java.util.List;

/** Mod-bus event: overlays are inserted into the given bottom-to-top list, ids taking the mod's namespace. */
public class RegisterGuiOverlaysEvent extends Event {
    private final String namespace;
    private final List<NamedGuiOverlay> overlays;

    /** overlays: the draw order, bottom first (may already hold vanilla entries); this event inserts into it. */
    public RegisterGuiOverlaysEvent(String namespace, List<NamedGuiOverlay> overlays) {
        this.namespace = namespace;
        this.overlays = overlays;
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        overlays.add(0, named(id, overlay));
    }

    /** Directly above the overlay with id below, or on top when no such overlay is registered. */
    public void registerAbove(ResourceLocation below, String id, IGuiOverlay overlay) {
        NamedGuiOverlay named = named(id, overlay);
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).id().equals(below)) {
                overlays.add(i + 1, named);
                return;
            }
        }
        // Forge throws for an unregistered id instead; this stub appends on top.
        overlays.add(named);
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.add(named(id, overlay));
    }

    private NamedGuiOverlay named(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(namespace, id);
        for (NamedGuiOverlay existing : overlays) {
            if (existing.id().equals(key)) throw new IllegalStateException("Overlay already registered: " + key);
        }
        return new NamedGuiOverlay(key, overlay);
    }
}
