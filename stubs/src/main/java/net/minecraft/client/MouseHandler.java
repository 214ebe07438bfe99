// Stand-in for the host class net.minecraft.client.MouseHandler.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

// Mouse movement is accumulated (the launcher feeds it through onMove) and turns the player once per frame.
public class MouseHandler {
    private final Minecraft minecraft;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onMove(double dx, double dy) {
        this.accumulatedDX += dx;
        this.accumulatedDY += dy;
    }

    // Sensitivity s scales the movement by (0.6 s + 0.2)^3 * 8; each scaled pixel turns the player 0.15 degrees.
    public void turnPlayer() {
        // Minecraft also applies mouse invert and the smooth camera; this never does.
        double s = this.minecraft.f_91066_.sensitivity().get() * 0.6D + 0.2D;
        double factor = s * s * s * 8.0D;
        double dx = this.accumulatedDX * factor, dy = this.accumulatedDY * factor;
        this.accumulatedDX = 0.0D;
        this.accumulatedDY = 0.0D;
        Player player = this.minecraft.f_91074_;
        if (player == null || this.minecraft.f_91080_ != null) return;
        player.m_146922_(player.m_146908_() + (float) dx * 0.15F);
        player.m_146926_(Mth.m_14036_(player.m_146909_() + (float) dy * 0.15F, -90.0F, 90.0F));
    }
}
