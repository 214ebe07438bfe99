// Stand-in for the host class net.bettercombat.logic.PlayerAttackHelper.
package net.bettercombat.logic;


public class PlayerAttackHelper {
}
