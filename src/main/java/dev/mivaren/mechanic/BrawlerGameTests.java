/*
 * Game tests that drive the Brawler armor set and its bottle ability on the server and check each
 * rule with assertions. Most ability tests build a fake survival player wearing the full set with
 * player(), then step the ability by hand through BrawlerCombat.activate, throwHeld and advance,
 * which calls BrawlerCombat.tick once per step, and read the state back through
 * BrawlerCombat.snapshot. Because the ticks are driven directly, every timing assertion counts
 * exact ticks from the first activation rather than waiting on the game clock. Only the attribute
 * and impact tests wait on real server ticks through runAfterDelay.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.MivaRen;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.entity.BrawlerBottleProjectile;
import dev.mivaren.network.BrawlerStatePayload;
import dev.mivaren.registry.ModCreativeTabs;
import dev.mivaren.registry.ModItems;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Quaternionf;

/** Server-side game tests for the Brawler armor set and its bottle ability. */
@PrefixGameTestTemplate(false)
public final class BrawlerGameTests {
    /**
     * Holds only static test methods and helpers, so the class is never instantiated.
     */
    private BrawlerGameTests() {
    }

    /**
     * Returns the four pieces in head, chest, legs, feet order. The slot arrays and the slotTags
     * list index into this array by position, so changing the order breaks those pairings.
     */
    private static Item[] pieces() {
        return new Item[] {
                ModItems.BRAWLER_HELMET.get(),
                ModItems.BRAWLER_CHESTPLATE.get(),
                ModItems.BRAWLER_LEGGINGS.get(),
                ModItems.BRAWLER_BOOTS.get()
        };
    }

