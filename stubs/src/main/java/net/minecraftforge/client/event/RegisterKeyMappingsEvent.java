// Stand-in for the host class net.minecraftforge.client.event.RegisterKeyMappingsEvent.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

import java.util.ArrayList;
import java.util.List;

/** Mod-bus event: collects the mod's key mappings; the launcher adds them to the options. */
public class RegisterKeyMappingsEvent extends Event {
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
        keyMappings.add(key);
    }
}
