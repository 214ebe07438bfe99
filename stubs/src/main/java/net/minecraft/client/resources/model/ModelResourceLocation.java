// Stand-in for the host class net.minecraft.client.resources.model.ModelResourceLocation.
package net.minecraft.client.resources.model;


public class ModelResourceLocation {
}
