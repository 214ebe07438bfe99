// Stand-in for the host class net.bettercombat.api.client.BetterCombatClientEvents.
package net.bettercombat.api.client;


public class BetterCombatClientEvents {
    public interface PlayerAttackHit {
    }
    public interface PlayerAttackStart {
    }
}
