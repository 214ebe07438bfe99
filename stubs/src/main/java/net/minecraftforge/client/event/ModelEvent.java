// Stand-in for the host class net.minecraftforge.client.event.ModelEvent.
package net.minecraftforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

import java.util.ArrayList;
import java.util.List;

/** Mod-bus model loading events. */
public class ModelEvent extends Event {
    public ModelEvent() {
    }

    /** Collects extra models to load that no block or item names. */
    public static class RegisterAdditional extends ModelEvent {
        public final List<ResourceLocation> models = new ArrayList<>();

        public RegisterAdditional() {
        }

        /**
         * A List keeps duplicates; Forge stores these in a Set.
         */
        public void register(ResourceLocation model) {
            models.add(model);
        }
    }
}
