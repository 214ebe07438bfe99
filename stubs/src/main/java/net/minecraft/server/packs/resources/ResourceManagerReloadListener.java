// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManagerReloadListener.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager manager);

    @Override
    default void reload(ResourceManager manager) {
        m_6213_(manager);
    }
}
