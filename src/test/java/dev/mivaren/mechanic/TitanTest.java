/*
 * Tests the titan form, which a press of activate deploys. Two hurtbox entities and changed player
 * attributes show that it is out. Attack presses chain a three-strike combo with a finisher, and a
 * use press grabs the mob ahead so that an attack can throw it. Other tests check the armor,
 * transition and powered model, the HUD, the fist and contact effects, the headroom refusal,
 * damage reduction, the thruster jump, the form's duration and its cooldown.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import dev.mivaren.TestGame;
import dev.mivaren.entity.TitanHurtboxEntity;
import net.minecraft.client.CameraType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class TitanTest {

    private static Zombie zombie(Game game, float health) {
        // Takes the first zombie in the level. orElseThrow fails the test if none was summoned.
        Zombie zombie = game.level.entities.stream().filter(Zombie.class::isInstance).map(Zombie.class::cast).findFirst().orElseThrow();
        // Sets the zombie to the given amount, so combo damage is counted from a known start.
        zombie.m_21051_(Attributes.f_22276_).setBaseValue(health);
        zombie.m_21153_(health);
        return zombie;
    }


    private static long hurtboxes(Game game) {
        return game.level.entities.stream().filter(TitanHurtboxEntity.class::isInstance).count();
    }

    @Test
    void deploysThenPunchesThroughTheComboAndGrabsAndThrowsTheMobAhead() {
        Game game = TestGame.reset();
        TestGame.run("equip titan", "summon zombie 0 0 3");
        Zombie zombie = zombie(game, 200.0F);
        int sent = NetworkRegistry.SENT.size();

        // After 45 ticks the form is fully out: the state payload reports deployment 1.0 and two
        // hurtboxes exist.
        TestGame.run("press activate", "release activate", "tick 45");
        assertEquals(2, hurtboxes(game));
        // Three attribute checks, each named by its message.
        assertTrue(game.player.m_21133_(Attributes.f_22279_) < 0.1D, "slowed");
        assertTrue(game.player.m_21133_(Attributes.f_22278_) > 0.0D, "knockback resistance");
        assertTrue(game.player.m_21133_(Attributes.f_22288_) > 0.42D, "jump strength");
        assertFalse(TestGame.sent(sent, "TitanStatePayload[entityId=" + game.player.getId() + ", requested=true, deployment=1.0").isEmpty());

        // Three strikes, with 18, 21 and 25 ticks after each press.
        TestGame.run("press attack", "release attack", "tick 18", "press attack", "release attack", "tick 21",
                "press attack", "release attack", "tick 25");
        // A base of 24 scaled by 1.0, 1.15 and 1.42: 200 − 24 − 27.6 − 34.08 = 114.32.
        assertEquals(200.0F - 24.0F - 24.0F * 1.15F - 24.0F * 1.42F, zombie.getHealth(), 0.01F);
        assertEquals(3, TestGame.sent(sent, "TitanImpactPayload[action=").size());
        // Only the third impact is action 7 with outcome 1.
        assertEquals(1, TestGame.sent(sent, "TitanImpactPayload[action=7, outcome=1").size(), "the finisher lands");
        assertTrue(zombie.getZ() > 10.0D, "the finisher knocks the mob back: " + zombie.getZ());

        // The zombie is set back to 3 blocks away for the grab.
        zombie.setPos(0.5, 0.0, 3.5);
        TestGame.run("press use", "release use", "tick 12");
        // Held means lifted above 0.3 and within 1.6 of the player.
        assertTrue(zombie.getY() > 0.3D && zombie.position().distanceTo(game.player.position()) < 1.6D, "held: " + zombie.position());
        float held = zombie.getHealth();
        TestGame.run("press attack", "release attack", "tick 30");
        assertTrue(zombie.getZ() > 8.0D, "thrown: " + zombie.position());
        assertTrue(zombie.getHealth() < held);
        // This counts from the same size as the combo, so none of the three combo impacts had
        // action 4.
        assertEquals(1, TestGame.sent(sent, "TitanImpactPayload[action=4").size());
    }

    @Test
    void armorThenTransitionThenPoweredModelWithItsHudAndContactEffects() {
        Game game = TestGame.reset();
        // 40 ticks: the client's mirror of an earlier test's form has retracted by then (a relog keeps the client level).
        TestGame.run("equip titan", "summon zombie 0 0 3", "tick 40");
        zombie(game, 200.0F);
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        Map<String, Integer> drawn = game.frame();
        assertTrue(drawn.containsKey("armor_cutout_no_cull[mivaren:textures/models/armor/titan_normal_layer_1.png]"), "" + drawn);
        assertTrue(drawn.containsKey("eyes[mivaren:textures/models/armor/titan_normal_layer_1.png,no_outline]"), "glow layer: " + drawn);
        assertTrue(game.hud().ops.stream().anyMatch(op -> op.toString().contains("\"Ready\"")));

        // Ten ticks into deployment the titan texture is drawn under an entity render type. No
        // armor layer and no default player skin are drawn.
        TestGame.run("press activate", "release activate", "tick 10");
        drawn = game.frame();
        assertTrue(drawn.containsKey("entity_cutout_no_cull[mivaren:textures/models/armor/titan_normal_layer_1.png]"), "transition: " + drawn);
        assertFalse(drawn.keySet().stream().anyMatch(k -> k.startsWith("armor_cutout") || k.contains("steve")), "the player is replaced: " + drawn);

        // Thirty-five more ticks, 45 in all, bring the powered HUD: health, a power timer and the
        // next strike.
        TestGame.run("tick 35");
        List<String> hud = game.hud().ops.stream().map(Object::toString).toList();
        assertTrue(hud.stream().anyMatch(s -> s.startsWith("string \"Health 20.0 / 20\"")), "" + hud);
        assertTrue(hud.stream().anyMatch(s -> s.startsWith("string \"Power ")), "core timer: " + hud);
        assertTrue(hud.stream().anyMatch(s -> s.startsWith("string \"Next strike I\"")), "actions: " + hud);

        // The finally block below puts the camera back to first person even if a check fails.
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        try {
            TestGame.run("press attack", "release attack", "tick 6");
            // A frame is drawn here and its counts are not checked.
            game.frame();
            TestGame.run("tick");
            // The entities are drawn before the level stages, so the tick's first frame draws the trail it samples.
            assertTrue(game.frame().getOrDefault("titan_effect_world", 0) > 0, "fist trail");
            TestGame.run("tick 6");
            // Six ticks later the contact mark uses the same render type.
            assertTrue(game.frame().getOrDefault("titan_effect_world", 0) > 0, "contact mark");
        } finally {
            game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
    }

    @Test
    void headroomDurationCooldownJumpAndDamageReduction() {
        Game game = TestGame.reset();
        // Stone two blocks up at the origin blocks deployment.
        TestGame.run("equip titan", "setblock 0 2 0 stone", "press activate", "release activate", "tick 5");
        assertEquals("[action bar] Not enough space", game.player.messages.get(game.player.messages.size() - 1));
        assertEquals(0, hurtboxes(game));

        // Four magic damage while undeployed. The real loss is kept as the reference and then
        // health is restored.
        game.player.hurt(game.level.damageSources().magic(), 4.0F);
        float unpowered = 20.0F - game.player.getHealth();
        game.player.setHealth(20.0F);
        TestGame.run("setblock 0 2 0 air", "tick 20", "press activate", "release activate", "tick 45");
        game.player.hurt(game.level.damageSources().magic(), 4.0F);
        // The deployed loss must be under 90% of the reference; a reference of 4 means under 3.6.
        assertTrue(20.0F - game.player.getHealth() < unpowered * 0.9F, "reduced: " + game.player.getHealth() + " vs " + unpowered);

        TestGame.run("press jump", "tick", "release jump", "tick 8");
        assertTrue(game.player.getY() > 2.0D, "powered jump: " + game.player.getY());
        assertTrue(game.level.sounds.stream().anyMatch(s -> s.startsWith("mivaren:titan_thruster_ignite")));

        // About 45 + 1 + 8 + 440 = 494 ticks after activation the form has ended.
        TestGame.run("tick 440");
        assertEquals(0, hurtboxes(game), "the form returned after its duration");
        // A new press is refused with the remaining cooldown.
        TestGame.run("press activate", "release activate", "tick");
        assertTrue(game.player.messages.get(game.player.messages.size() - 1).startsWith("[action bar] Titan cooldown: "),
                "" + game.player.messages);
    }
}
