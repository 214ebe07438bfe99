// Stand-in for the host class net.minecraft.client.KeyMapping.
package net.minecraft.client;


public class KeyMapping {
}
