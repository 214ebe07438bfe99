// Stand-in for the host class net.bettercombat.logic.Pose.
package net.bettercombat.logic;


public enum Pose {
    CROUCHING, IDLE, STANDING, SWIMMING;
}
