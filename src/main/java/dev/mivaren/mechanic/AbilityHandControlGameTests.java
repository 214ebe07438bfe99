/*
 * Game tests checking that each armour ability that takes over the hands holds them for its whole
 * active span and gives them back afterwards. Every test builds a fresh connected creative player
 * holding a diamond sword and shield, puts on one armour set, and drives the ability's server-side
 * calls and ticks directly. Between steps it checks state with locked and unlocked. locked
 * requires hand ownership, cancelled right-click use in both hands, a melee hit that leaves a
 * villager's health unchanged, and both held stacks untouched. When Better Combat is loaded, both
 * helpers also read its attack flag by reflection.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.registry.ModItems;
import dev.mivaren.taran.TaranItems;
import dev.mivaren.taran.combat.TaranCharge;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * With prefixing off, the template name is used as given, so every test here loads
 * taranarmor:test_room.
 */
@PrefixGameTestTemplate(false)
public final class AbilityHandControlGameTests {
    private AbilityHandControlGameTests() {}

    /**
     * Titan stays locked through activation, 38 ticks, an action and the deactivating toggle; the
     * second toggle alone does not release the hands, and only 32 further ticks do.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void titanOwnsSwordAndItemActionsThroughoutTransformation(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        equip(player, ModItems.TITAN_HELMET.get(), ModItems.TITAN_CHESTPLATE.get(), ModItems.TITAN_LEGGINGS.get(), ModItems.TITAN_BOOTS.get());
        unlocked(helper, player);
        TitanCombat.toggle(player);
        locked(helper, player);
        for (int tick = 0; tick < 38; tick++) TitanCombat.tick(player);
        locked(helper, player);
        TitanCombat.handleAction(player, true, 1);
        locked(helper, player);
        TitanCombat.toggle(player);
        locked(helper, player);
        for (int tick = 0; tick < 32; tick++) TitanCombat.tick(player);
        unlocked(helper, player);
        player.discard();
        helper.succeed();
    }

    /**
     * After a normal on/off cycle, the player must be unlocked again after 80 ticks.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void berserkerOwnsNormalSwordWithoutChangingOtherModFlags(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        equip(player, ModItems.BERSERKER_HELMET.get(), ModItems.BERSERKER_CHESTPLATE.get(), ModItems.BERSERKER_LEGGINGS.get(), ModItems.BERSERKER_BOOTS.get());
        unlocked(helper, player);
        BerserkerCombat.toggle(player);
        locked(helper, player);
        for (int tick = 0; tick < 20; tick++) BerserkerCombat.tick(player);
        BerserkerCombat.action(player, false, 1);
        locked(helper, player);
        BerserkerCombat.toggle(player);
        for (int tick = 0; tick < 80; tick++) BerserkerCombat.tick(player);
        unlocked(helper, player);
        // Runs only with Better Combat loaded; its API is reached by class name, so this file does
        // not link against it.
        if (ModList.get().isLoaded("bettercombat")) {
            try {
                Class<?> flags = Class.forName("net.bettercombat.api.CombatFlags");
                Method set = flags.getMethod("setAttacksDisabled", ServerPlayer.class, boolean.class);
                // Static method, so the receiver is null; this sets the external lock directly,
                // before any ability is active.
                set.invoke(null, player, true);
                helper.assertTrue(betterCombatDisabled(player), "Respect a pre-existing external attack lock");
                BerserkerCombat.toggle(player);
                helper.assertTrue(betterCombatDisabled(player), "A rejected G cannot remove another mod's lock");
                // After the toggle, the shared flag byte read through get must still be 2. The
                // unlocked check after clearing the flag also requires that the toggle left the
                // ability not owning the hands.
                helper.assertTrue(((Byte) flags.getMethod("get", net.minecraft.world.entity.player.Player.class).invoke(null, player)) == 2,
                        "Ability compatibility does not overwrite the shared flags");
                set.invoke(null, player, false);
                unlocked(helper, player);
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError(exception);
            }
        }
        player.discard();
        helper.succeed();
    }

    /**
     * Activation locks the hands. After 18 ticks the bottle snapshot must be in phase 3, and
     * throwing keeps the lock. A second activate with no ticks in between must release the hands
     * at once.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void brawlerBottleBlocksHiddenMeleeAndRestoresItemsAfterCancel(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        equip(player, ModItems.BRAWLER_HELMET.get(), ModItems.BRAWLER_CHESTPLATE.get(), ModItems.BRAWLER_LEGGINGS.get(), ModItems.BRAWLER_BOOTS.get());
        unlocked(helper, player);
        BrawlerCombat.activate(player);
        locked(helper, player);
        for (int tick = 0; tick < 18; tick++) BrawlerCombat.tick(player);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 3, "Ready bottle");
        locked(helper, player);
        BrawlerCombat.throwHeld(player, 1);
        locked(helper, player);
        BrawlerCombat.activate(player);
        unlocked(helper, player);
        player.discard();
        helper.succeed();
    }

    /**
     * Locked from the first toggle through 45 ticks and still locked straight after the second
     * toggle; the hands are released only after 45 more ticks.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void juggernautAlsoOwnsHiddenSwordUntilWeaponRetracts(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        equip(player, ModItems.JUGGERNAUT_HELMET.get(), ModItems.JUGGERNAUT_CHESTPLATE.get(), ModItems.JUGGERNAUT_LEGGINGS.get(), ModItems.JUGGERNAUT_BOOTS.get());
        unlocked(helper, player);
        JuggernautCombat.toggle(player);
        locked(helper, player);
        for (int tick = 0; tick < 45; tick++) JuggernautCombat.tick(player);
        locked(helper, player);
        JuggernautCombat.toggle(player);
        locked(helper, player);
        for (int tick = 0; tick < 45; tick++) JuggernautCombat.tick(player);
        unlocked(helper, player);
        player.discard();
        helper.succeed();
    }

    /**
     * Activation gives phase 1 and 10 ticks give phase 2. Cancelling at that point must release
     * the hands immediately.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void taranChargeBlocksSwordAndReleasesHandsAfterInterruption(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        equip(player, TaranItems.HELMET.get(), TaranItems.CHEST.get(), TaranItems.LEGS.get(), TaranItems.BOOTS.get());
        unlocked(helper, player);
        TaranCharge.activate(player);
        helper.assertTrue(TaranCharge.phase(player) == 1, "Charge activated");
        locked(helper, player);
        for (int tick = 0; tick < 10; tick++) TaranCharge.tickPlayer(player);
        helper.assertTrue(TaranCharge.phase(player) == 2, "Charge reaches dash");
        locked(helper, player);
        TaranCharge.cancel(player);
        unlocked(helper, player);
        player.discard();
        helper.succeed();
    }

    /**
     * An active Parallax must pass the full unlocked check. The same player is then re-equipped
     * with Roadwarden, which replaces all four armour slots. With its guard active, ownsHands must
     * stay false and Better Combat must stay free. The Roadwarden half does not post a right-click
     * event.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void parallaxAndRoadwardenKeepOrdinaryWeaponAttacks(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        equip(player, ModItems.PARALLAX_HELMET.get(), ModItems.PARALLAX_CHESTPLATE.get(), ModItems.PARALLAX_LEGGINGS.get(), ModItems.PARALLAX_BOOTS.get());
        ParallaxCombat.toggle(player);
        helper.assertTrue(ParallaxCombat.snapshot(player).activeTicks() > 0, "Parallax is active");
        unlocked(helper, player);
        ParallaxCombat.remove(player);

        equip(player, ModItems.ROADWARDEN_HELMET.get(), ModItems.ROADWARDEN_CHESTPLATE.get(), ModItems.ROADWARDEN_LEGGINGS.get(), ModItems.ROADWARDEN_BOOTS.get());
        RoadwardenCombat.toggle(player);
        helper.assertTrue(RoadwardenCombat.snapshot(player).active(), "Roadwarden is active");
        helper.assertFalse(AbilityHandControl.ownsHands(player), "Shield guard preserves main-hand weapon combat");
        if (ModList.get().isLoaded("bettercombat")) {
            helper.assertFalse(betterCombatDisabled(player), "Shield guard preserves Better Combat");
        }
        RoadwardenCombat.cleanup(player);
        player.discard();
        helper.succeed();
    }

    /**
     * Asserts every sign that an ability holds the hands. It depends on the sword and shield given
     * by player, and it spawns and removes a villager on each call.
     */
    private static void locked(GameTestHelper helper, ServerPlayer player) {
        helper.assertTrue(AbilityHandControl.ownsHands(player), "Ability owns both item actions");
        if (ModList.get().isLoaded("bettercombat")) {
            helper.assertTrue(betterCombatDisabled(player), "Better Combat's SERVER packet gate sees the ability");
        }
        // A fresh RightClickItem is posted for each hand on the NeoForge bus, and it must come
        // back cancelled.
        for (InteractionHand hand : InteractionHand.values()) {
            PlayerInteractEvent.RightClickItem use = new PlayerInteractEvent.RightClickItem(player, hand);
            NeoForge.EVENT_BUS.post(use);
            helper.assertTrue(use.isCanceled(), "Both hands' hidden item use is canceled");
        }
        // The villager is placed one block along +Z, and a player with yaw 0 faces +Z, so the
        // target stands directly ahead inside the cleared room; no AI keeps it from moving away.
        Villager target = EntityType.VILLAGER.create(player.serverLevel());
        target.setNoAi(true);
        target.setPos(player.position().add(0.0, 0.0, 1.0));
        player.serverLevel().addFreshEntity(target);
        float before = target.getHealth();
        player.attack(target);
        // Exact equality, so any damage at all fails the check.
        helper.assertTrue(target.getHealth() == before, "Actual hidden sword attack deals no damage");
        // Removed again so repeated locked calls do not pile villagers into the room.
        target.discard();
        // The lock must not move or replace the stacks that player put in the hands.
        helper.assertTrue(player.getMainHandItem().is(Items.DIAMOND_SWORD)
                && player.getOffhandItem().is(Items.SHIELD), "Inventory stacks remain intact");
    }

