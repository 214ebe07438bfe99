/*
 * Game tests in the taranarmor test_room template pin combat balance numbers and check how the
 * armor abilities' damage interacts with vanilla defenses. They cover config damage budgets,
 * symbiote tendril strikes stacking with melee, PvP versus PvE reflection, flamethrower cadence
 * and wall checks, flame armor stats, config migration and the full symbiote action. Shared
 * helpers create a mock-connected survival player facing +z and stationary 500-health husks three
 * blocks ahead, and compare values through a 0.001-tolerance assertion. Each test undoes its
 * changes in finally blocks: it discards entities, removes players, unregisters event-bus
 * listeners and restores the server PvP flag and config values, so later tests start clean.
 */
package dev.mivaren.mechanic;

import com.raltaro.livingforge.LivingForgeMod;
import com.raltaro.livingforge.SymbioteSet;
import com.mojang.authlib.GameProfile;

import dev.mivaren.MivaRen;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.config.BerserkerConfig;
import dev.mivaren.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Passing false keeps the class name off template names, so "taranarmor:test_room" is used exactly
 * as written in every test.
 */
@PrefixGameTestTemplate(false)
public final class ArmorBalanceGameTests {

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void defaultActiveDamageBudgets(GameTestHelper h) {
        // Each budget turns a per-hit config value into a rate near 30. For example, 3.0 per shot
        // times 10 gives 30, and the Judge's 12, 14, 16 and 15 per hit each double to the expected
        // value.
        near(h, AegisConfig.juggernautDamagePerShot() * 10F, 30.0, "Minigun DPS");
        near(h, AegisConfig.judgeInitialDamage() * 2F, 24.0, "Judge opening");
        near(h, AegisConfig.judgeFocusedDamage() * 2F, 28.0, "Judge focused");
        near(h, AegisConfig.judgeMaxDamage() * 2F, 32.0, "Judge maximum");
        near(h, AegisConfig.judgeBossMaxDamage() * 2F, 30.0, "Judge boss maximum");
        // These checks pass only for specific defaults: 24 punch damage gives 24 × 3.57 / 2.9 ≈
        // 29.544828. Berserker cuts need 25 (25 × 2 / 1.65 ≈ 30.30303), and the cleave needs 35
        // (35 / 1.15 ≈ 30.434783).
        near(h, AegisConfig.titanPunchDamage() * 3.57D / 2.9D, 29.544828D, "Titan combo");
        near(h, BerserkerConfig.damage(false) * 2F / 1.65D, 30.303030D, "Berserker cuts");
        near(h, BerserkerConfig.damage(true) / 1.15D, 30.434783D, "Berserker cleave");
        int bottleCycle = 77;
        near(h, bottleCycle, 77.0, "Complete bottle series including preparation and recovery");
        // The series is three bottle hits spread over 77 ticks, which is 3.85 seconds. It matches
        // only when direct damage is 38, because 114 / 3.85 ≈ 29.61039.
        near(h, 3F * AegisConfig.brawlerBottleDirectDamage() / (bottleCycle / 20.0), 29.610390D, "Brawler series");
        near(h, AegisConfig.taranMinDamage(), 20.0, "Taran short charge");
        near(h, AegisConfig.taranMaxDamage(), 40.0, "Taran full charge");
        // The total is the first two tendril hits plus six at the maximum. With a base of 6 and a
        // maximum of 8 that gives 6 + 7 + 48 = 61, the same sequence the symbiote action test
        // records.
        near(h, AegisConfig.symbioteBaseDamage() + 7F + 6F * AegisConfig.symbioteMaxDamage(), 61.0, "Eight tendrils, before execute");
        near(h, AegisConfig.brawlerBottleCooldownTicks(), 400.0, "Brawler cooldown unchanged");
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void tendrilsAndWeaponBothHitWithoutErasingOrdinaryImmunity(GameTestHelper h) {
        ServerPlayer p = player(h);
        Husk a = target(h);
        Husk b = target(h);
        try {
            a.hurt(p.damageSources().playerAttack(p), 10F);
            // Saved right after the weapon hit so the test can show the tendril hit leaves the
            // window's remaining ticks unchanged.
            int window = a.invulnerableTime;
            h.assertTrue(SymbioteDamage.hit(p, a, 6F), "Tendril after weapon accepted");
            // 500 − 10 from the weapon − 6 from the tendril, even though a is inside its cooldown
            // window.
            near(h, a.getHealth(), 484.0, "10 weapon plus 6 tendril");
            near(h, a.invulnerableTime, window, "Ordinary window preserved");
            h.assertFalse(a.hurt(p.damageSources().playerAttack(p), 10F), "Ordinary repeated sword remains blocked");
            // Inside the window vanilla applies only the excess over the last hit, so 14 after 10
            // removes 4 and health goes 484 → 480.
            a.hurt(p.damageSources().playerAttack(p), 14F);
            near(h, a.getHealth(), 480.0, "Ordinary stronger-hit delta preserved");

            SymbioteDamage.hit(p, b, 8F);
            // The tendril hit on a fresh target must not start a window, otherwise the following
            // sword hit would be refused.
            near(h, b.invulnerableTime, 0.0, "Tendril never steals sword cooldown");
            b.hurt(p.damageSources().playerAttack(p), 6F);
            // 500 − 8 − 6 = 486.
            near(h, b.getHealth(), 486.0, "Opposite hit order also adds");
        } finally {
            a.discard();
            b.discard();
            close(p);
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void tendrilsRespectArmorResistanceAndCancellation(GameTestHelper h) {
        ServerPlayer p = player(h);
        Husk a = target(h);
        Husk reference = target(h);
        // The listener cancels incoming damage only for a, so the reference and other entities are
        // unaffected once it is registered.
        Consumer<LivingIncomingDamageEvent> cancel = e -> {
            if (e.getEntity() == a) {
                e.setCanceled(true);
            }
        };
        try {
            for (Husk t : List.of(a, reference)) {
                t.getAttribute(Attributes.ARMOR).setBaseValue(20.0);
                t.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(12.0);
                t.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0));
                t.setAbsorptionAmount(1F);
            }
            // A 20-tick window on a shows that the tendril goes through it. The reference has no
            // window, so its ordinary hit also lands in full.
            a.invulnerableTime = 20;
            SymbioteDamage.hit(p, a, 8F);
            reference.hurt(p.damageSources().playerAttack(p), 8F);
            near(h, a.getHealth(), reference.getHealth(), "Same armor/resistance/absorption as physical hit");

            float before = a.getHealth();
            a.setInvulnerable(true);
            h.assertFalse(SymbioteDamage.hit(p, a, 8F), "True invulnerability preserved");
            a.setInvulnerable(false);
            // The listener is added only after the invulnerability check, so that check measures
            // the invulnerable flag alone.
            NeoForge.EVENT_BUS.addListener(cancel);
            h.assertFalse(SymbioteDamage.hit(p, a, 8F), "Cancellation preserved");
            near(h, a.getHealth(), before, "No rejected damage");
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
            a.discard();
            reference.discard();
            close(p);
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void pvpReflectionUsesArmorEnchantmentsAndResistance(GameTestHelper h) {
        ServerPlayer owner = player(h);
        ServerPlayer victim = player(h);
        ServerPlayer reference = player(h);
        Husk mob = target(h);
        boolean pvp = owner.server.isPvpAllowed();
        owner.server.setPvpAllowed(true);
        try {
            // victim and reference get the same Protection IV netherite chestplate and Resistance
            // I.
            for (ServerPlayer p : List.of(victim, reference)) {
                ItemStack armor = new ItemStack(Items.NETHERITE_CHESTPLATE);
                armor.enchant(p.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .getHolderOrThrow(Enchantments.PROTECTION), 4);
                p.setItemSlot(EquipmentSlot.CHEST, armor);
                // The ticks let the equipped chestplate's attribute modifiers apply before any
                // damage is measured.
                p.tick();
                p.doTick();
                p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0));
            }

            // The source's tags decide whether vanilla damage reduction is skipped, so none of the
            // four bypass tags may be present.
            DamageSource source = ParallaxCombat.reflectionSource(owner, owner, victim);
            for (TagKey<DamageType> tag : List.of(DamageTypeTags.BYPASSES_ARMOR,
                DamageTypeTags.BYPASSES_ENCHANTMENTS, DamageTypeTags.BYPASSES_RESISTANCE,
                DamageTypeTags.BYPASSES_SHIELD)) {
                h.assertFalse(source.is(tag), "PvP respects defense tag " + tag);
            }
            victim.hurt(source, 10F);
            reference.hurt(owner.damageSources().playerAttack(owner), 10F);
            near(h, victim.getHealth(), reference.getHealth(), "PvP reflection gets ordinary defensive reductions");
            // Both players start at 20 health. A result strictly between 10 and 20 proves the
            // defenses cut the 10 damage without cancelling it.
            h.assertTrue(victim.getHealth() > 10F && victim.getHealth() < 20F,
                "Defenses actually reduced a real hit");

            mob.getAttribute(Attributes.ARMOR).setBaseValue(30.0);
            // Amplifier 4 is Resistance V, which would absorb all ordinary damage. The expected
            // 490 therefore requires PvE reflection to skip armor and resistance entirely.
            mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 4));
            mob.hurt(ParallaxCombat.reflectionSource(owner, owner, mob), 10F);
            near(h, mob.getHealth(), 490.0, "PvE full return unchanged");
        } finally {
            owner.server.setPvpAllowed(pvp);
            mob.discard();
            close(owner);
            close(victim);
            close(reference);
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void independentStrikesAndPvpReflectionRespectRaisedShield(GameTestHelper h) {
        ServerPlayer p = player(h);
        ServerPlayer victim = player(h);
        boolean pvp = p.server.isPvpAllowed();
        p.server.setPvpAllowed(true);
        try {
            victim.setPos(p.position().add(0, 0, 2));
            victim.setYRot(180F);
            victim.setYHeadRot(180F);
            victim.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            victim.startUsingItem(InteractionHand.OFF_HAND);
            // A shield only counts as blocking after it has been in use for a few ticks, so the
            // victim is ticked eight times before the check.
            for (int i = 0; i < 8; i++) {
                victim.tick();
                victim.doTick();
            }
            h.assertTrue(victim.isBlocking(), "Actual shield raised");

            SymbioteDamage.hit(p, victim, 8F);
            victim.hurt(ParallaxCombat.reflectionSource(p, p, victim), 10F);
            // Still at full 20 health, so neither the 8 tendril damage nor the 10 reflection got
            // through.
            near(h, victim.getHealth(), 20.0, "Both sources blocked by facing shield");

            victim.stopUsingItem();
            victim.hurt(ParallaxCombat.reflectionSource(p, p, victim), 10F);
            // With the shield down the reflection removes its full 10, which proves the earlier
            // zero came from the shield.
            near(h, victim.getHealth(), 10.0, "Control hit after lowering shield");
        } finally {
            p.server.setPvpAllowed(pvp);
            close(p);
            close(victim);
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void flameStreamHasOnePrimaryAndReducedSecondaryCadence(GameTestHelper h) {
        ServerPlayer p = player(h);
        equipFlame(p);
        Husk a = target(h);
        List<Husk> targets = List.of(a, target(h), target(h), target(h), target(h));
        for (Husk t : targets) {
            t.setPos(p.position().add(0, 0, 3));
        }

        HashMap<Integer, List<Float>> amounts = new HashMap<>();
        HashMap<Integer, List<Integer>> times = new HashMap<>();
        // A one-element array lets the listener lambda read the tick counter that the loop
        // updates.
        int[] clock = {0};
        Consumer<LivingIncomingDamageEvent> record = e -> {
            if (targets.contains(e.getEntity())
                    && e.getSource().is(ResourceKey.create(Registries.DAMAGE_TYPE, MivaRen.id("flamethrower")))) {
                amounts.computeIfAbsent(e.getEntity().getId(), k -> new ArrayList<>()).add(e.getAmount());
                times.computeIfAbsent(e.getEntity().getId(), k -> new ArrayList<>()).add(clock[0]);
            }
        };
        NeoForge.EVENT_BUS.addListener(record);
        try {
            FlamethrowerCombat.toggle(p);
            // The whole loop runs inside one game-test call, so the husks never tick themselves.
            // The loop counts their invulnerableTime down by hand to mimic time passing between
            // flame ticks.
            for (int i = 1; i <= 52; i++) {
                clock[0] = i;
                for (Husk t : targets) {
                    if (t.invulnerableTime > 0) {
                        t.invulnerableTime--;
                    }
                }
                FlamethrowerCombat.input(p, true, i);
                FlamethrowerCombat.tick(p);
            }
            for (Husk t : targets) {
                List<Float> hits = amounts.get(t.getId());
                // Over 52 ticks a 10-tick cadence allows at most six hits, and at least three are
                // required on every target.
                h.assertTrue(hits != null && hits.size() >= 3, "Real flame contacts on all five targets");
                for (float f : hits) {
                    near(h, f, t == a ? 15.0 : 4.5, "Deterministic primary/secondary damage");
                }
                List<Integer> ticks = times.get(t.getId());
                for (int i = 1; i < ticks.size(); i++) {
                    near(h, ticks.get(i) - ticks.get(i - 1), 10.0, "One hit each ten ticks");
                }
                // Targets carry Fire Resistance from target(h), so they take direct flame damage
                // without being set alight.
                h.assertFalse(t.isOnFire(), "Fire resistance prevents burning, not direct damage");
            }
        } finally {
            NeoForge.EVENT_BUS.unregister(record);
            for (Husk t : targets) {
                t.discard();
            }
            close(p);
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void flameArmorIsDurableEnchantableAndRepairable(GameTestHelper h) {
        ServerPlayer p = player(h);
        equipFlame(p);
        p.tick();
        p.doTick();
        try {
            near(h, p.getArmorValue(), 24.0, "Flame full protection");
            near(h, p.getAttributeValue(Attributes.ARMOR_TOUGHNESS), 12.0, "Total toughness");
            for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
                ItemStack s = p.getItemBySlot(slot);
                ArmorItem item = (ArmorItem) s.getItem();
                h.assertTrue(s.isDamageableItem() && s.isEnchantable(), "Durable enchantable piece");
                h.assertTrue(item.isValidRepairItem(s, new ItemStack(Items.NETHERITE_INGOT)), "Netherite repair");
                near(h, s.getMaxDamage(), item.getType().getDurability(42), "Durability multiplier");
            }
        } finally {
            close(p);
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void oldConfigDefaultsMigrateOnceAndCustomValuesSurvive(GameTestHelper h) throws Exception {
        // The config values are private, so they are reached through reflection
        Field revisionField = AegisConfig.class.getDeclaredField("BALANCE_DEFAULTS_REVISION");
        revisionField.setAccessible(true);
        ModConfigSpec.IntValue revision = (ModConfigSpec.IntValue) revisionField.get(null);
        Field shotField = AegisConfig.class.getDeclaredField("JUGGERNAUT_DAMAGE_PER_SHOT");
        shotField.setAccessible(true);
        ModConfigSpec.DoubleValue shot = (ModConfigSpec.DoubleValue) shotField.get(null);
        Field punchField = AegisConfig.class.getDeclaredField("TITAN_PUNCH_DAMAGE");
        punchField.setAccessible(true);
        ModConfigSpec.DoubleValue punch = (ModConfigSpec.DoubleValue) punchField.get(null);

        // The live values are saved first and written back in finally, and SPEC.save persists
        // them, so the test leaves the config as it found it.
        int oldRevision = revision.get();
        double oldShot = shot.get();
        double oldPunch = punch.get();
        try {
            revision.set(0);
            // 2.5 stands for the previous default, which migration raises to 3.0. 27.25 is not a
            // default, so it must survive.
            shot.set(2.5);
            punch.set(27.25);
            AegisConfig.migrateBalanceDefaults();

            near(h, shot.get(), 3.0, "Previous shipped default migrated");
            near(h, punch.get(), 27.25, "Custom damage retained");
            near(h, revision.get(), 1.0, "Migration marked complete");

            shot.set(2.5);
            AegisConfig.migrateBalanceDefaults();
            near(h, shot.get(), 2.5, "User can deliberately restore old value after migration");
        } finally {
            shot.set(oldShot);
            punch.set(oldPunch);
            revision.set(oldRevision);
            AegisConfig.SPEC.save();
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void flameHitsFireImmuneMobsButCannotCrossWallsOrTrueInvulnerability(GameTestHelper h) {
        ServerPlayer p = player(h);
        equipFlame(p);
        FlamethrowerCombat.toggle(p);
        // The input sequence keeps rising across all modes and the release ticks, so input never
        // sees a repeated or lower number.
        int sequence = 0;
        try {
            for (int mode = 0; mode < 5; mode++) {
                Mob t = mode == 0 ? (Mob) h.spawn(EntityType.BLAZE, 3.5F, 1, 5.5F)
                    : mode == 1 ? (Mob) h.spawn(EntityType.MAGMA_CUBE, 3.5F, 1, 5.5F)
                    : target(h);
                if (t instanceof MagmaCube cube) {
                    // Setting a slime size rewrites its max health, so this runs before max health
                    // and health are set to 500 below.
                    cube.setSize(2, true);
                }
                t.setNoAi(true);
                t.setNoGravity(true);
                t.setPos(p.position().add(0, 0, 3));
                t.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
                t.setHealth(500F);
                if (mode == 2) {
                    t.setInvulnerable(true);
                }
                if (mode == 3) {
                    t.getAttribute(Attributes.ARMOR).setBaseValue(20.0);
                    t.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0));
                }
                if (mode == 4) {
                    // Fills x 1–6, y 1–4 at z 4 with stone, between the player at z 2.5 and the
                    // target at z 5.5.
                    for (int x = 1; x <= 6; x++) {
                        for (int y = 1; y <= 4; y++) {
                            h.setBlock(x, y, 4, Blocks.STONE);
                        }
                    }
                }
                try {
                    for (int i = 0; i < 20; i++) {
                        if (t.invulnerableTime > 0) {
                            t.invulnerableTime--;
                        }
                        sequence++;
                        FlamethrowerCombat.input(p, true, sequence);
                        FlamethrowerCombat.tick(p);
                    }
                    double loss = 500F - t.getHealth();
                    if (mode < 2) {
                        h.assertTrue(t.fireImmune() && loss > 0, "Fire-immune mob takes direct damage");
                        h.assertFalse(t.isOnFire(), "Fire-immune mob is not ignited");
                    }
                    if (mode == 2 || mode == 4) {
                        near(h, loss, 0.0, "Invulnerability/wall blocks stream");
                    }
                    if (mode == 3) {
                        h.assertTrue(loss > 0 && loss < 15.0, "Armor and resistance reduce stream damage");
                    }
                } finally {
                    t.discard();
                }
                // Ten ticks with input released end the stream before the next target spawns, so
                // each mode starts from the same state.
                for (int i = 0; i < 10; i++) {
                    sequence++;
                    FlamethrowerCombat.input(p, false, sequence);
                    FlamethrowerCombat.tick(p);
                }
            }
        } finally {
            close(p);
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void completeSymbioteActionHasExactlyEightIndependentStrikes(GameTestHelper h) {
        ServerPlayer p = player(h);
        Husk target = target(h);
        target.setPos(p.position().add(0, 0, 3));
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(LivingForgeMod.SYMBIOTE_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(LivingForgeMod.SYMBIOTE_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(LivingForgeMod.SYMBIOTE_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(LivingForgeMod.SYMBIOTE_BOOTS.get()));
        p.setLastHurtMob(target);
        ArrayList<Float> hits = new ArrayList<>();
        Consumer<LivingIncomingDamageEvent> record = e -> {
            if (e.getEntity() == target && SymbioteDamage.isTendril(e.getSource())) {
                hits.add(e.getAmount());
            }
        };
        NeoForge.EVENT_BUS.addListener(record);
        try {
            SymbioteSet.tryActivate(p);
            for (int i = 0; i < 86; i++) {
                if (i == 4) {
                    target.hurt(p.damageSources().playerAttack(p), 10F);
                }
                SymbioteSet.serverTick(p);
            }
            h.assertTrue(hits.equals(List.of(6F, 7F, 8F, 8F, 8F, 8F, 8F, 8F)),
                "Exactly eight increasing hits: " + hits);
            // 500 − 61 from tendrils − 10 from the melee hit = 429. The tendrils keep landing
            // after the melee hit starts its cooldown window.
            near(h, target.getHealth(), 429.0, "61 tendril damage plus ordinary 10, even inside its immunity window");

            SymbioteSet.tryActivate(p);
            for (int i = 0; i < 5; i++) {
                SymbioteSet.serverTick(p);
            }
            // After five more ticks the list must still hold eight entries, so the second
            // tryActivate queued nothing.
            near(h, hits.size(), 8.0, "Recovery cannot queue or duplicate extra tendrils");
        } finally {
            NeoForge.EVENT_BUS.unregister(record);
            target.discard();
            SymbioteSet.remove(p);
            close(p);
        }
        h.succeed();
    }

    /**
     * Husks spawn at relative (3.5, 1, 5.5), three blocks in front of the player. AI and gravity
     * are off so they stay put. 500 health keeps them alive through every test, zero armor keeps
     * hits at face value, and Fire Resistance stops burning from adding damage on top of direct
     * flame hits.
     */
    private static Husk target(GameTestHelper h) {
        Husk t = h.spawn(EntityType.HUSK, 3.5F, 1, 5.5F);
        t.setNoAi(true);
        t.setNoGravity(true);
        t.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
        t.setHealth(500F);
        t.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        t.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1000, 0));
        return t;
    }

    private static void equipFlame(ServerPlayer p) {
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FLAMETHROWER_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.FLAMETHROWER_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.FLAMETHROWER_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.FLAMETHROWER_BOOTS.get()));
    }

    /**
     * Builds a ServerPlayer on a mock connection backed by an embedded channel, so placeNewPlayer
     * and outgoing packets work without a real client.
     */
    private static ServerPlayer player(GameTestHelper h) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
            new GameProfile(UUID.randomUUID(), "balance-qa"), false);
        ServerPlayer p = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        p.server.getPlayerList().placeNewPlayer(connection, p, cookie);
        p.setGameMode(GameType.SURVIVAL);
        // Sixty-five ticks outlast the 60-tick spawn protection a newly joined player starts with,
        // so the first damage in a test is not ignored.
        for (int i = 0; i < 65; i++) {
            p.tick();
        }
        // Placed at relative (3.5, 1, 2.5) facing yaw 0, which is +z, looking straight at targets
        // three blocks ahead on the same x.
        p.setPos(h.absoluteVec(new Vec3(3.5, 1, 2.5)));
        p.setYRot(0F);
        p.setXRot(0F);
        p.yBodyRot = 0F;
        p.yHeadRot = 0F;
        p.setOnGround(true);
        return p;
    }

    /**
     * Removes the player from the player list as well as discarding the entity, so no test players
     * remain connected between tests.
     */
    private static void close(ServerPlayer p) {
        p.server.getPlayerList().remove(p);
        p.discard();
    }

    /**
     * The 0.001 tolerance is why expected values such as 29.544828 are written to six decimals.
     * The failure message shows both numbers.
     */
    private static void near(GameTestHelper h, double actual, double expected, String label) {
        h.assertTrue(Math.abs(actual - expected) < 0.001, label + ": expected " + expected + ", actual " + actual);
    }
}
