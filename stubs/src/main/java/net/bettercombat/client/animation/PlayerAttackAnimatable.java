// Stand-in for the host class net.bettercombat.client.animation.PlayerAttackAnimatable.
package net.bettercombat.client.animation;

/** A player whose Better Combat attack animation can be stopped (fading out over the given time). */
public interface PlayerAttackAnimatable {
    void stopAttackAnimation(float length);
}
