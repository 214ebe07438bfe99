// Stand-in for the host class net.minecraft.client.model.geom.builders.CubeListBuilder.
package net.minecraft.client.model.geom.builders;


public class CubeListBuilder {
}
