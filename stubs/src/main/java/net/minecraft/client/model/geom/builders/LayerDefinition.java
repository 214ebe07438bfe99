// Stand-in for the host class net.minecraft.client.model.geom.builders.LayerDefinition.
package net.minecraft.client.model.geom.builders;


public class LayerDefinition {
}
