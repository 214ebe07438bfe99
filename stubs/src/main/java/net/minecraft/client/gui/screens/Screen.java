// Stand-in for the host class net.minecraft.client.gui.screens.Screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    // Called when the screen is shown or resized.
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.f_91062_;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void removed() {
    }

    // Shift held: the sneak key mapping (bound to left shift) is down.
    public static boolean m_96638_() {
        // Minecraft reads both physical shift keys here, not the sneak mapping.
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft != null && minecraft.f_91066_.f_92090_.m_90857_();
    }
}
