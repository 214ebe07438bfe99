// Stand-in for the host class net.minecraft.client.Screenshot.
package net.minecraft.client;


public class Screenshot {
}
