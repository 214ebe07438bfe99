/*
 * Exercises the hammer_armor set's summoned hammer. Activation sends the hammer in flight until it
 * reaches HOLD. Attack slams, use raises a ridge with its own cooldown, and a second activation
 * recalls the hammer and frees the hands. Other tests check the drawn hammer, HUD and sounds,
 * refused and dropped input, and the flight's clearance check. State comes from HammerSummon,
 * payloads from NetworkRegistry.SENT and advancements from aegis/monolith.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.mivaren.MivaRen;
import dev.mivaren.TestGame;
import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class HammerTest {
    private static List<String> sentSince(int from) {
        return NetworkRegistry.SENT.subList(from, NetworkRegistry.SENT.size()).stream()
                .map(m -> m.message().toString()).toList();
    }

    /**
     * Returns m_8193_ of the player's progress for the advancement at "aegis/monolith/" plus the
     * given name.
     */
    private static boolean done(Game game, String name) {
        var advancement = game.server.m_129889_().m_136041_(MivaRen.id("aegis/monolith/" + name));
        return game.player.m_8960_().m_135996_(advancement).m_8193_();
    }

    @Test
    void summonSlamRidgeAndRecall() {
        Game game = TestGame.reset();
        // Fifty ticks give the summon time to reach HOLD.
        TestGame.run("equip hammer_armor", "summon zombie 0 0 3", "press activate", "tick", "release activate", "tick 50");
        assertEquals(HammerSummon.HOLD, HammerSummon.snapshot(game.player).phase());
        assertTrue(done(game, "deployment"));

        LivingEntity zombie = game.level.entities.stream().filter(e -> e != game.player)
                .map(LivingEntity.class::cast).findFirst().orElseThrow();
        int sent = NetworkRegistry.SENT.size();
        TestGame.run("press attack", "tick", "release attack", "tick 12");
        // The slam must both hurt the zombie and push it along +z.
        assertTrue(zombie.m_21223_() < 20.0F && zombie.getDeltaMovement().z > 0.0, () -> "zombie " + zombie.m_21223_());
        List<String> slam = sentSince(sent);
        assertTrue(slam.stream().anyMatch(m -> m.contains("HammerAttackPayload")));
        assertTrue(slam.stream().anyMatch(m -> m.contains("HammerFeedbackPayload") && m.contains("kind=1")), () -> "" + slam);
        assertTrue(done(game, "strike"));

        // A second zombie at 0 0 5 gives the ridge a target; 12 ticks let the slam finish before
        // SENT is sampled.
        TestGame.run("summon zombie 0 0 5", "tick 12");
        sent = NetworkRegistry.SENT.size();
        TestGame.run("press use", "tick", "release use", "tick 40");
        List<String> ridge = sentSince(sent);
        // The ridge must send more than five surface payloads within 40 ticks.
        assertTrue(ridge.stream().filter(m -> m.contains("HammerSurfacePayload")).count() > 5, () -> "" + ridge);
        assertTrue(HammerSummon.ridgeCooldown(game.player) > 0);
        assertTrue(done(game, "ridge"));

        // Activating while in HOLD recalls the hammer; 10 ticks later it no longer owns the hands.
        TestGame.run("press activate", "tick", "release activate", "tick 10");
        assertFalse(HammerSummon.ownsHands(game.player));
    }

    @Test
    void displayShowsTheFlightTheHudAndImpactSounds() {
        Game game = TestGame.reset();
        // Ten ticks in, the hammer is still being summoned, so the manifestation, the display
        // model and the "Summoning" HUD text must appear.
        TestGame.run("equip hammer_armor", "summon zombie 0 0 3", "press activate", "tick", "release activate", "tick 10");
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        var drawn = game.frame();
        assertTrue(drawn.getOrDefault("hammer_manifestation", 0) > 0, () -> "" + drawn);
        assertTrue(drawn.keySet().stream().anyMatch(k -> k.contains("hammer_display")), () -> "" + drawn);
        assertTrue(drawn.keySet().stream().anyMatch(k -> k.contains("hammer_armor_full")), () -> "" + drawn);
        assertTrue(game.hud().ops.stream().anyMatch(op -> op.text().equals("Summoning")));

        // Held: the hammer in the hands in third person (HammerHeldLayer) and the first-person rig, the hands alone.
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        TestGame.run("tick 40");
        DrawRecord.clear();
        // Rendering the player alone gives the third-person pass with the hammer in hand; the
        // first-person frame after it draws the hands rig, and both must use the grip texture.
        game.minecraft.entityRenderDispatcher.render(game.localPlayer, 0, 0, 0, 0, 0, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0);
        String grip = "armor_cutout_no_cull[mivaren:textures/models/armor/hammer_grip.png]";
        int thirdPerson = DrawRecord.snapshot().getOrDefault(grip, 0);
        int withHands = game.frame().getOrDefault(grip, 0);
        assertTrue(thirdPerson > 0 && withHands > 0, () -> thirdPerson + " / " + withHands);

        // Sound baseline, so only the slam's swing and hit sounds are checked.
        int played = game.minecraft.m_91106_().played.size();
        TestGame.run("press attack", "tick", "release attack", "tick 12");
        List<String> sounds = game.minecraft.m_91106_().played.subList(played, game.minecraft.m_91106_().played.size());
        assertTrue(sounds.stream().anyMatch(s -> s.startsWith("mivaren:hammer_swing")), () -> "" + sounds);
        assertTrue(sounds.stream().anyMatch(s -> s.startsWith("mivaren:hammer_hit")), () -> "" + sounds);
    }

    @Test
    void refusalsBufferAndRidgeCooldown() {
        Game game = TestGame.reset();
        // Three pieces: no summon.
        TestGame.run("equip hammer_armor_helmet hammer_armor_chestplate hammer_armor_leggings", "press activate", "tick", "release activate");
        assertFalse(HammerSummon.ownsHands(game.player));

        // A slam pressed early in the summon is dropped, not buffered.
        TestGame.run("equip hammer_armor_boots", "press activate", "tick", "release activate", "tick 10",
                "press attack", "tick", "release attack", "tick 40");
        assertEquals(HammerSummon.HOLD, HammerSummon.snapshot(game.player).phase());

        // After a ridge, a second ridge is refused while its cooldown runs; a slam is still accepted.
        TestGame.run("press use", "tick", "release use");
        assertEquals(HammerSummon.RIDGE, HammerSummon.snapshot(game.player).phase());
        TestGame.run("tick 40");
        // The ridge ended within 40 ticks, but its cooldown still runs, so the next use leaves
        // HOLD unchanged while attack switches straight to SLAM.
        assertTrue(HammerSummon.ridgeCooldown(game.player) > 0);
        TestGame.run("press use", "tick", "release use");
        assertEquals(HammerSummon.HOLD, HammerSummon.snapshot(game.player).phase());
        TestGame.run("press attack", "tick", "release attack");
        assertEquals(HammerSummon.SLAM, HammerSummon.snapshot(game.player).phase());
    }

    @Test
    void theFlightIsClearanceChecked() {
        Game game = TestGame.reset();
        // Nine blocks form a 3×3 wall, x -2 to 0 and y 0 to 2, at z 6.
        String[] wall = {"-2 0 6", "-1 0 6", "0 0 6", "-2 1 6", "-1 1 6", "0 1 6", "-2 2 6", "-1 2 6", "0 2 6"};
        try {
            TestGame.run("equip hammer_armor");
            for (String at : wall) TestGame.run("setblock " + at + " stone");
            TestGame.run("press activate", "tick", "release activate", "tick");
            float space = HammerSummon.snapshot(game.player).space();
            // With the wall up, the measured space lies strictly between 0 and 1.
            assertTrue(space > 0.0F && space < 1.0F, () -> "space " + space);
            TestGame.run("press activate", "tick", "release activate", "tick 12");

            // The same wall raised while the hammer is in the air turns the summon into a recall.
            for (String at : wall) TestGame.run("setblock " + at + " air");
            // Without the wall the next summon measures the full 1.0; rebuilding it mid-flight
            // turns the phase into RECALL within 8 ticks.
            TestGame.run("press activate", "tick", "release activate", "tick 15");
            assertEquals(1.0F, HammerSummon.snapshot(game.player).space());
            for (String at : wall) TestGame.run("setblock " + at + " stone");
            TestGame.run("tick 8");
            assertEquals(HammerSummon.RECALL, HammerSummon.snapshot(game.player).phase());
        } finally {
            // Clears the wall even when an assertion fails, so it never stays in the level.
            for (String at : wall) TestGame.run("setblock " + at + " air");
        }
    }
}
