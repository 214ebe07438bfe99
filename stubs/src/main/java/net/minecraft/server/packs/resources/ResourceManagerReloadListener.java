// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManagerReloadListener.
package net.minecraft.server.packs.resources;


public interface ResourceManagerReloadListener {
}
