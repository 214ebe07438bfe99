// Stand-in for the host class net.minecraftforge.client.model.pipeline.VertexConsumerWrapper.
package net.minecraftforge.client.model.pipeline;


public interface VertexConsumerWrapper {
}
