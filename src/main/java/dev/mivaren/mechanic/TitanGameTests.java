/*
 * Server-side game tests for the TITAN form, each built on a fresh player in a cleared room with
 * the full TITAN armour set. Tests advance the ability by calling TitanCombat.tick directly, feed
 * inputs through toggle and handleAction, and check the results through TitanCombat's per-player
 * queries and ordinary entity health and movement. They cover headroom checks, attribute and
 * damage changes, grab, throw and slam, the three-hit combo, cooldown persistence across logout,
 * restart, dimension change and death, the hurtbox proxies, and the powered jump. Every test calls
 * onLogout before it succeeds so that modifiers and stored state are torn down.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.config.AegisConfig;
import dev.mivaren.entity.TitanHurtboxEntity;
import dev.mivaren.registry.ModItems;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * With the prefix turned off, the template "test_room" is looked up directly in the taranarmor
 * namespace instead of being prefixed with the class name.
 */
@PrefixGameTestTemplate(false)
public final class TitanGameTests {
    private TitanGameTests() { }

    /**
     * The player's feet are at relative y=1, so y=1, 2 and 3 form the three blocks of headroom. A
     * stone at (4,3,2) fills the third block right above the player at (4.5, 2.5) and must block
     * the toggle.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void deploymentRequiresThreeBlockHeadroom(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        // This pins the exact default config values, so the test fails whenever a server config
        // overrides damage or cooldown. Later tests that expect full recovery rely on these
        // defaults.
        helper.assertTrue(AegisConfig.titanPunchDamage() == 24.0F && AegisConfig.titanCooldownTicks() == 400,
                "Runtime config uses the revised 24.6-DPS, twenty-second balance defaults");
        // Baselines are read before deployment so the checks below can measure the modifier that
        // was added and then confirm that it was removed.
        final double normalMovement = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        final double normalKnockback = player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        helper.setBlock(4, 3, 2, Blocks.STONE);
        TitanCombat.toggle(player);
        helper.assertFalse(TitanCombat.requested(player),
                "A ceiling intersecting the powered volume must reject deployment");

        helper.setBlock(4, 3, 2, Blocks.AIR);
        TitanCombat.toggle(player);
        // The test assumes deployment finishes within 38 ticks. The other tests reuse this count
        // before they attack.
        for (int index = 0; index < 38; index++) {
            TitanCombat.tick(player);
        }
        helper.assertTrue(TitanCombat.requested(player) && TitanCombat.deployment(player) > 0.99F,
                "Clear three-block headroom permits full deployment");
        // Movement speed is checked as baseline times the multiplier, while knockback resistance
        // is checked as baseline plus the bonus, so one modifier is multiplicative and the other
        // additive.
        helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED)
                        - normalMovement * AegisConfig.titanMovementMultiplier()) < 0.0001D,
                "Fully deployed TITAN uses the configured powered walking speed");
        helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)
                        - normalKnockback - AegisConfig.titanKnockbackResistanceBonus()) < 0.0001D,
                "Fully deployed TITAN reaches its configured knockback resistance");
        final float protectedDamage = TitanCombat.modifyIncomingDamage(player,
                player.damageSources().playerAttack(player), 10.0F);
        // A raw 10.0 player-attack hit must come out as 8.0, which is a 20% reduction.
        helper.assertTrue(Math.abs(protectedDamage - 8.0F) < 0.0001F,
                "Fully deployed TITAN removes twenty percent of ordinary combat damage");
        helper.assertTrue(Math.abs(TitanCombat.fallDamageMultiplier(player) - 0.5F) < 0.0001F,
                "Fully deployed TITAN halves fall damage");
        // onLogout doubles as teardown here, and the assertions after it prove that it strips both
        // transient attribute modifiers.
        TitanCombat.onLogout(player);
        helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - normalMovement) < 0.0001D,
                "Leaving TITAN removes its transient movement modifier");
        helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) - normalKnockback) < 0.0001D,
                "Leaving TITAN removes its transient knockback modifier");
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 120)
    public static void punchGrabThrowSlamAndBossShove(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        TitanCombat.toggle(player);
        ticks(player, 38);

        // The Husk stands 1.7 blocks in front of the player along +Z, the direction yaw 0 faces,
        // and has no AI so it stays within reach.
        final Husk punched = helper.spawn(EntityType.HUSK, 4.5F, 1.0F, 4.2F);
        punched.setNoAi(true);
        final float punchHealth = punched.getHealth();
        // The boolean picks primary (true) or secondary (false) input. Each call in a test passes
        // a larger third argument than the call before it.
        TitanCombat.handleAction(player, true, 1);
        // The punch does not land at once; 17 ticks of ability time pass before the health check.
        ticks(player, 17);
        helper.assertTrue(punched.getHealth() < punchHealth,
                "Heavy hook deals server-authoritative damage");
        punched.discard();

        final Husk thrown = helper.spawn(EntityType.HUSK, 4.5F, 1.0F, 4.2F);
        thrown.setNoAi(true);
        TitanCombat.handleAction(player, false, 2);
        ticks(player, 12);
        helper.assertTrue(TitanCombat.holding(player) && thrown.isNoGravity(),
                "Right click clamps a liftable target to the TITAN hand");
        // In the hold, the target must sit more than 0.58 blocks along +X from the player and
        // between 0.28 and 0.55 blocks above the player's feet.
        helper.assertTrue(thrown.getX() > player.getX() + 0.58D
                        && thrown.getY() > player.getY() + 0.28D
                        && thrown.getY() < player.getY() + 0.55D,
                "A held adult target hangs from the powered right fist instead of beside the player");
        TitanCombat.handleAction(player, true, 3);
        ticks(player, 13);
        helper.assertTrue(!TitanCombat.holding(player) && !thrown.isNoGravity()
                        && thrown.getDeltaMovement().horizontalDistanceSqr() > 0.25D,
                "Primary input throws the held target and restores gravity");

        // The released Husk is put back in reach with no velocity and no hurt cooldown, so a
        // failed grab can only come from the release rule and not from distance.
        thrown.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 4.2D)));
        thrown.setDeltaMovement(Vec3.ZERO);
        thrown.invulnerableTime = 0;
        TitanCombat.handleAction(player, false, 31);
        ticks(player, 12);
        helper.assertFalse(TitanCombat.holding(player),
                "A released target cannot be immediately chain-grabbed");

        // After 25 more ticks a different entity is used, so the released-target rule cannot block
        // the slam check.
        ticks(player, 25);
        thrown.discard();
        final PiglinBrute slammed = helper.spawn(EntityType.PIGLIN_BRUTE, 4.5F, 1.0F, 4.2F);
        slammed.setNoAi(true);
        TitanCombat.handleAction(player, false, 32);
        ticks(player, 12);
        helper.assertTrue(TitanCombat.holding(player), "Second target reaches the held state");
        final float slamHealth = slammed.getHealth();
        // Secondary input while holding becomes a slam. Success needs release, restored gravity,
        // damage and Slowness together.
        TitanCombat.handleAction(player, false, 33);
        ticks(player, 17);
        helper.assertTrue(!TitanCombat.holding(player) && !slammed.isNoGravity()
                        && slammed.getHealth() < slamHealth
                        && slammed.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                "Secondary input slams, damages, staggers and releases the held target");
        slammed.discard();

        // A Ravager is too large to lift, so the same grab input has to cause damage and leave the
        // target unheld instead.
        final Ravager ravager = helper.spawn(EntityType.RAVAGER, 4.5F, 1.0F, 4.2F);
        ravager.setNoAi(true);
        final float ravagerHealth = ravager.getHealth();
        TitanCombat.handleAction(player, false, 34);
        ticks(player, 15);
        helper.assertTrue(!TitanCombat.holding(player) && !ravager.isNoGravity()
                        && ravager.getHealth() < ravagerHealth,
                "Oversized targets receive a two-handed shove instead of being lifted");
        TitanCombat.onLogout(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 120)
    public static void threeStrikeComboEndsInAreaFinisher(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        TitanCombat.toggle(player);
        ticks(player, 38);
        // A Ravager has enough health to take all three hits; the final check needs more than 30
        // total damage.
        final Ravager target = helper.spawn(EntityType.RAVAGER, 4.5F, 1.0F, 4.2F);
        target.setNoAi(true);
        final float initialHealth = target.getHealth();
        TitanCombat.handleAction(player, true, 20);
        ticks(player, 17);
        // Before each follow-up strike the target is reset in position, velocity and
        // invulnerableTime, so knockback from the earlier hit cannot carry it out of reach and
        // hurt cooldown cannot absorb the next hit.
        target.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 4.2D)));
        target.setDeltaMovement(Vec3.ZERO);
        target.invulnerableTime = 0;

        // The wait after each strike grows (17, then 20, then 24 ticks), which suggests each step
        // of the combo takes longer to resolve.
        TitanCombat.handleAction(player, true, 21);
        ticks(player, 20);
        target.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 4.2D)));
        target.setDeltaMovement(Vec3.ZERO);
        target.invulnerableTime = 0;
        // The second Husk stands about 1.1 blocks to the side of the main target. It is never
        // struck directly, so any damage it takes comes from the finisher's area effect.
        final Husk secondary = helper.spawn(EntityType.HUSK, 5.6F, 1.0F, 4.4F);
        secondary.setNoAi(true);
        final float secondaryHealth = secondary.getHealth();
        TitanCombat.handleAction(player, true, 22);
        ticks(player, 24);
        helper.assertTrue(target.getHealth() < initialHealth - 30.0F,
                "Hook, hammer and double-fist finisher form a three-hit combo");
        helper.assertTrue(secondary.getHealth() < secondaryHealth,
                "The final double-fist strike produces a non-destructive area shockwave");
        TitanCombat.onLogout(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void durationReturnAndCooldownAreAuthoritative(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        TitanCombat.toggle(player);
        // After 38 ticks to deploy, the loop runs titanActiveTicks − 1 more ticks, the point where
        // the test expects the automatic return to have fired.
        ticks(player, 38 + AegisConfig.titanActiveTicks() - 1);
        helper.assertFalse(TitanCombat.requested(player),
                "Twenty-second powered duration starts an automatic return");
        helper.assertTrue(TitanCombat.cooldown(player) > 0,
                "Automatic return starts recovery instead of allowing an immediate redeploy");
        // Equality with titanCooldownTicks (400 by default) separates a full-duration return from
        // the scaled values checked in other tests.
        helper.assertTrue(TitanCombat.cooldown(player) == AegisConfig.titanCooldownTicks(),
                "Using the full duration applies the full twenty-second recovery");
        TitanCombat.onLogout(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void immediateManualReturnUsesMinimumCooldown(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        // Two toggles with no tick in between mean the form was never used, so only the minimum
        // cooldown should apply.
        TitanCombat.toggle(player);
        TitanCombat.toggle(player);
        helper.assertFalse(TitanCombat.requested(player), "Second G press retracts an authorized transformation");
        helper.assertTrue(TitanCombat.cooldown(player) == AegisConfig.titanMinimumCooldownTicks(),
                "An unused transformation applies only the minimum manual recovery");
        TitanCombat.onLogout(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void cooldownSurvivesLogoutAndLogin(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        TitanCombat.toggle(player);
        // 118 ticks is long enough to deploy and then spend some powered time, so the manual
        // return gives a cooldown above zero.
        ticks(player, 118);
        TitanCombat.toggle(player);
        final int beforeLogout = TitanCombat.cooldown(player);
        TitanCombat.onLogout(player);
        TitanCombat.onLogin(player);
        final int afterLogin = TitanCombat.cooldown(player);
        // The remaining cooldown after relogging may drop by up to 2 ticks, which allows for time
        // passing between the two reads, but it must never grow or reset.
        helper.assertTrue(beforeLogout > 0 && afterLogin > 0 && afterLogin <= beforeLogout
                        && afterLogin >= beforeLogout - 2,
                "Logout and login preserve the wall-clock recovery remainder");
        TitanCombat.toggle(player);
        helper.assertFalse(TitanCombat.requested(player), "Relogging cannot redeploy TITAN before recovery expires");
        TitanCombat.onLogout(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void activeFormHasCrashSafeRecoveryFallback(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        TitanCombat.toggle(player);
        ticks(player, 118);
        // Calling onLogin on a player who is still active, with no onLogout first, stands in for a
        // server that stopped without a clean logout.
        TitanCombat.onLogin(player);
        helper.assertFalse(TitanCombat.requested(player), "A restarted server never restores a stale powered form");
        helper.assertTrue(TitanCombat.cooldown(player) > AegisConfig.titanMinimumCooldownTicks(),
                "An active form writes a scaled recovery fallback before shutdown");
        TitanCombat.onLogout(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void dimensionChangeAndMissingPieceForcePersistentRecovery(final GameTestHelper helper) {
        // Each half of this test uses its own named player so that state left by the first
        // scenario cannot affect the second.
        final ServerPlayer dimensionPlayer = player(helper, "titan-dimension-player");
        TitanCombat.toggle(dimensionPlayer);
        ticks(dimensionPlayer, 78);
        TitanCombat.onDimensionChange(dimensionPlayer);
        final int dimensionCooldown = TitanCombat.cooldown(dimensionPlayer);
        TitanCombat.onLogin(dimensionPlayer);
        helper.assertTrue(!TitanCombat.requested(dimensionPlayer) && dimensionCooldown > 0
                        && TitanCombat.cooldown(dimensionPlayer) > 0,
                "Changing dimension safely retracts TITAN and preserves recovery");
        TitanCombat.onLogout(dimensionPlayer);

        final ServerPlayer armourPlayer = player(helper, "titan-armour-player");
        TitanCombat.toggle(armourPlayer);
        ticks(armourPlayer, 78);
        // Removing the helmet and then running one tick is enough for the armour check to retract
        // the form.
        armourPlayer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        TitanCombat.tick(armourPlayer);
        final int armourCooldown = TitanCombat.cooldown(armourPlayer);
        TitanCombat.onLogout(armourPlayer);
        TitanCombat.onLogin(armourPlayer);
        helper.assertTrue(!TitanCombat.requested(armourPlayer) && armourCooldown > 0
                        && TitanCombat.cooldown(armourPlayer) > 0,
                "Removing a set piece retracts TITAN and cannot erase recovery");
        TitanCombat.onLogout(armourPlayer);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void deathCloneKeepsRecovery(final GameTestHelper helper) {
        final ServerPlayer oldPlayer = player(helper, "titan-old-player");
        TitanCombat.toggle(oldPlayer);
        ticks(oldPlayer, 118);
        // The replacement is a separate player with its own random UUID. Any cooldown it has must
        // come through onClone.
        final ServerPlayer replacement = player(helper, "titan-new-player");
        TitanCombat.onClone(oldPlayer, replacement);
        helper.assertTrue(!TitanCombat.requested(replacement)
                        && TitanCombat.cooldown(replacement) > AegisConfig.titanMinimumCooldownTicks(),
                "Death clone inherits scaled recovery instead of resetting the ability");
        TitanCombat.onLogout(oldPlayer);
        TitanCombat.onLogout(replacement);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 140)
    public static void poweredSilhouetteReceivesDirectHitsWithoutCollision(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        // Survival mode is needed because creative players ignore ordinary mob damage, which would
        // make the health checks meaningless.
        player.setGameMode(GameType.SURVIVAL);
        TitanCombat.toggle(player);
        ticks(player, 38);
        // The search box covers 3 blocks on each side of the player and 4 blocks upward, enough to
        // hold both proxy volumes of the deployed chassis.
        final List<TitanHurtboxEntity> hurtboxes = helper.getLevel().getEntitiesOfClass(TitanHurtboxEntity.class,
                new AABB(player.getX() - 3.0D, player.getY(), player.getZ() - 3.0D,
                        player.getX() + 3.0D, player.getY() + 4.0D, player.getZ() + 3.0D));
        helper.assertTrue(hurtboxes.size() == 2,
                "A deployed TITAN owns exactly one torso and one head target volume");
        final TitanHurtboxEntity head = hurtboxes.stream().filter(TitanHurtboxEntity::isHeadZone)
                .findFirst().orElseThrow();
        final TitanHurtboxEntity torso = hurtboxes.stream().filter(box -> !box.isHeadZone())
                .findFirst().orElseThrow();
        helper.assertTrue(head.isPickable() && torso.isPickable() && head.noPhysics && torso.noPhysics
                        && !head.canCollideWith(player) && !torso.canCollideWith(player),
                "Proxy volumes are targetable but never physical obstacles");

        final Husk attacker = helper.spawn(EntityType.HUSK, 4.5F, 1.0F, 5.5F);
        attacker.setNoAi(true);
        // The assertions run 65 game ticks later, well within the 140-tick timeout. The hurtbox
        // references captured earlier are used inside the callback.
        helper.runAfterDelay(65L, () -> {
            final float health = player.getHealth();
            // Clearing the player's hurt cooldown makes sure the forwarded hit is not dropped as a
            // repeat.
            player.invulnerableTime = 0;
            helper.assertTrue(head.hurt(player.damageSources().mobAttack(attacker), 8.0F)
                            && player.getHealth() < health,
                    "A direct head hit is forwarded through normal player armor and TITAN protection");
            final float afterDirectHit = player.getHealth();
            // A proxy must reject explosion damage and the pilot's health must stay the same, so
            // area damage can only reach the player by its normal route.
            helper.assertFalse(torso.hurt(player.damageSources().explosion(attacker, attacker), 8.0F),
                    "Area explosions are ignored by proxy volumes to prevent duplicate damage");
            helper.assertTrue(player.getHealth() == afterDirectHit,
                    "Rejected area damage never reaches the pilot through a proxy");
            TitanCombat.toggle(player);
            // 29 ticks of retraction are expected to remove both proxy entities. The same box is
            // searched again from the player's current position.
            ticks(player, 29);
            final List<TitanHurtboxEntity> remaining = helper.getLevel().getEntitiesOfClass(TitanHurtboxEntity.class,
                    new AABB(player.getX() - 3.0D, player.getY(), player.getZ() - 3.0D,
                            player.getX() + 3.0D, player.getY() + 4.0D, player.getZ() + 3.0D));
            helper.assertTrue(remaining.isEmpty(),
                    "Both target volumes disappear after the chassis fully retracts");
            TitanCombat.onLogout(player);
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void poweredJumpIsFourBlocksAndCannotBeChained(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        player.setDeltaMovement(Vec3.ZERO);
        // Before deployment, tryPoweredJump must refuse even though the full set is worn.
        helper.assertFalse(TitanCombat.tryPoweredJump(player), "Normal TITAN armour cannot use the powered jump");
        TitanCombat.toggle(player);
        ticks(player, 38);
        helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.JUMP_STRENGTH) - 0.86D) < 0.0001D,
                "Fully deployed TITAN synchronizes the four-block jump strength");
        player.setOnGround(true);
        // jumpFromGround is the vanilla take-off, so its upward velocity comes from the synced
        // JUMP_STRENGTH attribute of 0.86.
        player.jumpFromGround();
        helper.assertTrue(Math.abs(player.getDeltaMovement().y - 0.86D) < 0.0001D,
                "Vanilla take-off uses the calibrated four-block launch velocity");
        helper.assertFalse(TitanCombat.tryPoweredJump(player),
                "A repeated jump packet cannot add another airborne impulse");
        double height = 0.0D;
        // The loop sums vertical movement per tick: add the velocity, then subtract 0.08 gravity
        // and multiply by 0.98 drag, stopping once velocity is no longer positive. Starting at
        // 0.86 gives 0.86, 0.764, 0.671, … over ten ticks, about 4.52 blocks in all, which falls
        // within the asserted window.
        for (double velocity = 0.86D; velocity > 0.0D; velocity = (velocity - 0.08D) * 0.98D) {
            height += velocity;
        }
        helper.assertTrue(height > 4.45D && height < 4.60D,
                "Powered jump reliably clears a four-block ledge: " + height);
        TitanCombat.onLogout(player);
        helper.succeed();
    }

    /**
     * Ticks are run by direct calls within the current game tick, so no world time passes and the
     * server's own TitanCombat processing does not take part.
     */
    private static void ticks(final ServerPlayer player, final int count) {
        for (int index = 0; index < count; index++) {
            TitanCombat.tick(player);
        }
    }

