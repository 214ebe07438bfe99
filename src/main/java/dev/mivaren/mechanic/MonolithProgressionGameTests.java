/*
 * Game tests that run the Monolith advancement branch with a scripted server player. Each test
 * builds the player with player(), usually puts on the four hammer armor pieces with equip(), and
 * then drives HammerSummon or HammerCombat by hand with explicit tick counts. After each step,
 * done() reads the player's progress on an advancement under aegis/monolith/. A finally block
 * always calls close(), which empties the head slot, runs one more summon tick and removes the
 * player from the server.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.MivaRen;
import dev.mivaren.registry.ModItems;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Template names are not prefixed with this class name, so each test loads
 * mivaren:hammer_surface_room directly.
 */
@PrefixGameTestTemplate(false)
public final class MonolithProgressionGameTests {

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private MonolithProgressionGameTests() {
    }

    @GameTest(templateNamespace = "mivaren", template = "hammer_surface_room")
    public static void inventoryRequiresAllFourPieces(GameTestHelper h) {
        ServerPlayer p = player(h);
        try {
            // Checks all five stages first, so later passes cannot come from progress left over in
            // this fresh player.
            for (String stage : new String[] {"component", "assembly", "deployment", "strike", "ridge"}) {
                h.assertFalse(done(p, stage), "No initial progress: " + stage);
            }

            collect(p, ModItems.OATHSTONE.get());
            h.assertTrue(done(p, "component"), "Oathstone unlocks the branch");
            collect(p, ModItems.HAMMER_ARMOR_HELMET.get());
            collect(p, ModItems.HAMMER_ARMOR_CHESTPLATE.get());
            collect(p, ModItems.HAMMER_ARMOR_LEGGINGS.get());
            h.assertFalse(done(p, "assembly"), "Three pieces are not the complete set");

            collect(p, ModItems.HAMMER_ARMOR_BOOTS.get());
            h.assertTrue(done(p, "assembly"), "Four actual items unlock assembly");
            // Component is already done at this point, so an exact total of 100 also shows that
            // collecting the Oathstone granted no XP.
            h.assertTrue(p.totalExperience == 100, "Assembly matches other sets: 100 XP");
            h.assertFalse(done(p, "deployment") || done(p, "strike") || done(p, "ridge"),
                "Inventory cannot grant ability milestones");
            h.succeed();
        } finally {
            close(p);
        }
    }

    @GameTest(templateNamespace = "mivaren", template = "hammer_surface_room")
    public static void catchRequiresArrivalAndAwardsOnlyOnce(GameTestHelper h) {
        ServerPlayer p = player(h);
        equip(p);
        try {
            // The first toggle is reversed after 6 ticks, which cancels the summon before it
            // arrives.
            HammerSummon.toggle(p);
            advance(p, 6);
            HammerSummon.toggle(p);
            advance(p, 10);
            h.assertFalse(done(p, "deployment"), "Canceled manifestation awards nothing");

            HammerSummon.toggle(p);
            // With 27 ticks not done and one more tick done, the catch lands on tick 28 after the
            // toggle.
            advance(p, 27);
            h.assertFalse(done(p, "deployment"), "Flying hammer is not caught yet");
            advance(p, 1);
            h.assertTrue(done(p, "deployment"), "Catch event grants deployment");
            h.assertTrue(p.totalExperience == 25, "Catch grants 25 XP");

            // Toggles back, then summons and waits 46 ticks so a second catch could occur; XP must
            // stay at 25.
            HammerSummon.toggle(p);
            advance(p, 10);
            HammerSummon.toggle(p);
            advance(p, 46);
            h.assertTrue(p.totalExperience == 25, "Repeat summons cannot farm XP");
            h.succeed();
        } finally {
            close(p);
        }
    }

