// Stand-in for the host class net.minecraft.world.entity.WalkAnimationState.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Eases the limb-swing speed toward the new movement and advances the swing position. */
    public void update(float movement, float multiplier) {
        speedOld = speed;
        speed += (movement - speed) * multiplier;
        position += speed;
    }

    public void setSpeed(float value) {
        speed = value;
    }

    public float speed(float partial) {
        return m_267711_(partial);
    }

    public float position(float partial) {
        return m_267590_(partial);
    }

    public float m_267731_() {
        return speed;
    }

    public float m_267711_(float partial) {
        return speedOld + (speed - speedOld) * partial;
    }

    public float m_267590_(float partial) {
        return position - speed * (1.0F - partial);
    }
}
