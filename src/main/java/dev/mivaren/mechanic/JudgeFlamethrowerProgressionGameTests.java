/*
 * Game tests check that the "aegis/" milestone advancements for the Judge and flamethrower armor
 * sets unlock only on the intended actions. Collecting items is enough for the component and
 * full-set milestones, but the combat milestones need damage that is confirmed to land. Each test
 * builds a survival player through player(), which joins the server through a mock connection. The
 * test then checks progress with done() and removes the player in close() inside a finally block,
 * so a failed assertion never leaves a stray player behind. Between repeated hits, the tests reset
 * invulnerableTime so the hurt cooldown does not swallow the next hit.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.MivaRen;
import dev.mivaren.registry.ModItems;
import dev.mexer.ivorytyrant.IvoryAbilities;
import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.JudgeBeamHits;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

@PrefixGameTestTemplate(false)
public final class JudgeFlamethrowerProgressionGameTests {
    private JudgeFlamethrowerProgressionGameTests() {}

    /**
     * Checks the inventory milestones: each starts locked, the component milestones unlock from
     * one item, the set milestones need all four armor pieces, and none of this touches the combat
     * milestones.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void existingInventoryMilestonesStillUnlock(GameTestHelper h) {
        ServerPlayer p = player(h);
        try {
            // Baseline check over all eight paths, so a later true result can only come from the
            // steps below.
            for (String path : new String[] {
                    "judge/component", "judge/mastery", "judge/beam", "judge/sentence",
                    "flamethrower/component", "flamethrower/assembly", "flamethrower/jet", "flamethrower/cover"}) {
                h.assertFalse(done(p, path), "New player starts without milestone " + path);
            }
            collect(p, ModItems.VERDICT_SCALES.get());
            h.assertTrue(done(p, "judge/component"), "Old Judge component criterion still triggers");
            // The full-set milestone is checked only after all four pieces are collected, one
            // trigger per piece.
            for (Item item : new Item[] {IvoryTyrantMod.HELMET.get(), IvoryTyrantMod.CHEST.get(),
                    IvoryTyrantMod.LEGS.get(), IvoryTyrantMod.BOOTS.get()}) {
                collect(p, item);
            }
            h.assertTrue(done(p, "judge/mastery"), "Old Judge full-set criterion still triggers");

            collect(p, ModItems.COMBUSTION_CHAMBER.get());
            h.assertTrue(done(p, "flamethrower/component"), "Chamber milestone triggers");
            for (Item item : new Item[] {ModItems.FLAMETHROWER_HELMET.get(), ModItems.FLAMETHROWER_CHESTPLATE.get(),
                    ModItems.FLAMETHROWER_LEGGINGS.get(), ModItems.FLAMETHROWER_BOOTS.get()}) {
                collect(p, item);
            }
            h.assertTrue(done(p, "flamethrower/assembly"), "Flamethrower assembly triggers");
            // Collecting both full sets must still leave both combat milestones locked.
            h.assertFalse(done(p, "judge/beam") || done(p, "flamethrower/jet"), "Inventory does not grant combat milestones");
            h.succeed();
        } finally {
            close(p);
        }
    }

    /**
     * The target is a 200-health husk with no AI that stays in front of the player, so repeated
     * beam hits never kill or move it.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void judgeRequiresConfirmedBeamDamageAtTheRightStage(GameTestHelper h) {
        ServerPlayer p = player(h);
        equip(p, IvoryTyrantMod.HELMET.get(), IvoryTyrantMod.CHEST.get(), IvoryTyrantMod.LEGS.get(), IvoryTyrantMod.BOOTS.get());
        Husk target = h.spawn(EntityType.HUSK, 3.5F, 1.0F, 5.5F);
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        target.setHealth(200.0F);
        // Cancels only events aimed at the target, and runs at LOWEST priority so it acts after
        // other listeners have seen the event.
        Consumer<LivingIncomingDamageEvent> cancel = e -> { if (e.getEntity() == target) e.setCanceled(true); };
        try {
            // Requesting the beam alone must not count as a hit.
            IvoryAbilities.setBeamRequested(p, true);
            h.assertFalse(done(p, "judge/beam"), "Pressing G or posing does not award a hit");
            target.setInvulnerable(true);
            // A stage-3 hit of 7.0 on an invulnerable target must not grant the maximum-stage
            // milestone.
            JudgeBeamHits.hurt(p, target, 7.0F, 3, target.position());
            h.assertFalse(done(p, "judge/sentence"), "Invulnerable target cannot grant maximum-focus achievement");
            target.setInvulnerable(false);

            // The listener lives only around this one call and is unregistered in finally, so
            // later hits are not canceled.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, cancel);
            try {
                JudgeBeamHits.hurt(p, target, 7.0F, 3, target.position());
            } finally {
                NeoForge.EVENT_BUS.unregister(cancel);
            }
            h.assertFalse(done(p, "judge/beam"), "Canceled beam damage grants nothing");

            target.invulnerableTime = 0;
            // With 30 absorption, the 7.0 hit is taken entirely by absorption and health stays at
            // 200, so this checks that absorbed damage still counts as a confirmed hit.
            target.setAbsorptionAmount(30.0F);
            JudgeBeamHits.hurt(p, target, 7.0F, 1, target.position());
            h.assertTrue(done(p, "judge/beam"), "Confirmed beam hit on absorption awards first action");
            h.assertFalse(done(p, "judge/sentence"), "First-stage damage is not maximum focus");

            target.invulnerableTime = 0;
            // Stage 2 with 9.0 still leaves "judge/sentence" locked; only the stage-3 hit below
            // unlocks it.
            JudgeBeamHits.hurt(p, target, 9.0F, 2, target.position());
            h.assertFalse(done(p, "judge/sentence"), "Second-stage damage is not maximum focus");
            target.invulnerableTime = 0;
            JudgeBeamHits.hurt(p, target, 12.5F, 3, target.position());
            h.assertTrue(done(p, "judge/sentence"), "Third-stage confirmed beam damage awards verdict");
            // Snapshot of experience: a second stage-3 hit must leave totalExperience unchanged,
            // so the advancement reward is paid once.
            int experience = p.totalExperience;
            target.invulnerableTime = 0;
            JudgeBeamHits.hurt(p, target, 12.5F, 3, target.position());
            h.assertTrue(p.totalExperience == experience, "Repeated hits cannot farm advancement experience");
            h.succeed();
        } finally { target.discard(); close(p); }
    }

    /**
     * The cancel listener now targets the player, because the cover milestone depends on damage
     * the player receives.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void flameRequiresRealJetAndFiringShieldActions(GameTestHelper h) {
        ServerPlayer p = player(h);
        equip(p, ModItems.FLAMETHROWER_HELMET.get(), ModItems.FLAMETHROWER_CHESTPLATE.get(),
                ModItems.FLAMETHROWER_LEGGINGS.get(), ModItems.FLAMETHROWER_BOOTS.get());
        // One player tick after equipping, before the flamethrower is toggled.
        p.doTick();
        Husk target = h.spawn(EntityType.HUSK, 3.5F, 1.0F, 5.5F);
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        target.setHealth(200.0F);
        Consumer<LivingIncomingDamageEvent> cancel = e -> { if (e.getEntity() == p) e.setCanceled(true); };
        try {
            FlamethrowerCombat.toggle(p);
            h.assertFalse(done(p, "flamethrower/jet"), "Deploying alone does not count as a hit");
            target.setInvulnerable(true);
            // Twenty input-and-tick pairs, with the counter passed as the third argument, while
            // the target cannot be hurt.
            for (int i = 1; i <= 20; i++) { FlamethrowerCombat.input(p, true, i); FlamethrowerCombat.tick(p); }
            h.assertFalse(done(p, "flamethrower/jet"), "A jet touching an invulnerable target grants nothing");
            h.assertFalse(done(p, "flamethrower/cover"), "Deploying the shield alone grants nothing");

            target.setInvulnerable(false);
            // The counter continues from 21 to 35 so it keeps rising across both loops.
            for (int i = 21; i <= 35; i++) { FlamethrowerCombat.input(p, true, i); FlamethrowerCombat.tick(p); }
            // Both conditions are required: health below 200 proves the jet really hit, and the
            // milestone must follow from that hit.
            h.assertTrue(target.getHealth() < 200.0F && done(p, "flamethrower/jet"), "Real jet collision and damage award the first milestone");

            DamageSource source = p.damageSources().mobAttack(target);
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, cancel);
            try { p.hurt(source, 5.0F); } finally { NeoForge.EVENT_BUS.unregister(cancel); }
            h.assertFalse(done(p, "flamethrower/cover"), "Canceled incoming hit grants nothing");
            // With yaw 0 the player faces +Z, so moving the target to z - 2 puts the attacker
            // behind the player.
            target.setPos(p.position().add(0.0, 0.0, -2.0));
            p.invulnerableTime = 0;
            p.hurt(source, 5.0F);
            h.assertFalse(done(p, "flamethrower/cover"), "A rear attack cannot reuse a canceled front receipt");
            // z + 3 puts the attacker back in front, where the shield can mitigate.
            target.setPos(p.position().add(0.0, 0.0, 3.0));
            p.invulnerableTime = 0;
            float before = p.getHealth();
            p.hurt(p.damageSources().mobAttack(target), 5.0F);
            h.assertTrue(done(p, "flamethrower/cover"), "Front shield mitigation while firing grants cover");
            // Expected loss: the 5.0 hit halved to 2.5, then reduced by the player's real armor
            // and toughness, compared with the actual health loss to within 0.01.
            float expected = CombatRules.getDamageAfterAbsorb(p, 2.5F, p.damageSources().mobAttack(target),
                    p.getArmorValue(), (float) p.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
            h.assertTrue(Math.abs((before - p.getHealth()) - expected) < 0.01F, "50 percent shield mitigation followed by real armor and toughness");
            // A further front hit must not pay the advancement experience again.
            int experience = p.totalExperience;
            p.invulnerableTime = 0;
            p.hurt(p.damageSources().mobAttack(target), 5.0F);
            h.assertTrue(experience == p.totalExperience, "No repeated protection reward");
            h.succeed();
        } finally { target.discard(); close(p); }
    }

    /**
     * Adds a copy to the inventory, then fires the inventory-changed trigger directly with the
     * original stack so the criteria are evaluated at once.
     */
    private static void collect(ServerPlayer p, Item item) {
        ItemStack stack = new ItemStack(item);
        p.getInventory().add(stack.copy());
        CriteriaTriggers.INVENTORY_CHANGED.trigger(p, p.getInventory(), stack);
    }

    /**
     * Resolves the path under the "aegis/" prefix in the mod's namespace; a missing advancement
     * throws rather than returning false, so a mistyped path fails the test instead of passing an
     * assertFalse.
     */
    private static boolean done(ServerPlayer p, String path) {
        AdvancementHolder a = p.server.getAdvancements().get(MivaRen.id("aegis/" + path));
        if (a == null) throw new AssertionError("Missing advancement: " + path);
        return p.getAdvancements().getOrStartProgress(a).isDone();
    }

    /**
     * Fills all four armor slots with fresh single stacks.
     */
    private static void equip(ServerPlayer p, Item head, Item chest, Item legs, Item feet) {
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(head));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chest));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(legs));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(feet));
    }

    /**
     * Each call uses a random UUID, so every test gets its own profile and advancement progress.
     */
    private static ServerPlayer player(GameTestHelper h) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "progression-qa"), false);
        ServerPlayer p = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        // An EmbeddedChannel backs the connection and NetworkRegistry configures it as a mock,
        // which lets placeNewPlayer run without a real client.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        p.server.getPlayerList().placeNewPlayer(connection, p, cookie);
        p.setGameMode(GameType.SURVIVAL);
        for (int i = 0; i < 65; i++) p.tick();
        // Places the player at relative (3.5, 1.0, 2.5) facing +Z, three blocks in front of a
        // target spawned at z 5.5.
        p.setPos(h.absoluteVec(new Vec3(3.5, 1.0, 2.5)));
        p.setYRot(0.0F); p.setXRot(0.0F); p.yBodyRot = 0.0F; p.yHeadRot = 0.0F; p.setOnGround(true);
        return p;
    }

    /**
     * Clears the beam request before removing the player from the player list and discarding the
     * entity.
     */
    private static void close(ServerPlayer p) {
        IvoryAbilities.setBeamRequested(p, false);
        p.server.getPlayerList().remove(p);
        p.discard();
    }
}
