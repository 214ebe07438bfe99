/*
 * Runs the symbiote set through scripted game commands and checks what it does. The assault
 * strikes a zombie with rising damage and then cools down. The HUD panel and armor layers change
 * during and after the assault. Repeated damage of one kind is adapted, and a low-health guard
 * reflects a hit once before cooling. The final strike executes a weakened mob while a passive pig
 * is spared. Each test starts from TestGame.reset and reads the level's entities, the player's
 * messages, the HUD ops and the per-layer frame draw counts.
 */
package com.raltaro.livingforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import dev.mivaren.TestGame;
import net.minecraft.client.CameraType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import standin.Game;

class SymbioteTest {
    /**
     * Filtering by Zombie.class also keeps subclasses of Zombie, and the list keeps the order of
     * the level's entity list.
     */
    private static List<Zombie> zombies(Game game) {
        return game.level.entities.stream().filter(Zombie.class::isInstance).map(Zombie.class::cast).toList();
    }

    /**
     * This throws if the player has no messages yet, so only call it after a command that reports
     * something.
     */
    private static String lastMessage(Game game) {
        return game.player.messages.get(game.player.messages.size() - 1);
    }

    private static Zombie zombie(Game game, float health) {
        // Takes the last zombie in the level's list and gives it a known health total, so the
        // damage checks can count down from there.
        Zombie zombie = zombies(game).get(zombies(game).size() - 1);
        // The max health attribute is raised first because setting health is clamped to the
        // maximum. For example, 64 would otherwise be cut to a zombie's default maximum.
        zombie.m_21051_(Attributes.f_22276_).setBaseValue(health);
        zombie.m_21153_(health);
        return zombie;
    }

    @Test
    void assaultStrikesTheMobWithRampingTendrilHitsThenCoolsDown() {
        Game game = TestGame.reset();
        TestGame.run("equip symbiote", "summon zombie 0 0 4");
        Zombie zombie = zombie(game, 64.0F);
        // The extra tick after the release lets the set start the assault and post its action-bar
        // message.
        TestGame.run("press activate", "release activate", "tick");
        assertEquals("[action bar] Symbiote assault started", lastMessage(game));

        // The first strike takes 64 down to 58, a hit of 6. It also pushes the zombie further
        // along positive z, away from the player at the origin, and upward.
        TestGame.run("tick 5");
        assertEquals(58.0F, zombie.m_21223_(), 1.0E-4, "first strike 6");
        assertTrue(zombie.m_20184_().f_82481_ > 0.2D && zombie.m_20184_().f_82480_ > 0.0D, "knocked away and up");
        assertTrue(game.level.entities.stream().anyMatch(SymbioteTendrilEntity.class::isInstance), "a tendril strikes");
        // Later strikes come 11 ticks apart and each deals one more than the last: 58 - 7 = 51,
        // then 51 - 8 = 43.
        TestGame.run("tick 11");
        assertEquals(51.0F, zombie.m_21223_(), 1.0E-4, "second strike 7");
        TestGame.run("tick 11");
        assertEquals(43.0F, zombie.m_21223_(), 1.0E-4, "then 8");

        // Sixty more ticks end the assault, and a new activation then only reports the cooldown.
        TestGame.run("tick 60");
        assertEquals(0, SymbioteSet.assaultTicks(game.player));
        assertTrue(SymbioteSet.cooldown(game.player) > 0);
        TestGame.run("press activate", "release activate", "tick");
        assertTrue(lastMessage(game).startsWith("[action bar] Symbiote cooldown:"), lastMessage(game));
    }

    @Test
    void hudShowsTheSymbiotePanelAndTheModelOpensDuringTheAssault() {
        Game game = TestGame.reset();
        // The trailing tick lets the HUD draw once before its ops are read.
        TestGame.run("equip symbiote", "summon zombie 0 0 4", "tick");
        List<String> hud = game.hud().ops.stream().map(Object::toString).toList();
        assertTrue(hud.stream().anyMatch(s -> s.contains("\"Symbiote Set\"")), "" + hud);
        assertTrue(hud.stream().anyMatch(s -> s.contains("\"Symbiote adaptation empty\"")), "" + hud);
        String layer = "armor_cutout_no_cull[mivaren:textures/models/armor/symbiote_layer_1.png]";
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        // These per-layer draw counts are taken before activation, so the assault frame can be
        // compared with them.
        Map<String, Integer> idle = game.frame();
        assertTrue(idle.keySet().stream().anyMatch(k -> k.contains("symbiote_layer_1_veins")), "" + idle);

        TestGame.run("press activate", "release activate", "tick 6");
        // A higher count on the same armor layer shows that more geometry is drawn once the
        // assault runs.
        assertTrue(game.frame().get(layer) > idle.get(layer), "the cocoon opens and the tendrils deploy");
        hud = game.hud().ops.stream().map(Object::toString).toList();
        assertTrue(hud.stream().anyMatch(s -> s.contains("\"Symbiote assault\"")), "" + hud);

        TestGame.run("tick 90");
        hud = game.hud().ops.stream().map(Object::toString).toList();
        assertTrue(hud.stream().anyMatch(s -> s.contains("\"Symbiote regrowth\"")), "" + hud);
    }

