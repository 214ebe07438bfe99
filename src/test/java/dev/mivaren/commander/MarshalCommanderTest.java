/*
 * Tests for the Marshal Commander set, whose key summons three riflemen that fire focused or
 * spread volleys. Each test uses the local `reset()`, which clears any stored recovery deadline
 * after the shared reset. The helpers read the riflemen and zombies in the level, the delivered
 * client-bound messages and the awarded advancements. The tests cover deployment and the focused
 * kill, the display side (HUD, sounds, particles, renderer, armour layers), the three-target cap
 * of the spread volley, and each way a session ends.
 */
package dev.mivaren.commander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.mivaren.TestGame;
import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class MarshalCommanderTest {
    /** TestGame keeps the player's saved data between tests: start without a recovery left from another test. */
    private static Game reset() {
        Game game = TestGame.reset();
        game.player.getPersistentData().m_128473_("aegis_commander_recovery_until");
        return game;
    }

    private static List<CommanderEchoEntity> riflemen(Game game) {
        // Skips riflemen already removed, so a dismissed session counts as empty.
        return game.level.entities.stream().filter(e -> e instanceof CommanderEchoEntity && !e.m_213877_())
                .map(e -> (CommanderEchoEntity) e).toList();
    }

    private static List<LivingEntity> zombies(Game game) {
        return game.level.entities.stream().filter(e -> e instanceof Zombie).map(e -> (LivingEntity) e).toList();
    }

    private static List<String> toClient(int from) {
        // Only server-to-client messages that were delivered, as text.
        return NetworkRegistry.SENT.subList(from, NetworkRegistry.SENT.size()).stream()
                .filter(m -> m.direction() == NetworkDirection.PLAY_TO_CLIENT && m.delivered()).map(m -> m.message().toString()).toList();
    }

    private static boolean awarded(Game game, String stage) {
        // Matches on the stage name anywhere in an awarded entry.
        return game.player.m_8960_().awarded.stream().anyMatch(a -> a.contains("aegis/marshal/" + stage));
    }

    @Test
    void riflemenDeployAndTheFocusedVolleyKillsTheAimedMob() {
        Game game = reset();
        TestGame.run("equip commander", "summon zombie 0 0 8", "tick");
        LivingEntity zombie = zombies(game).get(0);
        int sent = NetworkRegistry.SENT.size();

        // One press summons; the 20 ticks give the riflemen time to appear.
        TestGame.run("press activate", "tick", "release activate", "tick 20");
        assertEquals(3, riflemen(game).size());
        assertTrue(CommanderCommand.active(game.player));
        assertEquals(List.of("[action bar] Riflemen summoned"), game.player.messages);
        assertTrue(awarded(game, "deployment"));

        TestGame.run("press attack", "tick", "release attack", "tick 40");
        // Three shots of 24 make 72, well over a zombie's 20 health.
        assertFalse(zombie.m_6084_(), "three rifles x 24 commander_volley damage");
        assertTrue(game.player.messages.contains("[action bar] Volley hit, 3 wounds"), game.player.messages::toString);
        assertTrue(awarded(game, "focused"));
        List<String> client = toClient(sent);
        // A mask of 7 is bits 0, 1 and 2, so all three riflemen are present and under orders.
        assertTrue(client.stream().anyMatch(m -> m.contains("CommanderStatePayload") && m.contains("presentMask=7") && m.contains("orderMask=7")));
        assertTrue(client.stream().anyMatch(m -> m.contains("CommanderEffectPayload") && m.contains("kind=2")), "shot effects");
    }

    @Test
    void theDisplayShowsHudSoundsParticlesRiflemenAndArmor() {
        Game game = reset();
        TestGame.run("equip commander", "tick");
        GuiGraphics idle = game.hud();
        assertTrue(idle.ops.stream().anyMatch(op -> "Marshal".equals(op.text())));
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        Map<String, Integer> armor = game.frame();
        assertTrue(armor.containsKey("armor_cutout_no_cull[mivaren:textures/models/armor/commander_armor.png]"), armor::toString);
        assertTrue(armor.containsKey("eyes[mivaren:textures/models/armor/commander_armor.png,no_outline]"), "the glow layer");
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        // Counts before summoning, so only the new sounds and particles are checked.
        int sounds = game.minecraft.m_91106_().played.size(), particles = game.minecraft.f_91061_.created.size();
        TestGame.run("summon zombie 0 0 8", "press activate", "tick", "release activate", "tick 20");
        assertTrue(game.minecraft.m_91106_().played.subList(sounds, game.minecraft.m_91106_().played.size()).stream()
                .anyMatch(s -> s.contains("mivaren:commander_appear")));
        assertTrue(game.minecraft.f_91061_.created.size() > particles, "the riflemen appear in dust and smoke");
        GuiGraphics active = game.hud();
        assertTrue(active.ops.stream().anyMatch(op -> op.text() != null && op.text().contains("fire (3/3 ready)")), () -> "" + active.ops);

        // The riflemen through their registered renderer and model.
        DrawRecord.clear();
        CommanderEchoEntity rifleman = riflemen(game).get(0);
        // Renders at an offset of 3 along z with full-bright packed light 0xF000F0.
        game.minecraft.entityRenderDispatcher.render(rifleman, 0, 0, 3, 0, 0, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0);
        assertTrue(DrawRecord.snapshot().keySet().stream().anyMatch(type -> type.contains("commander_rifleman.png")), DrawRecord.snapshot()::toString);

        sounds = game.minecraft.m_91106_().played.size();
        TestGame.run("press attack", "tick", "release attack", "tick 40");
        List<String> played = game.minecraft.m_91106_().played.subList(sounds, game.minecraft.m_91106_().played.size());
        assertTrue(played.stream().anyMatch(s -> s.contains("mivaren:commander_fire")), played::toString);
    }

    @Test
    void theSpreadVolleyHitsAtMostThreeTargets() {
        Game game = reset();
        // Four zombies are placed ahead; the spread order comes from the use key after deployment.
        TestGame.run("equip commander", "summon zombie -2 0 8", "summon zombie 0 0 8", "summon zombie 2 0 8", "summon zombie 4 0 9",
                "tick", "press activate", "tick", "release activate", "tick 20", "press use", "tick", "release use", "tick 40");
        // Compares current health with maximum health to count hurt zombies.
        long hurt = zombies(game).stream().filter(z -> z.m_21223_() < z.m_21233_()).count();
        assertEquals(3, hurt);
        // Each zombie is either untouched or down exactly one hit, so no target was hit twice.
        assertTrue(zombies(game).stream().allMatch(z -> z.m_21223_() == z.m_21233_()
                || z.m_21223_() == z.m_21233_() - CommanderSpreadVolley.DAMAGE_PER_TARGET));
        assertTrue(game.player.messages.contains("[action bar] Spread volley hit 3 targets"), game.player.messages::toString);
        assertTrue(awarded(game, "spread"));
    }

    @Test
    void sessionsEndOnDismissDistanceUnequipAndTimeThenRecover() {
        Game game = reset();
        // Three pieces only; the ticks let the equipment settle before the press is refused.
        TestGame.run("equip commander_helmet commander_chestplate commander_leggings", "tick 6", "press activate", "tick", "release activate");
        assertEquals(List.of("[action bar] Wear the full Marshal set"), game.player.messages);

        // Dismissed unused: the short recovery, and the key is refused meanwhile.
        TestGame.run("equip commander", "tick 6", "press activate", "tick", "release activate", "tick 6", "press activate", "tick", "release activate");
        assertTrue(riflemen(game).isEmpty());
        assertEquals(CommanderBalance.UNUSED_RECOVERY, CommanderCommand.recovery(game.player));
        game.player.messages.clear();
        // Six ticks into the unused recovery, the remaining time shows as 3 s.
        TestGame.run("tick 6", "press activate", "tick", "release activate");
        assertEquals(List.of("[action bar] Riflemen recovering: 3 s"), game.player.messages);

        // Walking beyond the leash ends the session.
        TestGame.run("tick 60", "press activate", "tick", "release activate");
        assertTrue(CommanderCommand.active(game.player));
        // Puts the player one block past the leash along z from the session's start near the
        // origin.
        game.player.setPos(0.5, 0.0, 0.5 + CommanderBalance.LEASH + 1);
        TestGame.run("tick");
        assertFalse(CommanderCommand.active(game.player));
        assertTrue(riflemen(game).isEmpty());

        // Unequipping ends it.
        game.player.setPos(0.5, 0.0, 0.5);
        TestGame.run("tick 60", "press activate", "tick", "release activate");
        assertTrue(CommanderCommand.active(game.player));
        // The aura chestplate takes the commander chestplate's slot and breaks the set.
        TestGame.run("equip aura_chestplate", "tick");
        assertFalse(CommanderCommand.active(game.player));

        // Running out of time costs the full recovery.
        TestGame.run("equip commander_chestplate", "tick 200", "press activate", "tick", "release activate");
        assertTrue(CommanderCommand.active(game.player));
        TestGame.run("tick " + CommanderBalance.DURATION);
        assertFalse(CommanderCommand.active(game.player));
        assertTrue(riflemen(game).isEmpty());
        // The remaining recovery may differ from the full value by up to 2.
        assertEquals(CommanderBalance.RECOVERY, CommanderCommand.recovery(game.player), 2);
    }
}
