// Stand-in for the host class net.minecraftforge.client.RenderTypeHelper.
package net.minecraftforge.client;


public class RenderTypeHelper {
}
