// Stand-in for the host class net.minecraft.client.OptionInstance.
package net.minecraft.client;


public class OptionInstance<T> {
}
