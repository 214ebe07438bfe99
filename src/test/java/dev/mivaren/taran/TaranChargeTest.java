/*
 * Tests the Taran set's charge through TestGame. The activate key starts a windup, then about ten
 * ticks later a dash, then a recovery with an outcome of ENTITY_HIT, BLOCKED or MISS, and the set
 * returns to idle after the configured recovery ticks. Checks cover impact and sector splash
 * damage, knockback, state packets to clients, HUD text, armour and glow render types, the
 * gauntlet hand, refusals, the braced windup defence and the cooldown. Expected numbers come from
 * AegisConfig, so the tests follow the configured values.
 */
package dev.mivaren.taran;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.mivaren.TestGame;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.taran.combat.TaranCharge;
import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class TaranChargeTest {
    /**
     * Equips all four pieces in one command; the fourth test shows that fewer pieces are refused.
     */
    private static final String SET = "equip taranarmor:taran_helmet taranarmor:taran_chestplate taranarmor:taran_leggings taranarmor:taran_boots";

    /** TestGame keeps the player's saved data between tests: start without a cooldown or a recent request left from another test. */
    private static Game reset() {
        Game game = TestGame.reset();
        game.player.getPersistentData().m_128473_("taranarmor.next_use");
        game.player.getPersistentData().m_128473_("taranarmor.last_request");
        return game;
    }

    private static List<LivingEntity> mobs(Game game) {
        return game.level.entities.stream().filter(e -> e instanceof Mob).map(e -> (LivingEntity) e).toList();
    }

    /**
     * One tick between press and release is enough to request a charge; phase() reads WINDUP right
     * after it.
     */
    private static void charge() {
        TestGame.run("press activate", "tick", "release activate");
    }

    @Test
    void theChargeRamsTheMobAheadAndSplashesTheForwardSector() {
        Game game = reset();
        // The indexes used below assume mobs() lists the zombies in summon order: one straight
        // ahead, one inside the sector and one outside it.
        TestGame.run(SET, "summon zombie 0 0 8", "summon zombie -1.5 0 9.5", "summon zombie 1.5 0 9", "tick");
        List<LivingEntity> zombies = mobs(game);
        // Sent count before the charge, so only packets caused by it are inspected.
        int sent = NetworkRegistry.SENT.size();
        charge();
        assertEquals(TaranCharge.WINDUP, TaranCharge.phase(game.player));
        TestGame.run("tick 10");
        assertEquals(TaranCharge.DASH, TaranCharge.phase(game.player));
        TestGame.run("tick 8");

        assertEquals(TaranCharge.RECOVERY, TaranCharge.phase(game.player));
        assertEquals(TaranCharge.ENTITY_HIT, TaranCharge.outcome(game.player));
        assertTrue(game.player.getZ() > 7.0 && game.player.getZ() < 8.5, "the dash stops at the contact: " + game.player.position());
        assertFalse(zombies.get(0).m_6084_(), "a full-power impact (40) kills the zombie");
        // Untouched zombies read 20, as the third one shows, so the second one lost exactly the
        // configured maximum splash damage.
        assertEquals(20.0F - AegisConfig.taranMaxSplashDamage(), zombies.get(1).m_21223_(), 0.01F, "splash in the 50-degree sector");
        assertTrue(zombies.get(1).getX() < -1.5, "splash knockback");
        assertEquals(20.0F, zombies.get(2).m_21223_(), "outside the sector");
        // Only server-to-client packets that were delivered are kept, as strings.
        List<String> client = NetworkRegistry.SENT.subList(sent, NetworkRegistry.SENT.size()).stream()
                .filter(m -> m.direction() == NetworkDirection.PLAY_TO_CLIENT && m.delivered()).map(m -> m.message().toString()).toList();
        // Each of phases 1 to 3 must have had a State packet carrying this player's entity id.
        for (int phase = 1; phase <= 3; phase++) {
            String wanted = "State[entityId=" + game.player.m_19879_() + ", phase=" + phase;
            assertTrue(client.stream().anyMatch(m -> m.contains(wanted)), wanted);
        }
        // Waiting the configured hit recovery returns the charge to IDLE.
        TestGame.run("tick " + AegisConfig.taranHitRecoveryTicks());
        assertEquals(TaranCharge.IDLE, TaranCharge.phase(game.player));
    }

    @Test
    void theDisplayShowsHudArmorGlowGauntletAndTakesTheDashInput() {
        Game game = reset();
        TestGame.run(SET, "tick");
        GuiGraphics ready = game.hud();
        assertTrue(ready.ops.stream().anyMatch(op -> "Taran Set".equals(op.text())));
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        Map<String, Integer> frame = game.frame();
        assertTrue(frame.containsKey("armor_cutout_no_cull[taranarmor:textures/models/armor/taran_layer_1.png]"), frame::toString);
        assertTrue(frame.containsKey("armor_cutout_no_cull[taranarmor:textures/models/armor/taran_layer_2.png]"));
        assertTrue(frame.containsKey("eyes[taranarmor:textures/models/armor/taran_layer_1.png,no_outline]"), "the glow layer");
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        charge();
        TestGame.run("tick 2");
        assertTrue(game.hud().ops.stream().anyMatch(op -> "Winding up".equals(op.text())));
        // Cleared so the snapshot holds only what the hand event draws.
        DrawRecord.clear();
        RenderHandEvent hand = new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0, 0.0F);
        // Forge's post returns true when a listener cancelled the event.
        assertTrue(MinecraftForge.EVENT_BUS.post(hand), "the gauntlet replaces the vanilla hand");
        assertTrue(DrawRecord.snapshot().keySet().stream().anyMatch(type -> type.contains("taran_layer_1")), DrawRecord.snapshot()::toString);

        // Holding forward gives the dash a movement input to override; 1 + 2 + 9 ticks after the
        // press, the phase is DASH.
        TestGame.run("press forward", "tick 9");
        assertEquals(TaranCharge.DASH, TaranCharge.phase(game.player));
        assertEquals(0.0F, game.localPlayer.f_108618_.f_108567_, "the dash takes over the movement input");
        assertTrue(game.hud().ops.stream().anyMatch(op -> "Charging".equals(op.text())));
        TestGame.run("release forward");
    }

    @Test
    void impactDamageGrowsWithTheDistanceRun() {
        Game game = reset();
        // A golem 3 blocks ahead gives a short run.
        TestGame.run(SET, "summon iron_golem 0 0 3", "tick");
        LivingEntity near = mobs(game).get(0);
        float before = near.m_21223_();
        charge();
        TestGame.run("tick 20");
        float shortRun = before - near.m_21223_();

        near.m_146870_();
        // Dropping next_use lets the second charge past the cooldown.
        game.player.getPersistentData().m_128473_("taranarmor.next_use");
        game.player.setPos(0.5, 0.0, 0.5);
        // The second golem stands at z 9 against z 3 for the first, so the run before impact is
        // longer.
        TestGame.run("summon iron_golem 0 0 9", "tick 12");
        // Takes the last mob listed, the newly summoned golem.
        LivingEntity far = mobs(game).get(mobs(game).size() - 1);
        charge();
        TestGame.run("tick 22");
        float longRun = far.m_21233_() - far.m_21223_();

        assertTrue(shortRun >= AegisConfig.taranMinDamage() && shortRun < AegisConfig.taranMaxDamage() - 5, "short run " + shortRun);
        assertEquals(AegisConfig.taranMaxDamage(), longRun, 0.01, "full power past the full-power distance");
    }

    @Test
    void refusalsWallsMissesAndTheBracedDefence() {
        // Three refusals in order: only a helmet worn, the full set but lifted to y 3, and a
        // shield held in use; each adds exactly one message.
        Game game = reset();
        TestGame.run("equip taranarmor:taran_helmet", "tick 6");
        charge();
        TestGame.run(SET);
        game.player.setPos(0.5, 3.0, 0.5);
        TestGame.run("tick 6");
        charge();
        TestGame.run("tick 20", "give minecraft:shield", "press use", "tick 6");
        charge();
        assertEquals(List.of("[action bar] Wear the full Taran set", "[action bar] Stand on the ground to charge",
                "[action bar] Empty your hands to charge"), game.player.messages);
        TestGame.run("release use", "tick", "give minecraft:air");

        // Braced in the windup: damage is cut and knockback cancelled.
        float idleLoss = game.player.m_21223_();
        game.player.m_6469_(game.player.m_269291_().m_268989_(), 4.0F);
        idleLoss -= game.player.m_21223_();
        game.player.setHealth(20.0F);
        game.player.f_19802_ = 0;
        // A two-block stone wall at z 4, at feet and head height, stands in the dash's path.
        TestGame.run("setblock 0 0 4 stone", "setblock 0 1 4 stone", "tick 6");
        charge();
        game.player.m_6469_(game.player.m_269291_().m_268989_(), 4.0F);
        // Hit during the windup: the loss is idleLoss scaled by the configured windup multiplier.
        assertEquals(idleLoss * AegisConfig.taranWindupDamageMultiplier(), 20.0F - game.player.m_21223_(), 0.01F);
        game.player.m_147240_(1.0, 0.0, -1.0);
        assertEquals(0.0, game.player.getDeltaMovement().z, 1e-9, "no knockback while braced");

        // A wall ends the dash as blocked; the cooldown refuses the next charge.
        TestGame.run("tick 14");
        assertEquals(TaranCharge.BLOCKED, TaranCharge.outcome(game.player));
        game.player.messages.clear();
        TestGame.run("tick 12");
        charge();
        assertTrue(game.player.messages.get(0).startsWith("[action bar] Charge cooldown: "), game.player.messages::toString);

        // Open ground: the dash runs out as a miss.
        game.player.getPersistentData().m_128473_("taranarmor.next_use");
        // look 180 turns the player to face -Z, away from the wall at z 4.
        TestGame.run("look 180 0", "tick 6");
        charge();
        // With nothing ahead, the dash ends by itself within 23 ticks and is scored a MISS.
        TestGame.run("tick 23");
        assertEquals(TaranCharge.MISS, TaranCharge.outcome(game.player));
    }
}
