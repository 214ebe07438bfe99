// Stand-in for the host class net.minecraft.client.model.geom.builders.MeshDefinition.
package net.minecraft.client.model.geom.builders;


public class MeshDefinition {
}
