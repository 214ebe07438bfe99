// Stand-in for the host class net.minecraft.client.renderer.entity.NoopRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
public class NoopRenderer<T extends Entity> extends EntityRenderer<T> {
}
