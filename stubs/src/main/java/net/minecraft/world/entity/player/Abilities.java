// Stand-in for the host class net.minecraft.world.entity.player.Abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean flying; // the readable name of f_35935_ (standin.mixin.FieldNames)
    private float walkingSpeed = 0.1F;

    public float m_35947_() {
        return walkingSpeed;
    }
}
