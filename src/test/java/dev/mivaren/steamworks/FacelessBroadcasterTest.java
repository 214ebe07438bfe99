/*
 * Tests the Faceless Broadcaster set. Activation pushes mobs near the player away and stuns up to
 * three mobs in the gaze. A stun pauses a mob's pathing until it is hurt. Other players in the
 * gaze are slowed instead, and bosses are weakened so their hits lose 20%. Stopping early starts
 * the full cooldown and leaves the released mobs immune. Each test begins from fresh(), which
 * resets and then runs out a cooldown left by earlier tests, and reads stun state, messages,
 * sounds, frames and HUD text.
 */
package dev.mivaren.steamworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaren.TestGame;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import java.util.Map;
import net.minecraft.client.CameraType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;
import standin.Game;

class FacelessBroadcasterTest {
    private static List<Mob> mobs(Game game) {
        // Mobs in the level's entity order; the tests index them in summon order.
        return game.level.entities.stream().filter(e -> e instanceof Mob).map(e -> (Mob) e).toList();
    }

    /** A fresh start whose broadcaster cooldown (kept in the player's saved data across logins) has run out. */
    private static Game fresh() {
        Game game = TestGame.reset();
        TestGame.run("tick 500");
        return game;
    }

    private static void walkTo(Mob mob, double x, double z) {
        // Gives the mob a path toward (x, 0, z); a mob whose AI runs follows it on later ticks.
        mob.m_21573_().m_26536_(mob.m_21573_().m_26524_(x, 0.0, z, 0), 1.0);
    }

    @Test
    void theBroadcastPushesThoseNearAndStunsTheMobInTheGazeUntilItIsHurt() {
        Game game = fresh();
        TestGame.run("equip faceless_broadcaster", "summon zombie 0 0 6", "summon zombie 1 0 1", "press activate", "tick",
                "release activate");
        // The gazed zombie was summoned at 0 0 6, the near one at 1 0 1.
        Mob gazed = mobs(game).get(0), near = mobs(game).get(1);
        assertTrue(game.player.messages.contains("[action bar] Faceless broadcaster activated"));
        assertTrue(game.level.sounds.get(game.level.sounds.size() - 1).toString().contains("faceless_broadcaster_speaker_beat"));

        TestGame.run("tick 12");
        // The near zombie ends up past the check's bound of 4.0.
        assertTrue(near.m_20280_(game.player) > 4.0, "the wave pushed the near zombie out");
        assertTrue(FacelessBroadcasterSystem.isStunned(gazed));
        String awarded = game.player.m_8960_().awarded.toString();
        assertTrue(awarded.contains("aegis/faceless_broadcaster/broadcast") && awarded.contains("aegis/faceless_broadcaster/gaze"), awarded);

        // A stunned mob's AI is paused: its path is not followed.
        walkTo(gazed, 0.5, 12.5);
        TestGame.run("tick 5");
        // Summoned at z 6, it sits at 6.5 and must not move at all.
        assertEquals(6.5, gazed.getZ(), 1.0E-6);
        // Damage breaks the stun; then it walks again.
        gazed.m_6469_(game.player.m_269291_().m_269075_(game.player), 1.0F);
        assertFalse(FacelessBroadcasterSystem.isStunned(gazed));
        walkTo(gazed, 0.5, 12.5);
        TestGame.run("tick 5");
        // Free again, it walks past 6.7 toward 12.5.
        assertTrue(gazed.getZ() > 6.7);
    }

    @Test
    void anotherPlayerInTheGazeIsSlowedNotStunned() {
        Game game = fresh();
        FakePlayer other = new FakePlayer(game.level, new GameProfile(UUID.randomUUID(), "Other"));
        // The second player stands 6 blocks along z, inside the gaze.
        other.setPos(0.5, 0.0, 6.5);
        game.level.addFreshEntity(other);
        TestGame.run("equip faceless_broadcaster", "press activate", "tick", "release activate", "tick 12");
        assertFalse(FacelessBroadcasterSystem.isStunned(other));
        // The checked value 0.1 is cut by 20% to 0.08.
        assertEquals(0.1 * 0.8, other.m_21133_(Attributes.f_22279_), 1.0E-6, "20% slower");
    }

