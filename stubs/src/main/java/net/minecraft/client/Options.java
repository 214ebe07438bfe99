// Stand-in for the host class net.minecraft.client.Options.
package net.minecraft.client;


public class Options {
}
