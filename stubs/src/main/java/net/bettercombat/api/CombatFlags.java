// Stand-in for the host class net.bettercombat.api.CombatFlags.
package net.bettercombat.api;


public class CombatFlags {
}
