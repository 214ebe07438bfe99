/*
 * Covers the Incinerator set. With the full set, activation readies it, and holding attack fires
 * jets that hurt the mob ahead and burn fuel. The client shows jet particles, a loop sound, HUD
 * text and extra draws, and a raised shield cuts frontal damage. Empty fuel ends the state and
 * starts a cooldown in which activation is refused with a message. State comes from
 * FlamethrowerCombat.snapshot, traffic from NetworkRegistry.SENT with its direction.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.DrawRecord;
import dev.mivaren.TestGame;
import dev.mivaren.network.FlamethrowerStatePayload;
import net.minecraft.client.CameraType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class FlamethrowerTest {
    private static final String ARMOR = "armor_cutout_no_cull[mivaren:textures/models/armor/flamethrower.png]";

    private static Zombie zombie(Game game, String summoned) {
        // Pulls the entity id from the summon output with a regex that spans lines: text holding
        // "#17 at" gives 17. The mob then loses its AI so it stays where summoned.
        Zombie zombie = (Zombie) game.level.getEntity(Integer.parseInt(summoned.replaceAll("(?s).*#(\\d+) at.*", "$1")));
        zombie.setNoAi(true);
        return zombie;
    }

    private static List<String> sentSince(int from) {
        // Prefixes each message with its direction, so client input and server jets can be told
        // apart.
        return NetworkRegistry.SENT.subList(from, NetworkRegistry.SENT.size()).stream()
                .map(m -> m.direction() + " " + m.message()).toList();
    }

    @Test
    void holdingAttackSweepsTheJetsOverTheMobAhead() {
        Game game = TestGame.reset();
        int sent = NetworkRegistry.SENT.size(), sounds = game.level.sounds.size();
        Zombie zombie = zombie(game, TestGame.run("equip flamethrower", "summon zombie 0 0 3"));
        // Activate and attack stay pressed with no release: 12 ticks to ready, then 6 ticks of
        // firing.
        TestGame.run("press activate", "tick 12", "press attack", "tick 6");

        // Exactly one HIT_DAMAGE is expected across the six firing ticks.
        assertEquals(zombie.getMaxHealth() - FlamethrowerMotion.HIT_DAMAGE, zombie.getHealth());
        FlamethrowerStatePayload state = FlamethrowerCombat.snapshot(game.player);
        assertTrue(state.active() && state.firing() && state.fuel() < FlamethrowerMotion.FUEL_TICKS, state::toString);
        // While firing, m_22135_ of the f_22279_ attribute instance reads 0.05.
        assertEquals(0.05, game.player.m_21051_(Attributes.f_22279_).m_22135_(), 1e-9);
        List<String> out = sentSince(sent);
        assertTrue(out.stream().anyMatch(m -> m.startsWith("PLAY_TO_SERVER") && m.contains("FlamethrowerInputPayload[held=true")), out::toString);
        assertTrue(out.stream().anyMatch(m -> m.startsWith("PLAY_TO_CLIENT") && m.contains("FlamethrowerJetPayload[owner=" + game.player.getId())), out::toString);
        assertTrue(game.level.sounds.subList(sounds, game.level.sounds.size()).stream().anyMatch(s -> s.contains("mivaren:flamethrower_ignite")));
    }

    @Test
    void theClientShowsTheJetsTheHandsTheVisorTheGlowAndTheFuelPanel() {
        Game game = TestGame.reset();
        int particles = game.minecraft.f_91061_.created.size(), played = game.minecraft.m_91106_().played.size();
        TestGame.run("equip flamethrower", "tick 40"); // a weapon left drawn by an earlier test is stowed on the client
        int body = game.frame().getOrDefault(ARMOR, 0);
        TestGame.run("press activate", "tick 12", "press attack", "tick 8");

        assertTrue(game.minecraft.f_91061_.created.subList(particles, game.minecraft.f_91061_.created.size()).stream()
                .anyMatch(p -> p.startsWith("mivaren:flamethrower_jet")));
        assertTrue(game.minecraft.m_91106_().played.subList(played, game.minecraft.m_91106_().played.size()).stream()
                .anyMatch(s -> s.startsWith("mivaren:flamethrower_loop")));
        DrawRecord.clear();
        // DrawRecord is cleared first so the peripheral light counted below comes from the HUD
        // pass alone; the HUD must name the set, show Firing and a fuel value starting with 9.
        String hud = game.hud().ops.toString();
        assertTrue(hud.contains("\"Incinerator\"") && hud.contains("\"Firing\"") && hud.contains("\"Fuel 9"), hud);
        assertTrue(DrawRecord.snapshot().getOrDefault("incinerator_peripheral_light", 0) > 0, DrawRecord.snapshot()::toString);
        Map<String, Integer> firstPerson = game.frame();
        // In first person the frame adds the arms, so the armor texture is drawn more often than
        // in the frame taken before activation.
        assertTrue(firstPerson.getOrDefault(ARMOR, 0) > body, () -> "the first-person arms: " + firstPerson);

        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // The finally block puts the camera back to first person even when an assertion fails.
        try {
            Map<String, Integer> frame = game.frame();
            assertTrue(frame.getOrDefault(ARMOR, 0) > 0, frame::toString);
            assertTrue(frame.keySet().stream().anyMatch(type -> type.startsWith("entity_translucent_emissive[mivaren:textures/models/armor/living_forge_emissive")),
                    frame::toString);
        } finally {
            game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
    }

    @Test
    void onlyTheFullSetDrawsTheShieldTakesFrontalHitsAndEmptyFuelStartsTheCooldown() {
        Game game = TestGame.reset();
        TestGame.run("equip flamethrower_helmet", "press activate", "tick");
        assertEquals(List.of("[action bar] Wear the full Incinerator set"), game.player.messages);
        assertFalse(FlamethrowerCombat.snapshot(game.player).active());

        Zombie front = zombie(game, TestGame.run("equip flamethrower", "summon zombie 0 0 2"));
        Zombie back = zombie(game, TestGame.run("summon zombie 0 0 -12"));
        TestGame.run("press activate", "tick 12");
        float health = game.player.getHealth();
        front.doHurtTarget(game.player);
        // Damage of one frontal hit with no shield, the reference for both later hits.
        float unshielded = health - game.player.getHealth();
        TestGame.run("look 0 -60", "press attack", "tick 25");
        // Looking 60 degrees up and firing for 25 ticks must leave the shield at SHIELD_TICKS.
        assertEquals(FlamethrowerMotion.SHIELD_TICKS, FlamethrowerCombat.snapshot(game.player).shield());
        health = game.player.getHealth();
        front.doHurtTarget(game.player);
        // The frontal hit through the shield is scaled by FRONT_REDUCTION; the hit from behind
        // below still takes the full unshielded amount.
        assertEquals(unshielded * FlamethrowerMotion.FRONT_REDUCTION, health - game.player.getHealth(), 1e-4);
        TestGame.run("tick 25");
        health = game.player.getHealth();
        back.doHurtTarget(game.player);
        assertEquals(unshielded, health - game.player.getHealth(), 1e-4);

        TestGame.run("tick " + FlamethrowerMotion.FUEL_TICKS);
        FlamethrowerStatePayload state = FlamethrowerCombat.snapshot(game.player);
        assertFalse(state.active() || state.firing());
        assertEquals(0, state.fuel());
        // FUEL_TICKS more ticks empty the tank, and the cooldown must have started recently,
        // within 110 ticks of its full length.
        assertTrue(state.cooldown() > FlamethrowerMotion.COOLDOWN_TICKS - 110, state::toString);
        // Cleared so index 0 holds the refusal that follows the new activation.
        game.player.messages.clear();
        TestGame.run("release attack", "tick 12", "press activate", "tick");
        assertFalse(FlamethrowerCombat.snapshot(game.player).active());
        assertTrue(game.player.messages.get(0).startsWith("[action bar] Incinerator cooldown: "), game.player.messages::toString);

        TestGame.run("tick " + FlamethrowerMotion.COOLDOWN_TICKS, "press activate", "tick");
        assertTrue(FlamethrowerCombat.snapshot(game.player).active());
    }
}