    private static ServerPlayer player(final GameTestHelper helper) {
        return player(helper, "titan-test-player");
    }

    /**
     * Each call rebuilds the floor and clears the air for x 2–6, z 1–8, y 1–5, which undoes any
     * blocks a test placed, such as the headroom stone. Five clear blocks above the floor leave
     * more than the three needed for deployment.
     */
    private static ServerPlayer player(final GameTestHelper helper, final String name) {
        for (int x = 2; x <= 6; x++) {
            for (int z = 1; z <= 8; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
                for (int y = 1; y <= 5; y++) {
                    helper.setBlock(x, y, z, Blocks.AIR);
                }
            }
        }
        // A random UUID gives every created player a separate identity, even when two players
        // share a name.
        final CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        final ServerPlayer player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        final Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Making the connection the handler of an EmbeddedChannel gives it a live in-memory
        // channel, so packets sent while the player joins go nowhere instead of failing.
        new EmbeddedChannel((ChannelHandler)connection);
        // Prepare NeoForge network state for the mock connection.
        NetworkRegistry.configureMockConnection(connection);
        // placeNewPlayer adds the player to the server's player list and level, so entity searches
        // and damage act on it like a real player.
        helper.getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.CREATIVE);
        // The player stands on the floor at (4.5, 1, 2.5) facing +Z with level pitch, looking
        // straight at the spawn points at z 4.2 and beyond.
        player.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 2.5D)));
        player.setYRot(0.0F);
        player.yBodyRot = 0.0F;
        player.yBodyRotO = 0.0F;
        player.setXRot(0.0F);
        player.setOnGround(true);
        // All four pieces are equipped because TITAN refuses or retracts without the full set, as
        // the helmet-removal test shows.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack((ItemLike) ModItems.TITAN_HELMET.get()));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack((ItemLike) ModItems.TITAN_CHESTPLATE.get()));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack((ItemLike) ModItems.TITAN_LEGGINGS.get()));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack((ItemLike) ModItems.TITAN_BOOTS.get()));
        return player;
    }
}
