// Stand-in for the host class net.minecraft.client.player.Input.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

// The local player's movement input for one tick: strafe and forward impulses (-1..1), jump and sneak.
// tick() (overridden by scripted inputs) fills them; update() runs it, then movement handlers adjust them and the player
// reads them. The readable impulse, jump and sneak names are the SRG fields at run time (standin.mixin.FieldNames).
public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108572_;
    public boolean f_108573_;
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    // Reads the movement keys; when slowed (sneaking) the impulses are scaled by the factor.
    public void tick(boolean slowDown, float slowDownFactor) {
        // Base Input reads the keys itself here; in the game its tick does nothing and
        // KeyboardInput reads them.
        Options options = Minecraft.m_91087_().f_91066_;
        this.up = options.f_92085_.m_90857_();
        this.down = options.f_92087_.m_90857_();
        this.left = options.f_92086_.m_90857_();
        this.right = options.f_92088_.m_90857_();
        this.forwardImpulse = this.up == this.down ? 0.0F : (this.up ? 1.0F : -1.0F);
        this.leftImpulse = this.left == this.right ? 0.0F : (this.left ? 1.0F : -1.0F);
        this.jumping = options.f_92089_.m_90857_();
        this.shiftKeyDown = options.f_92090_.m_90857_();
        if (slowDown) {
            this.leftImpulse *= slowDownFactor;
            this.forwardImpulse *= slowDownFactor;
        }
    }

    public final void update(boolean slowDown, float slowDownFactor) {
        tick(slowDown, slowDownFactor);
    }
}
