/*
 * Tests the parallax set's field. It intercepts and reflects melee hits on the wearer, turns
 * arrows back as ParallaxReflectedArrow and lets long strikes reach far targets. It also keeps its
 * limits on intercepts, on interceptions per tick, on bosses and close targets, and on
 * reactivation. Mobs come from mob(), which reads the entity id out of the summon command's reply
 * and turns their AI off. Network traffic is checked in NetworkRegistry.SENT from a saved index,
 * and ParallaxCombat.snapshot gives the intercepts and active ticks held for the player.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import dev.mivaren.TestGame;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.entity.ParallaxReflectedArrow;
import dev.mivaren.network.ParallaxStrikePayload;
import net.minecraft.client.CameraType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class ParallaxTest {
    private static Mob mob(Game game, String summoned) {
        // Takes the digits between "#" and " at" in the summon reply, e.g. "... #12 at ..." gives
        // 12; (?s) lets .* span line breaks.
        int id = Integer.parseInt(summoned.replaceAll("(?s).*#(\\d+) at.*", "$1"));
        Mob mob = (Mob) game.level.getEntity(id);
        // With AI off, mobs stay put and attack only when a test calls doHurtTarget.
        mob.setNoAi(true);
        return mob;
    }

    private static List<String> sentSince(int from) {
        // Each entry reads as direction then message, so tests can match by prefix on
        // PLAY_TO_SERVER or PLAY_TO_CLIENT.
        return NetworkRegistry.SENT.subList(from, NetworkRegistry.SENT.size()).stream()
                .map(m -> m.direction() + " " + m.message()).toList();
    }

    /** A long-strike packet naming the target under the crosshair, as a client would send it without checking the distance. */
    private static void strike(Game game, int sequence) {
        LivingEntity target = ParallaxCombat.findTarget(game.player, ParallaxCombat.STRIKE_REACH);
        // -1 is sent when findTarget finds nothing within STRIKE_REACH; the sequence number goes
        // into the payload as given.
        PacketDistributor.sendToServer(new ParallaxStrikePayload(target == null ? -1 : target.getId(), sequence));
        TestGame.run("tick");
    }

    @Test
    void theFieldReflectsAMeleeHitAndStrikesAFarTarget() {
        Game game = TestGame.reset();
        int sent = NetworkRegistry.SENT.size();
        Mob near = mob(game, TestGame.run("summon zombie 2 0 0"));
        Mob far = mob(game, TestGame.run("summon zombie 0 0 6"));
        TestGame.run("equip parallax", "press activate", "tick 20");
        // After 20 ticks the field holds its full INTERCEPTS count.
        assertEquals(ParallaxCombat.INTERCEPTS, ParallaxCombat.snapshot(game.player).intercepts());

        assertFalse(near.doHurtTarget(game.player));
        assertEquals(game.player.getMaxHealth(), game.player.getHealth());
        // The intercepted hit leaves the player at full health, and the zombie loses exactly the
        // value read from its own attribute; one intercept is used.
        assertEquals(near.getMaxHealth() - near.m_21051_(Attributes.f_22281_).m_22135_(), near.getHealth(), 1e-6);
        assertEquals(ParallaxCombat.INTERCEPTS - 1, ParallaxCombat.snapshot(game.player).intercepts());

        // One tap of attack, with the far zombie six blocks ahead, must send a strike naming it
        // and hurt it.
        TestGame.run("press attack", "tick", "release attack");
        assertTrue(far.getHealth() < far.getMaxHealth());
        List<String> out = sentSince(sent);
        assertTrue(out.stream().anyMatch(m -> m.startsWith("PLAY_TO_SERVER") && m.contains("ParallaxStrikePayload[targetId=" + far.getId())), out::toString);
        // Each server-to-client payload type must appear at least once among the messages sent
        // since the mark.
        for (String payload : List.of("ParallaxStatePayload", "ParallaxFracturePayload", "ParallaxImpulsePayload",
                "ParallaxReflectionEffectPayload", "ParallaxStrikeEffectPayload")) {
            assertTrue(out.stream().anyMatch(m -> m.startsWith("PLAY_TO_CLIENT") && m.contains(payload)), payload);
        }
        assertTrue(game.player.m_8960_().awarded.stream().anyMatch(a -> a.contains("aegis/parallax/strike")),
                game.player.m_8960_().awarded::toString);
    }

    @Test
    void theWornArmorTheLayersTheFractureTheLoopAndTheHudShow() {
        Game game = TestGame.reset();
        int played = game.minecraft.m_91106_().played.size();
        // Turning to yaw 180 faces -z, so the zombie summoned at z -6 is ahead of the player.
        mob(game, TestGame.run("look 180 0", "equip parallax", "frame", "summon zombie 0 0 -6"));
        TestGame.run("press activate", "tick 10");
        String brackets = game.hud().ops.toString();
        // After 10 ticks with a target ahead, the HUD draws the target brackets in this colour.
        assertTrue(brackets.contains("colour E8EEF4F7"), () -> "target brackets: " + brackets);
        Mob attacker = mob(game, TestGame.run("summon zombie 0 0 -2"));
        // This hit is intercepted, which produces the fracture effect the frame below must draw.
        attacker.doHurtTarget(game.player);
        TestGame.run("tick");

        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        Map<String, Integer> frame = game.frame();
        for (String type : List.of("armor_cutout_no_cull[mivaren:textures/models/armor/parallax_layer_1.png]",
                "eyes[mivaren:textures/models/armor/parallax_layer_1.png,no_outline]", "end_portal",
                "entity_translucent[mivaren:textures/models/armor/parallax_space.png]",
                "post/mivaren:shaders/post/parallax_fracture.json/mivaren:parallax_fracture")) {
            // Each listed render type or post shader must have drawn at least once in this frame.
            assertTrue(frame.getOrDefault(type, 0) > 0, () -> type + " in " + frame);
        }
        assertTrue(game.minecraft.m_91106_().played.subList(played, game.minecraft.m_91106_().played.size()).stream()
                .anyMatch(s -> s.startsWith("mivaren:parallax_rift_loop")));
        String hud = game.hud().ops.toString();
        // The HUD must show the set name, a value starting "Active 11." and the intercept count.
        assertTrue(hud.contains("\"Parallax\"") && hud.contains("\"Active 11.") && hud.contains("3 intercepts"), hud);
    }

    @Test
    void arrowsComeBackBossesOnlyAbsorbAndTheFieldKeepsItsLimits() {
        Game game = TestGame.reset();
        Mob archer = mob(game, TestGame.run("summon zombie 4 0 4"));
        Mob wither = mob(game, TestGame.run("summon wither -3 0 0"));
        Mob close = mob(game, TestGame.run("summon zombie 0 0 2"));
        TestGame.run("equip parallax", "press activate", "tick 20");
        strike(game, 1);
        // strike() sends whatever findTarget returns without a range check, so this verifies that
        // the server turns down a target this close.
        assertEquals(close.getMaxHealth(), close.getHealth(), "a target within 3.4 blocks is left to vanilla attacks");

        // The archer owns this arrow; the test expects the reflected arrow to come back and hurt
        // it.
        Arrow arrow = new Arrow(game.level, archer, new ItemStack(Items.f_42412_), ItemStack.f_41583_);
        Vec3 aim = game.player.m_146892_().m_82546_(arrow.position());
        arrow.m_6686_(aim.x, aim.y, aim.z, 1.6F, 0.0F);
        game.level.addFreshEntity(arrow);
        TestGame.run("tick 5");
        // Within 5 ticks the arrow is removed, the player is unhurt and a ParallaxReflectedArrow
        // exists.
        assertTrue(arrow.m_213877_());
        assertEquals(game.player.getMaxHealth(), game.player.getHealth());
        assertTrue(game.level.entities.stream().anyMatch(ParallaxReflectedArrow.class::isInstance));
        TestGame.run("tick 5");
        assertTrue(archer.getHealth() < archer.getMaxHealth());

        assertFalse(wither.doHurtTarget(game.player));
        // The wither's hit is refused but not reflected, so it keeps full health.
        assertEquals(wither.getMaxHealth(), wither.getHealth());
        // The wither's interception used this tick's slot, so the next hit in the same tick gets
        // through.
        assertTrue(close.doHurtTarget(game.player), "one intercept per tick");
        float hurt = game.player.getHealth();
        assertTrue(hurt < game.player.getMaxHealth());
        TestGame.run("tick");
        assertFalse(close.doHurtTarget(game.player));
        TestGame.run("tick");
        assertFalse(close.doHurtTarget(game.player));
        // One more intercept on each of the next two ticks brings the count to 0.
        assertEquals(0, ParallaxCombat.snapshot(game.player).intercepts());
        assertTrue(game.player.m_8960_().awarded.stream().anyMatch(a -> a.contains("aegis/parallax/interception")));
        TestGame.run("tick 20");
        // With no intercepts left, hits land again even 20 ticks later.
        assertTrue(close.doHurtTarget(game.player));
        assertTrue(game.player.getHealth() < hurt);

        game.player.messages.clear();
        TestGame.run("press activate", "tick", "press activate", "tick");
        // The first press turns the field off and the second, a tick later, is refused with a
        // cooldown message starting at 2.
        assertEquals(0, ParallaxCombat.snapshot(game.player).activeTicks());
        assertTrue(game.player.messages.get(0).startsWith("[action bar] Parallax cooldown: 2"), game.player.messages::toString);
    }
}
