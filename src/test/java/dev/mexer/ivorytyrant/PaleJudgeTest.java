/*
 * Tests for the Ivory Tyrant set's beam ability, run by console lines in the shared test game.
 * Each test starts with `fresh()`, which resets the game, clears the stored beam energy and posts
 * a login so the tank starts full. The tests then read back the mob's health, the stored energy,
 * the movement attribute, sounds, sent network messages, rendered layers and the HUD. The cases
 * covered are one pulse, the stages of focus, the set and energy rules with the recharge, and the
 * sprint lock.
 */
package dev.mexer.ivorytyrant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaren.TestGame;

import java.util.List;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class PaleJudgeTest {
    /** A fresh start with a full energy tank (the tank is kept in the player's saved data across logins). */
    private static int soundsBefore;

    /**
     * Marks where the level's sound list stands, so `heard` only looks at sounds played after this
     * point.
     */
    private static Game fresh() {
        Game game = TestGame.reset();
        soundsBefore = game.level.sounds.size();
        // The stored energy is removed before the login is posted, so the login handler starts a
        // new tank; later checks count down from 6000.
        game.player.getPersistentData().m_128473_("mivaren.laser_energy");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player));
        return game;
    }

    private static LivingEntity mob(Game game) {
        // Takes the first living entity other than the player, and throws if none was summoned.
        return (LivingEntity) game.level.entities.stream().filter(e -> e != game.player && e instanceof LivingEntity).findFirst().orElseThrow();
    }

    private static List<String> sentSince(int from) {
        // Everything sent from index `from` on, delivered or not, turned into text for substring
        // checks.
        return NetworkRegistry.SENT.subList(from, NetworkRegistry.SENT.size()).stream().map(Object::toString).toList();
    }

    /** Whether the level played the sound since this test's start. */
    private static boolean heard(Game game, String sound) {
        // Relies on `soundsBefore` having been set by `fresh()` in the same test.
        return game.level.sounds.subList(soundsBefore, game.level.sounds.size()).stream().anyMatch(s -> s.toString().contains(sound));
    }

    private static int energy(Game game) {
        // Reads the energy as a whole number from the player's saved data.
        return game.player.getPersistentData().m_128451_("mivaren.laser_energy");
    }

    @Test
    void holdingTheKeyBurnsTheMobAheadAndConfirmsTheHit() {
        Game game = fresh();
        int sent = NetworkRegistry.SENT.size();
        // The press reaches the server one tick late, so 11 ticks give 10 firing ticks.
        TestGame.run("equip tyrant", "summon zombie 0 0 4", "press activate", "tick 11");

        // The zombie's 20 health minus one pulse of 12 leaves 8.
        assertEquals(8.0F, mob(game).getHealth(), "one 12-point pulse");
        // 10 firing ticks at 20 each drain 200, so 6000 becomes 5800.
        assertEquals(6000 - 10 * 20, energy(game), "drained from the tick after the press reached the server");
        // The player's base 0.1 cut by 60% gives 0.1 × 0.4 = 0.04.
        assertEquals(0.04, game.player.m_21051_(Attributes.f_22279_).m_22135_(), 1.0E-6, "slowed by 60%");
        assertTrue(heard(game, "judge_beam_start"));
        // The hit confirmation counts only if it is the first focus stage.
        assertTrue(sentSince(sent).stream().anyMatch(m -> m.contains("BeamImpact") && m.contains("stage=1")), () -> "sent " + sentSince(sent));
        assertTrue(game.player.m_8960_().awarded.contains("mivaren:aegis/judge/beam / performed (done)"));

        TestGame.run("release activate", "tick");
        // One tick after release the attribute is back to the unmodified 0.1.
        assertEquals(0.1, game.player.m_21051_(Attributes.f_22279_).m_22135_(), 1.0E-6);
        assertTrue(heard(game, "judge_beam_end"));
    }

    @Test
    void theBeamGlowsRendersItsImpactAndFillsTheJudgePanel() {
        Game game = fresh();
        int sent = NetworkRegistry.SENT.size();
        int played = game.minecraft.m_91106_().played.size();
        TestGame.run("equip tyrant", "summon zombie 0 0 4", "press activate");
        // Ticks at most 12 times, and stops as soon as a BeamImpact message has gone out, so the
        // frame below shows a hit.
        for (int i = 0; i < 12 && sentSince(sent).stream().noneMatch(m -> m.contains("BeamImpact")); i++) TestGame.run("tick");

        // The glow count of 48 is only reached with the body drawn.
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        Map<String, Integer> body = game.frame();
        assertEquals(48, body.get("eyes[mivaren:dynamic/ivory_tyrant_eyes,no_outline]"), () -> "drew " + body);
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        Map<String, Integer> drawn = game.frame();
        // In first person the beam shows only its impact square where the look meets the mob, plus its steady heat mark
        // there and the server's hit pulse.
        assertEquals(4, drawn.get("entity_translucent_emissive[mivaren:dynamic/ivory_tyrant_laser,no_outline]"), () -> "drew " + drawn);
        // The cutout layer draws the same 4 as the emissive one.
        assertEquals(4, drawn.get("entity_cutout_no_cull[mivaren:dynamic/ivory_tyrant_laser,no_outline]"));
        // Each sum pairs the steady heat mark with the hit pulse; for example, 8 emissive vertices
        // for each.
        assertEquals(8 + 8, drawn.get("entity_translucent_emissive[mivaren:dynamic/judge_contact,no_outline]"));
        assertEquals(4 + 4, drawn.get("entity_cutout_no_cull[mivaren:dynamic/judge_contact,no_outline]"));
        // Only client sounds played since this test's start count.
        List<String> sounds = game.minecraft.m_91106_().played.subList(played, game.minecraft.m_91106_().played.size());
        assertTrue(sounds.stream().anyMatch(s -> s.contains("judge_beam_hit")), () -> "sounds " + sounds);
        List<String> playing = game.minecraft.m_91106_().active.stream().map(String::valueOf).toList();
        // A volume of 0.12 shows the loop has already faded in, not just started.
        assertTrue(playing.stream().anyMatch(s -> s.startsWith("mivaren:judge_beam_loop") && s.contains("vol 0.12") && s.endsWith("looping")),
                () -> "the loop faded in: " + playing);
        assertTrue(playing.stream().anyMatch(s -> s.startsWith("mivaren:judge_beam_focus") && s.endsWith("looping")));

        List<String> hud = game.hud().ops.stream().map(GuiGraphics.Op::toString).toList();
        // Exact text, position and colour of the panel title.
        assertTrue(hud.contains("string \"Pale Judge Set\" at 163,147 colour FFB7BABC"), () -> "hud " + hud);
        assertTrue(hud.stream().anyMatch(op -> op.startsWith("string \"24 damage/s\"")));
        assertTrue(hud.stream().anyMatch(op -> op.startsWith("string \"Focus 1\"")));
        // Counts fills in either reticle colour: 8 bracket fills plus one dot for focus 1.
        assertEquals(9, hud.stream().filter(op -> op.startsWith("fill") && (op.endsWith("colour EFFF5147") || op.endsWith("colour D8D82B24"))).count(),
                () -> "reticle: 8 brackets and 1 lit focus dot, " + hud);
    }

    @Test
    void focusGrowsThroughItsStagesOnOneTarget() {
        Game game = fresh();
        // An iron golem's 100 health survives 70 ticks of pulses, so every stage shows up.
        TestGame.run("equip tyrant", "summon iron_golem 0 0 6", "press activate");
        LivingEntity golem = mob(game);
        // Pulses every 10 ticks: 12 below 20 focus ticks, 14 from 20, and the boss maximum 15 at 60 (100 health counts as a boss).
        float before = golem.getHealth();
        StringBuilder pulses = new StringBuilder();
        for (int i = 0; i < 70; i++) {
            TestGame.run("tick");
            // Records a pulse only on ticks where health changed, rounded to whole damage.
            if (golem.getHealth() != before) pulses.append(' ').append(Math.round(before - golem.getHealth()));
            before = golem.getHealth();
        }
        // At least one pulse of each size, in the order 12 then 14 then 15 with no going back.
        assertTrue(pulses.toString().matches("( 12)+( 14)+( 15)+"), () -> "pulses" + pulses);
        assertTrue(game.player.m_8960_().awarded.contains("mivaren:aegis/judge/sentence / performed (done)"));
    }

    @Test
    void theBeamNeedsTheFullSetAndEnergyAndRechargesAfterADelay() {
        Game game = fresh();
        // Three pieces without boots: the press is refused and the beam never starts.
        TestGame.run("equip tyrant_helmet tyrant_chestplate tyrant_leggings", "press activate", "tick 5");
        assertFalse(IvoryAbilities.isBeamActive(game.player));
        assertEquals(List.of("[action bar] Wear the full set to use this ability"), game.player.messages);

        // A full tank of 6000 at 20 a tick lasts 300 ticks, and one more tick covers the press
        // reaching the server.
        TestGame.run("release activate", "equip tyrant_boots", "tick", "press activate", "tick 301");
        assertEquals(0, energy(game));
        assertFalse(IvoryAbilities.isBeamActive(game.player), "an empty tank ends the beam");
        // A fresh press on an empty tank gets the refusal message instead of a beam.
        TestGame.run("release activate", "tick", "press activate", "tick");
        assertEquals("[action bar] Beam energy empty", game.player.messages.get(game.player.messages.size() - 1));
        assertFalse(IvoryAbilities.isBeamActive(game.player));

        // 40 idle ticks before refilling starts, then 20 every 3 ticks.
        TestGame.run("release activate", "tick 38");
        // 38 idle ticks are still inside the 40-tick delay.
        assertEquals(0, energy(game));
        TestGame.run("tick 30");
        // After 30 more ticks, ten refills of 20 have landed, giving 200.
        assertEquals(200, energy(game));
    }

    @Test
    void theWearerCannotSprintWhileFiring() {
        Game game = fresh();
        TestGame.run("equip tyrant", "press activate", "tick");
        // The same sprint request is refused while firing and kept after release.
        game.player.m_6858_(true);
        assertFalse(game.player.m_20142_());
        TestGame.run("release activate", "tick");
        game.player.m_6858_(true);
        assertTrue(game.player.m_20142_());
        game.player.m_6858_(false);
    }
}
