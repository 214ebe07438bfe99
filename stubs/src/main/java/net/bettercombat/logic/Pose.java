// Stand-in for the host class net.bettercombat.logic.Pose.
package net.bettercombat.logic;

/** The weapon pose names for each hand; empty means no weapon pose. */
public record Pose(String mainHand, String offHand) {
}