    @Test
    void theArmorGlowLoopSoundsAndHudFollowTheBroadcast() {
        Game game = fresh();
        int played = game.minecraft.m_91106_().played.size();
        // Activate is held for four ticks before release.
        TestGame.run("equip faceless_broadcaster", "press activate", "tick 4", "release activate");

        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        Map<String, Integer> drawn = game.frame();
        assertTrue(drawn.keySet().stream().anyMatch(type -> type.contains("faceless_broadcaster_layer_1.png")), drawn::toString);
        assertTrue(drawn.keySet().stream().anyMatch(type -> type.contains("faceless_broadcaster_layer_1_glow.png")), drawn::toString);
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        String sounds = game.minecraft.m_91106_().played.subList(played, game.minecraft.m_91106_().played.size()).toString();
        assertTrue(sounds.contains("faceless_broadcaster_monitor_loop") && sounds.contains("faceless_broadcaster_speaker_loop"), sounds);
        String hud = game.hud().ops.toString();
        // The timer starting with "Broadcasting 9." and the stop hint show that the broadcast is
        // running.
        assertTrue(hud.contains("\"Faceless Broadcaster\"") && hud.contains("Broadcasting 9.") && hud.contains("stop broadcast"), hud);

        TestGame.run("press activate", "tick", "release activate");
        hud = game.hud().ops.toString();
        // After the stop, the HUD shows the recharge and Charging.
        assertTrue(hud.contains("Recharge 2") && hud.contains("Charging"), hud);
    }

    @Test
    void refusalsCooldownTargetLimitImmunityAndBossWeakening() {
        Game game = fresh();
        TestGame.run("equip faceless_broadcaster_helmet faceless_broadcaster_chestplate", "press activate", "tick", "release activate");
        assertEquals(List.of("[action bar] Wear the full Faceless Broadcaster set"), game.player.messages);
        // A refused press starts no cooldown.
        assertEquals(0, FacelessBroadcasterSystem.getCooldown(game.player));

        // Five zombies in the gaze: at most three are stunned at once.
        TestGame.run("equip faceless_broadcaster", "summon zombie 0 0 5", "summon zombie 0 0 6", "summon zombie 0 0 7",
                "summon zombie 0 0 8", "summon zombie 0 0 9", "press activate", "tick 12", "release activate");
        // Exactly three of the five zombies are stunned.
        assertEquals(3, mobs(game).stream().filter(FacelessBroadcasterSystem::isStunned).count());
        // Pressing again ends it early with the full cooldown; the released mobs are immune for a while.
        game.player.messages.clear();
        // The first press stops the broadcast and the second is refused with the cooldown.
        TestGame.run("press activate", "tick", "release activate", "press activate", "tick", "release activate");
        assertEquals(List.of("[action bar] Faceless broadcaster deactivated", "[action bar] Broadcaster cooldown: 25 s"),
                game.player.messages);
        assertTrue(mobs(game).stream().noneMatch(FacelessBroadcasterSystem::isStunned));
        // The three released mobs each have more than 90 ticks of immunity.
        assertEquals(3, mobs(game).stream().filter(mob -> FacelessBroadcasterSystem.immunityTicks(mob) > 90).count());

        // A boss in the gaze is weakened, not stunned: its hits lose 20%.
        fresh();
        TestGame.run("equip faceless_broadcaster", "summon wither 0 0 6", "summon pig 0 0 -4", "press activate",
                "tick 12", "release activate");
        LivingEntity wither = mobs(game).get(0), pig = mobs(game).get(1);
        assertTrue(FacelessBroadcasterSystem.isWeakened(wither) && !FacelessBroadcasterSystem.isStunned(wither));
        pig.m_6469_(game.player.m_269291_().mobAttack(wither), 5.0F);
        // The wither's 5 damage is cut by 20% to 4.
        assertEquals(pig.getMaxHealth() - 4.0F, pig.getHealth(), 1.0E-4);
    }
}
