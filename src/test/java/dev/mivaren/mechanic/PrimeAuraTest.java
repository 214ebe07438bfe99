/*
 * Tests the Prime aura set. It checks the charge meter filled by damaging hostile mobs, activation
 * of Aura Pressure at a full meter with its repel, aimed strike and splash, and the attack
 * cadence. It also covers HUD text, sounds and drawn effects, the legging model, and the idle rest
 * pose that pulses passive charge. The meter is kept in the player's persistent data under CHARGE,
 * so fullMeter can set it straight to AuraProgress.MAX instead of earning it. Network checks count
 * only delivered messages of one direction sent after a saved index.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.mivaren.TestGame;
import dev.mivaren.client.PrimeIdleClient;
import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class PrimeAuraTest {
    /**
     * fullMeter and the refusal test write the meter under this key, and later assertions expect
     * AuraProgress to read the same value.
     */
    private static final String CHARGE = "aegis_aura_charge_v1";

    private static List<LivingEntity> mobs(Game game) {
        // Tests index this list in the order they summoned the mobs.
        return game.level.entities.stream().filter(e -> e instanceof Zombie || e instanceof Pig).map(e -> (LivingEntity) e).toList();
    }

    private static List<String> sent(int from, NetworkDirection direction) {
        return NetworkRegistry.SENT.subList(from, NetworkRegistry.SENT.size()).stream()
                .filter(m -> m.direction() == direction && m.delivered()).map(m -> m.message().toString()).toList();
    }

    /** A full meter, as earned by hits and kills (see chargeComesFromHostileHitsAndKills). */
    private static void fullMeter(Game game) {
        game.player.getPersistentData().m_128350_(CHARGE, AuraProgress.MAX);
    }

    @Test
    void auraPressureRepelsThenStrikesTheAimedMobAndSplashesItsNeighbour() {
        Game game = TestGame.reset();
        TestGame.run("equip aura", "summon zombie 0 0 3", "summon zombie 1 0 3.5", "summon zombie 0 0 -1.5");
        List<LivingEntity> zombies = mobs(game);
        fullMeter(game);
        int sent = NetworkRegistry.SENT.size();

        // Holding activate for a tick and waiting 10 spends the meter to 0 and pushes the zombie
        // behind from z -1.5 past -1.2.
        TestGame.run("press activate", "tick", "release activate", "tick 10");
        assertTrue(AuraCombat.active(game.player));
        assertEquals(0.0F, AuraProgress.charge(game.player));
        assertTrue(zombies.get(2).getZ() < -1.2, "the repel pushes the mob behind away: " + zombies.get(2).position());
        assertEquals(20.0F, zombies.get(2).m_21223_(), "the repel deals no damage");

        // One swing kills the zombie at z 3, and its neighbour at 1, 3.5 takes DAMAGE × SECONDARY.
        TestGame.run("press attack", "tick", "release attack", "tick 6");
        assertFalse(zombies.get(0).m_6084_(), "the aimed hit (24) kills the zombie ahead");
        assertEquals(20.0F - AuraCombat.DAMAGE * AuraCombat.SECONDARY, zombies.get(1).m_21223_(), 0.01F);
        assertTrue(sent(sent, NetworkDirection.PLAY_TO_SERVER).stream().anyMatch(m -> m.contains("AuraAttackPayload")));
        List<String> client = sent(sent, NetworkDirection.PLAY_TO_CLIENT);
        assertTrue(client.stream().anyMatch(m -> m.contains("AuraCombatPayload") && m.contains("attackSerial=1")), () -> "" + client);
        // A single effect message must carry both primary=true and primary=false, i.e. the aimed
        // hit and the splash together.
        assertTrue(client.stream().anyMatch(m -> m.contains("AuraEffectPayload") && m.contains("primary=true") && m.contains("primary=false")));

        // 200 more ticks outlast the active duration.
        TestGame.run("tick 200");
        assertFalse(AuraCombat.active(game.player), "Aura Pressure ends after its duration");
    }

    @Test
    void theDisplayShowsMeterStreakSoundsAttackEffectsAndArmor() {
        Game game = TestGame.reset();
        TestGame.run("equip aura", "summon zombie 0 0 3", "tick 2");
        GuiGraphics idle = game.hud();
        // equals is called on the literal, so ops whose text is null simply do not match.
        assertTrue(idle.ops.stream().anyMatch(op -> "Prime".equals(op.text())));
        assertTrue(idle.ops.stream().anyMatch(op -> "0%".equals(op.text())));
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        assertTrue(game.frame().containsKey("armor_cutout_no_cull[mivaren:textures/models/armor/aura_armor.png]"));
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        fullMeter(game);
        int sounds = game.minecraft.m_91106_().played.size();
        // Activates, waits through startup, then swings once; the new sounds must include
        // activation, swipe, hit and kill impact.
        TestGame.run("press activate", "tick", "release activate", "tick 10", "press attack", "tick", "release attack", "tick 6");
        List<String> played = game.minecraft.m_91106_().played.subList(sounds, game.minecraft.m_91106_().played.size());
        for (String sound : List.of("aura_activate", "aura_swipe_1", "aura_hit", "aura_kill_impact")) {
            assertTrue(played.stream().anyMatch(s -> s.contains("mivaren:" + sound)), sound + " in " + played);
        }
        GuiGraphics active = game.hud();
        assertTrue(active.ops.stream().anyMatch(op -> op.text() != null && op.text().endsWith("s") && op.text().contains(".")), "time left");
        assertTrue(active.ops.stream().anyMatch(op -> "KILL".equals(op.text())));
        assertTrue(active.ops.stream().anyMatch(op -> "\u00d71".equals(op.text())), "streak 1");
        assertTrue(game.frame().getOrDefault("aura_attack_world", 0) > 0, "the attack effect is drawn");
        TestGame.run("tick 20");
        // The announcer's kill voice plays within 20 ticks after the kill.
        assertTrue(game.minecraft.m_91106_().played.stream().anyMatch(s -> s.contains("mivaren:aura_voice_kill")), "the announcer");
    }

    @Test
    void leggingsAloneDrawOnTheBody() {
        Game game = TestGame.reset();
        TestGame.run("equip mivaren:aura_leggings", "tick 2");
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        assertEquals(48, game.frame().get("armor_cutout_no_cull[mivaren:textures/models/armor/aura_armor.png]"),
                "both whole leg liners, 6 faces of 4 vertices each");
    }

    @Test
    void standingStillRestsWithChargePulsesUntilHurt() {
        Game game = TestGame.reset();
        TestGame.run("equip aura", "tick 380");
        // 380 ticks of standing still are not enough to rest, so the phase is still 0.
        assertEquals(0.0F, PrimeIdleClient.phase(game.localPlayer, 0.0F), "no rest before the delay");
        int sent = NetworkRegistry.SENT.size();
        TestGame.run("tick 120");
        // By 500 ticks the server sends resting=true and the client pose phase rises above 0.9.
        assertTrue(sent(sent, NetworkDirection.PLAY_TO_CLIENT).stream().anyMatch(m -> m.contains("PrimeIdlePayload") && m.contains("resting=true")));
        assertTrue(PrimeIdleClient.phase(game.localPlayer, 0.0F) > 0.9F, "the rest pose is up");
        assertEquals(1.0F, AuraProgress.charge(game.player), "one passive pulse after 60 settled ticks");
        assertTrue(game.frame().getOrDefault("aura_attack_world", 0) > 0, "the charge motes are drawn");

        // A damage call of 1 interrupts the rest, and 20 ticks later the phase is back to 0.
        game.player.m_6469_(game.player.m_269291_().m_268989_(), 1.0F);
        TestGame.run("tick 20");
        assertEquals(0.0F, PrimeIdleClient.phase(game.localPlayer, 0.0F), "a hurt ends the rest");
    }

    @Test
    void chargeComesFromHostileHitsAndKillsWithAPerMobCap() {
        Game game = TestGame.reset();
        TestGame.run("equip aura", "summon zombie 0 0 2", "summon pig 2 0 2", "tick");
        LivingEntity zombie = mobs(game).get(0), pig = mobs(game).get(1);
        DamageSource hit = game.player.m_269291_().m_269075_(game.player);

        zombie.m_6469_(hit, 12.0F);
        TestGame.run("tick");
        // 12 damage × 0.25 gives 3 charge.
        assertEquals(3.0F, AuraProgress.charge(game.player), 1e-4F, "0.25 per point of damage");
        // Reset to 0 so the second 12-point hit is applied as a new hit.
        zombie.f_19802_ = 0;
        zombie.m_6469_(hit, 12.0F);
        TestGame.run("tick");
        // 8 health was left: only the health lost counts, up to the mob's 20 max health (5 charge), plus the kill bonus.
        assertEquals(5.0F + AuraProgress.PER_KILL, AuraProgress.charge(game.player), 1e-4F);
        // The kill starts a streak of 1.
        assertEquals(1, AuraProgress.streak(game.player));

        pig.m_6469_(hit, 5.0F);
        TestGame.run("tick");
        // The total must stay at 13 = 5 + PER_KILL, so the pig hit added nothing.
        assertEquals(13.0F, AuraProgress.charge(game.player), 1e-4F, "animals give nothing");
    }

    @Test
    void activationNeedsAFullMeterAndAttacksKeepTheirCadence() {
        Game game = TestGame.reset();
        TestGame.run("equip aura", "summon zombie 0 0 3", "tick");
        // 99 is below a full meter, so activation is refused and the meter is left as it was.
        game.player.getPersistentData().m_128350_(CHARGE, 99.0F);
        TestGame.run("press activate", "tick", "release activate");
        assertFalse(AuraCombat.active(game.player));
        assertEquals(1, game.player.messages.size(), "refused with an action-bar message: " + game.player.messages);
        assertEquals(99.0F, AuraProgress.charge(game.player));

        fullMeter(game);
        int sent = NetworkRegistry.SENT.size();
        // The attack presses come right after activation, then 10 ticks later, then 3 ticks after
        // that.
        TestGame.run("tick 6", "press activate", "tick", "release activate", "press attack", "tick", "release attack", "tick 9",
                "press attack", "tick", "release attack", "tick 2", "press attack", "tick", "release attack", "tick 6");
        // The press during startup and the one inside the 16-tick attack period send nothing effective: one strike.
        assertEquals(1, sent(sent, NetworkDirection.PLAY_TO_CLIENT).stream().filter(m -> m.contains("AuraEffectPayload")).count());
    }
}
