// Stand-in for the host class net.minecraft.client.model.geom.ModelLayerLocation.
package net.minecraft.client.model.geom;


public class ModelLayerLocation {
}
