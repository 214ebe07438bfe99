/*
 * Drives the Graviton armor set through TestGame.run, which takes text commands such as equip,
 * summon, tick N, look, and press or release of a key. Each test starts from TestGame.reset. It
 * then reads GravitonSet's charge and cooldown, GravityHoverManager, the player's messages, level
 * sounds, payloads in NetworkRegistry.SENT, and client particles and draws. Counts of payloads and
 * particles are noted before an action, so TestGame.sent and subList see only what came after it.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.mivaren.TestGame;
import net.minecraft.client.CameraType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class GravitonTest {
    /**
     * The first Zombie in the level, or null; each test summons at most one.
     */
    private static Zombie zombie(Game game) {
        return game.level.entities.stream().filter(Zombie.class::isInstance).map(Zombie.class::cast).findFirst().orElse(null);
    }


    @Test
    void fullCoreOpensAWellThatLiftsAndSlamsTheMobAhead() {
        Game game = TestGame.reset();
        // A thousand ticks of passive gain after equipping fill the core to the 100 checked next.
        TestGame.run("equip graviton", "summon zombie 0 0 5", "tick 1000");
        assertEquals(100, GravitonSet.charge(game.player));
        Zombie zombie = zombie(game);
        // The f_22276_ base and the m_21153_ value both become 60, so an m_21223_ reading of at
        // most 60 - 12 = 48 after the collapse means at least 12 damage.
        zombie.m_21051_(Attributes.f_22276_).setBaseValue(60.0D);
        zombie.m_21153_(60.0F);
        int sent = NetworkRegistry.SENT.size();
        int clientParticles = game.minecraft.f_91061_.created.size();

        // 55 ticks in, the zombie must be above y 0.5; 35 more ticks, 90 in all, take the field
        // through its collapse.
        TestGame.run("press activate", "release activate", "tick 55");
        assertTrue(zombie.m_20186_() > 0.5D, "lifted: " + zombie.m_20186_());
        TestGame.run("tick 35");

        assertTrue(zombie.m_21223_() <= 60.0F - 12.0F, "collapse damage: " + zombie.m_21223_());
        assertTrue(zombie.m_21023_(MobEffects.f_19597_), "slowness");
        assertTrue(GravitonSet.charge(game.player) < 15, "charge consumed, then passive gain: " + GravitonSet.charge(game.player));
        assertTrue(GravitonSet.cooldown(game.player) > 0, "cooldown set");
        assertTrue(game.level.sounds.stream().anyMatch(s -> s.startsWith("mivaren:gravity_collapse")));
        assertTrue(TestGame.sent(sent, "GravityWellStatePayload").size() > 10);
        assertTrue(TestGame.sent(sent, "active=false").size() > 0, "the field closes");
        assertTrue(game.minecraft.f_91061_.created.subList(clientParticles, game.minecraft.f_91061_.created.size())
                .stream().anyMatch(p -> p.startsWith("mivaren:gravity_mote")), "BlackHoleClientEffect draws the field");
    }

    @Test
    void armorDrawsAndHudShowsChargeThenFieldPhase() {
        Game game = TestGame.reset();
        TestGame.run("equip graviton", "tick 20");
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        // frame maps each draw key, a render type with its texture, to a count.
        var drawn = game.frame();
        assertTrue(drawn.getOrDefault("armor_cutout_no_cull[mivaren:textures/models/armor/graviton_layer_1.png]", 0) > 0, "" + drawn);
        assertTrue(drawn.keySet().stream().anyMatch(k -> k.contains("graviton_emissive")), "glow layer: " + drawn);
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        List<String> hud = game.hud().ops.stream().map(Object::toString).toList();
        assertTrue(hud.contains("string \"Graviton Set\" at 163,147 colour FFB7BABC"), "" + hud);
        assertTrue(hud.stream().anyMatch(s -> s.contains("Core charge")), "" + hud);

        // With the one summoned zombie, the HUD shows "Pulling 1" twelve ticks after opening; the
        // last 90 ticks let the field run its course.
        TestGame.run("summon zombie 0 0 5", "tick 1000", "press activate", "release activate", "tick 12");
        hud = game.hud().ops.stream().map(Object::toString).toList();
        assertTrue(hud.stream().anyMatch(s -> s.contains("\"Pulling 1\"")), "" + hud);
        TestGame.run("tick 90");
    }

    @Test
    void pressesWithoutChargeOrOnCooldownOnlyMessageAndRelocationHasAWindow() {
        Game game = TestGame.reset();
        TestGame.run("equip graviton", "summon zombie 0 0 5");
        int sent = NetworkRegistry.SENT.size();
        TestGame.run("press activate", "release activate", "tick");
        assertTrue(game.player.messages.get(game.player.messages.size() - 1).startsWith("[action bar] Core not charged:"));
        assertEquals(0, TestGame.sent(sent, "GravityWellStatePayload").size(), "no field below 100");

        // A full core opens the well; a second press two ticks later is refused as too early.
        TestGame.run("tick 1000", "press activate", "release activate", "tick 2", "press activate", "release activate", "tick");
        assertEquals("[action bar] Too early to relocate the well", game.player.messages.get(game.player.messages.size() - 1));
        // Eight ticks on, after turning with look 30 0, the press relocates the well; a press five
        // ticks after that is refused, as only one move is allowed.
        TestGame.run("tick 8", "look 30 0", "press activate", "release activate", "tick");
        assertTrue(game.level.sounds.stream().anyMatch(s -> s.startsWith("mivaren:gravity_relocate")), "moved in the window");
        TestGame.run("tick 5", "press activate", "release activate", "tick");
        assertEquals("[action bar] The well is closing", game.player.messages.get(game.player.messages.size() - 1), "one move only");

        TestGame.run("tick 100", "press activate", "release activate", "tick");
        assertTrue(game.player.messages.get(game.player.messages.size() - 1).startsWith("[action bar] Ability on cooldown:"));
    }

    @Test
    void knockbackAndLongFallsChargeTheCoreAndHoverHoldsAboveGround() {
        Game game = TestGame.reset();
        TestGame.run("equip graviton_chestplate graviton_leggings", "summon zombie 0 0 1");
        Zombie zombie = zombie(game);
        zombie.doHurtTarget(game.player);
        // One 0.4 knockback from the zombie's hit is worth 6 charge with the chestplate and
        // leggings worn.
        assertEquals(6, GravitonSet.charge(game.player), "0.4 knockback gives 6");
        // Only the z speed is checked, since the zombie stands straight along +z: 0.4 * 0.45 =
        // 0.18, plus 1.0E-6 for rounding.
        assertTrue(Math.abs(game.player.m_20184_().f_82481_) < 0.4D * 0.45D + 1.0E-6, "knockback cut to 45%");

        TestGame.reset();
        TestGame.run("equip graviton_chestplate graviton_boots");
        // A drop from y 10 to the ground at y 0 is worth 7 damage, ceil(10 - 3); the boots must
        // cut it, and the charge becomes round(7 * 1.4) = round(9.8) = 10.
        game.player.setPos(0.5D, 10.0D, 0.5D);
        TestGame.run("tick 30");
        assertTrue(game.player.m_21223_() > 20.0F - 7.0F && game.player.m_21223_() < 20.0F, "boots cut the 7 damage: " + game.player.m_21223_());
        assertEquals(10, GravitonSet.charge(game.player), "round(7 * 1.4)");

        TestGame.reset();
        // Holding jump for 40 ticks in the full set starts a hover about 1.2 above the ground.
        TestGame.run("equip graviton", "press jump", "tick 40");
        assertTrue(GravityHoverManager.isActive(game.player));
        assertEquals(1.2D, game.player.m_20186_(), 0.15D);
        // Three minutes of bobbing add up to no fall: the landing from the hover height is harmless.
        TestGame.run("tick 3600", "release jump", "tick 20");
        assertFalse(GravityHoverManager.isActive(game.player));
        assertEquals(0.0D, game.player.m_20186_(), 1.0E-6);
        assertEquals(20.0F, game.player.m_21223_(), "health after landing");
    }
}
