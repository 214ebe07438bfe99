/*
 * Runs RoyalGuardDamage.hit alongside ordinary player damage against a 200-health husk, and checks
 * health, the vanilla invulnerability window and attribution after each step. Each test builds a
 * new player, target and guard through the private helpers, makes its hits inside try, and
 * discards the entities in finally so a failed assertion does not leave them in the level. The
 * expected numbers assume that a guard contact deals 8. They also assume ordinary hits follow the
 * vanilla rule that, while immunity lasts, only the excess over the last accepted amount lands.
 */
package dev.mexer.ivorytyrant;

import com.mojang.authlib.GameProfile;

import dev.mivaren.registry.ModEntities;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Template names are used as written rather than prefixed with the class name, so every test here
 * loads taranarmor:test_room.
 */
@PrefixGameTestTemplate(false)
public final class RoyalGuardDamageGameTests {
    private RoyalGuardDamageGameTests() {}

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void playerThenGuardPreservesOrdinaryImmunity(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Husk target = target(helper);
        RoyalGuardEntity guard = guard(helper, player);
        try {
            target.hurt(player.damageSources().playerAttack(player), 10.0F);
            // Captured after the player's hit, so the later equality shows that the guard contact
            // left the running window untouched.
            int timer = target.invulnerableTime;
            helper.assertTrue(RoyalGuardDamage.hit(guard, player, target),
                    "Guard contact must survive an earlier player hit");
            health(helper, target, 182.0F, "10 player + 8 guard, not only the larger hit");
            helper.assertTrue(target.invulnerableTime == timer,
                    "Guard does not restart the player's immunity window");
            helper.assertFalse(target.hurt(player.damageSources().playerAttack(player), 10.0F),
                    "Repeated ordinary damage still blocked");
            target.hurt(player.damageSources().playerAttack(player), 14.0F);
            health(helper, target, 178.0F, "Stronger ordinary hit applies only 14-10, not 14-8");
        } finally { cleanup(player, target, guard); }
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void guardThenPlayerDoesNotStealTheHit(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Husk target = target(helper);
        RoyalGuardEntity guard = guard(helper, player);
        try {
            helper.assertTrue(RoyalGuardDamage.hit(guard, player, target), "Guard hit accepted");
            helper.assertTrue(target.invulnerableTime == 0,
                    "Guard doesn't create a global immunity window");
            helper.assertTrue(target.hurt(player.damageSources().playerAttack(player), 6.0F),
                    "Weaker ordinary hit after guard is still accepted");
            health(helper, target, 186.0F, "8 guard + 6 player");
            helper.assertFalse(target.hurt(player.damageSources().playerAttack(player), 6.0F),
                    "Ordinary repeat stays blocked");
            target.hurt(player.damageSources().playerAttack(player), 9.0F);
            health(helper, target, 183.0F, "Ordinary stronger-hit delta still works");
        } finally { cleanup(player, target, guard); }
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void armorResistanceAndAbsorptionStillApply(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Husk actual = target(helper);
        Husk reference = target(helper);
        RoyalGuardEntity guard = guard(helper, player);
        try {
            for (Husk target : new Husk[] {actual, reference}) {
                target.getAttribute(Attributes.ARMOR).setBaseValue(20.0D);
                target.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(8.0D);
                target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0));
                target.setAbsorptionAmount(4.0F);
                // This first hit opens an immunity window on both husks and spends their
                // absorption the same way, so they start the comparison in equal states.
                target.hurt(player.damageSources().playerAttack(player), 10.0F);
            }
            int timer = actual.invulnerableTime;
            // Only the reference's window is cleared, so its 8 lands in full instead of being
            // blocked as smaller than 10; the other husk keeps its window, which the guard hit has
            // to pass through.
            reference.invulnerableTime = 0;
            reference.hurt(player.damageSources().playerAttack(player), 8.0F);
            RoyalGuardDamage.hit(guard, player, actual);
            health(helper, actual, reference.getHealth(),
                    "Same reductions as ordinary physical damage");
            // Absorption is compared with the same 1.0E-3 tolerance that the health helper uses.
            helper.assertTrue(Math.abs(actual.getAbsorptionAmount()
                    - reference.getAbsorptionAmount()) < 1.0E-3F, "Absorption is spent normally");
            helper.assertTrue(actual.invulnerableTime == timer,
                    "Defense calculations don't erase prior immunity");
        } finally {
            // The reference husk is not one of cleanup's parameters, so it is discarded separately
            // here.
            reference.discard();
            cleanup(player, actual, guard);
        }
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void realInvulnerabilityAndCanceledHitsStillWin(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Husk target = target(helper);
        RoyalGuardEntity guard = guard(helper, player);
        // The listener cancels only events on this target whose source is a guard strike, so
        // ordinary damage keeps working.
        Consumer<LivingIncomingDamageEvent> cancel = event -> {
            if (event.getEntity() == target && RoyalGuardDamage.isStrike(event.getSource())) {
                event.setCanceled(true);
            }
        };
        try {
            target.setInvulnerable(true);
            helper.assertFalse(RoyalGuardDamage.hit(guard, player, target),
                    "Actual invulnerability isn't bypassed");
            target.setInvulnerable(false);
            NeoForge.EVENT_BUS.addListener(cancel);
            helper.assertFalse(RoyalGuardDamage.hit(guard, player, target),
                    "A canceled incoming event remains canceled");
            health(helper, target, 200.0F, "Rejected contacts have no health side effect");
        } finally {
            // Removed in finally because the event bus is global, and a leftover listener would
            // cancel guard hits in later tests.
            NeoForge.EVENT_BUS.unregister(cancel);
            cleanup(player, target, guard);
        }
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void nestedOrdinaryDamageIsNotRolledBack(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Husk target = target(helper);
        RoyalGuardEntity guard = guard(helper, player);
        Consumer<LivingIncomingDamageEvent> nested = event -> {
            if (event.getEntity() == target && RoyalGuardDamage.isStrike(event.getSource())) {
                target.hurt(player.damageSources().playerAttack(player), 12.0F);
            }
        };
        try {
            NeoForge.EVENT_BUS.addListener(nested);
            RoyalGuardDamage.hit(guard, player, target);
            health(helper, target, 180.0F, "Nested player 12 + guard 8 both apply");
            helper.assertFalse(target.hurt(player.damageSources().playerAttack(player), 12.0F),
                    "Nested ordinary immunity survives guard callback");
            target.hurt(player.damageSources().playerAttack(player), 14.0F);
            health(helper, target, 178.0F, "Nested last-hit amount was preserved");
        } finally {
            NeoForge.EVENT_BUS.unregister(nested);
            cleanup(player, target, guard);
        }
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 80)
    public static void raisedShieldStillBlocksGuardSword(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        ServerPlayer victim = player(helper);
        RoyalGuardEntity guard = guard(helper, player);
        victim.setPos(player.position().add(0.0D, 0.0D, 2.0D));
        victim.setYRot(180.0F);
        victim.setYHeadRot(180.0F);
        victim.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        victim.startUsingItem(InteractionHand.OFF_HAND);
        // The checks run at tick 10, and the 80-tick timeout leaves room for the 70 manual ticks
        // done inside the same callback.
        helper.runAtTickTime(10L, () -> {
            // The server's PvP setting is saved so that finally can restore it after it is forced
            // on for the player-versus-player hit.
            boolean pvp = player.server.isPvpAllowed();
            try {
                player.server.setPvpAllowed(true);
                // Ticking the victim 70 times by hand advances its use of the shield, and the
                // assertion below requires isBlocking to be true after these ticks.
                for (int tick = 0; tick < 70; tick++) {
                    victim.tick();
                    victim.doTick();
                }
                helper.assertTrue(victim.isBlocking(), "Victim's actual shield is raised");
                guard.setPos(player.position());
                helper.assertFalse(RoyalGuardDamage.hit(guard, player, victim),
                        "Shield blocks the guard's physical attack");
                // 20.0 is a player's default maximum health, so any guard damage would show as a
                // lower value.
                helper.assertTrue(victim.getHealth() == 20.0F,
                        "No guard damage through a raised frontal shield");
                helper.assertTrue(victim.getOffhandItem().getDamageValue() > 0,
                        "Shield took normal durability wear");
                victim.stopUsingItem();
                // Same guard, owner and victim with the shield lowered; a successful hit and
                // health below 20 show that the earlier rejection came from the shield.
                helper.assertTrue(RoyalGuardDamage.hit(guard, player, victim),
                        "Same source reaches health after lowering shield");
                helper.assertTrue(victim.getHealth() < 20.0F,
                        "Control hit proves shield, not login/PvP immunity, blocked damage");
            } finally {
                player.server.setPvpAllowed(pvp);
                victim.discard();
                player.discard();
                guard.discard();
            }
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 80)
    public static void actualPlayerSwordAndGuardBothDamage(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Husk target = target(helper);
        RoyalGuardEntity guard = guard(helper, player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        target.setPos(player.position().add(0.0D, 0.0D, 1.5D));
        helper.runAtTickTime(25L, () -> {
            try {
                // 25 calls to doTick let the attack strength recharge, so Player.attack lands as a
                // fully charged swing.
                for (int tick = 0; tick < 25; tick++) player.doTick();
                // Standing on the ground with no motion means the player is not falling, so the
                // swing is an ordinary hit and not a critical one.
                player.setOnGround(true);
                player.setDeltaMovement(Vec3.ZERO);
                player.attack(target);
                float afterPlayer = target.getHealth();
                // Below 195 means the swing took at least 5 off the 200 starting health.
                helper.assertTrue(afterPlayer < 195.0F, "Actual charged Player.attack did sword damage");
                RoyalGuardDamage.hit(guard, player, target);
                // Measured from the post-swing health, the guard must subtract exactly 8, so the
                // sword's immunity window neither blocks nor shrinks it.
                health(helper, target, afterPlayer - 8.0F,
                        "Guard doesn't lose damage to Player.attack");
                helper.assertTrue(target.getLastHurtByMob() == player,
                        "Damage remains attributed to the owner");
            } finally { cleanup(player, target, guard); }
            helper.succeed();
        });
    }

    /**
     * Builds a server-side player on a mock embedded connection and joins it to the player list so
     * it counts as logged in. A random UUID per call lets the shield test create two distinct
     * players.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "guard-hit-test"), false);
        ServerPlayer player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in an EmbeddedChannel gives it a channel, so packets sent to the
        // player have somewhere to go.
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        player.server.getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        // Relative (4.5, 1, 2.5) in the test structure becomes an absolute position, with yaw 0
        // and pitch 0 so the player faces +z and the target's default spot.
        player.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 2.5D)));
        player.setOnGround(true);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        return player;
    }

    /**
     * Spawns the target at relative (4, 1, 4), 1.5 blocks in front of the helper player. AI is
     * off, armor is 0 and knockback resistance is 1.0, so the husk stays in place and takes raw
     * amounts unless a test changes its defenses.
     */
    private static Husk target(GameTestHelper helper) {
        Husk target = helper.spawn(EntityType.HUSK, 4, 1, 4);
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        target.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
        // Health is set after max health is raised, because health is capped at the maximum and
        // would otherwise stay at the husk's default.
        target.setHealth(200.0F);
        return target;
    }

    /**
     * Creates the guard from its registered type, with the owner's UUID and the owner's position;
     * nothing here adds it to the level.
     */
    private static RoyalGuardEntity guard(GameTestHelper helper, ServerPlayer player) {
        RoyalGuardEntity guard = ModEntities.ROYAL_GUARD.get().create(helper.getLevel());
        guard.setOwner(player.getUUID());
        guard.setPos(player.position());
        return guard;
    }

    /**
     * Compares with a 1.0E-3 tolerance and puts both the expected and the actual value in the
     * failure message.
     */
    private static void health(GameTestHelper helper, Husk target, float expected, String message) {
        helper.assertTrue(Math.abs(target.getHealth() - expected) < 1.0E-3F,
                message + ": expected=" + expected + ", actual=" + target.getHealth());
    }

    /**
     * Discards all three entities so they don't linger in the shared test level.
     */
    private static void cleanup(ServerPlayer player, Husk target, RoyalGuardEntity guard) {
        target.discard();
        guard.discard();
        player.discard();
    }
}
