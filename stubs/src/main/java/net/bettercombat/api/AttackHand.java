// Stand-in for the host class net.bettercombat.api.AttackHand.
package net.bettercombat.api;

/** The hand a Better Combat attack is made with. */
public record AttackHand(boolean isOffHand) {
}
