// Stand-in for the host class net.minecraft.core.Registry.
package net.minecraft.core;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// Entries by id, in registration order (see MappedRegistry).
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    // Adds an entry; an id may be taken only once.
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    // The entry's holder; throws when the key is not registered.
    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return m_246971_(key);
    }

    // The entry with the id, or null.
    T m_7745_(ResourceLocation id);

    default T get(ResourceLocation id) {
        return m_7745_(id);
    }

    // The id of a registered value, or null.
    ResourceLocation m_7981_(T value);

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
}
