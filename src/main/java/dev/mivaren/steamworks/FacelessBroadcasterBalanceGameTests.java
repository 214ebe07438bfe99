/*
 * Game tests for the broadcaster ability that call its wearer tick and its per-target tick by
 * hand, so each assertion lands on an exact tick count instead of waiting on world time. Each test
 * gets a player from the shared integration helper, places mobs at fixed spots in the test room,
 * activates the ability, steps ticks, and checks stun, weakening, immunity, cooldown or attribute
 * state. Most mobs have AI off so positions and sight lines stay fixed. The last test turns AI
 * back on and uses scheduled delays to watch real movement. Each test removes the players it
 * activated and discards its spawned mobs before succeeding.
 */
package dev.mivaren.steamworks;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
public final class FacelessBroadcasterBalanceGameTests {
    private static ServerPlayer player(GameTestHelper h) {
        return SteamworksIntegrationGameTests.player(h, true);
    }

    /**
     * Advances only the wearer side, one serverTick per call, so focus build-up and cooldown are
     * counted in single ticks at 20 per second.
     */
    private static void ticks(ServerPlayer p, int n) {
        for (int i = 0; i < n; i++) FacelessBroadcasterSystem.serverTick(p);
    }

    /**
     * Advances only the target side (stun, weakening and immunity timers) without ticking any
     * broadcaster, so a target's state can be aged apart from focus.
     */
    private static void targetTicks(LivingEntity target, int n) {
        for (int i = 0; i < n; i++) FacelessBroadcasterSystem.tickControl(target);
    }

