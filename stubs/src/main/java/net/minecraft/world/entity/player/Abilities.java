// Stand-in for the host class net.minecraft.world.entity.player.Abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean flying;
    private boolean lastFlying;
    private float walkingSpeed = 0.1F;

    public float m_35947_() {
        return walkingSpeed;
    }

    /** Reconciles the readable and runtime names of the flying flag: whichever changed since the last call wins. */
    public void syncFieldAliases() {
        if (flying != lastFlying) f_35935_ = flying;
        else flying = f_35935_;
        lastFlying = flying;
    }
}
