/*
 * Drives the juggernaut set through scripted game commands and checks its deployed minigun end to
 * end. The tests cover the deployment and firing movement limits, the spin-up delay, the shot
 * cadence and damage, the payloads it sends, the shoulder camera and combat HUD, overheating and
 * cooling, the redeploy cooldown and bracing. Each test starts from TestGame.reset() and advances
 * time with "tick N" commands, so every asserted number depends on how many ticks each phase is
 * given. NetworkRegistry.SENT is read as an append-only log: a test saves its size first and
 * counts only the messages sent after that mark.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import dev.mivaren.TestGame;
import net.minecraft.client.CameraType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class JuggernautTest {

    // The deployed minigun aims through the shoulder camera (1.28 to the right, 3.15 back), whose crosshair converges
    // on the look ray 48 blocks out: 5 blocks ahead it sits about a block to the right, where the mob stands.
    private static Zombie target(Game game) {
        TestGame.run("summon zombie -1 0 5");
        Zombie zombie = game.level.entities.stream().filter(Zombie.class::isInstance).map(Zombie.class::cast).findFirst().orElseThrow();
        // Both calls set a value of 1000, so the zombie starts at the 1000 health the later
        // assertions expect and survives long bursts at 3 per shot.
        zombie.m_21051_(Attributes.f_22276_).setBaseValue(1000.0D);
        zombie.m_21153_(1000.0F);
        return zombie;
    }


    private static List<String> hud(Game game) {
        // Turns each op that game.hud() returns into its string form, such as string "Firing" at
        // 195,194 colour FF8AAF85, so tests can match ops by prefix, suffix or whole text.
        return game.hud().ops.stream().map(Object::toString).toList();
    }

    @Test
    void deployedMinigunSpinsUpAndHitsTheMobOnItsCadence() {
        Game game = TestGame.reset();
        TestGame.run("equip juggernaut");
        Zombie zombie = target(game);
        // Marks the end of the send log before deploying, so TestGame.sent only sees payloads from
        // this test.
        int sent = NetworkRegistry.SENT.size();
        // A tap of activate and 30 ticks let the deployment finish; the state payload checked
        // later carries deployment=1.0.
        TestGame.run("press activate", "release activate", "tick 30");
        assertEquals(0.075D, game.player.m_21133_(Attributes.f_22279_), 1.0E-6D, "deployed movement limit");
        assertEquals(0.65D, game.player.m_21133_(Attributes.f_22278_), 1.0E-6D);

        TestGame.run("press attack", "tick 60");
        // After 60 ticks with attack held, no shot has landed yet, so the zombie is still at
        // exactly 1000.
        assertEquals(1000.0F, zombie.getHealth(), "still spinning up");
        TestGame.run("tick 20");
        // The movement value differs from the deployed 0.075 only once the gun is actually firing.
        assertEquals(0.062D, game.player.m_21133_(Attributes.f_22279_), 1.0E-6D, "firing movement limit");
        TestGame.run("release attack", "tick");
        assertFalse(TestGame.sent(sent, "JuggernautFireInputPayload[firing=true").isEmpty());
        // The 20 ticks after spin-up give about 10 hits at one shot every 2 ticks; the 9 to 11
        // window absorbs where the first shot falls.
        int shots = TestGame.sent(sent, "JuggernautHitConfirmPayload[killed=false]").size();
        assertTrue(shots >= 9 && shots <= 11, "one shot every 2 ticks: " + shots);
        // Each confirmed hit removes 3, e.g. 10 shots leave 970, within 0.01.
        assertEquals(1000.0F - 3.0F * shots, zombie.getHealth(), 0.01F);
        // Zero horizontal motion and a zero f_19802_ show that each hit leaves the mob still and
        // ready for the next shot 2 ticks later, as the assertion messages state.
        assertEquals(0.0D, zombie.getDeltaMovement().horizontalDistance(), 1.0E-9D, "knockback cancelled");
        assertEquals(0, zombie.f_19802_, "invulnerability zeroed");
        assertFalse(TestGame.sent(sent, "JuggernautStatePayload[entityId=" + game.player.getId() + ", active=true, deployment=1.0").isEmpty());
        assertTrue(game.level.particles.stream().anyMatch(p -> p.startsWith("mivaren:juggernaut_tracer")));
    }

    @Test
    void armorShoulderCameraCombatHudVignetteHitMarkerAndShotParticles() {
        Game game = TestGame.reset();
        TestGame.run("equip juggernaut", "tick");
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        // The map counts draws by render type and texture; the key names the armor texture that
        // must have been drawn.
        Map<String, Integer> drawn = game.frame();
        assertTrue(drawn.containsKey("armor_cutout_no_cull[mivaren:textures/models/armor/juggernaut_layer_1.png]"), "" + drawn);
        assertTrue(drawn.containsKey("entity_translucent_emissive[mivaren:textures/models/armor/juggernaut_emissive.png]"), "glow: " + drawn);
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        target(game);
        // The finally block stops firing, stows the gun and waits 40 ticks even when an assertion
        // fails.
        try {
            TestGame.run("press activate", "release activate", "tick 30");
            assertEquals(CameraType.THIRD_PERSON_BACK, game.minecraft.f_91066_.m_92176_(), "the shoulder camera takes over");
            assertTrue(hud(game).stream().anyMatch(s -> s.startsWith("string \"Standby\"")));
            // Sizes are saved so that only the particles and sounds created during the burst are
            // checked.
            int particles = game.minecraft.f_91061_.created.size();
            int sounds = game.minecraft.m_91106_().played.size();
            TestGame.run("press attack", "tick 70");
            List<String> hud = hud(game);
            // After 70 ticks held, the state label reads Firing at an exact position and colour.
            assertTrue(hud.contains("string \"Firing\" at 195,194 colour FF8AAF85"), "" + hud);
            assertTrue(hud.stream().anyMatch(s -> s.startsWith("fill 0,0..427,1 ")), "rotor vignette");
            assertTrue(hud.stream().anyMatch(s -> s.endsWith("F2FFF5")), "hit marker");
            List<String> created = game.minecraft.f_91061_.created.subList(particles, game.minecraft.f_91061_.created.size());
            for (String kind : List.of("muzzle_flash", "tracer", "casing", "entity_impact")) {
                assertTrue(created.stream().anyMatch(p -> p.startsWith("mivaren:juggernaut_" + kind)), kind + ": " + created);
            }
            assertTrue(game.minecraft.m_91106_().played.subList(sounds, game.minecraft.m_91106_().played.size()).stream()
                    .anyMatch(s -> s.toString().startsWith("mivaren:juggernaut_fire")), "fire loop");
        } finally {
            TestGame.run("release attack", "press activate", "release activate", "tick 40");
        }
    }

    @Test
    void heatOverheatsAndCoolsStowingStartsTheRedeployCooldownAndBracingCutsFrontalHits() {
        Game game = TestGame.reset();
        TestGame.run("equip juggernaut");
        Zombie zombie = target(game);
        // Puts the zombie just ahead of the player, the spot where the test compares an unbraced
        // hit with a braced one.
        zombie.setPos(0.5, 0.0, 2.5);
        game.player.hurt(game.level.damageSources().mobAttack(zombie), 4.0F);
        // The open loss is the health taken by the unbraced 4-point hit; health and f_19802_ are
        // then reset so the braced hit starts from the same state.
        float open = 20.0F - game.player.getHealth();
        game.player.setHealth(20.0F);
        game.player.f_19802_ = 0;
        // Deploys the gun, then holds use for 20 ticks to brace before the second hit.
        TestGame.run("press activate", "release activate", "tick 30", "press use", "tick 20");
        game.player.hurt(game.level.damageSources().mobAttack(zombie), 4.0F);
        // The braced loss must be under 90% of the open loss, e.g. under 3.6 if the open hit took
        // 4.
        assertTrue(20.0F - game.player.getHealth() < open * 0.9F, "braced: " + game.player.getHealth() + " vs " + open);
        TestGame.run("release use");

        // Moves the zombie back into the line of fire that target() relies on, about 5 blocks out
        // and a block to the right.
        zombie.setPos(-0.5, 0.0, 5.5);
        int sent = NetworkRegistry.SENT.size();
        // Holding fire for 400 ticks is long enough to reach overheat.
        TestGame.run("press attack", "tick 400");
        assertTrue(game.level.sounds.stream().anyMatch(s -> s.startsWith("mivaren:juggernaut_overheat")));
        assertFalse(TestGame.sent(sent, "overheated=true").isEmpty());
        int shots = TestGame.sent(sent, "JuggernautHitConfirmPayload").size();
        TestGame.run("tick 40");
        // With attack still held, 40 more ticks must add no hit confirms while the gun is locked.
        assertEquals(shots, TestGame.sent(sent, "JuggernautHitConfirmPayload").size(), "no shots while overheated");
        assertTrue(hud(game).stream().anyMatch(s -> s.startsWith("string \"Locked ")));
        TestGame.run("release attack", "tick 100");
        // After release and 100 ticks, the heat label must read below 100%.
        assertTrue(hud(game).stream().anyMatch(s -> s.startsWith("string \"Heat ") && !s.contains("Heat 100%")), "cooling");

        TestGame.run("press activate", "release activate", "tick 30");
        assertTrue(game.level.sounds.stream().anyMatch(s -> s.startsWith("mivaren:juggernaut_retract")));
        // Counts the activation requests sent so far; stowing has just started the redeploy
        // cooldown.
        int requests = TestGame.sent(sent, "ActivateGravityPayload").size();
        TestGame.run("press activate", "release activate", "tick 5");
        // A press 5 ticks after stowing sends no new ActivateGravityPayload, so the refusal
        // happens before any request goes out.
        assertEquals(requests, TestGame.sent(sent, "ActivateGravityPayload").size(), "redeploy refused inside the cooldown");
        // The movement value returns to 0.09, above the 0.075 deployed and 0.062 firing limits.
        assertEquals(0.09D, game.player.m_21133_(Attributes.f_22279_), 1.0E-6D, "stowed");
    }
}