    /**
     * Checks only the main hand's right-click, unlike locked, which posts the event for both
     * hands.
     */
    private static void unlocked(GameTestHelper helper, ServerPlayer player) {
        helper.assertFalse(AbilityHandControl.ownsHands(player), "Normal controls restored");
        if (ModList.get().isLoaded("bettercombat")) {
            helper.assertFalse(betterCombatDisabled(player), "No lingering Better Combat lock");
        }
        PlayerInteractEvent.RightClickItem use = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(use);
        helper.assertFalse(use.isCanceled(), "Ordinary item use available");
    }

    /**
     * Throws AssertionError when Better Combat's classes are absent, so callers check isLoaded
     * first.
     */
    private static boolean betterCombatDisabled(ServerPlayer player) {
        try {
            return (Boolean) Class.forName("net.bettercombat.api.CombatFlags")
                    .getMethod("isAttackDisabled", net.minecraft.world.entity.player.Player.class).invoke(null, player);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Overwrites whatever each armour slot held, which lets one player switch sets mid-test.
     */
    private static void equip(ServerPlayer player, net.minecraft.world.item.Item head,
                              net.minecraft.world.item.Item chest, net.minecraft.world.item.Item legs,
                              net.minecraft.world.item.Item boots) {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(head));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chest));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(legs));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(boots));
    }

    /**
     * Clears a 5 by 7 block area with a stone floor at relative y 0 and air from y 1 to 5, so
     * every test starts in the same empty space.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        for (int x = 2; x <= 6; x++) for (int z = 1; z <= 7; z++) {
            helper.setBlock(x, 0, z, Blocks.STONE);
            for (int y = 1; y <= 5; y++) helper.setBlock(x, y, z, Blocks.AIR);
        }
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "ability-hand-qa"), false);
        ServerPlayer player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        // The EmbeddedChannel gives the connection an in-memory channel with no socket. After the
        // mock network setup, placeNewPlayer adds the player to the server's player list as a
        // login would.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        helper.getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.CREATIVE);
        // Relative (4.5, 1.0, 2.5) stands the player centred on floor block (4, 0, 2), inside the
        // cleared area, with room ahead for locked's villager.
        player.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 2.5)));
        player.setOnGround(true);
        player.setYRot(0.0f);
        player.setXRot(0.0f);
        // These are exactly the stacks that locked's inventory check expects to find afterwards.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        return player;
    }
}