    @GameTest(templateNamespace = "mivaren", template = "hammer_surface_room")
    public static void normalStrikeRequiresConfirmedHostileDamage(GameTestHelper h) {
        ServerPlayer p = player(h);
        equip(p);
        deploy(p);
        // The player faces yaw 0, which is +z, so an offset of 1.3 on z puts the husk just in
        // front.
        Husk mob = target(h, p, p.position().add(0, 0, 1.3));
        // Cancels incoming damage only for this husk, so other entities are unaffected.
        Consumer<LivingIncomingDamageEvent> cancel = e -> {
            if (e.getEntity() == mob) {
                e.setCanceled(true);
            }
        };
        try {
            mob.setInvulnerable(true);
            HammerSummon.attack(p, 1);
            advance(p, 24);
            h.assertFalse(done(p, "strike"), "Invulnerable target grants no hit");

            mob.setInvulnerable(false);
            // LOWEST runs after listeners with higher priority, so the cancel is still in place
            // when the event is finished.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, cancel);
            try {
                HammerSummon.attack(p, 2);
                advance(p, 24);
            } finally {
                // Removed in finally so the listener does not stay on the global bus for later
                // tests.
                NeoForge.EVENT_BUS.unregister(cancel);
            }
            h.assertFalse(done(p, "strike"), "Canceled damage grants no hit");

            // Three blocks behind the player, so the swing meets nothing.
            mob.setPos(p.position().add(0, 0, -3));
            stationary(mob);
            HammerSummon.attack(p, 3);
            advance(p, 24);
            h.assertFalse(done(p, "strike"), "Swinging at air grants no hit");

            mob.setPos(p.position().add(0, 0, 1.3));
            stationary(mob);
            // Reset the damage cooldown so the absorbed hit can land.
            mob.invulnerableTime = 0;
            // Absorption soaks the damage first, so health stays 300 and the check reads the
            // absorption drop instead.
            mob.setAbsorptionAmount(100F);
            HammerSummon.attack(p, 4);
            advance(p, 24);
            h.assertTrue(done(p, "strike") && mob.getAbsorptionAmount() < 100F,
                "Confirmed absorbed hit counts");
            h.assertFalse(done(p, "ridge"), "Normal strike cannot award ridge");

            int xp = p.totalExperience;
            // Cleared again so the repeat hit lands and any XP it could grant would show.
            mob.invulnerableTime = 0;
            HammerSummon.attack(p, 5);
            advance(p, 24);
            h.assertTrue(p.totalExperience == xp, "Repeating hits cannot farm XP");
            h.succeed();
        } finally {
            mob.discard();
            close(p);
        }
    }

    @GameTest(templateNamespace = "mivaren", template = "hammer_surface_room")
    public static void ridgeRequiresActualRisingStoneDamage(GameTestHelper h) {
        ServerPlayer p = player(h);
        equip(p);
        deploy(p);
        Husk near = target(h, p, p.position().add(0, 0, 1.3));
        // A Swing is built here and stepped with explicit tick numbers instead of going through
        // HammerSummon.attack.
        HammerCombat.Swing swing = new HammerCombat.Swing(p.position(), true);
        Husk far = null;
        try {
            // Ticks 1 to 13 cover the head impact, which near's health confirms.
            for (int i = 1; i <= 13; i++) {
                HammerCombat.tick(p, swing, i);
            }
            h.assertTrue(near.getHealth() < 300F, "RMB head really hits the nearby hostile");
            h.assertFalse(done(p, "strike") || done(p, "ridge"),
                "RMB head is neither normal strike nor rising stones");
            near.discard();

            h.assertTrue(swing.front() != null, "Ground front really launches");
            // Placed 3 blocks beyond the launched front along z, so only the advancing stones can
            // reach it.
            far = target(h, p, swing.front().position().add(0, 0, 3));
            for (int i = 14; i <= 36; i++) {
                HammerCombat.tick(p, swing, i);
            }
            h.assertTrue(far.getHealth() < 300F && done(p, "ridge"),
                "Actual advancing stones award ridge");
            h.assertFalse(done(p, "strike"), "Ridge cannot award normal strike");
            // The 25 comes from the catch during deploy, so the ridge accounts for the remaining
            // 50.
            h.assertTrue(p.totalExperience == 75, "Catch and ridge each grant their reward once");
            h.succeed();
        } finally {
            // Discarded again here in case an assertion threw before the earlier discard.
            near.discard();
            if (far != null) {
                far.discard();
            }
            close(p);
        }
    }

    @GameTest(templateNamespace = "mivaren", template = "hammer_surface_room")
    public static void passiveTargetsAndLostArmorGrantNothing(GameTestHelper h) {
        ServerPlayer p = player(h);
        equip(p);
        deploy(p);
        // Set up the same way as target() except for the type, so passive and hostile targets
        // differ only in kind.
        Cow cow = h.spawn(EntityType.COW, 4, 1, 4);
        cow.setNoAi(true);
        cow.setNoGravity(true);
        cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(300);
        cow.setHealth(300);
        cow.setPos(p.position().add(0, 0, 1.3));
        cow.xo = cow.getX();
        cow.yo = cow.getY();
        cow.zo = cow.getZ();
        Husk mob = target(h, p, p.position().add(0, 0, 1.3));
        // Moved four blocks behind so that only the cow stands in front of the first swing.
        mob.setPos(p.position().add(0, 0, -4));
        stationary(mob);
        try {
            HammerSummon.attack(p, 1);
            advance(p, 24);
            h.assertTrue(cow.getHealth() < 300F && !done(p, "strike"),
                "Passive creature damage cannot complete a hostile milestone");
            cow.discard();

            mob.setPos(p.position().add(0, 0, 1.3));
            stationary(mob);
            HammerSummon.attack(p, 2);
            advance(p, 4);
            // Removing the helmet 4 ticks into the attack breaks the set while the hit is still
            // pending; the husk's full 300 health shows the hit never landed.
            p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            advance(p, 24);
            h.assertTrue(mob.getHealth() == 300F && !done(p, "strike"),
                "Losing armor cancels pending hit and advancement");
            h.succeed();
        } finally {
            cow.discard();
            mob.discard();
            close(p);
        }
    }

