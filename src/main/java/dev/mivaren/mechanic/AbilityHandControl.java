/*
 * ownsHands decides whether some ability currently holds a player's hands, and every handler
 * cancels its event when it does. On the server it polls each ability system's state for that
 * ServerPlayer. Otherwise it answers only on a level with f_46443_ set, through a predicate
 * installed with setClientCheck. Handlers run at HIGHEST priority, so the cancel takes place
 * before normal listeners see the event.
 */
package dev.mivaren.mechanic;

import dev.mivaren.commander.CommanderCommand;
import dev.mivaren.taran.combat.TaranCharge;
import dev.mexer.ivorytyrant.IvoryAbilities;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cancels attacks, interactions and block breaking while an ability occupies the player's hands. */
@Mod.EventBusSubscriber(modid = "mivaren")
public final class AbilityHandControl {
    /**
     * Shared static predicate that defaults to refusing. Client hands stay free until
     * setClientCheck replaces it, and each call replaces the previous check outright.
     */
    private static Predicate<Player> clientCheck = player -> false;

    private AbilityHandControl() {}

    public static void setClientCheck(Predicate<Player> check) {
        clientCheck = check;
    }

    /**
     * A null player never owns its hands, so events without a player pass through.
     */
    public static boolean ownsHands(Player player) {
        if (player == null) return false;
        // True as soon as any one system reports the player occupied. TaranCharge counts whenever
        // its phase is not 0.
        if (player instanceof ServerPlayer server)
            return CommanderCommand.active(server) || AuraCombat.active(server) || BerserkerCombat.occupied(server)
                    || HammerSummon.ownsHands(server) || RocketCarry.ownsHands(server)
                    || FlamethrowerCombat.ownsHands(server) || IvoryAbilities.ownsHands(server)
                    || BrawlerCombat.locksHeldItems(server) || TitanCombat.isPresent(server)
                    || JuggernautCombat.ownsHands(server) || TaranCharge.phase(server) != 0;
        // A player that is not a ServerPlayer is blocked only on a level with f_46443_ set, and
        // only when the installed client predicate accepts it.
        return player.m_9236_().f_46443_ && clientCheck.test(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (ownsHands(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (ownsHands(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (ownsHands(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (ownsHands(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (ownsHands(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Cancelling left-clicks on blocks stops mining from starting, while breakBlock separately
     * cancels a break that still reaches the server.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mine(PlayerInteractEvent.LeftClickBlock event) {
        if (ownsHands(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (ownsHands(event.getPlayer())) event.setCanceled(true);
    }
}
