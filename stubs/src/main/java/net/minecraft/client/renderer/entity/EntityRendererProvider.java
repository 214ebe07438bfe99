// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRendererProvider.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
public interface EntityRendererProvider<T extends Entity> {
    public static class Context {
    }
}
