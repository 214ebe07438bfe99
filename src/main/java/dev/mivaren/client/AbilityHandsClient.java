/*
 * Decides whether any ability currently controls a player's hands, and before each frame clears
 * Better Combat attack animations for those players when that mod is present. ownsHands is shared
 * by the compat code and other takeover effects. It answers true as soon as any one of several
 * client-side ability states reports control.
 */
package dev.mivaren.client;

import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.mechanic.BrawlerCombat;
import dev.mivaren.mechanic.JuggernautCombat;
import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.taran.TaranItems;
import dev.mivaren.taran.client.ClientState;
import dev.mivaren.taran.network.TaranNetwork;
import dev.mexer.ivorytyrant.client.JudgeLocomotion;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class AbilityHandsClient {
    private AbilityHandsClient() {
    }

    /** Centralises the contract consulted independently by every takeover effect. */
    public static boolean ownsHands(Player player) {
        if (player == null) return false;

        // The Taran state is fetched once by entity id and may be null when no state is known.
        int playerId = player.m_19879_();
        TaranNetwork.State taran = ClientState.get(playerId);

        // Since && binds tighter than ||, each full-set check pairs only with the state test right
        // after it; Taran also needs a known state with a non-zero phase.
        return CommanderClient.active(player)
                || AuraCombatClient.active(player)
                || ClientBerserkerState.active(player)
                || HammerClient.ownsHands(player)
                || RocketCarryClient.ownsHands(player)
                || FlamethrowerClient.ownsHands(player)
                || JudgeLocomotion.ownsHands(player)
                || BrawlerCombat.hasFullSet(player)
                        && ClientBrawlerState.catchesAttack(playerId)
                || TitanCombat.hasFullSet(player)
                        && ClientTitanState.isPresent(playerId)
                || JuggernautCombat.hasFullSet(player)
                        && ClientJuggernautState.isActive(playerId)
                || TaranItems.fullSet(player)
                        && taran != null
                        && taran.phase() != 0;
    }

    /**
     * Highest priority makes the clear run before frame handlers at normal priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void frame(RenderFrameEvent.Pre event) {
        // The compat class refers to Better Combat types, so it is reached only when that mod is
        // loaded.
        if (ModList.get().isLoaded("bettercombat")) {
            AbilityBetterCombatCompat.clearReplacedAnimations();
        }
    }
}
