// Stand-in for the host class net.minecraft.client.gui.screens.AccessibilityOnboardingScreen.
package net.minecraft.client.gui.screens;


public class AccessibilityOnboardingScreen extends Screen {
}
