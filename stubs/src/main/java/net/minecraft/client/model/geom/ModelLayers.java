// Stand-in for the host class net.minecraft.client.model.geom.ModelLayers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171179_ = new ModelLayerLocation(new ResourceLocation("minecraft", "shield"), "main");
}
