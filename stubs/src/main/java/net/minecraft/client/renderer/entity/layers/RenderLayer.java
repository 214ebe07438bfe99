// Stand-in for the host class net.minecraft.client.renderer.entity.layers.RenderLayer.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.world.entity.Entity;
import net.minecraft.client.model.EntityModel;
public class RenderLayer<T extends Entity, M extends EntityModel<T>> {
}
