// Stand-in for the host class net.minecraft.client.gui.screens.AccessibilityOnboardingScreen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    /**
     * No arguments here; the game's constructor takes the client options.
     */
    public AccessibilityOnboardingScreen() {
        super(Component.m_237115_("accessibility.onboarding.screen.title"));
    }
}