    /**
     * Checks that the reworked recipes load while the banded plate recipe is gone, that the old
     * recipe-unlock advancements stay absent, and that the four Brawler advancements load.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void reworkedCraftingAndPreservedAdvancementPath(final GameTestHelper helper) {
        for (final String recipe : new String[] {
                "banded_netherite_plate", "brewers_keg",
                "brawler_helmet", "brawler_chestplate", "brawler_leggings", "brawler_boots"}) {
            // Comparing isPresent with != works as an exclusive-or. For banded_netherite_plate the
            // right side is true, so the recipe must be absent. For the other five it is false, so
            // they must be present.
            helper.assertTrue(helper.getLevel().getRecipeManager().byKey(MivaRen.id(recipe)).isPresent()
                            != recipe.equals("banded_netherite_plate"),
                    "Reworked Brawler recipe availability: " + recipe);
        }
        for (final String recipe : new String[] {"plate", "keg", "armor"}) {
            // The advancement lookup returns null for an id that did not load, so null here means
            // the retired unlock is absent.
            helper.assertTrue(helper.getLevel().getServer().getAdvancements()
                            .get(MivaRen.id("recipes/brawler/" + recipe)) == null,
                    "Retired Brawler recipe unlock stays absent: " + recipe);
        }
        for (final String advancement : new String[] {"keg", "assembly", "toast", "bar_fight"}) {
            helper.assertTrue(helper.getLevel().getServer().getAdvancements()
                            .get(MivaRen.id("aegis/brawler/" + advancement)) != null,
                    "Brawler advancement loads: " + advancement);
        }
        helper.succeed();
    }

    /**
     * Checks the armor pieces and the keg in the creative tab, the armor enchantment tags,
     * durability and netherite repair. It also checks that the ability bottle has no item
     * registration.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void registrationCreativeRepairAndEnchanting(final GameTestHelper helper) {
        final CreativeModeTab tab = ModCreativeTabs.TAB.get();
        // getDisplayItems is filled only after buildContents runs, so the tab is built first with
        // the level's enabled features and operator items on.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(
                helper.getLevel().enabledFeatures(), true, helper.getLevel().registryAccess()));
        // tagIndex advances inside the assertion once per piece, so piece i is checked against
        // slotTags.get(i). This relies on pieces() and slotTags sharing the head-to-feet order.
        int tagIndex = 0;
        final List<TagKey<Item>> slotTags = List.of(
                ItemTags.HEAD_ARMOR_ENCHANTABLE, ItemTags.CHEST_ARMOR_ENCHANTABLE,
                ItemTags.LEG_ARMOR_ENCHANTABLE, ItemTags.FOOT_ARMOR_ENCHANTABLE);
        for (final Item item : pieces()) {
            final ArmorItem armor = (ArmorItem) item;
            final ItemStack stack = new ItemStack(item);
            helper.assertTrue(stack.is(ItemTags.ARMOR_ENCHANTABLE)
                            && stack.is(slotTags.get(tagIndex++)),
                    "General and slot-specific armor enchantments work");
            helper.assertTrue(stack.isDamageableItem(), "Real durable armor item");
            helper.assertTrue(armor.isValidRepairItem(stack, new ItemStack(Items.NETHERITE_INGOT)),
                    "Netherite repairs the initial armor material");
            // Counting matches rather than using anyMatch also catches a piece added to the tab
            // twice.
            helper.assertTrue(tab.getDisplayItems().stream().filter(s -> s.is(item)).count() == 1L,
                    "Each armor piece appears exactly once in the creative tab");
        }
        for (final Item item : new Item[] {ModItems.BREWERS_KEG.get()}) {
            helper.assertTrue(tab.getDisplayItems().stream().filter(s -> s.is(item)).count() == 1L,
                    "Each Brawler crafting component appears exactly once in the creative tab");
        }
        // The bottle may exist only as a projectile or visual, never as a registered item that
        // could land in an inventory.
        helper.assertTrue(!helper.getLevel().registryAccess().registryOrThrow(Registries.ITEM)
                        .containsKey(MivaRen.id("brawler_bottle")),
                "The ability bottle is not a registered inventory item");
        helper.succeed();
    }

    /**
     * Equips the full set on an armor stand, checks the summed attributes, then unequips
     * everything and checks that every modifier is removed.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void vanillaAttributesApplyAndRemove(final GameTestHelper helper) {
        final ArmorStand wearer = helper.spawn(EntityType.ARMOR_STAND, 3, 1, 3);
        final EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        final Item[] items = pieces();
        for (int i = 0; i < slots.length; i++) {
            wearer.setItemSlot(slots[i], new ItemStack(items[i]));
        }
        // Equipment changes are applied as attribute modifiers while the entity ticks, so the
        // checks wait two ticks after equipping and again after unequipping.
        helper.runAfterDelay(2L, () -> {
            // Each total is a per-piece value times four: 12 toughness is 3 per piece, and 0.40
            // knockback resistance is 0.10 per piece. Floating values are compared within 0.001.
            helper.assertTrue(wearer.getArmorValue() == 22, "Complete set gives 22 armor");
            helper.assertTrue(Math.abs(wearer.getAttributeValue(Attributes.ARMOR_TOUGHNESS) - 12.0D) < 0.001D,
                    "Three toughness per piece");
            helper.assertTrue(Math.abs(wearer.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) - 0.40D) < 0.001D,
                    "Ten percent knockback resistance per piece");
            for (final EquipmentSlot slot : slots) {
                wearer.setItemSlot(slot, ItemStack.EMPTY);
            }
            helper.runAfterDelay(2L, () -> {
                helper.assertTrue(wearer.getArmorValue() == 0
                                && wearer.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == 0.0D
                                && wearer.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) == 0.0D,
                        "Unequipping leaves no stale modifiers");
                helper.succeed();
            });
        });
    }

    /**
     * Walks one full ability cycle: activation draws and drinks, then each of the three bottles is
     * thrown by hand. Along the way it checks the boost stacks, speed, cooldown and
     * duplicate-throw rules with exact tick counts.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 120)
    public static void bottleMustBeAimedAndThrownIndividually(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        unlockCraftingPath(player);
        // The base speed is read before activation, so the later ratios measure only the sip
        // boost: 1.05, 1.10 and 1.15 for one to three stacks.
        final double baseSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);

        // Phases seen in these tests: 0 idle, 1 drawing, 3 bottle held after a sip, 4 throwing
        // recovery. A single activation sets phase 1, starts the 400-tick cooldown and removes one
        // of the three bottles at once.
        BrawlerCombat.activate(player);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 1,
                "G starts a single draw, not an automatic three-bottle volley");
        helper.assertTrue(BrawlerCombat.snapshot(player).cooldownTicks() == 400,
                "The twenty-second cooldown starts on the first G");
        helper.assertTrue(BrawlerCombat.snapshot(player).available() == 2,
                "The grabbed belt bottle disappears immediately");

        // Drawing and drinking the first bottle takes 18 ticks to reach phase 3.
        advance(player, 18);
        final BrawlerStatePayload first = BrawlerCombat.snapshot(player);
        helper.assertTrue(earned(player, "toast"), "The first completed drink awards the server-side toast milestone");
        helper.assertTrue(first.phase() == 3 && first.boostStacks() == 1,
                "The first sip ends with a held bottle and one boost stack");
        // The 120-tick boost is six seconds at 20 ticks per second. The range allows the tick or
        // two of decay already elapsed.
        helper.assertTrue(first.boostTicks() >= 118 && first.boostTicks() <= 120,
                "One sip gives six seconds of speed");
        helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) / baseSpeed - 1.05D) < 0.001D,
                "One sip increases movement speed by 5%");

        // Thirty more idle ticks prove that a held bottle stays in phase 3 until throwHeld is
        // called.
        advance(player, 30);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 3,
                "Waiting never throws the bottle automatically");
        // The second call with the same throw index must not restart the throw or spend another
        // bottle.
        BrawlerCombat.throwHeld(player, 1);
        BrawlerCombat.throwHeld(player, 1);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 4,
                "Duplicate packets cannot start a second throw");
        // After 11 ticks of recovery, the next bottle is already being drawn (phase 1) while the
        // arm finishes. Twelve more ticks bring it to phase 3 with a second stack.
        advance(player, 11);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 1,
                "The next bottle is drawn while the throwing arm finishes its recovery");
        advance(player, 12);
        final BrawlerStatePayload second = BrawlerCombat.snapshot(player);
        helper.assertTrue(second.phase() == 3 && second.boostStacks() == 2,
                "After one throw, the next bottle is drawn and drunk automatically");
        // Each sip adds about 120 ticks of boost, so two sips give roughly 240. The third sip
        // reaches the 360-tick cap.
        helper.assertTrue(second.boostTicks() >= 238 && second.boostTicks() <= 240,
                "Two sips accumulate twelve seconds");
        helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) / baseSpeed - 1.10D) < 0.001D,
                "Two sips increase speed by 10%");

        BrawlerCombat.throwHeld(player, 2);
        advance(player, 23);
        final BrawlerStatePayload third = BrawlerCombat.snapshot(player);
        helper.assertTrue(third.phase() == 3 && third.boostStacks() == 3,
                "Third bottle is still player-aimed and held");
        helper.assertTrue(third.boostTicks() >= 358 && third.boostTicks() <= 360,
                "Three sips reach the eighteen-second maximum");
        helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) / baseSpeed - 1.15D) < 0.001D,
                "Speed caps at 15%");
        // The cooldown is recorded just before the last throw, so the check 13 ticks later can
        // show it kept counting down instead of restarting.
        final int beforeLastThrow = BrawlerCombat.snapshot(player).cooldownTicks();
        BrawlerCombat.throwHeld(player, 3);
        // At 12 ticks the recovery is still in phase 4. The full throw is 13 ticks, which is 0.65
        // seconds.
        advance(player, 12);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 4,
                "The final empty-hand recovery lasts through the full 0.65-second throw");
        advance(player, 1);
        // Example: if beforeLastThrow was 330, thirteen more ticks leave exactly 317, so the third
        // throw did not reset the cooldown.
        helper.assertTrue(BrawlerCombat.snapshot(player).cooldownTicks() == beforeLastThrow - 13,
                "The third throw does not restart the cooldown");
        helper.succeed();
    }

    /**
     * Throws, then activates again at tick 4 of the throw. The bottle releases on tick 5, so this
     * cancels a throw that has not released yet.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 80)
    public static void secondGCanCancelBeforeRelease(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        BrawlerCombat.activate(player);
        advance(player, 18);
        BrawlerCombat.throwHeld(player, 1);
        advance(player, 4);
        // The cooldown left at the moment of cancel is kept for the later checks.
        final int remaining = BrawlerCombat.snapshot(player).cooldownTicks();

        // Cancelling clears the remaining bottles (available 0) and the phase, but leaves the
        // cooldown counting from the first activation.
        BrawlerCombat.activate(player);
        BrawlerStatePayload cancelled = BrawlerCombat.snapshot(player);
        helper.assertTrue(cancelled.phase() == 0
                        && cancelled.available() == 0
                        && cancelled.cooldownTicks() == remaining,
                "Cancelling restores hand use but keeps the original cooldown");
        helper.assertTrue(!BrawlerCombat.locksHeldItems(player), "The original weapon becomes usable immediately");
        helper.assertTrue(helper.getLevel()
                        .getEntitiesOfClass(BrawlerBottleProjectile.class, player.getBoundingBox().inflate(5.0)).isEmpty(),
                "A cancelled unreleased throw cannot create a projectile");

        // While that cooldown runs, a new activation is ignored and the phase stays 0.
        BrawlerCombat.activate(player);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 0,
                "Cancellation cannot bypass the remaining cooldown");
        // Running out exactly the remaining cooldown refills all three bottles and allows a fresh
        // activation.
        advance(player, remaining);
        helper.assertTrue(BrawlerCombat.snapshot(player).available() == 3,
                "All three bottles refill twenty seconds after the first G");
        BrawlerCombat.activate(player);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 1,
                "The set can activate again once the original cooldown ends");
        helper.succeed();
    }

    /**
     * Activates again only after the bottle has released. The empty arm must then finish its
     * recovery without drawing another bottle.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 80)
    public static void secondGAfterReleaseFinishesEmptyHandRecovery(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        BrawlerCombat.activate(player);
        advance(player, 18);
        BrawlerCombat.throwHeld(player, 1);
        // 18 ticks of drinking plus 5 ticks of throwing reaches the release tick, so one
        // projectile already exists.
        advance(player, 5);
        helper.assertTrue(helper.getLevel()
                        .getEntitiesOfClass(BrawlerBottleProjectile.class, player.getBoundingBox().inflate(5.0)).size() == 1,
                "The first bottle has already left the hand");

        BrawlerCombat.activate(player);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 4,
                "G after release lets the empty throwing arm complete its motion");
        // The 8 ticks of recovery left complete the 13-tick throw (5 + 8). The cooldown then
        // stands at 400 - (18 + 5 + 8) = 369, which shows it was neither restarted nor paused.
        advance(player, 8);
        final BrawlerStatePayload finished = BrawlerCombat.snapshot(player);
        helper.assertTrue(finished.phase() == 0
                        && finished.available() == 0
                        && finished.cooldownTicks() == 369,
                "No second bottle is drawn and the cooldown is not restarted");
        helper.succeed();
    }

    /**
     * Checks that while the ability is active the held sword and shield stay in place but cannot
     * be used, and that removing the armor set releases them unchanged.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 80)
    public static void bottleAbilityLocksItemsWithoutRemovingThem(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        // The shield is put into active use first, so the test can show that activation interrupts
        // an item already in use.
        player.startUsingItem(InteractionHand.OFF_HAND);
        helper.assertTrue(player.isUsingItem(), "The shield begins in active use");
        helper.assertTrue(!BrawlerCombat.locksHeldItems(player), "Normal equipment use is available before activation");

        BrawlerCombat.activate(player);
        helper.assertTrue(!player.isUsingItem(), "Activating bottles interrupts an item that was already being used");
        helper.assertTrue(BrawlerCombat.locksHeldItems(player),
                "Both hand items are locked while the bottle ability owns the hand");
        helper.assertTrue(player.getMainHandItem().is(Items.DIAMOND_SWORD)
                        && player.getOffhandItem().is(Items.SHIELD),
                "The ability never removes or consumes existing equipment");
        // Posts the same right-click event the game would fire for each hand. The ability's
        // handler must cancel it while the hands are locked.
        for (final InteractionHand hand : InteractionHand.values()) {
            final PlayerInteractEvent.RightClickItem use = new PlayerInteractEvent.RightClickItem(player, hand);
            NeoForge.EVENT_BUS.post(use);
            helper.assertTrue(use.isCanceled(), "Right-clicking with either hand cannot use the hidden equipment");
        }

        advance(player, 18);
        BrawlerCombat.throwHeld(player, 1);
        helper.assertTrue(BrawlerCombat.locksHeldItems(player),
                "Original equipment stays locked during the throwing recovery");
        // Taking off every armor piece and ticking once ends the ability mid-throw. The lock must
        // drop even though the throw recovery had not finished.
        for (final EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        BrawlerCombat.tick(player);
        helper.assertTrue(!BrawlerCombat.locksHeldItems(player),
                "Removing the set restores access to the unchanged hand items");
        helper.assertTrue(player.getMainHandItem().is(Items.DIAMOND_SWORD)
                        && player.getOffhandItem().is(Items.SHIELD),
                "Original equipment survives interruption of the ability");
        // A fresh right-click event on the main hand confirms the cancel handler no longer blocks
        // use once the lock is gone.
        final PlayerInteractEvent.RightClickItem useAfter =
                new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(useAfter);
        helper.assertTrue(!useAfter.isCanceled(), "Item use returns when the ability ends");
        helper.succeed();
    }

    /**
     * Pins the projectile release to tick 5 of the throw. It also checks that the projectile
     * carries a unit quaternion for its orientation and that the rest of the recovery spawns
     * nothing more.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 80)
    public static void throwReleaseMatchesTheForwardSwing(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        BrawlerCombat.activate(player);
        advance(player, 18);
        BrawlerCombat.throwHeld(player, 1);
        // The search box is taken at throw time around the stationary test player and reused for
        // every count. A 5-block inflate covers the bottle on its spawn tick.
        final AABB nearPlayer = player.getBoundingBox().inflate(5.0D);

        advance(player, 4);
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(
                        BrawlerBottleProjectile.class, nearPlayer).isEmpty(),
                "Bottle stays in the hand through the forward swing");
        advance(player, 1);
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(
                        BrawlerBottleProjectile.class, nearPlayer).size() == 1,
                "Exactly one bottle releases at the visible throw beat");
        final BrawlerBottleProjectile released = helper.getLevel().getEntitiesOfClass(
                BrawlerBottleProjectile.class, nearPlayer).getFirst();
        // A unit quaternion has lengthSquared 1. The finiteness checks rule out NaN from
        // normalizing a zero-length rotation.
        final Quaternionf rotation = released.releaseRotation();
        helper.assertTrue(Float.isFinite(rotation.x) && Float.isFinite(rotation.y)
                        && Float.isFinite(rotation.z) && Float.isFinite(rotation.w)
                        && Math.abs(rotation.lengthSquared() - 1.0F) < 1.0E-4F,
                "The projectile carries the held bottle's normalized release orientation");

        advance(player, 8);
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(
                        BrawlerBottleProjectile.class, nearPlayer).size() == 1,
                "Recovery cannot launch a duplicate bottle");
        helper.succeed();
    }

    /**
     * Checks that the shared 400-tick window starts on activation, that a held bottle lasts to its
     * final tick, and that everything resets when it runs out.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 80)
    public static void threeBottleWindowExpiresAfterTwentySeconds(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        // The window comes from config. The test asserts the default of 400 ticks, so it fails if
        // the default changes.
        final int window = AegisConfig.brawlerThrowWindowTicks();
        helper.assertTrue(window == 400, "Default three-bottle window is twenty seconds");
        BrawlerCombat.activate(player);
        helper.assertTrue(BrawlerCombat.snapshot(player).activeTicks() == window,
                "The shared timer starts on G, not on the first throw");

        // After window - 1 ticks (399), the bottle is still held with activeTicks 1. One more tick
        // expires the window.
        advance(player, window - 1);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 3
                        && BrawlerCombat.snapshot(player).activeTicks() == 1,
                "A held bottle remains available up to the deadline");
        advance(player, 1);
        final BrawlerStatePayload expired = BrawlerCombat.snapshot(player);
        // Expiry resets all the counters together: the phase goes idle, all three bottles return
        // and both timers reach zero.
        helper.assertTrue(expired.phase() == 0
                        && expired.available() == 3
                        && expired.activeTicks() == 0
                        && expired.cooldownTicks() == 0,
                "Unused bottles expire when the original twenty-second cooldown ends");
        // A throw arriving after expiry must leave the ability idle rather than spend a refilled
        // bottle.
        BrawlerCombat.throwHeld(player, 1);
        helper.assertTrue(BrawlerCombat.snapshot(player).phase() == 0,
                "Late throw packets cannot spend expired bottles");
        helper.succeed();
    }

    /**
     * Starts a throw on the last tick of the window. The 13-tick throw must still finish, and the
     * state must end idle with full bottles and no new cooldown.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 80)
    public static void throwStartedAtDeadlineMayFinish(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        BrawlerCombat.activate(player);
        advance(player, AegisConfig.brawlerThrowWindowTicks() - 1);
        BrawlerCombat.throwHeld(player, 1);
        advance(player, 13);
        final BrawlerStatePayload finished = BrawlerCombat.snapshot(player);
        helper.assertTrue(finished.phase() == 0
                        && finished.cooldownTicks() == 0
                        && finished.available() == 3,
                "A throw already started completes without starting a second cooldown");
        helper.succeed();
    }

    /**
     * Fires a bottle straight into one pig and checks that a second pig nearby takes only shard
     * damage. It also checks that one such hit earns the bar_fight advancement.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 80)
    public static void impactAndShardsDamageSeparateTargets(final GameTestHelper helper) {
        final ServerPlayer player = player(helper);
        unlockCraftingPath(player);
        // The toast advancement is awarded directly, as in the first-drink path, before the
        // bar_fight check depends on progress past it.
        award(player, "toast", "performed");
        // Clears a 5 by 3 by 5 air pocket around the flight path so the template's blocks cannot
        // stop the bottle before it reaches the pigs.
        for (int x = 2; x <= 6; x++) {
            for (int y = 1; y <= 3; y++) {
                for (int z = 3; z <= 7; z++) {
                    helper.setBlock(x, y, z, Blocks.AIR);
                }
            }
        }
        // The direct pig sits on the flight line at x 4.5. The shard pig is 1.2 blocks to the side
        // at the same z, close enough for shards but off the bottle's path.
        final Pig direct = helper.spawn(EntityType.PIG, 4.5F, 1.0F, 5.0F);
        final Pig shard = helper.spawn(EntityType.PIG, 3.3F, 1.0F, 5.0F);
        for (final Pig pig : new Pig[] {direct, shard}) {
            pig.setNoAi(true);
            pig.setNoGravity(true);
            // Raising max health to 50 first lets setHealth(50) hold, so neither pig dies and each
            // pig's damage can be read as 50 minus its health.
            pig.getAttribute(Attributes.MAX_HEALTH).setBaseValue(50.0D);
            pig.setHealth(50.0F);
        }
        final BrawlerBottleProjectile bottle = new BrawlerBottleProjectile(helper.getLevel(), player);
        // The bottle starts 1.8 blocks in front of the pigs' z and is shot along +z at speed 1.2
        // with zero inaccuracy, so its path is repeatable.
        bottle.setPos(helper.absoluteVec(new Vec3(4.5D, 2.0D, 3.2D)));
        bottle.shoot(0.0D, 0.0D, 1.0D, 1.2F, 0.0F);
        helper.getLevel().addFreshEntity(bottle);
        helper.runAfterDelay(8L, () -> {
            // 50 - 38 leaves 12 on the direct target. 50 - 10 leaves 40 on the shard target. A
            // direct target that also took shard damage would drop to 2.
            helper.assertTrue(Math.abs(direct.getHealth() - 12.0F) < 0.01F,
                    "Direct bottle impact must deal exactly 38 raw damage, without self-splash");
            helper.assertTrue(Math.abs(shard.getHealth() - 40.0F) < 0.01F,
                    "Nearby target must take exactly 10 shard damage; actual=" + shard.getHealth());
            helper.assertTrue(bottle.isRemoved(), "Bottle shatters and cannot hit twice");
            helper.assertTrue(earned(player, "bar_fight"),
                    "One direct hit and one separate shard hit award the bar-fight challenge");
            helper.succeed();
        });
    }

    /**
     * Grants the advancements that come before the Brawler milestones: the foundation core, then
     * the keg and assembly, each through its named criterion.
     */
    private static void unlockCraftingPath(final ServerPlayer player) {
        final AdvancementHolder core = player.getServer().getAdvancements()
                .get(MivaRen.id("aegis/foundation/aegis_core"));
        player.getAdvancements().award(core, "requirements_met");
        award(player, "keg", "requirements_met");
        award(player, "assembly", "complete_set");
    }

