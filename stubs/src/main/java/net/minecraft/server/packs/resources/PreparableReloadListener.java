// Stand-in for the host class net.minecraft.server.packs.resources.PreparableReloadListener.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    // Reloads from the given resources (plainly, on the calling thread).
    void reload(ResourceManager manager);
}