    /**
     * Husks spawn at y 1 with AI off so they neither move nor turn, keeping distance and line of
     * sight fixed across ticks.
     */
    private static Husk enemy(GameTestHelper h, float x, float z) {
        Husk mob = h.spawn(EntityType.HUSK, x, 1, z);
        mob.setNoAi(true);
        return mob;
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void durationCooldownAndFreshArmorCannotBypassRecovery(GameTestHelper h) {
        ServerPlayer p = player(h);
        FacelessBroadcasterSystem.tryActivate(p);
        // 200 ticks is ten seconds; the expected cooldown of 500 ticks is 25 seconds, so the
        // cooldown must start at its full value the moment the active phase ends.
        ticks(p, 200);
        h.assertTrue(!FacelessBroadcasterSystem.isActive(p)
                && FacelessBroadcasterSystem.getCooldown(p) == 500, "Ten seconds end with a full 25-second cooldown");
        // Swaps each armor piece for a new stack of the same item, dropping any state kept on the
        // old stack; activation must still fail, so the cooldown has to be held per player.
        for (var slot : SteamworksIntegrationGameTests.slots())
            p.setItemSlot(slot, new ItemStack(p.getItemBySlot(slot).getItem()));
        FacelessBroadcasterSystem.tryActivate(p);
        h.assertFalse(FacelessBroadcasterSystem.isActive(p), "Fresh armor cannot reset player cooldown");
        p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // Cooldown keeps running with the helmet off: 500 minus 200 ticks leaves 300.
        ticks(p, 200);
        h.assertTrue(FacelessBroadcasterSystem.getCooldown(p) == 300, "Cooldown continues with armor removed");
        // The first remove checks that cleanup keeps the cooldown; the second is the usual
        // teardown.
        FacelessBroadcasterSystem.remove(p);
        h.assertTrue(FacelessBroadcasterSystem.getCooldown(p) == 300, "Logout-style cleanup preserves cooldown");
        FacelessBroadcasterSystem.remove(p);
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void hitBreaksStunAndAnotherBroadcasterCannotChainIt(GameTestHelper h) {
        ServerPlayer p = player(h);
        Husk mob = enemy(h, 4.5f, 7.5f);
        FacelessBroadcasterSystem.tryActivate(p);
        // Ten ticks, half a second, of facing the husk is expected to turn focus into a stun.
        ticks(p, 10);
        h.assertTrue(FacelessBroadcasterSystem.isStunned(mob), "Half-second focus stuns");
        float health = mob.getHealth();
        mob.hurt(p.damageSources().playerAttack(p), 1.0f);
        h.assertTrue(mob.getHealth() < health && !FacelessBroadcasterSystem.isStunned(mob),
                "Actual damage immediately releases the mob");
        // 100 ticks is five seconds of immunity, counted from the damaging hit.
        h.assertTrue(FacelessBroadcasterSystem.immunityTicks(mob) == 100, "Damage starts five seconds of immunity");
        ServerPlayer other = player(h);
        FacelessBroadcasterSystem.tryActivate(other);
        ticks(other, 10);
        h.assertFalse(FacelessBroadcasterSystem.isStunned(mob), "Another broadcaster respects target immunity");
        // Trace: 99 target ticks leave one immunity tick, so 10 focus ticks from the second player
        // stun nothing. One more target tick ends immunity, yet 9 focus ticks still fail and only
        // the tenth stuns. Focus built during immunity therefore does not carry over.
        targetTicks(mob, 99);
        ticks(other, 10);
        h.assertFalse(FacelessBroadcasterSystem.isStunned(mob), "Immunity lasts its full duration");
        targetTicks(mob, 1);
        ticks(other, 9);
        h.assertFalse(FacelessBroadcasterSystem.isStunned(mob), "New focus must build after immunity expires");
        ticks(other, 1);
        h.assertTrue(FacelessBroadcasterSystem.isStunned(mob), "Target becomes eligible after immunity and fresh focus");
        // A stun lasts 40 ticks, two seconds: it still holds after 39 target ticks and is released
        // on the 40th.
        targetTicks(mob, 39);
        h.assertTrue(FacelessBroadcasterSystem.isStunned(mob), "Stun lasts until its final tick");
        targetTicks(mob, 1);
        h.assertFalse(FacelessBroadcasterSystem.isStunned(mob), "Unbroken stun ends after two seconds");
        FacelessBroadcasterSystem.remove(p);
        FacelessBroadcasterSystem.remove(other);
        mob.discard();
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void focusCapsAtThreeAndResetsAfterLookingAway(GameTestHelper h) {
        ServerPlayer p = player(h);
        // Four husks 0.3 blocks apart along x, all in front of the player, so each can be focused
        // at the same time.
        Husk a = enemy(h, 4.1f,7.5f);
        Husk b = enemy(h, 4.4f,7.5f);
        Husk c = enemy(h, 4.7f,7.5f);
        Husk d = enemy(h, 5.0f,7.5f);
        FacelessBroadcasterSystem.tryActivate(p);
        // Nine ticks of focus, then one tick at yaw 90 facing away. After turning back, nine more
        // ticks must not stun, so the first nine were discarded rather than paused; the tenth tick
        // after returning stuns.
        ticks(p, 9);
        p.setYRot(90);
        ticks(p, 1);
        p.setYRot(0);
        ticks(p, 9);
        h.assertFalse(FacelessBroadcasterSystem.isStunned(b), "Looking away discards unfinished focus");
        ticks(p, 1);
        // Four targets are in view for the full focus time, yet only three end up stunned, and ten
        // further ticks keep the count at three.
        long held = Stream.of(a,b,c,d).filter(FacelessBroadcasterSystem::isStunned).count();
        h.assertTrue(held == 3, "Only three enemies can be controlled at once");
        ticks(p, 10);
        h.assertTrue(Stream.of(a,b,c,d).filter(FacelessBroadcasterSystem::isStunned).count() == 3,
                "Sweeping or continued focus cannot fill a fourth active slot");
        FacelessBroadcasterSystem.remove(p);
        for (Husk mob : List.of(a,b,c,d)) mob.discard();
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void openingWaveIsOnceAndHonorsWallsPetsTeamsAndResistance(GameTestHelper h) {
        ServerPlayer p = player(h);
        // Each mob sets up one case: in the open, behind the stone column built below at x 5, at
        // full knockback resistance, a tamed wolf, a cow, and a husk on the player's team.
        Husk visible = enemy(h,4.5f,4.5f), hidden=enemy(h,6.5f,2.5f), resistant=enemy(h,3.3f,3.5f);
        resistant.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1);
        Wolf pet = h.spawn(EntityType.WOLF, 4.5f,1,3.5f);
        pet.tame(p); pet.setNoAi(true);
        Cow peaceful = h.spawn(EntityType.COW, 4.2f,1,3.5f); peaceful.setNoAi(true);
        Husk ally = enemy(h,3.5f,2.5f);
        ServerScoreboard board = h.getLevel().getScoreboard();
        // The team name uses the first eight characters of the player's UUID, so it differs per
        // player.
        PlayerTeam team = board.addPlayerTeam("tv_" + p.getUUID().toString().substring(0,8));
        board.addPlayerToTeam(p.getScoreboardName(), team); board.addPlayerToTeam(ally.getScoreboardName(), team);
        for (int y=1; y<=4; y++) h.setBlock(5,y,2, Blocks.STONE);
        FacelessBroadcasterSystem.tryActivate(p);
        // No ticks have run, so activation alone must push the visible husk toward positive z.
        h.assertTrue(visible.getDeltaMovement().z > 0, "Opening wave pushes a visible enemy");
        // Zero horizontal speed on each of the five shows that none of them got the opening push.
        for (PathfinderMob safe : List.of(hidden,resistant,pet,peaceful,ally))
            h.assertTrue(safe.getDeltaMovement().horizontalDistanceSqr() == 0, "Wall, resistance and friendly filters work");
        // Speed is zeroed so that any push during the next 15 ticks would show up; none is
        // expected, so the wave fires once per activation.
        visible.setDeltaMovement(Vec3.ZERO);
        ticks(p, 15);
        h.assertTrue(visible.getDeltaMovement().horizontalDistanceSqr() == 0, "No repeating speaker knockback");
        h.assertTrue(visible.getHealth() == visible.getMaxHealth(), "Wave and signal deal no damage");
        h.assertFalse(visible.hasEffect(MobEffects.BLINDNESS), "Circular blindness removed");
        FacelessBroadcasterSystem.remove(p); board.removePlayerTeam(team);
        for (PathfinderMob mob : List.of(visible,hidden,resistant,pet,peaceful,ally)) mob.discard();
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room") public static void bossIsWeakenedWithoutLosingAiOrTarget(GameTestHelper h) {
        ServerPlayer p = player(h); WitherBoss boss = h.spawn(EntityType.WITHER,4.5f,1,7.5f); boss.setNoAi(true); boss.setTarget(p);
        FacelessBroadcasterSystem.tryActivate(p); ticks(p,10);
        h.assertTrue(FacelessBroadcasterSystem.isWeakened(boss) && !FacelessBroadcasterSystem.isStunned(boss), "Boss receives weakening, never stun");
        h.assertTrue(boss.getTarget() == p, "Boss targeting is untouched");
        // The boss hits the player for 10, and the event goes straight to the damage hook; 10 less
        // twenty percent gives the expected 8.
        LivingIncomingDamageEvent hit = new LivingIncomingDamageEvent(p, new DamageContainer(p.damageSources().mobAttack(boss),10));
        SteamworksEvents.controlDamage(hit);
        h.assertTrue(Math.abs(hit.getAmount()-8f) < 0.001, "Boss outgoing damage is reduced by precisely twenty percent");
        // Weakening lasts 80 ticks, four seconds: it is present after 79 target ticks and gone
        // after the 80th, when the 100-tick immunity is expected to be set.
        targetTicks(boss,79); h.assertTrue(FacelessBroadcasterSystem.isWeakened(boss), "Weakening lasts until its final tick");
        targetTicks(boss,1); h.assertFalse(FacelessBroadcasterSystem.isWeakened(boss), "Boss weakening ends after four seconds");
        h.assertTrue(FacelessBroadcasterSystem.immunityTicks(boss) == 100, "Boss also has five-second immunity"); FacelessBroadcasterSystem.remove(p); boss.discard(); h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room") public static void pvpSlowsExactlyTwentyPercentWithoutBlockingAttacks(GameTestHelper h) {
        // The second player stands where the mobs usually go. The server PvP flag is saved, forced
        // on, and restored at the end.
        ServerPlayer p = player(h), target = player(h); target.setPos(h.absoluteVec(new Vec3(4.5,1,7.5)));
        boolean prior = h.getLevel().getServer().isPvpAllowed(); h.getLevel().getServer().setPvpAllowed(true);
        // Baseline speed is read before activation, so the check compares against speed times 0.8,
        // with a 1e-5 tolerance.
        double speed = target.getAttributeValue(Attributes.MOVEMENT_SPEED); FacelessBroadcasterSystem.tryActivate(p); ticks(p,10);
        h.assertTrue(Math.abs(target.getAttributeValue(Attributes.MOVEMENT_SPEED)-speed*0.8)<1e-5, "PvP slow is twenty percent");
        h.assertFalse(FacelessBroadcasterSystem.isStunned(target), "Players are never stunned");
        // The slowed target hits the broadcaster for 10, and the hook must leave that event
        // uncanceled and at full damage.
        LivingIncomingDamageEvent hit = new LivingIncomingDamageEvent(p,new DamageContainer(p.damageSources().playerAttack(target),10));
        SteamworksEvents.controlDamage(hit); h.assertTrue(!hit.isCanceled() && hit.getAmount()==10f, "Player can still attack normally");
        // After 30 target ticks the speed must be back at baseline, so the slow is removed when it
        // expires.
        targetTicks(target,30); h.assertTrue(Math.abs(target.getAttributeValue(Attributes.MOVEMENT_SPEED)-speed)<1e-5, "Temporary slow is cleaned at expiry");
        FacelessBroadcasterSystem.remove(p); FacelessBroadcasterSystem.remove(target); h.getLevel().getServer().setPvpAllowed(prior); h.succeed();
    }

    /**
     * The 80-tick timeout covers the 8- and 16-tick delays below.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 80) public static void realAiPausesWithoutPersistingNoAiAndResumesAfterDamage(GameTestHelper h) {
        ServerPlayer p = player(h); Husk mob = enemy(h,4.5f,7.5f); mob.setTarget(p); FacelessBroadcasterSystem.tryActivate(p); ticks(p,10);
        // AI is switched back on after the stun is in place, so the level's own ticking runs the
        // husk's AI while it is stunned.
        mob.setNoAi(false); Vec3 before = mob.position();
        // Eight ticks later the stun must still hold, NoAI must still be false, and the husk must
        // not have moved.
        h.runAfterDelay(8, () -> { h.assertTrue(FacelessBroadcasterSystem.isStunned(mob) && !mob.isNoAi(), "AI pause never changes saved NoAI");
            h.assertTrue(mob.position().subtract(before).horizontalDistanceSqr() < 0.001, "Real server AI cannot walk while stunned");
            mob.hurt(p.damageSources().playerAttack(p),1);
            h.assertFalse(FacelessBroadcasterSystem.isStunned(mob), "Real damage event breaks control");
            // Sixteen ticks after the hit, the husk must have moved more than 0.1 blocks
            // horizontally toward its target, which is a squared distance above 0.01.
            h.runAfterDelay(16, () -> { h.assertTrue(mob.position().subtract(before).horizontalDistanceSqr() > 0.01, "AI movement resumes after damage");
                FacelessBroadcasterSystem.remove(p); mob.discard(); h.succeed(); }); });
    }
}
