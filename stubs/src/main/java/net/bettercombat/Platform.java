// Stand-in for the host class net.bettercombat.Platform.
package net.bettercombat;


public class Platform {
}
