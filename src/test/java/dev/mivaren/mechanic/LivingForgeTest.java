/*
 * Exercises the living forge set: charging the forge by taking hits, spending it on ten empowered
 * melee hits that end in a finisher wave, the cooldown and armor penalty that follow, the HUD and
 * glow layer, vent spark placement, and the action-bar refusals. chargeByHits builds the charge by
 * letting a summoned husk strike the player, then restores the player to a known spot. hit() moves
 * a mob in front of the player and swings at it. LivingForgeSet's static accessors read the forge
 * state off the player, so tests check that state alongside HUD text, sounds and entities.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.mivaren.TestGame;
import dev.mivaren.entity.ForgeVisualEntity;
import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import standin.Game;

class LivingForgeTest {
    private static List<Zombie> zombies(Game game) {
        return game.level.entities.stream().filter(Zombie.class::isInstance).map(Zombie.class::cast).toList();
    }

    private static String lastMessage(Game game) {
        // Returns the newest message and throws if the player has received none.
        return game.player.messages.get(game.player.messages.size() - 1);
    }

    /** A husk behind the player hits it until the forge is full (the stand-in's mobs have no AI of their own). */
    private static int chargeByHits(Game game) {
        TestGame.run("summon husk 0 0 -1");
        // A husk counts as a Zombie in the game, so the filter picks it up, and being summoned
        // last it is the final entry.
        Zombie husk = zombies(game).get(zombies(game).size() - 1);
        int hits = 0;
        // The cap of 20 hits stops the loop if the forge never fills, and the later charge
        // assertion then fails instead.
        while (hits < 20 && LivingForgeSet.charge(game.player) < 100) {
            // Placed one block behind the player's current z on every round, so it stays in reach
            // wherever the player has moved.
            husk.setPos(0.5D, 0.0D, game.player.m_20189_() - 1.0D);
            husk.doHurtTarget(game.player);
            hits++;
            // Spaces the strikes apart so each one lands as a new hit.
            TestGame.run("tick 11");
        }
        // Removing the husk and resetting health, position and motion gives later hits and frames
        // a known starting point.
        husk.discard();
        game.player.m_21153_(20.0F);
        game.player.setPos(0.5D, 0.0D, 0.5D);
        game.player.setDeltaMovement(Vec3.f_82478_);
        TestGame.run("tick");
        return hits;
    }

    /** The player steps up to the mob ahead and hits it. */
    private static void hit(Zombie target) {
        // Puts the target two blocks ahead, then swings; the 12-tick wait spaces consecutive
        // swings.
        target.setPos(0.5D, 0.0D, 2.5D);
        TestGame.run("press attack", "release attack", "tick 12");
    }

    @Test
    void tenEmpoweredHitsEndInTheFinisherWave() {
        Game game = TestGame.reset();
        TestGame.run("equip living_forge", "summon zombie 0 0 2", "summon zombie 1 0 3", "summon zombie -1 0 3");
        // Reads the armor before charging so it can be compared with the recovery penalty at the
        // end.
        int armor = game.player.m_21230_();
        chargeByHits(game);
        assertEquals(100, LivingForgeSet.charge(game.player));
        assertTrue(game.level.sounds.stream().anyMatch(s -> s.startsWith("mivaren:forge_ready")));

        TestGame.run("press activate", "release activate", "tick");
        // Activation turns the full charge into 10 empowered hits and applies the stat changes:
        // 0.25 knockback resistance and 4.0 × 1.2 = 4.8 attack speed.
        assertEquals(10, LivingForgeSet.empoweredHits(game.player));
        assertEquals(0.25D, game.player.m_21133_(Attributes.f_22278_), 1.0E-6, "knockback resistance");
        assertEquals(4.0D * 1.2D, game.player.m_21133_(Attributes.f_22283_), 1.0E-6, "attack speed");

        List<Zombie> zombies = zombies(game);
        Zombie first = zombies.get(0);
        float before = first.m_21223_();
        hit(first);
        // The first hit takes exactly 1.3, i.e. a base of 1 multiplied by 1.3.
        assertEquals(before - 1.3F, first.m_21223_(), 1.0E-4, "hit 1 is multiplied by 1.3");
        // Hits 2 to 10 use up the rest of the empowered hits, and the tenth ends in the finisher.
        for (int i = 2; i <= 10; i++) hit(first);

        assertEquals(0, LivingForgeSet.empoweredHits(game.player));
        assertTrue(LivingForgeSet.isCooling(game.player));
        // The side zombies were never struck directly; going from 20 to 8 shows the wave dealt 12
        // to each.
        assertEquals(8.0F, zombies.get(1).m_21223_(), 1.0E-4, "the wave hits the mob beside for 12");
        assertEquals(8.0F, zombies.get(2).m_21223_(), 1.0E-4);
        // The finisher leaves exactly two ForgeVisualEntity instances in the level.
        assertEquals(2, game.level.entities.stream().filter(ForgeVisualEntity.class::isInstance).count());
        assertTrue(game.level.sounds.stream().anyMatch(s -> s.startsWith("mivaren:forge_finisher")));
        // Armor stays 6 below the value read before charging while the forge recovers.
        assertEquals(armor - 6, game.player.m_21230_(), "recovery armor penalty");
    }

    @Test
    void heatDrawsOnArmorHudAndVentsAndTheWaveEntityRenders() {
        Game game = TestGame.reset();
        TestGame.run("equip living_forge", "tick");
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        Map<String, Integer> cold = game.frame();
        // getOrDefault treats a missing key as 0 draws, so the assertion fails cleanly instead of
        // throwing.
        assertTrue(cold.getOrDefault("armor_cutout_no_cull[mivaren:textures/models/armor/living_forge_layer_1.png]", 0) > 0, "" + cold);
        // The idle HUD shows the set name at an exact position and colour.
        assertTrue(game.hud().ops.stream().anyMatch(op -> op.toString().equals("string \"Living Forge Set\" at 163,147 colour FFB7BABC")));

        chargeByHits(game);
        TestGame.run("press activate", "release activate", "tick");
        List<String> hud = game.hud().ops.stream().map(Object::toString).toList();
        assertTrue(hud.stream().anyMatch(s -> s.contains("\"Hits 10/10\"")), "" + hud);
        assertTrue(hud.stream().anyMatch(s -> s.contains("\"Forge empowered\"")), "" + hud);
        Map<String, Integer> hot = game.frame();
        assertTrue(hot.keySet().stream().anyMatch(k -> k.contains("living_forge_emissive")), "glow layer: " + hot);

        TestGame.run("summon zombie 0 0 2", "summon zombie 1 0 3");
        Zombie first = zombies(game).get(0);
        for (int i = 1; i <= 10; i++) hit(first);
        // reduce((a, b) -> b) keeps the last wave entity in the list.
        ForgeVisualEntity wave = (ForgeVisualEntity) game.level.entities.stream()
                .filter(ForgeVisualEntity.class::isInstance).reduce((a, b) -> b).orElseThrow();
        // Clearing DrawRecord first means the snapshot counts only what rendering this one entity
        // drew.
        DrawRecord.clear();
        game.minecraft.entityRenderDispatcher.render(wave, 0, 0, 0, 0.0F, 1.0F, new PoseStack(),
                new MultiBufferSource.BufferSource(), 0xF000F0);
        assertTrue(DrawRecord.snapshot().values().stream().mapToInt(Integer::intValue).sum() > 0, "ForgeVisualRenderer drew nothing");
        assertTrue(game.hud().ops.stream().anyMatch(op -> op.toString().contains("\"Armor cracked -6\"")));
    }

    @Test
    void ventSparksLeaveTheBackVentsWhicheverWayThePlayerFaces() {
        Game game = TestGame.reset();
        TestGame.run("equip living_forge", "tick");
        chargeByHits(game);
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        for (int yaw : new int[] {0, 90}) {
            TestGame.run("look " + yaw + " 0", "tick 20"); // the body turns after the head
            int particles = game.minecraft.f_91061_.created.size();
            // The vents sit where the last frame drew the armor, so frames and ticks alternate as in the game.
            for (int i = 0; i < 6; i++) TestGame.run("frame", "tick");
            // Each spark as how far it is behind the player and to the side, from its "type x y z" line.
            double backX = Math.sin(Math.toRadians(yaw)), backZ = -Math.cos(Math.toRadians(yaw));
            // Each line splits as type x y z. The x and z offsets from the player are projected
            // onto the back vector (sin yaw, -cos yaw) for distance behind, and onto its
            // perpendicular for the side. At yaw 0 the back vector is (0, -1), so behind = -dz and
            // side = -dx; at yaw 90 it is (1, 0), so behind = dx and side = -dz.
            List<double[]> sparks = game.minecraft.f_91061_.created.subList(particles, game.minecraft.f_91061_.created.size()).stream()
                    .filter(p -> p.startsWith("mivaren:forge_spark")).map(p -> p.split(" ")).map(at -> new double[] {
                            (Double.parseDouble(at[1]) - game.player.getX()) * backX + (Double.parseDouble(at[3]) - game.player.getZ()) * backZ,
                            (Double.parseDouble(at[1]) - game.player.getX()) * backZ - (Double.parseDouble(at[3]) - game.player.getZ()) * backX})
                    .toList();
            // The back vents: 4.46 model pixels behind the body and 2.65 to either side.
            for (int side : new int[] {-1, 1}) {
                // In blocks the targets are 4.46/16 ≈ 0.279 behind and 2.65/16 ≈ 0.166 to each
                // side, each within 0.03.
                assertTrue(sparks.stream().anyMatch(s -> Math.abs(s[0] - 4.46 / 16) < 0.03 && Math.abs(s[1] - side * 2.65 / 16) < 0.03),
                        () -> "yaw " + yaw + ": " + sparks.stream().map(Arrays::toString).toList());
            }
        }
    }

    @Test
    void pressesWithoutChargeWhileHoldingHitsOrCoolingOnlyMessage() {
        Game game = TestGame.reset();
        TestGame.run("equip living_forge", "press activate", "release activate", "tick");
        // With no charge the press only sends the message and grants no hits.
        assertEquals("[action bar] Forge not charged: 0%", lastMessage(game));
        assertEquals(0, LivingForgeSet.empoweredHits(game.player));

        chargeByHits(game);
        TestGame.run("press activate", "release activate", "tick", "summon zombie 0 0 2");
        hit(zombies(game).get(0));
        TestGame.run("press activate", "release activate", "tick");
        // After one empowered hit, another press reports the 9 hits left instead of activating
        // again.
        assertEquals("[action bar] Empowered hits left: 9", lastMessage(game));

        // Waiting out the full active duration ends the window with hits unused and starts the
        // cooldown.
        TestGame.run("tick " + LivingForgeSet.activeDurationTicks());
        assertEquals(0, LivingForgeSet.empoweredHits(game.player), "the window times out");
        assertTrue(LivingForgeSet.isCooling(game.player));
        TestGame.run("press activate", "release activate", "tick");
        assertTrue(lastMessage(game).startsWith("[action bar] Forge cooling:"), lastMessage(game));
        game.player.m_21153_(10.0F);
        zombies(game).get(0).doHurtTarget(game.player);
        // With the forge cooling, taking a zombie's hit leaves the charge at 0.
        assertEquals(0, LivingForgeSet.charge(game.player), "no charge while cooling");
    }
}
