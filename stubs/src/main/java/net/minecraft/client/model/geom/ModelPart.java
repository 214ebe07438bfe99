// Stand-in for the host class net.minecraft.client.model.geom.ModelPart.
package net.minecraft.client.model.geom;


public class ModelPart {
    public static class Cube {
    }
}
