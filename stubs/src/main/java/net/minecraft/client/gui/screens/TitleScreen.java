// Stand-in for the host class net.minecraft.client.gui.screens.TitleScreen.
package net.minecraft.client.gui.screens;


public class TitleScreen extends Screen {
}
