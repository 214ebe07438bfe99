/*
 * Tests the rocket launcher armor through scripted input. It covers drawing and aiming, a rocket
 * that hits one mob and splashes another or bursts on a wall, the rendered armor, launcher,
 * projectile and HUD, and a three-round magazine with its reload, dry click and refusal under
 * water. Results come from network messages sent since a recorded size, counts of rocket entities,
 * zombie health, sounds and drawn frames.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import dev.mivaren.TestGame;
import dev.mivaren.entity.RocketProjectile;
import net.minecraft.client.CameraType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class RocketTest {

    private static List<Zombie> zombies(Game game) {
        // Zombies come in the level's entity order, and the tests take index 0 as the first one
        // summoned.
        List<Zombie> zombies = game.level.entities.stream().filter(Zombie.class::isInstance).map(Zombie.class::cast).toList();
        for (Zombie zombie : zombies) {
            // Every zombie is set to 500, so damage reads straight off health: one left at 460
            // took 40.
            zombie.m_21051_(Attributes.f_22276_).setBaseValue(500.0D);
            zombie.m_21153_(500.0F);
        }
        return zombies;
    }


    private static long rockets(Game game) {
        // Rockets in flight are level entities, so 0 means a rocket burst or was never launched.
        return game.level.entities.stream().filter(RocketProjectile.class::isInstance).count();
    }

    private static List<String> hud(Game game) {
        return game.hud().ops.stream().map(Object::toString).toList();
    }

    @Test
    void drawsAimsAndFiresARocketThatBurstsOnTheMobAheadAndSplashesItsNeighbour() {
        Game game = TestGame.reset();
        TestGame.run("equip rocket", "summon zombie 0 0 8", "summon zombie 2 0 8");
        List<Zombie> zombies = zombies(game);
        int sent = NetworkRegistry.SENT.size();
        // A press of activate draws the launcher, and 50 ticks later the carry payload reports
        // phase 2, the held state.
        TestGame.run("press activate", "release activate", "tick 50");
        assertFalse(TestGame.sent(sent, "RocketCarryPayload[entityId=" + game.player.getId() + ", uuid=" + game.player.getUUID() + ", phase=2").isEmpty(), "held");

        TestGame.run("press use", "tick 10");
        assertFalse(TestGame.sent(sent, "RocketControlPayload[aim=true").isEmpty());
        // The aim counts as settled at six aim ticks while use is held.
        assertFalse(TestGame.sent(sent, "aiming=true, aimTicks=6").isEmpty(), "settled aim");
        assertEquals(0.06D, game.player.m_21133_(Attributes.f_22279_), 1.0E-6D, "aiming slows");

        TestGame.run("press attack", "release attack", "tick 2");
        assertEquals(1, rockets(game), "in flight");
        TestGame.run("tick 10", "release use");
        assertEquals(0, rockets(game));
        // Exactly one fire payload, so holding use across the shot fired once.
        assertEquals(1, TestGame.sent(sent, "RocketFirePayload[").size());
        assertEquals(460.0F, zombies.get(0).getHealth(), 0.01F, "direct hit");
        // The struck zombie was summoned at z 8 and is pushed past 9.
        assertTrue(zombies.get(0).getZ() > 9.0D, "knocked back: " + zombies.get(0).position());
        // The neighbour two blocks away is hurt, but by less than the 40 of the direct hit.
        assertTrue(zombies.get(1).getHealth() < 500.0F && zombies.get(1).getHealth() > 460.0F, "splash: " + zombies.get(1).getHealth());
        // One round spent from three leaves 2, not yet loaded.
        assertFalse(TestGame.sent(sent, "rounds=2, loaded=false").isEmpty(), "a round spent");
        assertFalse(TestGame.sent(sent, "RocketEffectPayload[").isEmpty());
        assertTrue(game.minecraft.m_91106_().played.stream().anyMatch(s -> s.startsWith("mivaren:rocket_blast")), "RocketEffects");
    }

    @Test
    void aRocketBurstingOnAWallReportsTheStruckBlock() {
        TestGame.reset();
        // Two stacked stone blocks at z 5 form the wall, and 50 ticks draw the launcher before the
        // shot.
        TestGame.run("equip rocket", "setblock 0 1 5 stone", "setblock 0 2 5 stone", "press activate", "release activate", "tick 50");
        int sent = NetworkRegistry.SENT.size();
        TestGame.run("press attack", "release attack", "tick 20");
        List<String> bursts = TestGame.sent(sent, "RocketEffectPayload[");
        // A kind 1 burst carries as its surface the value Block.m_49956_ gives for stone's
        // m_49966_ state.
        assertTrue(bursts.stream().anyMatch(b -> b.contains("kind=1") && b.contains("surface=" + Block.m_49956_(Blocks.f_50069_.m_49966_()) + "]")), "" + bursts);
    }

    @Test
    void armorHeldLauncherProjectileFlashesAndRocketHud() {
        Game game = TestGame.reset();
        TestGame.run("equip rocket", "summon zombie 0 0 8", "tick");
        zombies(game);
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        String armor = "armor_cutout_no_cull[mivaren:textures/models/armor/rocket_armor.png]";
        // Draw count of the armor layer while the launcher is stowed.
        int stowed = game.frame().getOrDefault(armor, 0);
        assertTrue(stowed > 0);

        TestGame.run("press activate", "release activate", "tick 20");
        // Twenty ticks into the draw the HUD reads Drawing. Thirty more bring Ready with a full 3
        // / 3.
        assertTrue(hud(game).contains("string \"Drawing\" at 136,160 colour FFDEAE6D"));
        TestGame.run("tick 30");
        assertTrue(game.frame().get(armor) > stowed, "the held launcher layer");
        List<String> hud = hud(game);
        assertTrue(hud.contains("string \"Ready\" at 136,160 colour FFC3D7AA") && hud.contains("string \"3 / 3\" at 260,160 colour FFE0E3D3"), "" + hud);

        TestGame.run("press attack", "release attack", "tick");
        Map<String, Integer> drawn = game.frame();
        // The tick of the shot draws the launch flash.
        assertTrue(drawn.getOrDefault("aura_attack_world_core", 0) > 0, "launch flash: " + drawn);
        TestGame.run("tick");
        drawn = game.frame();
        // One tick later the projectile is drawn with the armor texture under an entity render
        // type.
        assertTrue(drawn.getOrDefault("entity_cutout_no_cull[mivaren:textures/models/armor/rocket_armor.png]", 0) > 0, "the projectile: " + drawn);
        hud = hud(game);
        assertTrue(hud.contains("string \"Reloading\" at 136,160 colour FFDEAE6D") && hud.contains("string \"2 / 3\" at 260,160 colour FFE0E3D3"), "" + hud);
        // The reload timer shows seconds with one decimal and starts with 2.
        assertTrue(hud.stream().anyMatch(s -> s.matches("string \"2\\.\\ds\" at .*")), "reload timer: " + hud);
    }

    @Test
    void magazineEmptiesThenClicksRefillsOnItsTimerAndWaterRefuses() {
        Game game = TestGame.reset();
        TestGame.run("equip rocket", "summon zombie 0 0 12");
        zombies(game);
        TestGame.run("press activate", "release activate", "tick 50");
        int sent = NetworkRegistry.SENT.size();
        TestGame.run("press attack", "release attack", "tick 60", "press attack", "release attack", "tick 60",
                "press attack", "release attack", "tick 30");
        assertEquals(3, TestGame.sent(sent, "RocketFirePayload").size());
        assertFalse(TestGame.sent(sent, "rounds=0, loaded=false").isEmpty());
        // Sound count taken first, so only sounds from the press on an empty magazine are
        // searched.
        int clicks = game.minecraft.m_91106_().played.size();
        TestGame.run("press attack", "release attack", "tick 2");
        assertEquals(3, TestGame.sent(sent, "RocketFirePayload").size(), "an empty launcher does not fire");
        assertTrue(game.minecraft.m_91106_().played.subList(clicks, game.minecraft.m_91106_().played.size()).stream()
                .anyMatch(s -> s.startsWith("minecraft:f_11797_")), "the dry click");

        // After 160 ticks one round has come back and is loaded.
        TestGame.run("tick 160");
        assertFalse(TestGame.sent(sent, "rounds=1, loaded=true").isEmpty(), "a round refilled");

        // Water at 0 1 0 puts the player under water before the shot.
        TestGame.run("tick 60", "setblock 0 1 0 water");
        int before = NetworkRegistry.SENT.size();
        TestGame.run("press attack", "release attack", "tick 3");
        assertEquals(0, rockets(game), "no launch under water");
        // No message reports rounds=0 after the refused press, so the round was kept.
        assertTrue(TestGame.sent(before, "rounds=0").isEmpty(), "the round is kept");
        TestGame.run("setblock 0 1 0 air");
    }
}