    /**
     * Grants one criterion of an aegis/brawler advancement. The criterion name must match the
     * advancement's definition.
     */
    private static void award(final ServerPlayer player, final String id, final String criterion) {
        final AdvancementHolder advancement = player.getServer().getAdvancements()
                .get(MivaRen.id("aegis/brawler/" + id));
        player.getAdvancements().award(advancement, criterion);
    }

    /**
     * getOrStartProgress creates an empty progress entry if none exists, so an advancement the
     * player has never touched reads as not done.
     */
    private static boolean earned(final ServerPlayer player, final String id) {
        final AdvancementHolder advancement = player.getServer().getAdvancements()
                .get(MivaRen.id("aegis/brawler/" + id));
        return player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    /**
     * Runs the ability logic for the given number of ticks without the rest of the server tick.
     * Zero ticks does nothing.
     */
    private static void advance(final ServerPlayer player, final int ticks) {
        for (int i = 0; i < ticks; i++) {
            BrawlerCombat.tick(player);
        }
    }

    /**
     * Builds a survival player with a random UUID on a fake network connection, places it in the
     * test level facing +z, and equips the full Brawler set.
     */
    private static ServerPlayer player(final GameTestHelper helper) {
        final CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "brawler-test"), false);
        final ServerPlayer player = new ServerPlayer(
                helper.getLevel().getServer(), helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        final Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Adding the connection to an EmbeddedChannel gives it an in-memory Netty channel, so the
        // server can send packets to this player without a socket.
        new EmbeddedChannel(new ChannelHandler[] {connection});
        // The connection is set up with NeoForge's network registry before placeNewPlayer, which
        // starts sending packets to the player.
        NetworkRegistry.configureMockConnection(connection);
        helper.getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        // Yaw 0 faces +z and pitch 0 is level, so the player looks down the same line the impact
        // test fires along.
        player.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 2.5D)));
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        player.setOnGround(true);
        // The full set is equipped last. The lock test shows that removing it ends the ability, so
        // the ability tests depend on the set being worn.
        final EquipmentSlot[] slots = {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        final Item[] items = pieces();
        for (int i = 0; i < slots.length; i++) {
            player.setItemSlot(slots[i], new ItemStack(items[i]));
        }
        return player;
    }
}
