// Stand-in for the host class net.bettercombat.api.client.BetterCombatClientEvents.
package net.bettercombat.api.client;

import net.bettercombat.api.AttackHand;
import net.bettercombat.api.event.Publisher;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

import java.util.List;

/** Client events Better Combat publishes around a player's attack. */
public class BetterCombatClientEvents {
    public static final Publisher<PlayerAttackStart> ATTACK_START = new Publisher<>();
    public static final Publisher<PlayerAttackHit> ATTACK_HIT = new Publisher<>();

    /** An attack swing begins. */
    @FunctionalInterface
    public interface PlayerAttackStart {
        void onPlayerAttackStart(AbstractClientPlayer player, AttackHand hand);
    }

    /** An attack swing reaches its hit point, with the targets it hit and the one under the cursor (may be null). */
    @FunctionalInterface
    public interface PlayerAttackHit {
        void onPlayerAttackHit(AbstractClientPlayer player, AttackHand hand, List<Entity> targets, Entity cursorTarget);
    }
}
