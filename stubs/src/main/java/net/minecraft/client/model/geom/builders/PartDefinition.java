// Stand-in for the host class net.minecraft.client.model.geom.builders.PartDefinition.
package net.minecraft.client.model.geom.builders;


public class PartDefinition {
}
