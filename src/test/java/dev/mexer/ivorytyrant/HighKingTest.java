/*
 * Runs the royal armor set end to end through TestGame commands. It covers summoning two guards
 * with the activate key, ordering them at an aimed mob, and ending the session by sneaking. It
 * also covers drawing the guards and the HUD panel, blocking frontal hits up to 10 damage, session
 * length and authority recharge, the throne after standing still, and the /royalguards command.
 * fresh() resets the game and replays login without the saved authority key. heard() then searches
 * only the sounds played after the index in soundsBefore, which some tests move forward to isolate
 * later steps.
 */
package dev.mexer.ivorytyrant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaren.TestGame;

import java.util.List;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

import standin.Game;

class HighKingTest {
    /**
     * This is the start of the sound window that heard() searches. It is static and shared, so
     * fresh() must run before heard() in each test.
     */
    private static int soundsBefore;

    /** A fresh start with full authority (authority is kept in the player's saved data across logins). */
    private static Game fresh() {
        Game game = TestGame.reset();
        soundsBefore = game.level.sounds.size();
        // The saved key is removed before the login event is posted, so the login handling runs
        // against a save that has no stored authority.
        game.player.getPersistentData().m_128473_("mivaren.royal_authority");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player));
        return game;
    }

    private static List<RoyalGuardEntity> guards(Game game) {
        // Entities for which m_213877_ returns true are left out, so guards that have been
        // dismissed stop counting at once.
        return game.level.entities.stream().filter(e -> e instanceof RoyalGuardEntity && !e.m_213877_())
                .map(e -> (RoyalGuardEntity) e).toList();
    }

    private static Zombie zombie(Game game) {
        // This throws if no zombie has been summoned.
        return (Zombie) game.level.entities.stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
    }

    /** Whether the level played the sound since this test's start. */
    private static boolean heard(Game game, String sound) {
        // Each sound is matched by a substring of its string form, so a short name also matches
        // any longer sound id that contains it.
        return game.level.sounds.subList(soundsBefore, game.level.sounds.size()).stream().anyMatch(s -> s.toString().contains(sound));
    }

    private static String lastMessage(Game game) {
        // Unlike the symbiote test's version, this returns an empty string when there are no
        // messages instead of throwing.
        return game.player.messages.isEmpty() ? "" : game.player.messages.get(game.player.messages.size() - 1);
    }

    private static void press(String... before) {
        TestGame.run(before);
        // Taps the key: press, one tick with the key held, then release.
        TestGame.run("press activate", "tick", "release activate");
    }

    @Test
    void theKeySummonsTwoGuardsThatStrikeTheAimedMobAndSneakingEndsIt() {
        Game game = fresh();
        TestGame.run("equip royal", "summon zombie 0 0 5");
        press();
        // Forty ticks give both guards time to appear with the summon sound.
        TestGame.run("tick 40");
        assertEquals(2, guards(game).size());
        assertTrue(RoyalAbilities.isActive(game.player));
        assertTrue(heard(game, "royal_guard_summon"));

        press();
        TestGame.run("tick 60");
        assertTrue(heard(game, "royal_guard_order") && heard(game, "royal_guard_swing") && heard(game, "royal_guard_hit"));
        // The zombie started at 20 health. The loss must be a nonzero multiple of 8, such as 8 or
        // 16, which shows whole guard strikes only.
        float taken = 20.0F - zombie(game).getHealth();
        assertTrue(taken >= 8.0F && taken % 8.0F == 0.0F, () -> "strikes of 8, took " + taken);

        // A press while sneak is held ends the session and spends all authority.
        TestGame.run("press sneak");
        press();
        assertFalse(RoyalAbilities.isActive(game.player));
        assertEquals(0, game.player.getPersistentData().m_128451_("mivaren.royal_authority"), "authority spent");
        // The guards leave within the next 30 ticks, and a dismiss sound plays.
        TestGame.run("release sneak", "tick 30");
        assertTrue(guards(game).isEmpty());
        assertTrue(heard(game, "royal_guard_dismiss"));
    }

    @Test
    void theGuardsArmorAndPanelAreDrawn() {
        Game game = fresh();
        TestGame.run("equip royal");
        press();
        TestGame.run("tick 12");
        // A frame taken 12 ticks in catches the first guard while it appears, shown by its effect
        // layer.
        Map<String, Integer> appearing = game.frame();
        assertTrue(appearing.keySet().stream().anyMatch(type -> type.contains("royal_dominion_effect")),
                () -> "the first guard manifests, drew " + appearing);
        TestGame.run("tick 28");

        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        Map<String, Integer> drawn = game.frame();
        // The draws per layer are 528 for the king's armor, 144 per guard body and 48 per shield,
        // so the doubled figures require exactly two guards.
        assertEquals(528, drawn.get("entity_cutout_no_cull[mivaren:textures/models/armor/high_king.png]"), () -> "drew " + drawn);
        assertEquals(2 * 144, drawn.get("entity_cutout_no_cull[mivaren:textures/entity/royal_guard.png]"), "two guards");
        assertEquals(2 * 48, drawn.get("entity_solid[mivaren:textures/entity/royal_guard_shield.png]"));
        assertNotNull(drawn.get("entity_cutout_no_cull[minecraft:textures/atlas/blocks.png]"), "their swords");
        List<String> hud = game.hud().ops.stream().map(GuiGraphics.Op::toString).toList();
        assertTrue(hud.stream().anyMatch(op -> op.startsWith("string \"High King Set\"")), () -> "hud " + hud);
        assertTrue(hud.stream().anyMatch(op -> op.startsWith("string \"Active ")));
        assertTrue(hud.stream().anyMatch(op -> op.startsWith("string \"Left: Guarding, right: Guarding\"")));
    }

    @Test
    void ordersNeedATargetAndWaitOutTheirCooldown() {
        Game game = fresh();
        TestGame.run("equip royal");
        // No mob has been summoned, so the first press starts the session and the second finds
        // nothing aimed at.
        press("tick");
        TestGame.run("tick 40");
        press();
        assertFalse(heard(game, "royal_guard_order"), "nothing aimed at: the press only recalls");
        assertTrue(RoyalAbilities.isActive(game.player));

        // With a zombie summoned in front, the press now issues an attack order.
        press("summon zombie 0 0 5", "tick 4");
        assertTrue(heard(game, "royal_guard_order"));
        TestGame.run("tick 4");
        press();
        assertTrue(heard(game, "royal_guard_recall"), "a press while they attack recalls them");
        TestGame.run("tick 30");
        // After the recall, a new order within the cooldown only gets the cooldown message.
        press();
        assertEquals("[action bar] Orders on cooldown", lastMessage(game));
    }

    @Test
    void aFrontalHitIsBlockedByAGuardUpToTenDamage() {
        Game game = fresh();
        TestGame.run("equip royal", "summon zombie 0 0 2", "tick");
        press();
        TestGame.run("tick 40");
        Zombie zombie = zombie(game);

        // The damage is applied directly with a mob-attack source from the zombie in front. A
        // 6-point hit is within the 10-point block, so health stays 20 and there is no push.
        game.player.m_6469_(game.level.m_269111_().mobAttack(zombie), 6.0F);
        assertEquals(20.0F, game.player.getHealth());
        assertEquals(0.0, game.player.getDeltaMovement().f_82481_, 1.0E-9, "no knockback");
        assertTrue(heard(game, "royal_guard_block"));
        assertTrue(guards(game).stream().anyMatch(RoyalGuardEntity::isIntercepting));

        TestGame.run("tick 25");
        // 14 is over the block limit, so only the excess should land. Here that is 14 - 10 = 4.
        game.player.m_6469_(game.level.m_269111_().mobAttack(zombie), 14.0F);
        float taken = 20.0F - game.player.getHealth();
        assertTrue(taken > 0.0F, "10 of 14 blocked, the rest taken");

        TestGame.run("tick 25");
        // At z -1.5 the zombie is behind the player. The 4-point hit is not blocked, so this loss
        // equals the 4 taken before.
        zombie.setPos(0.5, 0.0, -1.5);
        game.player.m_6469_(game.level.m_269111_().mobAttack(zombie), 4.0F);
        assertEquals(taken, 20.0F - game.player.getHealth() - taken, 1.0E-4F, "a 4-point hit from behind is not blocked");
        assertTrue(game.player.getDeltaMovement().f_82481_ > 0.0, "and knocks the king forward");
    }

    @Test
    void theSessionEndsInTimeAndAuthorityRechargesToFull() {
        Game game = fresh();
        // With three of the four pieces worn, the press is refused with the full-set message.
        TestGame.run("equip royal_helmet royal_chestplate royal_leggings");
        press();
        assertEquals("[action bar] Wear the full set to use this ability", lastMessage(game));

        TestGame.run("equip royal_boots");
        press();
        // The press's own tick plus 598 more keep the session running. Two more ticks end it at
        // about 600 ticks, which is 30 seconds at 20 ticks a second.
        TestGame.run("tick 598");
        assertTrue(RoyalAbilities.isActive(game.player));
        TestGame.run("tick 2");
        assertFalse(RoyalAbilities.isActive(game.player), "the session lasts 30 s");
        press();
        // A full session uses up all authority, so a new press right after only reports 0%.
        assertEquals("[action bar] Authority at 0%", lastMessage(game));
        TestGame.run("tick 20");
        assertTrue(guards(game).isEmpty());

        // 1200 ticks, or 60 seconds, recharge authority to full, so the next press starts a
        // session.
        TestGame.run("tick 1200");
        press();
        assertTrue(RoyalAbilities.isActive(game.player), "full again within 60 s");
    }

    @Test
    void standingStillSeatsTheKingOnTheThroneUntilHeMoves() {
        Game game = fresh();
        // Food is set below full so the gain while seated can be measured.
        game.player.m_36324_().setFoodLevel(10);
        // 299 still ticks are not enough. Two more cross the 300-tick mark, and the throne appears
        // with the summon sound.
        TestGame.run("equip royal", "tick 299");
        assertFalse(heard(game, "royal_guard_summon"));
        TestGame.run("tick 2");
        assertTrue(heard(game, "royal_guard_summon"), "seated after 300 still ticks");

        TestGame.run("tick 80");
        // A count of 48 matches the draws of a single throne.
        assertEquals(48, game.frame().get("entity_cutout_no_cull[mivaren:textures/entity/royal_throne.png]"));
        assertNotNull(game.player.getEffect(MobEffects.f_19605_), "regeneration while seated");
        assertTrue(game.player.m_36324_().m_38702_() > 10, "food while seated");
        assertTrue(heard(game, "high_king_equip"));

        TestGame.run("press forward", "tick 2", "release forward");
        assertTrue(heard(game, "royal_guard_dismiss"), "a move unseats");

        // The sound window is moved forward so only sounds from this point on count.
        soundsBefore = game.level.sounds.size();
        TestGame.run("tick 320");
        assertTrue(heard(game, "royal_guard_summon"), "seated again");
        soundsBefore = game.level.sounds.size();
        // Any damage unseats the king, even 1 point of magic damage.
        game.player.m_6469_(game.level.m_269111_().magic(), 1.0F);
        assertTrue(heard(game, "royal_guard_dismiss"), "damage unseats");

        // Another 301 still ticks seat him again before the attack check.
        TestGame.run("tick 301", "summon zombie 0 0 2");
        soundsBefore = game.level.sounds.size();
        TestGame.run("press attack", "tick", "release attack");
        assertTrue(heard(game, "royal_guard_dismiss"), "an attack unseats");
    }

    @Test
    void aSeatedKingSeenFromBehindHasOneThrone() {
        Game game = fresh();
        // 381 ticks are the 301 needed to be seated plus the 80 used in the previous test.
        TestGame.run("equip royal", "tick 381");
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        assertEquals(48, game.frame().get("entity_cutout_no_cull[mivaren:textures/entity/royal_throne.png]"),
                "the level's throne only, none again on the player");
    }

    @Test
    void theRoyalGuardsCommandStartsOrdersAndEndsSessions() {
        Game game = fresh();
        int output = game.server.commandOutput.size();
        // The first follow fails without the set. The second summons guards, but the session flag
        // stays off because the key was never used.
        TestGame.run("/royalguards follow", "equip royal", "summon zombie 0 0 5", "/royalguards follow", "tick 40");
        assertEquals(2, guards(game).size());
        assertFalse(RoyalAbilities.isActive(game.player));
        // An attack order given while the guards are already attacking is refused as busy. The
        // later commands match the outputs in order.
        TestGame.run("/royalguards attack", "/royalguards attack", "/royalguards recall", "/royalguards protect", "tick 40");
        assertEquals(2, guards(game).size());
        TestGame.run("/royalguards dismiss", "tick 20");
        assertTrue(guards(game).isEmpty());
        assertEquals(List.of("[fail] Wear the full High King set first", "[ok] Guards summoned", "[ok] Guards attacking",
                "[fail] The guards are busy", "[ok] Guards recalled", "[ok] Guards protecting you", "[ok] Guards dismissed"),
                game.server.commandOutput.subList(output, game.server.commandOutput.size()).stream().map(Object::toString).toList());
    }
}
