// Stand-in for the host class net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

// Every registry of the game, one store per registry key, made on first use.
public class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    public static final Registry<Item> ITEM = registry(Registries.f_256913_);
    public static final Registry<SoundEvent> SOUND_EVENT = registry(Registries.f_256840_);
    public static final Registry<EntityType<?>> f_256780_ = registry(Registries.f_256939_);

    @SuppressWarnings("unchecked")
    public static synchronized <T> MappedRegistry<T> registry(ResourceKey<? extends Registry<T>> key) {
        // Any key gets a new empty store, so registryOrThrow never fails here; Minecraft throws
        // for a missing registry.
        return (MappedRegistry<T>) REGISTRIES.computeIfAbsent(key.m_135782_(), id -> new MappedRegistry<>(key));
    }
}