    @Test
    void repeatedDamageTypeIsReducedAndTheLowHealthGuardReflectsOnce() {
        Game game = TestGame.reset();
        TestGame.run("equip symbiote", "summon zombie 0 0 1");
        Zombie zombie = zombie(game, 20.0F);
        zombie.doHurtTarget(game.player);
        // The first melee loss from a full 20 health is kept so the second hit can be checked as
        // 85 percent of it.
        float first = 20.0F - game.player.m_21223_();
        assertEquals(SymbioteSet.ADAPT_MELEE, SymbioteSet.adaptation(game.player));
        // Waiting 11 ticks lets the player's short hurt-immunity window pass, so the second hit
        // counts in full.
        TestGame.run("tick 11");
        float before = game.player.m_21223_();
        zombie.doHurtTarget(game.player);
        assertEquals(first * 0.85F, before - game.player.m_21223_(), 1.0E-4, "second melee hit adapted");

        // At 5 health, a fall from y 10 hurts the player with no attacker. The guard stays unused,
        // as its cooldown still being 0 shows.
        game.player.m_21153_(5.0F);
        game.player.setPos(0.5D, 10.0D, 0.5D);
        TestGame.run("tick 30");
        assertTrue(game.player.m_21223_() < 5.0F, "a fall has no attacker: not guarded");
        assertEquals(0, SymbioteSet.guardCooldown(game.player));

        game.player.m_21153_(5.0F);
        // The zombie is placed one block away along z from wherever the fall left the player, so
        // the hit has an attacker right beside the player.
        zombie.setPos(0.5D, 0.0D, game.player.m_20189_() + 1.0D);
        zombie.doHurtTarget(game.player);
        assertEquals(5.0F, game.player.m_21223_(), "the guard negates the hit");
        // Health going from 20 to 18 means the reflection dealt 2 to the zombie.
        assertEquals(18.0F, zombie.m_21223_(), 1.0E-4, "and reflects at least 2");
        assertTrue(zombie.m_20184_().f_82481_ > 0.5D, "and throws the attacker back");
        assertTrue(SymbioteSet.guardCooldown(game.player) > 0);

        // The guard is now cooling, so once the hurt window passes, a third hit lowers health.
        TestGame.run("tick 11");
        zombie.setPos(0.5D, 0.0D, game.player.m_20189_() + 1.0D);
        zombie.doHurtTarget(game.player);
        assertTrue(game.player.m_21223_() < 5.0F, "guard cooling: the hit lands");
    }

    @Test
    void theLastStrikeExecutesAWeakenedMobAndPassiveMobsAreSpared() {
        Game game = TestGame.reset();
        TestGame.run("equip symbiote", "summon pig 2 0 2", "summon zombie 0 0 4");
        LivingEntity pig = (LivingEntity) game.level.entities.stream().filter(e -> e.getClass().getSimpleName().equals("Pig")).findFirst().orElseThrow();
        Zombie zombie = zombie(game, 64.0F);
        TestGame.run("press activate", "release activate");
        // 86 ticks leave room for eight strikes 11 ticks apart. Each pass puts a living zombie
        // back at z 4.5 with no motion, so knockback never carries it out of reach.
        for (int i = 0; i < 86; i++) {
            // The zombie keeps coming back at the player between strikes.
            if (zombie.m_6084_()) {
                zombie.setPos(0.5D, 0.0D, 4.5D);
                zombie.setDeltaMovement(Vec3.f_82478_);
            }
            TestGame.run("tick");
        }
        // 6 + 7 + 8 x 5 leaves 11 of 64 (under 25 %), so the eighth strike deals 8 x 1.5 instead of 8.
        assertFalse(zombie.m_6084_(), "executed: " + zombie.m_21223_());
        // Health still at its maximum shows the assault never targeted the pig.
        assertEquals(pig.m_21233_(), pig.m_21223_(), "the pig is no opponent");
        TestGame.run("press activate", "release activate", "tick");
        assertTrue(lastMessage(game).startsWith("[action bar] Symbiote cooldown:"));

        // In a fresh game with no mob summoned, a second press during the assault only reports
        // that it is active.
        TestGame.reset();
        TestGame.run("equip symbiote", "press activate", "release activate", "tick", "press activate", "release activate", "tick");
        assertEquals("[action bar] Symbiote assault active", lastMessage(game));
    }
}
