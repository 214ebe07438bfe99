// Stand-in for the host class net.bettercombat.client.animation.PlayerAttackAnimatable.
package net.bettercombat.client.animation;


public interface PlayerAttackAnimatable {
}
