// Stand-in for the host class net.minecraft.client.gui.screens.Overlay.
package net.minecraft.client.gui.screens;

// A full-screen overlay such as the resource loading screen; none is shown in the stand-in unless the launcher sets one.
public abstract class Overlay {
}