    private static void collect(ServerPlayer p, Item item) {
        ItemStack stack = new ItemStack(item);
        // Inventory.add can empty the stack it is given, so a copy is inserted and the untouched
        // original goes to the trigger.
        p.getInventory().add(stack.copy());
        // Fires the inventory criterion explicitly, so advancements are checked right away against
        // the updated inventory.
        CriteriaTriggers.INVENTORY_CHANGED.trigger(p, p.getInventory(), stack);
    }

    private static boolean done(ServerPlayer p, String stage) {
        // A missing id throws instead of returning false, so a misspelled stage fails loudly
        // rather than reading as "not done".
        AdvancementHolder a = p.server.getAdvancements().get(MivaRen.id("aegis/monolith/" + stage));
        if (a == null) {
            throw new AssertionError("Missing Monolith advancement: " + stage);
        }
        return p.getAdvancements().getOrStartProgress(a).isDone();
    }

    private static void advance(ServerPlayer p, int ticks) {
        // Runs synchronously inside the test method, so the world does not advance between these
        // calls.
        for (int i = 0; i < ticks; i++) {
            HammerSummon.tick(p);
        }
    }

    private static void deploy(ServerPlayer p) {
        HammerSummon.toggle(p);
        // 46 ticks is well past the 28 the catch takes, so the hammer is caught and deployment (25
        // XP) is granted.
        advance(p, 46);
    }

    private static void stationary(Husk mob) {
        mob.xo = mob.getX();
        mob.yo = mob.getY();
        mob.zo = mob.getZ();
    }

    private static Husk target(GameTestHelper h, ServerPlayer p, Vec3 pos) {
        // Spawned at a fixed relative spot and then moved; no AI and no gravity keep it where the
        // test puts it.
        Husk mob = h.spawn(EntityType.HUSK, 4, 1, 4);
        mob.setNoAi(true);
        mob.setNoGravity(true);
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(300);
        // Max health 300 and zero armor make any landed hit show as health below 300, with no
        // reduction from armor.
        mob.getAttribute(Attributes.ARMOR).setBaseValue(0);
        mob.setHealth(300);
        mob.setPos(pos);
        stationary(mob);
        return mob;
    }

    private static void equip(ServerPlayer p) {
        // Sets the slots directly, with no explicit INVENTORY_CHANGED trigger as in collect().
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.HAMMER_ARMOR_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.HAMMER_ARMOR_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.HAMMER_ARMOR_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.HAMMER_ARMOR_BOOTS.get()));
    }

    private static ServerPlayer player(GameTestHelper h) {
        // Lays a stone floor at y 0 and clears air for y 1 to 7 over x 1 to 18 and z 0 to 18, so
        // template contents cannot block swings or targets.
        for (int x = 1; x < 19; x++) {
            for (int z = 0; z < 19; z++) {
                h.setBlock(x, 0, z, Blocks.STONE);
                for (int y = 1; y < 8; y++) {
                    h.setBlock(x, y, z, Blocks.AIR);
                }
            }
        }
        // A random UUID gives each test a player with no advancement progress.
        CommonListenerCookie cookie =
            CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "monolith-qa"), false);
        ServerPlayer p = new ServerPlayer(h.getLevel().getServer(), h.getLevel(),
            cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel gives the connection a Netty pipeline, so packets sent to the
        // player have somewhere to go.
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        // Joining the player list makes the server track this player's advancements and XP.
        p.server.getPlayerList().placeNewPlayer(connection, p, cookie);
        p.setGameMode(GameType.SURVIVAL);
        // Stands at relative (4.5, 1, 2.5), facing +z with yaw 0, which the target offsets rely
        // on.
        p.setPos(h.absoluteVec(new Vec3(4.5, 1, 2.5)));
        p.setYRot(0);
        p.setXRot(0);
        p.yHeadRot = 0;
        p.yBodyRot = 0;
        p.setOnGround(true);
        return p;
    }

    private static void close(ServerPlayer p) {
        p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // The extra tick lets the summon logic see the incomplete set before the player is
        // removed.
        HammerSummon.tick(p);
        p.server.getPlayerList().remove(p);
        p.discard();
    }
}
