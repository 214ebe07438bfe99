package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.mivaren.MivaRen;
import dev.mivaren.TestGame;
import dev.mivaren.client.ClientBerserkerState;
import dev.mivaren.config.BerserkerConfig;
import net.minecraft.client.CameraType;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class BerserkerTest {
    /** A fresh start. */
    private static Game fresh() {
        // Every test starts here, so phases left on the shared client by an earlier test don't
        // leak in.
        Game game = TestGame.reset();
        // As after a real relog, the client forgets the states of the level it left (the server's serials restart).
        game.minecraft.setLevel(null);
        ClientBerserkerState.get(game.localPlayer.m_19879_());
        game.minecraft.setLevel(game.clientLevel);
        return game;
    }

    private static List<String> sentSince(int from) {
        // Messages sent from index from onward, as strings, so tests can match record text such as
        // "BerserkerActionPayload[heavy=false".
        return NetworkRegistry.SENT.subList(from, NetworkRegistry.SENT.size()).stream()
                .map(m -> m.message().toString()).toList();
    }

    private static List<LivingEntity> mobs(Game game) {
        // Every entity but the player is cast to LivingEntity; a non-living entity in the level
        // would fail the cast.
        return game.level.entities.stream().filter(e -> e != game.player).map(LivingEntity.class::cast).toList();
    }

    @Test
    void drawSwingHitAndRecovery() {
        Game game = fresh();
        TestGame.run("equip berserker", "summon zombie -0.4 0 1.6", "summon zombie 0.4 0 1.6",
                "press activate", "tick", "release activate", "tick 25");
        assertEquals(2, BerserkerCombat.snapshot(game.player).phase());
        var deployment = game.server.m_129889_().m_136041_(MivaRen.id("aegis/berserker/deployment"));
        // Drawing the sword also grants the deployment advancement.
        assertTrue(game.player.m_8960_().m_135996_(deployment).m_8193_());

        int sent = NetworkRegistry.SENT.size();
        // One light attack (heavy=false); the 20 ticks cover the swing and both impacts.
        TestGame.run("press attack", "tick", "release attack", "tick 20");
        List<String> out = sentSince(sent);
        assertTrue(out.stream().anyMatch(m -> m.contains("BerserkerActionPayload[heavy=false")), () -> "" + out);
        assertTrue(out.stream().anyMatch(m -> m.contains("BerserkerImpactPayload") && m.contains("primary=true")));
        assertTrue(out.stream().anyMatch(m -> m.contains("BerserkerImpactPayload") && m.contains("primary=false")));
        // The first target takes the full cut (25, a zombie's 20 health), the second one half of it.
        List<Float> health = mobs(game).stream().map(LivingEntity::m_21223_).sorted().toList();
        assertEquals(List.of(0.0F, 20.0F - BerserkerConfig.damage(false) * BerserkerConfig.secondary()), health);

        TestGame.run("press activate", "tick", "release activate", "tick 40");
        // Activating again sheathes; after 40 ticks the phase is back to 0.
        assertEquals(0, BerserkerCombat.snapshot(game.player).phase());
        // The cooldown starts with the sheathe, so less than 40 ticks of it can have passed.
        assertTrue(BerserkerCombat.snapshot(game.player).cooldownTicks() > BerserkerConfig.cooldown() - 40);
    }

    @Test
    void displayShowsArmorFlameHudImpactsAndBodyPose() {
        Game game = fresh();
        PlayerModel<AbstractClientPlayer> model =
                ((PlayerRenderer) game.minecraft.entityRenderDispatcher.playerRenderers.get("default")).getModel();
        TestGame.run("equip berserker", "summon zombie 0 0 1.6", "press activate", "tick", "release activate", "tick 25");
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        var drawn = game.frame();
        assertTrue(drawn.keySet().stream().anyMatch(k -> k.contains("berserker_full")), () -> "" + drawn);
        assertTrue(drawn.keySet().stream().anyMatch(k -> k.contains("berserker_flame")), () -> "" + drawn);
        assertTrue(game.hud().ops.stream().anyMatch(op -> op.text().startsWith("Active")));
        // The first-person rig (in first person the frame draws the hands alone) has its own blade, besides the third-person
        // one on the back or in hand.
        DrawRecord.clear();
        // Rendered directly with the camera still behind, so this count is the third-person blade
        // alone.
        game.minecraft.entityRenderDispatcher.render(game.localPlayer, 0, 0, 0, 0, 0, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0);
        String sword = "armor_cutout_no_cull[mivaren:textures/models/armor/berserker_sword.png]";
        int thirdPerson = DrawRecord.snapshot().getOrDefault(sword, 0);
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // In first person the frame draws only the hands, so a non-zero count here comes from the
        // rig's own blade.
        int firstPerson = game.frame().getOrDefault(sword, 0);
        assertTrue(thirdPerson > 0 && firstPerson > 0, () -> thirdPerson + " / " + firstPerson);

        // Third person: during a swing the body turns with the blade after vanilla posing.
        TestGame.run("press attack", "tick", "release attack", "tick 4");
        // Called directly after the swing started, so the body yaw shows the mod's posing laid
        // over the vanilla one.
        model.setupAnim(game.localPlayer, 0.0F, 0.0F, 10.0F, 0.0F, 0.0F);
        assertTrue(Math.abs(model.f_102810_.f_104204_) > 0.1F, () -> "body yaw " + model.f_102810_.f_104204_);

        // First person (the hand pass alone, as the game draws it there): the blade leaves a trail.
        TestGame.run("tick");
        // The first hand pass is discarded; the trail is checked on the second, one tick of blade
        // movement later.
        handPass();
        TestGame.run("tick");
        var hand = handPass();
        assertTrue(hand.getOrDefault("berserker_effect_hand", 0) > 0, () -> "" + hand);

        // Two more ticks let the hit land, which draws the world-side effect.
        TestGame.run("tick 2");
        var afterHit = game.frame();
        assertTrue(afterHit.getOrDefault("berserker_effect_world", 0) > 0, () -> "" + afterHit);
    }

    @Test
    void sheatheNeverLowersARaisedHead() {
        Game game = fresh();
        PlayerModel<AbstractClientPlayer> model =
                ((PlayerRenderer) game.minecraft.entityRenderDispatcher.playerRenderers.get("default")).getModel();
        TestGame.run("equip berserker", "press activate", "tick", "release activate", "tick 25",
                "press activate", "tick", "release activate", "tick 10");
        // The second activation ten ticks earlier puts the client in phase 6, mid-sheathe.
        assertEquals(6, ClientBerserkerState.get(game.localPlayer.m_19879_()).phase());
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        game.frame(); // a drawn frame puts back the parts the pose overwrote
        // Mid-sheathe the head is only lifted toward 12 degrees up: looking up 40 degrees, it stays there.
        model.setupAnim(game.localPlayer, 0.0F, 0.0F, 10.0F, 0.0F, -40.0F);
        // The value is in radians; converted, it must stay at -40 within half a degree.
        assertEquals(-40.0F, Math.toDegrees(model.f_102808_.f_104203_), 0.5F);
    }

    private static Map<String, Integer> handPass() {
        DrawRecord.clear();
        MinecraftForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(),
                new MultiBufferSource.BufferSource(), 0xF000F0, 0.0F));
        return DrawRecord.snapshot();
    }

    @Test
    void refusalsCooldownAndTheWindowRunningOut() {
        Game game = fresh();
        // Three pieces: no draw. Four, but not drawn: attacks are ignored.
        TestGame.run("equip berserker_helmet berserker_chestplate berserker_leggings", "press activate", "tick", "release activate", "tick");
        assertEquals(0, BerserkerCombat.snapshot(game.player).phase());
        TestGame.run("equip berserker_boots", "press attack", "tick", "release attack", "tick");
        assertEquals(0, BerserkerCombat.snapshot(game.player).phase());

        // The active window runs out by itself: the sword is sheathed and the recovery starts.
        TestGame.run("press activate", "tick", "release activate", "tick 20");
        assertEquals(2, BerserkerCombat.snapshot(game.player).phase());
        // The window length, then 20 more ticks for the sheathe to finish.
        TestGame.run("tick " + BerserkerConfig.duration(), "tick 20");
        assertEquals(0, BerserkerCombat.snapshot(game.player).phase());
        assertTrue(BerserkerCombat.snapshot(game.player).cooldownTicks() > 0);

        // During the recovery the key only tells how long is left.
        TestGame.run("press activate", "tick", "release activate");
        assertEquals(0, BerserkerCombat.snapshot(game.player).phase());
        // The refused key press leaves a cooldown message instead of starting a draw.
        assertTrue(game.player.messages.stream().anyMatch(m -> m.contains("cooldown")), () -> "" + game.player.messages);
    }
}
