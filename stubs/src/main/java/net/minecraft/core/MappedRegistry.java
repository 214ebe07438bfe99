// Stand-in for the host class net.minecraft.core.MappedRegistry.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

// The one store behind BuiltInRegistries, RegistryAccess and Forge's registries.
public class MappedRegistry<T> implements Registry<T>, IForgeRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ResourceKey<Registry<T>> getRegistryKey() {
        return (ResourceKey<Registry<T>>) key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (value == null) throw new IllegalArgumentException("Null value for " + entryKey);
        ResourceLocation id = entryKey.m_135782_();
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value of " + id + " already registered as " + byValue.get(value).key().m_135782_());
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = byId.get(entryKey.m_135782_());
        if (holder == null) throw new IllegalStateException("Missing key in " + key.m_135782_() + ": " + entryKey.m_135782_());
        return holder;
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().m_135782_();
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        for (Holder.Reference<T> h : byId.values()) out.put(h.key(), h.m_203334_());
        return Collections.unmodifiableSet(out.entrySet());
    }

    @Override
    public synchronized Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> h : byId.values()) values.add(h.m_203334_());
        return Collections.unmodifiableList(values).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + ", " + byId.size() + " entries]";
    }
}
