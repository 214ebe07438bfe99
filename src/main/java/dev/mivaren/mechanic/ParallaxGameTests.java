/*
 * Game tests for the Parallax armor mechanic that call ParallaxCombat's static entry points
 * directly and check the results on health, on the values from snapshot and pendingRebounds, and
 * on advancements. Most tests follow one pattern: player() builds a connected survival player in
 * full Parallax armor with an iron sword, toggle opens the guard window, and the test then
 * hand-ticks ParallaxCombat and the entities. Damage arrives in one of two ways: a hand-built
 * LivingIncomingDamageEvent passed to intercept, or a real hurt call that goes through the game's
 * damage handling. Each combat test calls remove before succeed. Blocks a test needs must be
 * placed after player(), because player() rewrites the room's floor and air.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.MivaRen;
import dev.mivaren.entity.ParallaxReflectedArrow;
import dev.mivaren.registry.ModCreativeTabs;
import dev.mivaren.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Template names are used exactly as written, so every test resolves the shared
 * taranarmor:test_room structure and not a name prefixed with this class.
 */
@PrefixGameTestTemplate(false)
public final class ParallaxGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private ParallaxGameTests() {}

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void reworkedRecipesAndComponentsLoad(GameTestHelper helper) {
        // The assertion compares presence with the name prefix, so it runs both ways: each of the
        // four parallax_ recipes must exist, and fracture_frame and rift_node must be missing. For
        // example, "rift_node" passes only when byKey returns empty, because startsWith gives
        // false.
        for (String name : new String[]{"fracture_frame", "rift_node", "parallax_helmet", "parallax_chestplate",
                "parallax_leggings", "parallax_boots"}) {
            helper.assertTrue(helper.getLevel().getRecipeManager().byKey(MivaRen.id(name)).isPresent()
                            == name.startsWith("parallax_"),
                    "New armor recipes load; obsolete materials stay absent: " + name);
        }
        // Advancements.get returns null for an unknown id, so all three recipe unlocks under
        // recipes/parallax/ must be unregistered.
        for (String name : new String[]{"fracture_frame", "rift_node", "armor"}) {
            helper.assertTrue(helper.getLevel().getServer().getAdvancements()
                            .get(MivaRen.id("recipes/parallax/" + name)) == null,
                    "Retired PARALLAX recipe unlock stays absent: " + name);
        }
        // These four ids are the milestones that later tests award (deployment, strike,
        // interception), plus assembly, so a null here would break those tests as well.
        for (String name : new String[]{"assembly", "deployment", "strike", "interception"}) {
            helper.assertTrue(helper.getLevel().getServer().getAdvancements()
                            .get(MivaRen.id("aegis/parallax/" + name)) != null,
                    "PARALLAX advancement loads: " + name);
        }
        CreativeModeTab tab = ModCreativeTabs.TAB.get();
        // buildContents fills the tab's display list, and getDisplayItems below reads that list.
        // The true argument builds the tab as it appears to a player with operator permissions.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(helper.getLevel().enabledFeatures(), true,
                helper.getLevel().registryAccess()));
        for (Item item : new Item[]{ModItems.PARALLAX_HELMET.get(), ModItems.PARALLAX_CHESTPLATE.get(),
                ModItems.PARALLAX_LEGGINGS.get(), ModItems.PARALLAX_BOOTS.get()}) {
            // Counting matches instead of using anyMatch catches both a piece that is missing and
            // a piece registered twice.
            helper.assertTrue(tab.getDisplayItems().stream().filter(stack -> stack.is(item)).count() == 1,
                    "Each PARALLAX armor piece appears exactly once in the Aegis tab");
        }
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void twelveSecondWindowAndArmorEnchanting(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // Each slot is checked against the general armor tag and its slot-specific tag, so an item
        // that is in only one of the two fails.
        helper.assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(ItemTags.ARMOR_ENCHANTABLE)
                        && player.getItemBySlot(EquipmentSlot.HEAD).is(ItemTags.HEAD_ARMOR_ENCHANTABLE)
                        && player.getItemBySlot(EquipmentSlot.CHEST).is(ItemTags.ARMOR_ENCHANTABLE)
                        && player.getItemBySlot(EquipmentSlot.CHEST).is(ItemTags.CHEST_ARMOR_ENCHANTABLE)
                        && player.getItemBySlot(EquipmentSlot.LEGS).is(ItemTags.ARMOR_ENCHANTABLE)
                        && player.getItemBySlot(EquipmentSlot.LEGS).is(ItemTags.LEG_ARMOR_ENCHANTABLE)
                        && player.getItemBySlot(EquipmentSlot.FEET).is(ItemTags.ARMOR_ENCHANTABLE)
                        && player.getItemBySlot(EquipmentSlot.FEET).is(ItemTags.FOOT_ARMOR_ENCHANTABLE),
                "All four Parallax pieces support standard and slot-specific armor enchantments");
        // The first toggle opens the window, and the deployment milestone is expected to be
        // granted during this same call, with no tick in between.
        ParallaxCombat.toggle(player);
        AdvancementHolder deployment = helper.getLevel().getServer().getAdvancements()
                .get(MivaRen.id("aegis/parallax/deployment"));
        helper.assertTrue(player.getAdvancements().getOrStartProgress(deployment).isDone(),
                "Opening Fracture State awards the deployment milestone");
        helper.assertTrue(ParallaxCombat.snapshot(player).activeTicks() == 240,
                "Fracture State opens for twelve seconds");
        // The loop runs 239 times, so with one decrement per tick the counter goes from 240 down
        // to 1. The window must still be open on its last tick.
        for (int tick = 1; tick < 240; tick++) {
            ParallaxCombat.tick(player);
        }
        helper.assertTrue(ParallaxCombat.snapshot(player).activeTicks() == 1,
                "The spatial guard stays active until its final tick");
        // The 240th tick ends the window and starts the 400-tick cooldown in the same step, with
        // no gap tick in which both counters are zero.
        ParallaxCombat.tick(player);
        helper.assertTrue(ParallaxCombat.snapshot(player).activeTicks() == 0
                        && ParallaxCombat.snapshot(player).cooldownTicks() == 400,
                "The twelve-second window closes into the normal cooldown");
        // Ends this player's Parallax session before the test passes, as every combat test here
        // does.
        ParallaxCombat.remove(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void movingExitUsesNormalWeaponAndChecksSight(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // The player stands at relative z 2.5 facing yaw 0, which is +Z, so this husk sits about
        // 4.8 blocks straight ahead, inside the 9-block range passed to findTarget.
        Husk target = helper.spawn(EntityType.HUSK, 4.5F, 1F, 7.3F);
        // With AI off, the husk stays on the aim line and does not fight back, so its health
        // changes only through strike.
        target.setNoAi(true);
        helper.assertTrue(ParallaxCombat.findTarget(player, 9D) == target,
                "The mobile exit follows the aimed distant enemy");
        ParallaxCombat.toggle(player);
        helper.assertTrue(ParallaxCombat.snapshot(player).activeTicks() == 240,
                "G opens the twelve-second combat window");

        float initial = target.getHealth();
        AdvancementHolder strikeAdvancement = helper.getLevel().getServer().getAdvancements()
                .get(MivaRen.id("aegis/parallax/strike"));
        // An id that belongs to no aimed target must be rejected without damage and without the
        // milestone. The last argument takes the values 1, 2 and 3 across the three calls.
        ParallaxCombat.strike(player, target.getId() + 999, 1);
        helper.assertTrue(target.getHealth() == initial, "A spoofed or stale target id cannot strike a different enemy");
        helper.assertFalse(player.getAdvancements().getOrStartProgress(strikeAdvancement).isDone(),
                "Invalid remote attack cannot award the strike milestone");
        // Guards the damage check below: if the sword were not charged, a weak hit would look like
        // empty-hand damage. The message carries the scale, delay and speed to help diagnose a
        // failure.
        helper.assertTrue(player.getAttackStrengthScale(0.5F) >= 0.9F,
                "The weapon is charged before the distant hit: " + player.getAttackStrengthScale(0.5F)
                        + ", delay=" + player.getCurrentItemAttackStrengthDelay()
                        + ", speed=" + player.getAttributeValue(Attributes.ATTACK_SPEED));
        ParallaxCombat.strike(player, target.getId(), 2);
        helper.assertTrue(player.getAdvancements().getOrStartProgress(strikeAdvancement).isDone(),
                "A validated distant attack awards the strike milestone");
        // The threshold of 4 lies between an empty hand's 1 damage and the iron sword's 6, so only
        // a hit that uses the held weapon can pass.
        helper.assertTrue(target.getHealth() < initial - 4F,
                "A valid remote strike must apply sword damage, not empty-hand damage: "
                        + "hp=" + target.getHealth() + ", scale=" + player.getAttackStrengthScale(0.5F)
                        + ", selected=" + (ParallaxCombat.findTarget(player, 9D) == target));
        float after = target.getHealth();
        // This strike comes straight after the valid one, with no ticks to recharge, so it must
        // leave the health exactly unchanged.
        ParallaxCombat.strike(player, target.getId(), 3);
        helper.assertTrue(target.getHealth() == after,
                "A second packet cannot bypass the weapon's attack cadence");

        // This relative block sits between the player at z 2.5 and the husk at z 7.3, at the
        // height of the player's eyes, so line of sight is blocked and findTarget must return
        // null.
        helper.setBlock(4, 2, 5, Blocks.STONE);
        helper.assertTrue(ParallaxCombat.findTarget(player, 9D) == null,
                "A solid wall closes the distant rift");
        // remove is called while the window is still open, and it must start the full 400-tick
        // cooldown rather than clear it.
        ParallaxCombat.remove(player);
        helper.assertTrue(ParallaxCombat.snapshot(player).cooldownTicks() == 400,
                "Leaving mid-Fracture cannot erase the recovery timer");
        // Ends the session after the cooldown check above.
        ParallaxCombat.remove(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void interceptsAreFiniteAndCooldownSurvives(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skeleton skeleton = helper.spawn(EntityType.SKELETON, 4.5F, 1F, 6F);
        skeleton.setNoAi(true);
        // EntityType.create can return null, so this assertion stops the test before the arrow is
        // used.
        Arrow arrow = EntityType.ARROW.create(helper.getLevel());
        helper.assertTrue(arrow != null, "Vanilla arrow must be constructible");
        arrow.setOwner(skeleton);
        // The arrow is placed half a block in front of the player at eye height, like an incoming
        // shot. It is never added to the level.
        arrow.setPos(player.getX(), player.getEyeY(), player.getZ() + 0.5D);
        ParallaxCombat.toggle(player);

        // A hand-built event lets the test call intercept directly and check whether it was
        // canceled, without running the player's hurt path.
        LivingIncomingDamageEvent projectile = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().arrow(arrow, skeleton), 6F));
        ParallaxCombat.intercept(projectile);
        // The charge counter starts at 4, so one interception leaves 3.
        helper.assertTrue(projectile.isCanceled() && ParallaxCombat.snapshot(player).intercepts() == 3,
                "An arrow is intercepted once and consumes one of four charges");
        helper.assertTrue(ParallaxCombat.pendingRebounds(player) == 1,
                "The vanished arrow schedules one re-emission near its shooter: "
                        + ParallaxCombat.pendingRebounds(player));
        helper.assertTrue(helper.getLevel().getEntity(skeleton.getUUID()) == skeleton,
                "The shooter remains available for spatial re-emission");

        // A melee event from the same skeleton in the same tick, with no ParallaxCombat.tick in
        // between, must not be canceled: only one hit per tick is absorbed.
        LivingIncomingDamageEvent repeated = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().mobAttack(skeleton), 6F));
        ParallaxCombat.intercept(repeated);
        helper.assertFalse(repeated.isCanceled(),
                "A second hit in one tick is not free immunity");
        // Four ticks give the queued re-emission time to appear next to the skeleton.
        for (int tick = 0; tick < 4; tick++) ParallaxCombat.tick(player);
        // The search box reaches 3 blocks around the skeleton. The original arrow was never
        // spawned, so any arrow found here is the re-emitted one.
        List<Arrow> returned = helper.getLevel().getEntitiesOfClass(
                Arrow.class, skeleton.getBoundingBox().inflate(3D));
        helper.assertTrue(returned.size() == 1 && returned.getFirst().getOwner() == player,
                "The intercepted arrow reappears by the shooter after a brief delay: count="
                        + returned.size() + ", owner="
                        + (returned.isEmpty() ? "none" : returned.getFirst().getOwner()));
        float shooterHealth = skeleton.getHealth();
        // The returned arrow is ticked by hand, at most four times or until it is gone, so the
        // test can see whether it hits the skeleton.
        for (int tick = 0; tick < 4 && returned.getFirst().isAlive(); tick++) returned.getFirst().tick();
        helper.assertTrue(skeleton.getHealth() < shooterHealth,
                "The re-emitted arrow should actually hit its original shooter");

        // A second toggle while the window is open closes it early and starts the same full
        // 400-tick cooldown that a natural expiry starts.
        ParallaxCombat.toggle(player);
        helper.assertTrue(ParallaxCombat.snapshot(player).activeTicks() == 0
                        && ParallaxCombat.snapshot(player).cooldownTicks() == 400,
                "Early closing starts full cooldown and removes active protection");
        // A toggle during the cooldown must do nothing, so the window stays closed.
        ParallaxCombat.toggle(player);
        helper.assertTrue(ParallaxCombat.snapshot(player).activeTicks() == 0,
                "Repeated G presses cannot ignore the cooldown");
        ParallaxCombat.remove(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void fourInterceptionsAwardOneActivationChallenge(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skeleton attacker = helper.spawn(EntityType.SKELETON, 4.5F, 1F, 6F);
        attacker.setNoAi(true);
        // Raising health to 100 keeps the skeleton alive through four reflected 6-damage hits, 24
        // in total, which is more than a skeleton's default 20.
        attacker.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100D);
        attacker.setHealth(100F);
        AdvancementHolder advancement = helper.getLevel().getServer().getAdvancements()
                .get(MivaRen.id("aegis/parallax/interception"));
        ParallaxCombat.toggle(player);
        helper.assertFalse(player.getAdvancements().getOrStartProgress(advancement).isDone(),
                "Opening the rifts alone must not award four interceptions");
        // Starts the chain with four charges left. The test passes only inside the chain's last
        // step.
        interceptForChallenge(helper, player, attacker, advancement, 4);
    }

    /**
     * Each step feeds intercept one 6-damage melee event, then schedules the next step one tick
     * later with runAfterDelay, so every attack lands in its own tick and none is refused as a
     * same-tick repeat. The remaining value goes 4, 3, 2, 1, and after each step the charge count
     * must be remaining minus 1. For example, the first step leaves 3 charges, and the milestone
     * is still not granted.
     */
    private static void interceptForChallenge(GameTestHelper helper, ServerPlayer player, LivingEntity attacker,
                                              AdvancementHolder advancement, int remaining) {
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().mobAttack(attacker), 6F));
        ParallaxCombat.intercept(event);
        helper.assertTrue(event.isCanceled() && ParallaxCombat.snapshot(player).intercepts() == remaining - 1,
                "Each distinct-tick attack consumes one intercept");
        // The milestone must be false for remaining values 4, 3 and 2, and true only for 1, the
        // fourth interception.
        helper.assertTrue(player.getAdvancements().getOrStartProgress(advancement).isDone() == (remaining == 1),
                "The challenge is awarded only after the fourth interception");
        // succeed is reached only here. If any step fails an assertion, the chain stops and the
        // test fails.
        if (remaining == 1) {
            ParallaxCombat.remove(player);
            helper.succeed();
        } else {
            helper.runAfterDelay(1, () -> interceptForChallenge(helper, player, attacker, advancement, remaining - 1));
        }
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void reflectedMeleeReturnsExactDamageWithoutTakingWeapon(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Husk attacker = helper.spawn(EntityType.HUSK, 4.5F, 1F, 5F);
        attacker.setNoAi(true);
        // Give the attacker armor and resistance. The expected value was
        // already absorbed at the wearer, so the reflection must not run the
        // same mitigation chain a second time.
        attacker.getAttribute(Attributes.ARMOR).setBaseValue(30D);
        // Resistance at amplifier 4 is level V, which in vanilla blocks all damage. If the
        // reflected damage went through mitigation again, the husk would lose nothing and the
        // exact check below would fail.
        attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4));
        ItemStack weapon = new ItemStack(Items.DIAMOND_SWORD);
        // The custom name marks this exact stack, and the check below also compares references, so
        // a swapped or copied stack is detected.
        weapon.set(DataComponents.CUSTOM_NAME, Component.literal("Original attacker weapon"));
        attacker.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        float wearerHealth = player.getHealth();
        float attackerHealth = attacker.getHealth();
        ParallaxCombat.toggle(player);

        // A real hurt call rather than a hand-built event, so the interception must happen inside
        // the game's own damage handling.
        player.hurt(player.damageSources().mobAttack(attacker), 6.25F);

        helper.assertTrue(player.getHealth() == wearerHealth,
                "Intercepted melee damage does not reach the wearer");
        // The husk must lose exactly the 6.25 the wearer was spared, within a float tolerance,
        // despite armor 30 and full resistance.
        helper.assertTrue(Math.abs(attacker.getHealth() - (attackerHealth - 6.25F)) < 0.001F,
                "Reflection returns the intercepted value without applying armor/resistance twice: "
                        + attacker.getHealth());
        // The weapon must still be the same stack, undamaged and one item, and exactly one charge
        // must be spent, from 4 to 3.
        helper.assertTrue(attacker.getMainHandItem() == weapon
                        && weapon.getDamageValue() == 0 && weapon.getCount() == 1
                        && ParallaxCombat.snapshot(player).intercepts() == 3,
                "The visual weapon echo neither steals nor damages the original item");
        helper.assertTrue(ParallaxCombat.pendingRebounds(player) == 0,
                "A melee interception cannot also spawn a projectile");
        ParallaxCombat.remove(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void reflectionCannotBounceBetweenTwoParallaxWearers(GameTestHelper helper) {
        // The server's PvP setting is saved here and restored at the end, so enabling it for this
        // test does not affect other tests.
        boolean previousPvp = helper.getLevel().getServer().isPvpAllowed();
        helper.getLevel().getServer().setPvpAllowed(true);
        ServerPlayer defender = player(helper);
        // A second call to player() also resets the room. The random profile id keeps this player
        // separate from the defender.
        ServerPlayer attacker = player(helper);
        // The attacker stands 2 blocks behind the defender on the Z axis, within reach of a melee
        // return.
        attacker.setPos(defender.position().add(0D, 0D, 2D));
        ParallaxCombat.toggle(defender);
        // Both players open their guards, so a reflection that the attacker's guard intercepted
        // again would show up as a bounce.
        ParallaxCombat.toggle(attacker);

        float health = attacker.getHealth();
        defender.hurt(defender.damageSources().playerAttack(attacker), 5.5F);
        // One direct return leaves through the real armor formula; the
        // attacker's own guard must not intercept it or resend a second copy
        // of the damage.
        float expected = CombatRules.getDamageAfterAbsorb(
                attacker, 5.5F, ParallaxCombat.reflectionSource(defender, defender, attacker),
                attacker.getArmorValue(), (float) attacker.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        helper.assertTrue(Math.abs(attacker.getHealth() - (health - expected)) < 0.001F,
                "A returned attack hits the other wearer exactly once: " + attacker.getHealth());
        // The defender spends one charge, from 4 to 3. The attacker keeps all 4, which shows that
        // the returned damage was not intercepted.
        helper.assertTrue(ParallaxCombat.snapshot(defender).intercepts() == 3
                        && ParallaxCombat.snapshot(attacker).intercepts() == 4,
                "Already-reflected damage cannot start a second interception");
        helper.assertTrue(ParallaxCombat.pendingRebounds(defender) == 0
                        && ParallaxCombat.pendingRebounds(attacker) == 0,
                "Reflection does not create a deferred ping-pong loop");

        ParallaxCombat.remove(defender);
        ParallaxCombat.remove(attacker);
        // Restores the PvP setting saved at the start of the test.
        helper.getLevel().getServer().setPvpAllowed(previousPvp);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void reflectedTippedArrowPreservesDamageAndPotion(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Pillager shooter = helper.spawn(EntityType.PILLAGER, 4.5F, 1F, 6F);
        shooter.setNoAi(true);
        ItemStack potion = new ItemStack(Items.TIPPED_ARROW);
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.POISON));
        // A tipped Poison arrow owned by the pillager. The potion stack is kept so it can be
        // compared with the returned arrow's pickup stack.
        Arrow original = new Arrow(helper.getLevel(), shooter, potion, null);
        // The base damage of 80 is far from the 12.75 carried by the event, so any recalculation
        // from the arrow's own stats would clearly miss the exact check below.
        original.setBaseDamage(80D);
        original.setCritArrow(true);
        // Starting as ALLOWED lets the test see intercept switch the original arrow to DISALLOWED.
        original.pickup = AbstractArrow.Pickup.ALLOWED;
        ParallaxCombat.toggle(player);

        LivingIncomingDamageEvent hit = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().arrow(original, shooter), 12.75F));
        ParallaxCombat.intercept(hit);
        // The same event is passed twice. It must still queue only one echo, so a repeated call
        // does not duplicate the projectile.
        ParallaxCombat.intercept(hit);
        helper.assertTrue(hit.isCanceled() && original.isRemoved()
                        && original.pickup == AbstractArrow.Pickup.DISALLOWED
                        && ParallaxCombat.pendingRebounds(player) == 1,
                "The original arrow disappears and exactly one echo is queued");

        // The window is closed before the ticks, so an echo already queued is expected to appear
        // even after the guard ends.
        ParallaxCombat.toggle(player);
        for (int i = 0; i < 2; i++) ParallaxCombat.tick(player);
        var arrows = helper.getLevel().getEntitiesOfClass(
                ParallaxReflectedArrow.class, shooter.getBoundingBox().inflate(3D));
        helper.assertTrue(arrows.size() == 1,
                "One intercepted arrow produces one returned arrow");
        ParallaxReflectedArrow returned = arrows.getFirst();
        // The returned arrow must be owned by the wearer, must not be collectable, and must carry
        // a pickup stack with the same item and components as the original poison stack.
        helper.assertTrue(returned.getOwner() == player
                        && returned.pickup == AbstractArrow.Pickup.DISALLOWED
                        && ItemStack.isSameItemSameComponents(returned.getPickupItemStackOrigin(), potion),
                "Owner, no-pickup rule and tipped-arrow components survive the rift");

        float health = shooter.getHealth();
        // The arrow is ticked until it is removed, at most five times, which is enough to reach
        // the pillager 3 blocks away or less.
        for (int i = 0; i < 5 && !returned.isRemoved(); i++) returned.tick();
        // The pillager must lose exactly 12.75, the captured event amount, and not an amount
        // worked out from 80 base damage, speed or the critical flag.
        helper.assertTrue(Math.abs(shooter.getHealth() - (health - 12.75F)) < 0.001F,
                "No new velocity/critical calculation may change captured arrow damage: " + shooter.getHealth());
        helper.assertTrue(returned.isRemoved() && shooter.hasEffect(MobEffects.POISON),
                "The returning tipped arrow applies its potion once and disappears");
        ParallaxCombat.remove(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void environmentalDamageAndOwnerlessArrowsDoNotInventAttackers(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        ParallaxCombat.toggle(player);

        // Fall and fire damage have no attacking entity, so intercept must let them through
        // without canceling them.
        LivingIncomingDamageEvent fall = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().fall(), 5F));
        ParallaxCombat.intercept(fall);
        helper.assertFalse(fall.isCanceled(), "Fall damage is not reflected");
        LivingIncomingDamageEvent fire = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().onFire(), 5F));
        ParallaxCombat.intercept(fire);
        helper.assertFalse(fire.isCanceled(), "Environmental fire is not reflected");

        // This arrow has no owner, and the damage source below is built with a null shooter.
        Arrow arrow = EntityType.ARROW.create(helper.getLevel());
        LivingIncomingDamageEvent shot = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().arrow(arrow, null), 5F));
        ParallaxCombat.intercept(shot);
        // The arrow is still absorbed and removed, and it spends one charge, from 4 to 3. No
        // rebound is queued because there is no shooter to send it to.
        helper.assertTrue(shot.isCanceled() && arrow.isRemoved()
                        && ParallaxCombat.pendingRebounds(player) == 0
                        && ParallaxCombat.snapshot(player).intercepts() == 3,
                "An ownerless arrow is absorbed, without a fictional shooter or duplicate projectile");
        ParallaxCombat.remove(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void reflectedSpectralArrowKeepsGlowingAndAvoidsWall(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Skeleton shooter = helper.spawn(EntityType.SKELETON, 4.5F, 1F, 6F);
        shooter.setNoAi(true);
        // The two stone blocks stand on one side of the skeleton at x 4.5, z 6, so the re-emitted
        // arrow must appear in open space and not inside this wall.
        helper.setBlock(3, 1, 6, Blocks.STONE);
        helper.setBlock(3, 2, 6, Blocks.STONE);
        SpectralArrow original = EntityType.SPECTRAL_ARROW.create(helper.getLevel());
        original.setOwner(shooter);
        ParallaxCombat.toggle(player);
        LivingIncomingDamageEvent hit = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().arrow(original, shooter), 4.5F));
        ParallaxCombat.intercept(hit);
        for (int i = 0; i < 2; i++) ParallaxCombat.tick(player);
        ParallaxReflectedArrow returned = helper.getLevel().getEntitiesOfClass(
                ParallaxReflectedArrow.class, shooter.getBoundingBox().inflate(3D)).getFirst();
        // getFirst throws if the list is empty, so reaching this check already shows that one
        // arrow appeared.
        helper.assertTrue(returned.isSpectral(),
                "Spectral rendering is synchronized separately from potion color");

        for (int i = 0; i < 5 && !returned.isRemoved(); i++) returned.tick();
        // A skeleton has 20 health, and this shot deals 4.5, so exactly 15.5 must remain, along
        // with the spectral arrow's Glowing effect.
        helper.assertTrue(shooter.hasEffect(MobEffects.GLOWING)
                        && Math.abs(shooter.getHealth() - 15.5F) < 0.001F,
                "A spectral arrow exits in clear space and retains exact damage and glowing");
        ParallaxCombat.remove(player);
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void bossMeleeIsAbsorbedWithoutReflectedDamage(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // EntityType.create makes the wither without adding it to the level, and it is discarded
        // at the end.
        WitherBoss boss = EntityType.WITHER.create(helper.getLevel());
        boss.setPos(player.position().add(0D, 0D, 2D));
        boss.setNoAi(true);
        // Clearing the wither's spawn invulnerability means any reflected damage would show up in
        // its health.
        boss.setInvulnerableTicks(0);
        float health = boss.getHealth();
        float wearerHealth = player.getHealth();
        // Checks all three boss views for the same entity: the helper predicate, the
        // ABSORB_ONLY_BOSSES entity type tag, and canReflectTo returning false.
        helper.assertTrue(ParallaxCombat.isAbsorbOnlyBoss(boss)
                        && boss.getType().is(ParallaxCombat.ABSORB_ONLY_BOSSES)
                        && !ParallaxCombat.canReflectTo(player, boss),
                "Vanilla bosses and the loaded absorb-only tag disable reflection");
        ParallaxCombat.toggle(player);

        player.hurt(player.damageSources().mobAttack(boss), 18F);
        // One charge is spent, from 4 to 3, yet neither the wearer nor the wither loses health,
        // and nothing is queued.
        helper.assertTrue(player.getHealth() == wearerHealth && boss.getHealth() == health
                        && ParallaxCombat.snapshot(player).intercepts() == 3
                        && ParallaxCombat.pendingRebounds(player) == 0,
                "A boss melee hit spends one guard, damages neither party and queues no return");
        ParallaxCombat.remove(player);
        boss.discard();
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void bossProjectileIsAbsorbedWithoutReturnedArrow(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        WitherBoss boss = EntityType.WITHER.create(helper.getLevel());
        // Six blocks away, the wither is still inside the 3-block inflated box searched below.
        boss.setPos(player.position().add(0D, 0D, 6D));
        float health = boss.getHealth();
        Arrow original = EntityType.ARROW.create(helper.getLevel());
        original.setOwner(boss);
        // As in the tipped arrow test, ALLOWED lets the test see the switch to DISALLOWED.
        original.pickup = AbstractArrow.Pickup.ALLOWED;
        ParallaxCombat.toggle(player);

        LivingIncomingDamageEvent hit = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().arrow(original, boss), 22F));
        ParallaxCombat.intercept(hit);
        // Two ticks match the delay after which a normal echo appears, so an empty result below is
        // meaningful.
        for (int i = 0; i < 2; i++) ParallaxCombat.tick(player);
        helper.assertTrue(hit.isCanceled() && original.isRemoved()
                        && original.pickup == AbstractArrow.Pickup.DISALLOWED
                        && boss.getHealth() == health
                        && ParallaxCombat.pendingRebounds(player) == 0
                        && ParallaxCombat.snapshot(player).intercepts() == 3,
                "A boss-owned projectile disappears without damage return or a queued arrow");
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(
                        ParallaxReflectedArrow.class, boss.getBoundingBox().inflate(3D)).isEmpty(),
                "No reflected projectile materializes beside the boss");
        ParallaxCombat.remove(player);
        boss.discard();
        helper.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void bossIdentityIsNotAHealthThreshold(GameTestHelper helper) {
        EnderDragon dragon = EntityType.ENDER_DRAGON.create(helper.getLevel());
        Husk ordinary = EntityType.HUSK.create(helper.getLevel());
        // A husk raised to 200 health, the same as the ender dragon's vanilla maximum, shows that
        // boss status does not come from a health threshold.
        ordinary.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200D);
        ordinary.setHealth(200F);
        helper.assertTrue(ParallaxCombat.isAbsorbOnlyBoss(dragon)
                        && !ParallaxCombat.isAbsorbOnlyBoss(ordinary),
                "The dragon is a boss; a 200-health ordinary mob is not");
        dragon.discard();
        ordinary.discard();
        helper.succeed();
    }

    private static ServerPlayer player(GameTestHelper helper) {
        // Lays a stone floor at y 0 and clears y 1 to 4 over x 2 to 6 and z 1 to 8. This covers
        // every spawn point and wall used by the tests, so blocks must be placed after this call.
        for (int x = 2; x <= 6; x++) {
            for (int z = 1; z <= 8; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
                for (int y = 1; y <= 4; y++) helper.setBlock(x, y, z, Blocks.AIR);
            }
        }
        // Each call uses a new random UUID, so two players created in one test are distinct.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "parallax-test"), false);
        ServerPlayer player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        // The connection is attached to an EmbeddedChannel and given NeoForge's mock network
        // setup, so placeNewPlayer can join this player to the server's player list without a real
        // client.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        helper.getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        // absoluteVec turns room coordinates into world coordinates. Yaw 0 and pitch 0 make the
        // player look level toward +Z, where the tests spawn their mobs.
        player.setPos(helper.absoluteVec(new Vec3(4.5D, 1D, 2.5D)));
        player.setYRot(0F);
        player.setXRot(0F);
        player.setOnGround(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        helper.assertTrue(player.getMainHandItem().is(Items.IRON_SWORD),
                "Test player must hold the iron sword immediately after equipping it");
        // Runs the player's tick() 65 times after the sword is equipped, before the armor goes on.
        for (int tick = 0; tick < 65; tick++) player.tick();
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.PARALLAX_HELMET.get()));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.PARALLAX_CHESTPLATE.get()));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.PARALLAX_LEGGINGS.get()));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.PARALLAX_BOOTS.get()));
        // doTick runs the player's full entity update. These 25 steps follow equipping the armor,
        // and the later attack-strength assertion relies on this setup.
        for (int tick = 0; tick < 25; tick++) player.doTick();
        // Ensures the ticking above did not clear or change the main-hand sword that the strike
        // tests depend on.
        helper.assertTrue(player.getMainHandItem().is(Items.IRON_SWORD),
                "Test player must still hold the iron sword after ticking");
        return player;
    }
}
