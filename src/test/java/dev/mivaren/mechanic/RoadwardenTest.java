/*
 * Drives the Roadwarden armor set with scripted key presses and ticks, and checks five things: the
 * stance's parry, counter and bash; a shield item raised with the use key; the HUD, shield and
 * camp rendering; the frontal guard with its resolve drain, break and cooldown; and resting. Each
 * test starts from TestGame.reset, runs commands through TestGame.run, and reads the results from
 * the player, the summoned mobs, RoadwardenCombat snapshots, sent network messages, sounds and
 * drawn frames. Counts of messages, sounds and particles are taken before an action, so that only
 * the entries added after it are searched.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import dev.mivaren.TestGame;
import dev.mivaren.config.RoadwardenConfig;
import dev.mivaren.network.RoadwardenStatePayload;
import net.minecraft.client.CameraType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class RoadwardenTest {
    /**
     * Render type key counted in drawn frames. The held shield item and the shield shown by the
     * stance both use it.
     */
    private static final String SHIELD = "entity_cutout_no_cull[mivaren:textures/models/armor/roadwarden_layer_1.png]";

    private static Mob mob(Game game, String summoned) {
        // Takes the entity id from the summon output: the regex keeps the digits between '#' and "
        // at", and (?s) lets the text span several lines. If the output has no such part,
        // replaceAll returns it whole and parseInt throws.
        int id = Integer.parseInt(summoned.replaceAll("(?s).*#(\\d+) at.*", "$1"));
        Mob mob = (Mob) game.level.getEntity(id);
        // With AI off, the mob attacks only when the test calls doHurtTarget, so each hit lands at
        // a chosen moment.
        mob.setNoAi(true);
        return mob;
    }

    private static RoadwardenStatePayload state(Game game) {
        // Built on every call, so each state(game) reads the values of that moment.
        return RoadwardenCombat.snapshot(game.player);
    }

    @Test
    void aParriedHitOpensTheCounterAndUseBashes() {
        Game game = TestGame.reset();
        // Sizes taken first, so the sublists below hold only what this test added.
        int sent = NetworkRegistry.SENT.size(), sounds = game.level.sounds.size();
        Mob zombie = mob(game, TestGame.run("equip roadwarden", "summon zombie 0 0 2"));
        // Nine ticks of holding activate raise the stance, and the check below needs the parry
        // window still open after release.
        TestGame.run("press activate", "tick 9", "release activate");
        assertTrue(state(game).active() && state(game).parry() > 0, state(game)::toString);

        // A hit inside the parry window does not land: doHurtTarget returns false, the player
        // keeps full health and the counter window opens.
        assertFalse(zombie.doHurtTarget(game.player));
        assertEquals(game.player.getMaxHealth(), game.player.getHealth());
        assertTrue(state(game).counter() > 0);
        assertTrue(zombie.m_21023_(MobEffects.f_19597_));
        assertTrue(game.player.m_8960_().awarded.stream().anyMatch(a -> a.contains("aegis/roadwarden/parry")));

        // The attack comes three ticks into the counter window, and ten more ticks let it resolve.
        TestGame.run("tick 3", "press attack", "tick", "release attack", "tick 10");
        // A base hit of 1.0 is scaled by the counter multiplier and then 5 is added. With a
        // multiplier of 2.0, the zombie would lose 2.0 + 5 = 7.
        float counter = 1.0F * RoadwardenConfig.counterMultiplier() + 5.0F;
        assertEquals(zombie.getMaxHealth() - counter, zombie.getHealth(), 1e-4);

        Mob bashed = mob(game, TestGame.run("tick 30", "summon zombie 0 0 2"));
        TestGame.run("press use", "tick", "release use", "tick 8");
        // Resolve starts at 100 and the bash takes exactly its cost; this is compared without
        // tolerance.
        assertEquals(100.0F - RoadwardenCombat.BASH_RESOLVE_COST, state(game).resolve());
        assertEquals(bashed.getMaxHealth() - RoadwardenConfig.bashDamage(), bashed.getHealth(), 1e-4);
        // The bash is reported to clients as an action payload whose counter flag is false.
        assertTrue(NetworkRegistry.SENT.subList(sent, NetworkRegistry.SENT.size()).stream()
                .anyMatch(m -> m.message().toString().contains("RoadwardenActionPayload[counter=false")));
        assertTrue(game.level.sounds.subList(sounds, game.level.sounds.size()).stream().anyMatch(s -> s.contains("mivaren:roadwarden_bash")));
    }

    @Test
    void theShieldRaisedWithTheUseKeyBlocksAFrontalHit() {
        Game game = TestGame.reset();
        Mob zombie = mob(game, TestGame.run("give mivaren:roadwarden_shield", "summon zombie 0 0 2"));
        TestGame.run("press use", "tick 6");
        assertFalse(zombie.doHurtTarget(game.player));
        assertEquals(game.player.getMaxHealth(), game.player.getHealth());
        TestGame.run("release use", "tick");
        assertFalse(game.player.m_6117_(), "lowered when the use key is let go");
    }

    @Test
    void theHudTheFirstPersonShieldTheShieldItemAndTheCampShow() {
        Game game = TestGame.reset();
        TestGame.run("equip roadwarden mivaren:roadwarden_shield", "tick 40"); // a stance left by an earlier test is lowered on the client
        // Draw count with only the held shield, the baseline that the stance shield must exceed.
        int held = game.frame().getOrDefault(SHIELD, 0);
        assertTrue(held > 0, "the shield item in the first-person hand, through its own renderer");
        TestGame.run("press activate", "tick 9", "release activate");
        String hud = game.hud().ops.toString();
        assertTrue(hud.contains("\"Roadwarden\"") && hud.contains("\"Resolve 100\"") && hud.contains("colour D5BDA176"), hud);

        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        Map<String, Integer> frame = game.frame();
        assertTrue(frame.getOrDefault("armor_cutout_no_cull[mivaren:textures/models/armor/roadwarden_layer_1.png]", 0) > 0, frame::toString);
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        Map<String, Integer> hands = game.frame();
        // The stance adds its own shield draws on top of those of the held item.
        assertTrue(hands.getOrDefault(SHIELD, 0) > held, () -> "the stance shield beside the held one: " + hands);

        TestGame.run("press activate", "tick", "release activate");
        int particles = game.minecraft.f_91061_.created.size();
        // Resting starts after restDelayTicks with no input, and 60 more ticks let the camp draw
        // and give off particles.
        TestGame.run("tick " + (RoadwardenConfig.restDelayTicks() + 60));
        assertTrue(RoadwardenRest.resting(game.player));
        assertTrue(game.frame().getOrDefault("solid", 0) > 0, "the seat stones");
        List<String> created = game.minecraft.f_91061_.created.subList(particles, game.minecraft.f_91061_.created.size());
        assertTrue(created.stream().anyMatch(p -> p.startsWith("minecraft:campfire_cosy_smoke") || p.startsWith("minecraft:small_flame")),
                created::toString);
    }

    @Test
    void theGuardReducesFrontalHitsUntilItBreaksAndThenRecovers() {
        Game game = TestGame.reset();
        // Only the helmet is worn, so the press is refused with a message.
        TestGame.run("equip roadwarden_helmet", "press activate", "tick", "release activate");
        assertEquals(List.of("[action bar] Wear the full Roadwarden set"), game.player.messages);

        Mob front = mob(game, TestGame.run("equip roadwarden", "summon zombie 0 0 2"));
        Mob back = mob(game, TestGame.run("summon zombie 0 0 -2"));
        float health = game.player.getHealth();
        back.doHurtTarget(game.player);
        // Loss from an unguarded rear hit. It is the reference for both the reduced frontal hit
        // and the later rear hit.
        float unblocked = health - game.player.getHealth();
        // Twenty ticks let the player's hurt invulnerability from the last hit run out.
        TestGame.run("tick 20");
        // Undoes the knockback of the rear hit.
        game.player.setPos(0.5, 0.0, 0.5);
        TestGame.run("press activate", "tick 30", "release activate");

        health = game.player.getHealth();
        Vec3 at = game.player.position();
        front.doHurtTarget(game.player);
        // The guarded loss must stay under the reduced share of the reference. With a loss of 4
        // and a reduction of 0.5, it must be under 2.
        assertTrue(health - game.player.getHealth() < unblocked * (1.0F - RoadwardenConfig.reduction()) + 1e-4);
        // Resolve drops by the larger of 4 and twice the drain. A drain of 1.5 gives max(4, 3) = 4
        // and leaves 96; a drain of 3 gives 6 and leaves 94.
        assertEquals(100.0F - Math.max(4.0F, 2.0F * RoadwardenConfig.drain()), state(game).resolve(), 1e-4);
        TestGame.run("tick");
        assertTrue(game.player.position().m_82554_(at) < 0.1, "knockback cut");

        TestGame.run("tick 20");
        health = game.player.getHealth();
        back.doHurtTarget(game.player);
        // The rear hit still costs the full reference, so the guard covers only the front.
        assertEquals(unblocked, health - game.player.getHealth(), 1e-4);
        TestGame.run("tick 20");

        game.player.setPos(0.5, 0.0, 0.5);
        game.player.messages.clear();
        // Hits until the stance drops. The cap of 100 stops the loop when the guard never breaks.
        for (int hit = 0; hit < 100 && state(game).active(); hit++) front.doHurtTarget(game.player);
        assertEquals(List.of("[action bar] Guard broken"), game.player.messages);
        assertEquals(RoadwardenConfig.cooldown(), state(game).cooldown());
        TestGame.run("press activate", "tick", "release activate");
        assertFalse(state(game).active());
        // Index 1 because index 0 holds the break message; the refused press comes after it.
        assertEquals("[action bar] Shield on cooldown", game.player.messages.get(1));

        // The cooldown plus DRAW_TICKS must pass before a press raises the stance again.
        TestGame.run("tick " + (RoadwardenConfig.cooldown() + RoadwardenCombat.DRAW_TICKS), "press activate", "tick", "release activate");
        assertTrue(state(game).active());
        TestGame.run("tick " + (RoadwardenConfig.duration() + RoadwardenCombat.DRAW_TICKS));
        assertFalse(state(game).active(), "the stance ends after its duration");
    }

    @Test
    void restingHealsWhileFoodAllowsAndLeavingGivesTheFocusBonus() {
        Game game = TestGame.reset();
        int sent = NetworkRegistry.SENT.size();
        TestGame.run("equip roadwarden");
        game.player.setHealth(14.0F);
        TestGame.run("tick " + (RoadwardenConfig.restDelayTicks() + 20));
        assertTrue(RoadwardenRest.resting(game.player));
        assertTrue(NetworkRegistry.SENT.subList(sent, NetworkRegistry.SENT.size()).stream()
                .anyMatch(m -> m.message().toString().contains("RoadwardenActivityPayload[busy=false]")));

        TestGame.run("tick " + 2 * RoadwardenConfig.restHealIntervalTicks());
        // Two heal intervals take health from 14 to 16, one point per interval.
        assertEquals(16.0F, game.player.getHealth(), 1e-4);
        assertTrue(game.player.m_8960_().awarded.stream().anyMatch(a -> a.contains("aegis/roadwarden/rest")));
        // The finally block puts food back to 20 even when an assertion fails.
        try {
            game.player.m_36324_().setFoodLevel(9);
            TestGame.run("tick " + 2 * RoadwardenConfig.restHealIntervalTicks());
            assertEquals(16.0F, game.player.getHealth(), 1e-4, "no healing below 10 food");

            game.player.messages.clear();
            // Pressing forward ends the rest, and the first message reports the focus bonus.
            TestGame.run("press forward", "tick", "release forward", "tick");
            assertFalse(RoadwardenRest.resting(game.player));
            assertTrue(game.player.messages.get(0).startsWith("[action bar] Rest focus "), game.player.messages::toString);
            Mob zombie = mob(game, TestGame.run("summon zombie 0 0 2"));
            TestGame.run("press attack", "tick", "release attack");
            // A plain hit of 1.0 plus the bonus. A bonus of 0.5 would leave the zombie 1.5 below
            // its maximum.
            assertEquals(zombie.getMaxHealth() - (1.0F + RoadwardenRest.focusBonus(game.player)), zombie.getHealth(), 1e-4);
            assertTrue(RoadwardenRest.focusBonus(game.player) > 0.0F);
        } finally {
            game.player.m_36324_().setFoodLevel(20);
        }
    }
}
