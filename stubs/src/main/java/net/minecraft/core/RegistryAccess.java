// Stand-in for the host class net.minecraft.core.RegistryAccess.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    // The game's registries (the same store as BuiltInRegistries); what a level's registryAccess() returns.
    RegistryAccess BUILTIN = new RegistryAccess() {
        @SuppressWarnings("unchecked")
        @Override
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
            return (Registry<E>) BuiltInRegistries.registry((ResourceKey<? extends Registry<Object>>) (ResourceKey<?>) key);
        }
    };

    <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return m_175515_(key);
    }
}
