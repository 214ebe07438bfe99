/*
 * Drives both armor sets through their server-side entry points in game tests: ModNetwork.activate
 * stands in for the G key, while PressureSystem.serverTick and
 * FacelessBroadcasterSystem.serverTick are called by hand so tick counts are exact. Each test
 * builds a fresh, fully equipped player with player(), spawns AI-less mobs at fixed template
 * coordinates and asserts on health, motion, attributes, advancements and the data components
 * stored on the worn stacks. Some tests overwrite those components directly to reach a state
 * quickly. Every test that uses a player calls the matching remove(p), and tests that spawn
 * entities discard them before succeed().
 */
package dev.mivaren.steamworks;

import com.mojang.authlib.GameProfile;

import dev.mivaren.MivaRen;
import dev.mivaren.network.ModNetwork;
import dev.mivaren.registry.ModCreativeTabs;
import dev.mivaren.registry.ModSounds;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Focused integration tests proving Aegis' shared G, blast, overheat, and gaze authorities.
 */
@PrefixGameTestTemplate(false)
public final class SteamworksIntegrationGameTests {
    /**
     * Checks registration end to end for both sets: namespace, item class, a single creative-tab
     * entry and a smithing recipe whose id equals the item id, then the milestone advancements.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void replacementRegistryCreativeAndSmithingRecipes(GameTestHelper h) {
        // The tab has to be built with the level's enabled features and registry access before
        // getDisplayItems holds anything; the boolean passed is the permissions flag.
        CreativeModeTab tab = ModCreativeTabs.TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(
                h.getLevel().enabledFeatures(), true, h.getLevel().registryAccess()
        ));
        // The false pass covers the four plain Steamworks pieces and the true pass the Faceless
        // Broadcaster pieces, in the head, chest, legs, feet order from items().
        for (boolean broadcaster : new boolean[] {false, true}) {
            for (Item item : items(broadcaster)) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                h.assertTrue(id.getNamespace().equals("mivaren"), "Uses Aegis namespace");
                h.assertTrue(broadcaster
                        ? item instanceof FacelessBroadcasterArmorItem
                        : item instanceof SteamworksArmorItem,
                        "Legacy exoskeleton IDs resolve exclusively to the new armor implementation");
                // Counting exact matches catches both a missing entry and a piece that is listed
                // twice.
                h.assertTrue(tab.getDisplayItems().stream().filter(s -> s.is(item)).count() == 1L,
                        "One creative entry");
                // byKey looks the recipe up under the item's own id; orElseThrow makes a missing
                // recipe throw instead of reaching the assertion message.
                h.assertTrue(h.getLevel().getRecipeManager().byKey(id).orElseThrow()
                                .value() instanceof SmithingTransformRecipe,
                        "Integrated smithing recipe loads");
            }
        }
        // Each path gets the "aegis/" prefix and is resolved through MivaRen.id, which is the same
        // lookup earned() uses.
        for (String milestone : new String[] {
                "mechanical/component", "mechanical/mastery", "mechanical/overdrive",
                "faceless_broadcaster/component", "faceless_broadcaster/assembly",
                "faceless_broadcaster/broadcast", "faceless_broadcaster/gaze"
        }) {
            h.assertTrue(h.getLevel().getServer().getAdvancements()
                            .get(MivaRen.id("aegis/" + milestone)) != null,
                    "Integrated achievement loads: " + milestone);
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void sharedGValidatesPressureAndCleansModifiers(GameTestHelper h) {
        // Records the base speed first, so the overdrive bonus and its later removal are both
        // measured against it.
        ServerPlayer p = player(h, false);
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // With zero pressure the activation has to leave overdrive at 0, so this first call works
        // as the negative case.
        ModNetwork.activate(p);
        h.assertTrue(PressureSystem.getOverdriveTicks(p) == 0, "Cannot activate without pressure");
        // Eight combat hits of 20.0F are used as enough pressure to allow activation; the same
        // loop fills pressure in the tests that follow.
        for (int i = 0; i < 8; i++) PressureSystem.addFromCombat(p, 20.0F, true);
        ModNetwork.activate(p);
        h.assertTrue(PressureSystem.getOverdriveTicks(p) == 320, "Shared G activates imported overdrive");
        h.assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) > speed,
                "Overdrive applies its movement modifier");
        h.assertTrue(earned(p, "mechanical/overdrive"), "Only successful activation awards achievement");

        // Moves the worn chestplate into a free inventory slot, so the piece still exists but is
        // no longer equipped.
        ItemStack removed = p.getItemBySlot(EquipmentSlot.CHEST);
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        int slot = p.getInventory().getFreeSlot();
        p.getInventory().add(slot, removed);
        // Reads the stack back from the slot so the component assertion checks what the inventory
        // actually holds, not the local reference passed to add.
        removed = p.getInventory().getItem(slot);
        // A single tick must notice the incomplete set, drop the speed modifier and clear
        // OVERDRIVE_TICKS on the unequipped piece.
        PressureSystem.serverTick(p);
        h.assertTrue(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed) < 0.00001D,
                "Removing armor clears bonus");
        h.assertTrue(removed.getOrDefault(SteamworksArmorMod.OVERDRIVE_TICKS.get(), 0) == 0,
                "Inventory piece cannot keep active mode");
        PressureSystem.remove(p);
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void steamBurstConsumesOverdriveOnceAndRespectsObstacles(GameTestHelper h) {
        // The player stands at (4.5, 2.5) facing +Z. The enemy is two blocks straight ahead. The
        // hidden husk is at x 6.5 on the player's row, behind the stone column at x 5. The distant
        // husk is about 5.4 blocks away (dx 2, dz 5). The tamed wolf is 1.5 blocks to the side.
        ServerPlayer p = player(h, false);
        Husk enemy = h.spawn(EntityType.HUSK, 4.5F, 1.0F, 4.5F);
        enemy.setNoAi(true);
        Husk hidden = h.spawn(EntityType.HUSK, 6.5F, 1.0F, 2.5F);
        hidden.setNoAi(true);
        Husk distant = h.spawn(EntityType.HUSK, 6.5F, 1.0F, 7.5F);
        distant.setNoAi(true);
        Wolf pet = h.spawn(EntityType.WOLF, 3.0F, 1.0F, 2.5F);
        pet.tame(p);
        pet.setNoAi(true);
        for (int y = 1; y <= 4; y++) h.setBlock(5, y, 2, Blocks.STONE);
        float enemyHealth = enemy.getHealth();
        float hiddenHealth = hidden.getHealth();
        float petHealth = pet.getHealth();
        float farHealth = distant.getHealth();

        for (int i = 0; i < 8; i++) PressureSystem.addFromCombat(p, 20.0F, true);
        // The first call starts overdrive and the second, made while it is active, releases the
        // steam burst.
        ModNetwork.activate(p);
        ModNetwork.activate(p);
        h.assertTrue(PressureSystem.getOverdriveTicks(p) == 0,
                "Repeat G consumes overdrive before damage");
        // A release starts the full 360-tick overheat and leaves pressure at 0 even after hitting
        // enemies, so combat pressure is not collected during cooling.
        h.assertTrue(PressureSystem.getOverheatTicks(p) == 360 && PressureSystem.getPressure(p) == 0,
                "Blast starts full cooling and cannot recharge from its own hits");
        // Positive z motion means the enemy was pushed away from the player, who faces +Z.
        h.assertTrue(enemy.getHealth() < enemyHealth && enemy.getDeltaMovement().z > 0.0D,
                "Visible enemy takes damage and moves away");
        h.assertTrue(hidden.getHealth() == hiddenHealth, "Steam does not damage through a wall");
        h.assertTrue(pet.getHealth() == petHealth, "The wearer's pet is protected");
        h.assertTrue(distant.getHealth() == farHealth, "Blast cannot reach outside its radius");
        h.assertTrue(earned(p, "mechanical/steam_burst"), "Hit awards the actual steam-release milestone");
        float after = enemy.getHealth();
        // A third activation during overheat must not hit again, so the enemy's health must not
        // change.
        ModNetwork.activate(p);
        h.assertTrue(enemy.getHealth() == after, "Additional G cannot replay a consumed blast");
        PressureSystem.remove(p);
        enemy.discard();
        hidden.discard();
        distant.discard();
        pet.discard();
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void lateSteamReleaseTradesDamageForLongerOverdrive(GameTestHelper h) {
        // Releases once right after activation and again with only 40 overdrive ticks left, and
        // compares the damage each release deals to the same husk.
        ServerPlayer p = player(h, false);
        Husk enemy = h.spawn(EntityType.HUSK, 4.5F, 1.0F, 4.5F);
        enemy.setNoAi(true);
        for (int i = 0; i < 8; i++) PressureSystem.addFromCombat(p, 20.0F, true);
        ModNetwork.activate(p);
        // Health is recorded after activation, so early measures only the damage from the
        // immediate release.
        float start = enemy.getHealth();
        ModNetwork.activate(p);
        float early = start - enemy.getHealth();

        enemy.setHealth(start);
        // Clears the hurt cooldown left by the first hit; otherwise the second blast could be
        // absorbed and give a false result.
        enemy.invulnerableTime = 0;
        enemy.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // Setting all four pieces to no overheat and 40 overdrive ticks (40 of 320) stands in for
        // most of a full activation having already run, so the next G counts as a late release.
        for (EquipmentSlot slot : slots()) {
            p.getItemBySlot(slot).set(SteamworksArmorMod.OVERHEAT_TICKS.get(), 0);
            p.getItemBySlot(slot).set(SteamworksArmorMod.OVERDRIVE_TICKS.get(), 40);
        }
        ModNetwork.activate(p);
        float late = start - enemy.getHealth();
        // The late blast must still do some damage but less than half of the early one.
        h.assertTrue(late > 0.0F && late < early * 0.5F,
                "Spending most of overdrive leaves a much weaker blast");
        PressureSystem.remove(p);
        enemy.discard();
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void coolingSlowsOnlyItsFirstThreeSeconds(GameTestHelper h) {
        ServerPlayer p = player(h, false);
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        for (int i = 0; i < 8; i++) PressureSystem.addFromCombat(p, 20.0F, true);
        ModNetwork.activate(p);
        // Running all 320 overdrive ticks lets the mode time out without a release.
        for (int i = 0; i < 320; i++) PressureSystem.serverTick(p);
        // The timeout gives the same 360 overheat ticks as a release, plus a 60-tick slowdown
        // window at the start.
        h.assertTrue(PressureSystem.getOverheatTicks(p) == 360
                        && PressureSystem.getSlowdownTicks(p) == 60,
                "Natural timeout starts the same cooling without needing a release");
        h.assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed,
                "Initial cooldown has mechanical fatigue");
        for (int i = 0; i < 60; i++) PressureSystem.serverTick(p);
        // After 60 more ticks: overheat 360 - 60 = 300 and slowdown 0, so the fatigue ends exactly
        // when its counter does.
        h.assertTrue(PressureSystem.getOverheatTicks(p) == 300 && PressureSystem.getSlowdownTicks(p) == 0,
                "Fatigue ends after exactly 60 ticks");
        h.assertTrue(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed) < 0.00001D,
                "Movement returns while cooling continues");
        // During the remaining cooling, combat adds no pressure and G does not activate.
        PressureSystem.addFromCombat(p, 20.0F, true);
        ModNetwork.activate(p);
        h.assertTrue(PressureSystem.getPressure(p) == 0 && PressureSystem.getOverdriveTicks(p) == 0,
                "The remaining cooldown still prevents reactivation");
        // 300 ticks use up the remaining overheat exactly, so the next hit must add pressure
        // again.
        for (int i = 0; i < 300; i++) PressureSystem.serverTick(p);
        PressureSystem.addFromCombat(p, 20.0F, true);
        h.assertTrue(PressureSystem.getPressure(p) > 0, "Normal pressure collection resumes after cooling");
        PressureSystem.remove(p);
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void steamBurstHonorsFriendlyTeams(GameTestHelper h) {
        ServerPlayer p = player(h, false);
        Husk ally = h.spawn(EntityType.HUSK, 4.5F, 1.0F, 4.5F);
        ally.setNoAi(true);
        ServerScoreboard board = h.getLevel().getScoreboard();
        // The team name takes the first eight characters of the random player UUID to give each
        // run its own team name.
        PlayerTeam team = board.addPlayerTeam("steam_" + p.getUUID().toString().substring(0, 8));
        // With friendly fire off, the burst must skip the husk in the same team, even though it
        // stands directly in front of the player.
        team.setAllowFriendlyFire(false);
        board.addPlayerToTeam(p.getScoreboardName(), team);
        board.addPlayerToTeam(ally.getScoreboardName(), team);
        float health = ally.getHealth();
        for (int i = 0; i < 8; i++) PressureSystem.addFromCombat(p, 20.0F, true);
        ModNetwork.activate(p);
        ModNetwork.activate(p);
        // Checks both health and horizontal motion, so a knockback with no damage still fails the
        // test.
        h.assertTrue(ally.getHealth() == health && ally.getDeltaMovement().horizontalDistanceSqr() == 0.0D,
                "Friendly entities receive neither damage nor force");
        // Removes the team so it does not stay on the level's scoreboard after the test.
        board.removePlayerTeam(team);
        PressureSystem.remove(p);
        ally.discard();
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void broadcasterToggleRequiresFullCooldownAndStopsOnRemoval(GameTestHelper h) {
        // No cooldown is reset here, so a fresh broadcaster set is expected to be ready at once.
        ServerPlayer p = player(h, true);
        ModNetwork.activate(p);
        // 200 ticks is ten seconds at 20 ticks per second.
        h.assertTrue(FacelessBroadcasterSystem.getActiveTicks(p) == 200, "Ready broadcast starts with ten seconds");
        for (int i = 0; i < 9; i++) FacelessBroadcasterSystem.serverTick(p);
        // After nine ticks the flash counter reads 8.
        h.assertTrue(FacelessBroadcasterSystem.getFlashTicks(p) == 8, "Both monitors extend");
        ModNetwork.activate(p);
        h.assertFalse(FacelessBroadcasterSystem.isActive(p), "Second G stops broadcast");
        // Stopping early still applies the full 500 ticks (25 seconds), not a share based on how
        // long the broadcast ran.
        h.assertTrue(FacelessBroadcasterSystem.getCooldown(p) == 500,
                "Early stop starts the full 25-second cooldown");
        h.assertTrue(earned(p, "faceless_broadcaster/broadcast"), "Broadcast achievement awarded");
        // Leaves exactly one tick of cooldown to test the boundary; the tick after it lets G start
        // the broadcast again.
        for (int i = 0; i < 499; i++) FacelessBroadcasterSystem.serverTick(p);
        ModNetwork.activate(p);
        h.assertFalse(FacelessBroadcasterSystem.isActive(p), "One remaining cooldown tick still blocks G");
        FacelessBroadcasterSystem.serverTick(p);
        ModNetwork.activate(p);
        // Taking off the boots after the restart checks that one server tick ends the broadcast
        // and clears FACELESS_BROADCASTER_ACTIVE on the helmet.
        p.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        FacelessBroadcasterSystem.serverTick(p);
        h.assertFalse(FacelessBroadcasterSystem.isActive(p), "Incomplete set cannot keep broadcasting");
        h.assertFalse(p.getItemBySlot(EquipmentSlot.HEAD)
                        .getOrDefault(SteamworksArmorMod.FACELESS_BROADCASTER_ACTIVE.get(), false),
                "Server clears visual active state");
        FacelessBroadcasterSystem.remove(p);
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void broadcasterGazeRespectsWallsAndUsesRealMobControl(GameTestHelper h) {
        ServerPlayer p = player(h, true);
        // Zeros the stored cooldown on every piece so activation cannot be blocked by a leftover
        // value.
        for (EquipmentSlot slot : slots()) {
            p.getItemBySlot(slot).set(SteamworksArmorMod.FACELESS_BROADCASTER_COOLDOWN_TICKS.get(), 0);
        }
        // The husk is six blocks straight ahead of the player, in the direction the player faces.
        Husk mob = h.spawn(EntityType.HUSK, 4.5F, 1.0F, 8.5F);
        mob.setNoAi(true);
        ModNetwork.activate(p);
        // Nine ticks of focus are one short of the ten-tick half second, so the husk must not be
        // stunned yet.
        for (int i = 0; i < 9; i++) FacelessBroadcasterSystem.serverTick(p);
        h.assertFalse(FacelessBroadcasterSystem.isStunned(mob), "Focus needs a continuous half second");
        // Gives the husk motion right before the tenth tick so the test can see the hold zero its
        // horizontal velocity.
        mob.setDeltaMovement(0.3D, 0.0D, 0.0D);
        FacelessBroadcasterSystem.serverTick(p);
        h.assertTrue(FacelessBroadcasterSystem.isStunned(mob)
                        && mob.getDeltaMovement().horizontalDistanceSqr() == 0.0D,
                "Focused signal briefly holds the enemy");
        h.assertTrue(earned(p, "faceless_broadcaster/gaze"), "Gaze achievement follows an actual held enemy");
        // Resets the focus on this husk so the wall check below starts from no progress.
        FacelessBroadcasterSystem.clearTarget(mob);

        // The stone column at x 4, z 5 lies on the line between the player and the husk.
        for (int y = 1; y <= 4; y++) h.setBlock(4, y, 5, Blocks.STONE);
        mob.setDeltaMovement(0.3D, 0.0D, 0.0D);
        for (int i = 0; i < 10; i++) FacelessBroadcasterSystem.serverTick(p);
        // Ten ticks would be enough focus with a clear view, and the unchanged 0.3 x velocity
        // shows the blocked gaze did not touch the husk's motion.
        h.assertTrue(!FacelessBroadcasterSystem.isStunned(mob) && mob.getDeltaMovement().x == 0.3D,
                "Solid wall prevents gaze control");
        FacelessBroadcasterSystem.remove(p);
        mob.discard();
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void bothSetsSupportArmorEnchantmentsAndOwnEquipSounds(GameTestHelper h) {
        for (boolean broadcaster : new boolean[] {false, true}) {
            Item[] items = items(broadcaster);
            // The tag list order matches items() and slots(), so index i pairs each piece with the
            // tag for its own slot.
            List<TagKey<Item>> tags = List.of(ItemTags.HEAD_ARMOR_ENCHANTABLE,
                    ItemTags.CHEST_ARMOR_ENCHANTABLE,
                    ItemTags.LEG_ARMOR_ENCHANTABLE,
                    ItemTags.FOOT_ARMOR_ENCHANTABLE);
            for (int i = 0; i < 4; i++) {
                ItemStack stack = new ItemStack(items[i]);
                h.assertTrue(stack.is(ItemTags.ARMOR_ENCHANTABLE) && stack.is(tags.get(i)),
                        "Standard enchantment eligibility");
                ArmorItem armor = (ArmorItem) (Object) items[i];
                // Compares sound events by reference, which expects the registered holder values
                // to be the same object.
                h.assertTrue(armor.getMaterial().value().equipSound().value()
                                == (broadcaster
                                ? ModSounds.FACELESS_BROADCASTER_EQUIP.get()
                                : ModSounds.STEAMWORKS_EQUIP.get()),
                        "Uses custom Aegis equip sound");
            }
        }
        h.succeed();
    }

    /**
     * Resolves the advancement under the "aegis/" prefix and reports whether this player's
     * progress on it is done.
     */
    private static boolean earned(ServerPlayer p, String id) {
        return p.getAdvancements().getOrStartProgress(
                p.server.getAdvancements().get(MivaRen.id("aegis/" + id))).isDone();
    }
    /**
     * Slot order matches items(), so the equip loop in player() can pair them by index.
     */
    static EquipmentSlot[] slots() {
        return new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET};
    }

    /**
     * Both arrays list helmet, chestplate, leggings, boots, so index i matches slots()[i] and the
     * tag order in the enchantment test.
     */
    static Item[] items(boolean broadcaster) {
        return broadcaster ? new Item[] {
                SteamworksArmorMod.FACELESS_BROADCASTER_HELMET.get(),
                SteamworksArmorMod.FACELESS_BROADCASTER_CHESTPLATE.get(),
                SteamworksArmorMod.FACELESS_BROADCASTER_LEGGINGS.get(),
                SteamworksArmorMod.FACELESS_BROADCASTER_BOOTS.get()
        } : new Item[] {
                SteamworksArmorMod.HELMET.get(), SteamworksArmorMod.CHESTPLATE.get(),
                SteamworksArmorMod.LEGGINGS.get(), SteamworksArmorMod.BOOTS.get()
        };
    }

    /**
     * Joins a new survival player through a mock connection, places them in the test room and
     * equips a full set.
     */
    static ServerPlayer player(GameTestHelper h, boolean broadcaster) {
        // Lays a stone floor at y 0 under x 2..6, z 1..8 and fills y 1..4 with air, so the mob and
        // wall positions the tests use start from a known layout.
        for (int x = 2; x <= 6; x++) {
            for (int z = 1; z <= 8; z++) {
                h.setBlock(x, 0, z, Blocks.STONE);
                for (int y = 1; y <= 4; y++) h.setBlock(x, y, z, Blocks.AIR);
            }
        }
        // A random UUID gives each test a distinct player profile.
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "import-test"), false);
        ServerPlayer p = new ServerPlayer(
                h.getLevel().getServer(), h.getLevel(), cookie.gameProfile(), cookie.clientInformation()
        );
        // The embedded channel attaches a live channel to the connection, and
        // configureMockConnection prepares it for NeoForge's payload registry, so placeNewPlayer
        // and any packets sent to the player have somewhere to go.
        Connection c = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(c);
        NetworkRegistry.configureMockConnection(c);
        // Adding the player to the server's player list is what lets advancement progress and
        // per-player state behave as for a real login.
        p.server.getPlayerList().placeNewPlayer(c, p, cookie);
        p.setGameMode(GameType.SURVIVAL);
        // absoluteVec turns the room-relative point into world coordinates; (4.5, 1.0, 2.5) is the
        // centre of the block on the floor row at z 2.
        p.setPos(h.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 2.5D)));
        // Yaw 0 with pitch 0 faces level toward +Z, where the tests place the mobs the burst and
        // the gaze should reach.
        p.setYRot(0.0F);
        p.setXRot(0.0F);
        p.setOnGround(true);
        Item[] items = items(broadcaster);
        EquipmentSlot[] slots = slots();
        // Equipping all four pieces forms the complete set that activation and both tick systems
        // check for.
        for (int i = 0; i < 4; i++) p.setItemSlot(slots[i], new ItemStack(items[i]));
        return p;
    }
}
