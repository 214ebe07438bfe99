/*
 * Game tests for the Roadwarden armor set. They check the item tags, the shield item, and that the
 * recipes and advancements load, then drive the RoadwardenCombat and RoadwardenRest mechanics on a
 * test player. Neither mechanic waits for server ticks: each test advances it by calling that
 * class's static tick method in a loop, so assertions land on exact tick counts. Per-player state
 * is read back through snapshot, resting, progress and focus accessors. Combat tests call cleanup
 * before succeeding, and the player helper builds a connected survival player wearing the full
 * set.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.MivaRen;
import dev.mivaren.network.ModNetwork;
import dev.mivaren.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Passing false keeps NeoForge from prefixing the template name with the class name, so every test
 * loads the shared taranarmor:test_room structure.
 */
@PrefixGameTestTemplate(false)
public final class RoadwardenGameTests {
    private RoadwardenGameTests() {
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void roadwardenAndTitanAcceptArmorEnchantments(GameTestHelper h) {
        // Each row lists a set in head, chest, legs, feet order; the inner loop pairs column i
        // with slots.get(i), so rows and the slot list must keep the same order.
        Item[][] pieces = {
                {ModItems.ROADWARDEN_HELMET.get(), ModItems.ROADWARDEN_CHESTPLATE.get(),
                        ModItems.ROADWARDEN_LEGGINGS.get(), ModItems.ROADWARDEN_BOOTS.get()},
                {ModItems.TITAN_HELMET.get(), ModItems.TITAN_CHESTPLATE.get(),
                        ModItems.TITAN_LEGGINGS.get(), ModItems.TITAN_BOOTS.get()}
        };
        List<TagKey<Item>> slots = List.of(ItemTags.HEAD_ARMOR_ENCHANTABLE,
                ItemTags.CHEST_ARMOR_ENCHANTABLE, ItemTags.LEG_ARMOR_ENCHANTABLE,
                ItemTags.FOOT_ARMOR_ENCHANTABLE);
        for (Item[] set : pieces) {
            for (int i = 0; i < set.length; i++) {
                ItemStack stack = new ItemStack(set[i]);
                // An item must pass both checks, so an undamageable piece fails even if it is
                // tagged enchantable.
                h.assertTrue(stack.isDamageableItem() && stack.isEnchantable(),
                        "Armor must be durable and enchantable at an enchanting table");
                // The four shared tags gate general armor, durability, equippable and vanishing
                // enchantments; the slot tag is what admits slot-only books, for example a helmet
                // at i = 0 must carry HEAD_ARMOR_ENCHANTABLE.
                h.assertTrue(stack.is(ItemTags.ARMOR_ENCHANTABLE)
                                && stack.is(ItemTags.DURABILITY_ENCHANTABLE)
                                && stack.is(ItemTags.EQUIPPABLE_ENCHANTABLE)
                                && stack.is(ItemTags.VANISHING_ENCHANTABLE)
                                && stack.is(slots.get(i)),
                        "Armor must accept protection, durability, curses, and slot-specific books");
            }
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void standaloneShieldAndReworkedCrafting(GameTestHelper h) {
        ItemStack shield = new ItemStack(ModItems.ROADWARDEN_SHIELD.get());
        h.assertTrue(shield.getItem() instanceof ShieldItem,
                "Roadwarden shield keeps vanilla shield behavior");
        h.assertTrue(shield.getUseAnimation() == UseAnim.BLOCK,
                "Roadwarden shield uses vanilla block animation");
        // 672 is twice the vanilla shield's 336 durability.
        h.assertTrue(shield.getMaxDamage() == 672,
                "Roadwarden shield has double vanilla durability");
        h.assertTrue(shield.getItem().isValidRepairItem(
                        shield, new ItemStack(Items.IRON_INGOT)),
                "Roadwarden shield repairs with iron ingots");
        h.assertFalse(shield.getItem().isValidRepairItem(
                        shield, new ItemStack(Items.OAK_PLANKS)),
                "Roadwarden shield no longer repairs with planks");
        h.assertTrue(shield.is(ItemTags.DURABILITY_ENCHANTABLE),
                "Roadwarden shield accepts vanilla durability enchantments");
        // Each name is looked up as a recipe id in the mod namespace.
        for (String name : new String[]{"roadwarden_plate", "roadwarden_shield",
                "roadwarden_helmet", "roadwarden_chestplate",
                "roadwarden_leggings", "roadwarden_boots"}) {
            // Presence is compared with "is this the plate" using !=, so every new recipe must be
            // present and roadwarden_plate must be absent. For "roadwarden_plate": present =
            // false, equals = true, false != true passes; if it loaded, true != true would fail.
            h.assertTrue(h.getLevel().getRecipeManager()
                            .byKey(MivaRen.id(name)).isPresent()
                            != name.equals("roadwarden_plate"),
                    "New recipes load; old plate stays absent: " + name);
        }
        // Advancement ids sit under aegis/roadwarden/ and must resolve to a non-null holder.
        for (String name : new String[]{"shield", "assembly", "parry", "rest"}) {
            h.assertTrue(h.getLevel().getServer().getAdvancements()
                            .get(MivaRen.id("aegis/roadwarden/" + name)) != null,
                    "Roadwarden advancement loads: " + name);
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void guardParryDirectionAndBreak(GameTestHelper h) {
        ServerPlayer p = player(h);
        // The player faces yaw 0 (+Z) from z 2.5, so this husk stands 1.9 blocks directly ahead;
        // with AI off it stays put as the attacker of the damage source.
        Husk mob = (Husk)h.spawn(EntityType.HUSK, 4.5F, 1.0F, 4.4F);
        mob.setNoAi(true);
        DamageSource source = p.damageSources().mobAttack(mob);
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        RoadwardenCombat.toggle(p);
        h.assertTrue(RoadwardenCombat.snapshot(p).active(), "G activates full set");
        // The event is built by hand and passed straight to incoming, so only the guard logic sees
        // it, not the rest of the damage pipeline.
        LivingIncomingDamageEvent early = new LivingIncomingDamageEvent(p,
                new DamageContainer(source, 10f));
        RoadwardenCombat.incoming(early);
        h.assertTrue(!early.isCanceled() && early.getAmount() == 10f,
                "draw is not an invulnerability window");
        // Seven combat ticks after the toggle the parry is still 0, and the eighth opens it at 12;
        // an 8-tick draw is the boundary being tested.
        ticks(p, 7);
        h.assertTrue(RoadwardenCombat.snapshot(p).parry() == 0,
                "parry waits until the shield reaches the forearm");
        ticks(p, 1);
        h.assertTrue(RoadwardenCombat.snapshot(p).parry() == 12,
                "parry opens after the faster draw and lasts twelve ticks");
        // The march speed is compared against 0.8 times the speed read before toggling, within a
        // small tolerance for attribute rounding.
        h.assertTrue(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed * .8) < 1.0E-5,
                "march reduces speed twenty percent");
        // After 11 more ticks the 12-tick window reads 1, its last usable tick.
        ticks(p, 11);
        h.assertTrue(RoadwardenCombat.snapshot(p).parry() == 1,
                "final parry tick remains usable");
        float hp = p.getHealth();
        // Unlike the hand-built events, hurt sends the hit through the full damage path. Health
        // must stay unchanged, which needs the player's spawn protection to have run out in the
        // player helper.
        p.hurt(source, 10f);
        h.assertTrue(p.getHealth() == hp && RoadwardenCombat.snapshot(p).counter() == 40,
                "real frontal strike parries and grants counter");
        AdvancementHolder parryAdvancement = h.getLevel().getServer().getAdvancements()
                .get(MivaRen.id("aegis/roadwarden/parry"));
        h.assertTrue(p.getAdvancements().getOrStartProgress(parryAdvancement).isDone(),
                "successful parry awards the Roadwarden challenge");
        // Impact kind 3 with 8 ticks is the parry response; later checks expect kind 1 for a melee
        // block and 2 for a projectile.
        h.assertTrue(RoadwardenCombat.snapshot(p).impactTicks() == 8
                        && RoadwardenCombat.snapshot(p).impactKind() == 3,
                "parry sends a stronger visible shield response");
        // Ten ticks take the 1-tick remainder of the parry window well past its end, so later hits
        // are plain blocks, not parries.
        ticks(p, 10);
        LivingIncomingDamageEvent front = new LivingIncomingDamageEvent(p,
                new DamageContainer(source, 10f));
        // A second husk two blocks ahead becomes the attacker; it is moved around below to test
        // hit directions.
        Husk other = (Husk)h.spawn(EntityType.HUSK, 4.5F, 1.0F, 4.5F);
        other.setNoAi(true);
        front = new LivingIncomingDamageEvent(p,
                new DamageContainer(p.damageSources().mobAttack(other), 10f));
        RoadwardenCombat.incoming(front);
        // A blocked frontal hit keeps 25 percent: 10 becomes 2.5, and Resolve is expected to read
        // 80 afterwards.
        h.assertTrue(Math.abs(front.getAmount() - 2.5) < .001
                        && RoadwardenCombat.snapshot(p).resolve() == 80f,
                "frontal hit reduced and Resolve paid");
        h.assertTrue(RoadwardenCombat.snapshot(p).impactKind() == 1,
                "melee block sends its own recoil and sound class");
        // With the player facing +Z, an offset of -2 in z puts the attacker behind the player.
        other.setPos(p.position().add(0, 0, -2));
        LivingIncomingDamageEvent rear = new LivingIncomingDamageEvent(p,
                new DamageContainer(p.damageSources().mobAttack(other), 10f));
        RoadwardenCombat.incoming(rear);
        h.assertTrue(rear.getAmount() == 10f
                        && RoadwardenCombat.snapshot(p).resolve() == 80f,
                "rear hit bypasses shield without spending Resolve");
        // frontal is checked directly for damage with no attacker position; both fall and fire
        // must count as not frontal.
        h.assertFalse(RoadwardenCombat.frontal(p, p.damageSources().fall()),
                "fall cannot be shielded");
        h.assertFalse(RoadwardenCombat.frontal(p, p.damageSources().onFire()),
                "fire cannot be shielded");
        // The arrow spawns 0.4 blocks to the side of the player's line at x 4.5, so its block side
        // value must be clearly non-zero.
        Arrow arrow = (Arrow)h.spawn(EntityType.ARROW, 4.9F, 2.0F, 4.5F);
        LivingIncomingDamageEvent shot = new LivingIncomingDamageEvent(p,
                new DamageContainer(p.damageSources().arrow(arrow, other), 6f));
        RoadwardenCombat.incoming(shot);
        h.assertTrue(Math.abs(shot.getAmount() - 1.5) < .001
                        && RoadwardenCombat.snapshot(p).impactKind() == 2
                        && Math.abs(RoadwardenCombat.snapshot(p).impactSide()) > .05,
                "off-center projectile block has a distinct lighter recoil direction");
        // The attacker goes back in front at +2 z so the huge hit is frontal and reaches the
        // Resolve check.
        other.setPos(p.position().add(0, 0, 2));
        LivingIncomingDamageEvent huge = new LivingIncomingDamageEvent(p,
                new DamageContainer(p.damageSources().mobAttack(other), 60f));
        RoadwardenCombat.incoming(huge);
        h.assertTrue(!RoadwardenCombat.snapshot(p).active()
                        && RoadwardenCombat.snapshot(p).resolve() == 0f,
                "insufficient Resolve breaks guard");
        // A full-strength block would leave 60 × 0.25 = 15, so any amount above 15 shows the
        // breaking hit was not fully absorbed.
        h.assertTrue(huge.getAmount() > 15f,
                "insufficient Resolve cannot grant a full-strength block");
        // Toggling right after the break must not restart the guard, since the break starts a
        // cooldown.
        RoadwardenCombat.toggle(p);
        h.assertFalse(RoadwardenCombat.snapshot(p).active(),
                "G cannot bypass cooldown");
        // Speed is only checked after one tick, so the attribute change is applied in tick rather
        // than at the moment of the break.
        ticks(p, 1);
        h.assertTrue(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed) < 1.0E-5,
                "speed restored on break");
        int cooldown = RoadwardenCombat.snapshot(p).cooldown();
        // cleanup clears transient state but must leave the cooldown at the value read just before
        // it.
        RoadwardenCombat.cleanup(p);
        h.assertTrue(RoadwardenCombat.snapshot(p).cooldown() == cooldown,
                "cooldown survives transient state cleanup");
        // Final cleanup so per-player combat state does not carry over to other tests.
        RoadwardenCombat.cleanup(p);
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void bashCounterEquipmentAndTimeout(GameTestHelper h) {
        // Both calls use the same last four arguments; swapping the first two flips the result,
        // which is what the two messages call across the face versus far to the side.
        h.assertTrue(RoadwardenCombat.bashSector(1.0, 1.9, 0.0, 1.0, 2.7, 0.6),
                "bash reaches enemies across the shield face");
        h.assertFalse(RoadwardenCombat.bashSector(1.9, 1.0, 0.0, 1.0, 2.7, 0.6),
                "bash cannot catch enemies far to the side");
        ServerPlayer p = player(h);
        // The counter damages with the held weapon, so an iron sword is equipped first.
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        RoadwardenCombat.toggle(p);
        // Eight ticks open the parry window, matching the draw timing checked in the guard test.
        ticks(p, 8);
        Husk target = (Husk)h.spawn(EntityType.HUSK, 4.5F, 1.0F, 4.4F);
        target.setNoAi(true);
        // Raising max and current health to 100 keeps the husk alive through the counter and bash,
        // so each health drop can be measured.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        target.setHealth(100f);
        // A 6-damage frontal hit during the open window is a parry, which grants the counter that
        // the action call below uses.
        LivingIncomingDamageEvent parry = new LivingIncomingDamageEvent(p,
                new DamageContainer(p.damageSources().mobAttack(target), 6f));
        RoadwardenCombat.incoming(parry);
        RoadwardenCombat.action(p, true, 1);
        h.assertTrue(RoadwardenCombat.snapshot(p).action() == 2,
                "counter consumes parry reward");
        // The counter's damage lands on a later contact tick, not at input time, so health is
        // checked after seven ticks.
        ticks(p, 7);
        h.assertTrue(target.getHealth() < 100f,
                "counter weapon damages target on contact frame");
        ticks(p, 9);
        h.assertTrue(RoadwardenCombat.snapshot(p).parry() > 0,
                "completed counter briefly returns shield to a second parry window");
        ticks(p, 1);
        // Clearing invulnerableTime stops the vanilla hurt cooldown left by the counter hit from
        // swallowing the bash damage.
        target.invulnerableTime = 0;
        target.setPos(p.position().add(0, 0, 1.9));
        // Zeroing motion makes any horizontal velocity after the bash come from its knockback.
        target.setDeltaMovement(Vec3.ZERO);
        float before = target.getHealth();
        // The first bash input is expected to leave Resolve at 75, 25 below the 100 that assertion
        // implies.
        RoadwardenCombat.action(p, false, 2);
        h.assertTrue(RoadwardenCombat.snapshot(p).resolve() == 75f,
                "bash costs twenty-five Resolve");
        // The identical call repeated must not charge again, so Resolve stays at 75.
        RoadwardenCombat.action(p, false, 2);
        h.assertTrue(RoadwardenCombat.snapshot(p).resolve() == 75f,
                "replayed input cannot spend twice");
        ticks(p, 5);
        h.assertTrue(target.getHealth() < before
                        && target.getDeltaMovement().horizontalDistanceSqr() > 0,
                "bash damages and knocks back on contact frame");
        p.setItemSlot(EquipmentSlot.HEAD, net.minecraft.world.item.ItemStack.EMPTY);
        ticks(p, 1);
        h.assertFalse(RoadwardenCombat.snapshot(p).active(),
                "removing armor cancels guard");
        // 350 ticks wait out the cooldown left by the cancelled guard, so the next toggle can only
        // fail because the set is incomplete.
        ticks(p, 350);
        RoadwardenCombat.toggle(p);
        h.assertFalse(RoadwardenCombat.snapshot(p).active(),
                "partial set cannot activate");
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.ROADWARDEN_HELMET.get()));
        RoadwardenCombat.toggle(p);
        // 212 ticks pass the 200 ticks of a ten second stance with some margin.
        ticks(p, 212);
        h.assertFalse(RoadwardenCombat.snapshot(p).active(),
                "ten second stance expires automatically");
        h.assertTrue(RoadwardenCombat.snapshot(p).cooldown() > 0,
                "automatic end starts recovery");
        RoadwardenCombat.cleanup(p);
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void cosmeticRestRequiresIdleSetAndSafeGround(GameTestHelper h) {
        ServerPlayer p = player(h);
        // Clears x 2–7, z 1–7 to a stone floor with four blocks of air above, giving the player
        // flat, open ground to rest on.
        for (int x = 2; x < 8; x++) {
            for (int z = 1; z < 8; z++) {
                h.setBlock(x, 0, z, Blocks.STONE);
                for (int y = 1; y < 5; y++) h.setBlock(x, y, z, Blocks.AIR);
            }
        }
        // This activity call is where the test starts the idle wait.
        RoadwardenRest.activity(p, false);
        // 399 ticks stay one short of the 400-tick (twenty second) idle delay.
        restTicks(p, 399);
        h.assertFalse(RoadwardenRest.resting(p),
                "rest must not begin before twenty idle seconds");
        // 42 more ticks (441 in all) start the rest, and progress is expected to reach 40 in that
        // time.
        restTicks(p, 42);
        h.assertTrue(RoadwardenRest.resting(p)
                        && RoadwardenRest.progress(p) == 40,
                "full set settles into rest after idle delay");
        AdvancementHolder restAdvancement = h.getLevel().getServer().getAdvancements()
                .get(MivaRen.id("aegis/roadwarden/rest"));
        h.assertTrue(p.getAdvancements().getOrStartProgress(restAdvancement).isDone(),
                "sitting by the campfire awards the Roadwarden milestone");
        // The camp is only a position; the block there must still be air, so nothing was placed.
        Vec3 spot = RoadwardenRest.campSpot(p);
        h.assertTrue(spot != null && p.level().getBlockState(BlockPos.containing(spot))
                        .isAir(),
                "decorative camp never places blocks");
        // A 0.1-block move counts as movement and ends the rest on the next rest tick.
        p.setPos(p.position().add(.1, 0, 0));
        restTicks(p, 1);
        h.assertFalse(RoadwardenRest.resting(p),
                "movement cancels rest immediately");
        // Forty seated ticks give 40 ticks of focus with a bonus between 3 and 3.5 percent.
        h.assertTrue(RoadwardenRest.focusTicks(p) == 40,
                "two seated seconds grant two seconds of focus");
        h.assertTrue(RoadwardenRest.focusBonus(p) >= .03F
                        && RoadwardenRest.focusBonus(p) < .035F,
                "short rest starts near three percent bonus damage");
        // Eight ticks finish the standing-up transition, bringing progress back to 0.
        restTicks(p, 8);
        h.assertTrue(RoadwardenRest.progress(p) == 0,
                "standing transition finishes without blocking movement");
        restTicks(p, 40);
        h.assertTrue(RoadwardenRest.focusTicks(p) == 0,
                "short focus expires after its earned duration");
        // The player starts 15 health below max; after the long rest only 10 (five hearts) is
        // healed, so health must end at max − 5.
        p.setHealth(p.getMaxHealth() - 15f);
        // 1250 ticks cover a fresh 400-tick idle delay plus a long seated stretch.
        restTicks(p, 1250);
        h.assertTrue(RoadwardenRest.resting(p),
                "rest can restart after a fresh idle delay");
        h.assertTrue(Math.abs(p.getHealth() - (p.getMaxHealth() - 5f)) < .01F,
                "one rest heals at most five hearts despite remaining by the fire");
        p.setPos(p.position().add(.1, 0, 0));
        restTicks(p, 1);
        // The long rest gives the cap: 400 ticks (twenty seconds) at 6 percent.
        h.assertTrue(RoadwardenRest.focusTicks(p) == 400
                        && Math.abs(RoadwardenRest.focusBonus(p) - .06F) < .0001F,
                "long rest grants twenty seconds at six percent bonus damage");
        Husk target = (Husk)h.spawn(EntityType.HUSK, 4.5F, 1.0F, 4.4F);
        target.setNoAi(true);
        // A player-attack Pre event is built by hand and passed only to focusDamage: 10 × 1.06 =
        // 10.6 is expected.
        LivingDamageEvent.Pre hit = new LivingDamageEvent.Pre(target, new DamageContainer(
                p.damageSources().playerAttack(p), 10f));
        RoadwardenRest.focusDamage(hit);
        h.assertTrue(Math.abs(hit.getNewDamage() - 10.6f) < .001F,
                "focus strengthens damage without a potion effect");
        // Taking off one piece must end both the rest and any focus it earned.
        p.setItemSlot(EquipmentSlot.HEAD, net.minecraft.world.item.ItemStack.EMPTY);
        restTicks(p, 10);
        h.assertFalse(RoadwardenRest.resting(p),
                "removing one armor piece cancels rest");
        h.assertTrue(RoadwardenRest.focusTicks(p) == 0,
                "removing the set clears focus");
        restTicks(p, 650);
        h.assertFalse(RoadwardenRest.resting(p),
                "partial set cannot rest");
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.ROADWARDEN_HELMET.get()));
        // After re-equipping, activity is called again and 650 ticks exceed the idle delay, so
        // rest is possible again.
        RoadwardenRest.activity(p, false);
        restTicks(p, 650);
        h.assertTrue(RoadwardenRest.resting(p),
                "reequipping permits rest");
        // activate is the handler for the G key. The same call must both end the rest and start
        // Guarded March.
        ModNetwork.activate(p);
        h.assertFalse(RoadwardenRest.resting(p),
                "G immediately cancels rest");
        h.assertTrue(RoadwardenCombat.snapshot(p).active(),
                "G still starts Guarded March");
        RoadwardenCombat.cleanup(p);
        h.succeed();
    }

    /**
     * Advances only the Roadwarden combat state for this player; world, mobs and the player's own
     * tick do not run.
     */
    private static void ticks(ServerPlayer p, int ticks) {
        for (int i = 0; i < ticks; i++) RoadwardenCombat.tick(p);
    }

    /**
     * Drives the rest logic without full player ticks. tickCount is advanced by hand because
     * p.tick() is skipped, and the player is kept on the ground.
     */
    private static void restTicks(ServerPlayer p, int ticks) {
        for (int i = 0; i < ticks; i++) {
            p.tickCount++;
            p.setOnGround(true);
            // On every tenth tick, repeats the same activity(p, false) call the test uses to start
            // the idle wait.
            if (p.tickCount % 10 == 0) RoadwardenRest.activity(p, false);
            RoadwardenRest.tick(p);
        }
    }

    private static ServerPlayer player(GameTestHelper h) {
        // A random UUID gives each test its own profile, so tests do not share per-player state
        // keyed by player.
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "roadwarden-test"), false);
        ServerPlayer p = new ServerPlayer(h.getLevel().getServer(), h.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        // An EmbeddedChannel gives the connection a live netty channel with no socket.
        // configureMockConnection sets up NeoForge's payload handling so mod packets sent to this
        // player can be encoded.
        Connection c = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(c);
        NetworkRegistry.configureMockConnection(c);
        // Joining the player list registers the player with the server, which the advancement
        // checks depend on.
        h.getLevel().getServer().getPlayerList().placeNewPlayer(c, p, cookie);
        // Survival mode is needed because creative players ignore most damage, which would hide
        // the parry and block checks.
        p.setGameMode(GameType.SURVIVAL);
        // Placed at relative (4.5, 1, 2.5) facing yaw 0 (+Z) with level pitch; every spawn
        // position in the tests is chosen against this stance.
        p.setPos(h.absoluteVec(new Vec3(4.5, 1, 2.5)));
        p.setYRot(0);
        p.setXRot(0);
        p.setOnGround(true);
        // 65 real ticks run past the 60-tick invulnerability a new ServerPlayer has, so the real
        // hurt call in the guard test reaches the damage code.
        for (int i = 0; i < 65; i++) p.tick();
        // All four pieces are equipped because both guard and rest need the full set.
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.ROADWARDEN_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.ROADWARDEN_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.ROADWARDEN_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.ROADWARDEN_BOOTS.get()));
        return p;
    }
}
