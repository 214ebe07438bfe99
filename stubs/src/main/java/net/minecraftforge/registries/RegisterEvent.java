// Stand-in for the host class net.minecraftforge.registries.RegisterEvent.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

// Posted on the mod bus once per registry; listeners add that registry's entries.
public class RegisterEvent extends Event {
    // Registries posted first, in this order; the rest follow in the order registers were made for them.
    private static final List<ResourceKey<? extends Registry<?>>> ORDER = List.of(
            Registries.f_256840_, Registries.f_256939_, Registries.f_256890_, Registries.f_256913_, Registries.f_279569_);
    static final Set<ResourceKey<? extends Registry<?>>> KNOWN = new LinkedHashSet<>();

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final MappedRegistry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
        this.registry = BuiltInRegistries.registry(cast(registryKey));
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> cast(ResourceKey<?> key) {
        return (ResourceKey<? extends Registry<T>>) key;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    // The registry being filled, or null when this event is for another registry.
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key == registryKey ? (Registry<T>) registry : null;
    }

    // Adds one entry to this event's registry (nothing when the key is another registry's).
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        Registry<T> target = getRegistry(key);
        if (target != null) target.register(net.minecraft.resources.ResourceKey.m_135785_(key, name), valueSupplier.get());
    }

    // What the launcher calls once the mod is constructed: one event per registry with deferred entries, sounds,
    // entity types, particle types, items and creative tabs first.
    public static void postAll(IEventBus modBus) {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(ORDER);
        synchronized (KNOWN) {
            for (ResourceKey<? extends Registry<?>> k : KNOWN) if (!keys.contains(k)) keys.add(k);
        }
        // Only these registries get an event; Forge posts one for every registry, so a listener
        // for any other key never runs here.
        for (ResourceKey<? extends Registry<?>> key : keys) modBus.post(new RegisterEvent(key));
    }

    @Override
    public String toString() {
        return "RegisterEvent[" + registryKey.m_135782_() + "]";
    }
}
