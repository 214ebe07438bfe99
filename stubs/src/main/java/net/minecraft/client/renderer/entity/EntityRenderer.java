// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
public class EntityRenderer<T extends Entity> {
}
