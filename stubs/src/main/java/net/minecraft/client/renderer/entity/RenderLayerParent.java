// Stand-in for the host class net.minecraft.client.renderer.entity.RenderLayerParent.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.client.model.EntityModel;
public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
}
