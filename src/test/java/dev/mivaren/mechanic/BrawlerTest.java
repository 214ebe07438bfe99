/*
 * Drives the brawler set through TestGame. Activation drinks a bottle, enters HOLD and raises the
 * speed attribute. Attack then throws bottles whose direct hit and shards damage mobs. The combo
 * ends when the throw window closes or the bottles run out, and activation is then refused until
 * the cooldown ends. Assertions read BrawlerCombat.snapshot, payloads logged in
 * NetworkRegistry.SENT, advancements, particles and the draw counts of rendered frames.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.mivaren.MivaRen;
import dev.mivaren.TestGame;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.entity.BrawlerBottleProjectile;
import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import standin.Game;

class BrawlerTest {
    /**
     * Returns m_8193_ of the player's progress for the advancement at "aegis/brawler/" plus the
     * given name.
     */
    private static boolean done(Game game, String name) {
        var advancement = game.server.m_129889_().m_136041_(MivaRen.id("aegis/brawler/" + name));
        return game.player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Returns the text of each message sent from index from onward, so a test samples SENT.size()
     * first and reads only what its own commands produced.
     */
    private static List<String> sentSince(int from) {
        return NetworkRegistry.SENT.subList(from, NetworkRegistry.SENT.size()).stream()
                .map(m -> m.message().toString()).toList();
    }

    @Test
    void drinkThenThrowAtTheTarget() {
        Game game = TestGame.reset();
        int sent = NetworkRegistry.SENT.size();
        // Read before equipping, so the later check compares against the value without the drink.
        double base = game.player.m_21133_(Attributes.f_22279_);
        TestGame.run("equip brawler", "summon zombie 0 0 5", "summon zombie 1 0 5.5", "press activate", "tick", "release activate", "tick 20");
        assertEquals(BrawlerCombat.HOLD, BrawlerCombat.snapshot(game.player).phase());
        assertEquals(2, BrawlerCombat.snapshot(game.player).available());
        // One drink stack scales the base: with a per-stack bonus of 0.2, a base of 0.1 becomes
        // 0.1 × 1.2 = 0.12.
        assertEquals(base * (1 + AegisConfig.brawlerDrinkSpeedPerStack()), game.player.m_21133_(Attributes.f_22279_), 1e-6);
        assertTrue(sentSince(sent).stream().anyMatch(m -> m.contains("BrawlerDrinkEffectPayload")));
        assertTrue(done(game, "toast"));

        // Entities follow the summon order, so index 0 is the zombie at 0 0 5 that takes the
        // direct hit and index 1 the one at 1 0 5.5 that only shards reach.
        List<LivingEntity> zombies = game.level.entities.stream().filter(e -> e != game.player).map(LivingEntity.class::cast).toList();
        int particles = game.level.particles.size();
        sent = NetworkRegistry.SENT.size();
        TestGame.run("press attack", "tick", "release attack", "tick 12");
        assertTrue(sentSince(sent).stream().anyMatch(m -> m.contains("BrawlerThrowPayload")));
        // Health stops at zero, so a direct damage above 20 is expected as 0.
        assertEquals(Math.max(0F, 20F - AegisConfig.brawlerBottleDirectDamage()), zombies.get(0).m_21223_());
        assertEquals(20F - AegisConfig.brawlerBottleShardDamage(), zombies.get(1).m_21223_());
        assertTrue(game.level.particles.subList(particles, game.level.particles.size()).stream()
                .anyMatch(p -> p.toString().contains("minecraft:glass")), () -> "" + game.level.particles);
        assertTrue(done(game, "bar_fight"));
    }

    @Test
    void displayShowsHudBottlesInversionAndTheThrownBottle() {
        Game game = TestGame.reset();
        TestGame.run("equip brawler", "tick");
        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        // Belt draw count with every bottle still on it, taken before the drink as the baseline.
        int fullBelt = game.frame().get("armor_cutout_no_cull[mivaren:textures/models/armor/brawler_layer_2.png]");
        TestGame.run("press activate", "tick", "release activate", "tick 20");
        assertTrue(game.hud().ops.stream().anyMatch(op -> op.text().equals("Throw (2 left)")));
        var drawn = game.frame();
        // The drink inverts the colours, the hand holds a bottle and the belt shows one bottle fewer.
        assertTrue(drawn.keySet().stream().anyMatch(k -> k.contains("brawler_drink_inversion")), () -> "" + drawn);
        assertTrue(drawn.getOrDefault("entity_translucent[minecraft:textures/atlas/blocks.png]", 0) > 0, () -> "" + drawn);
        assertTrue(drawn.get("armor_cutout_no_cull[mivaren:textures/models/armor/brawler_layer_2.png]") < fullBelt);

        // Pitching the view 10 degrees and waiting 8 ticks leaves the bottle in flight, so it can
        // be rendered alone below at an offset of 4 along z.
        TestGame.run("look 0 -10", "press attack", "tick", "release attack", "tick 8");
        BrawlerBottleProjectile bottle = game.level.entities.stream().filter(BrawlerBottleProjectile.class::isInstance)
                .map(BrawlerBottleProjectile.class::cast).findFirst().orElseThrow();
        DrawRecord.clear();
        game.minecraft.entityRenderDispatcher.render(bottle, 0, 0, 4, 0, 0, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0);
        assertTrue(DrawRecord.snapshot().getOrDefault("entity_translucent[minecraft:textures/atlas/blocks.png]", 0) > 0,
                () -> "" + DrawRecord.snapshot());
    }

    @Test
    void refusalsWindowAndCooldown() {
        Game game = TestGame.reset();
        // Three pieces: nothing. While the first bottle is still being drawn, attack throws nothing.
        TestGame.run("equip brawler_helmet brawler_chestplate brawler_leggings", "press activate", "tick", "release activate", "tick");
        assertEquals(BrawlerCombat.IDLE, BrawlerCombat.snapshot(game.player).phase());
        // Attack is pressed in the activation tick while the first bottle is still being drunk, so
        // after 25 ticks the phase is HOLD and no projectile exists.
        TestGame.run("equip brawler_boots", "press activate", "tick", "release activate", "press attack", "tick", "release attack", "tick 25");
        assertEquals(BrawlerCombat.HOLD, BrawlerCombat.snapshot(game.player).phase());
        assertTrue(game.level.entities.stream().noneMatch(BrawlerBottleProjectile.class::isInstance));

        // The throw window closes the combo (the cooldown, counted from activation, runs out with it by default).
        TestGame.run("tick " + AegisConfig.brawlerThrowWindowTicks());
        assertEquals(BrawlerCombat.IDLE, BrawlerCombat.snapshot(game.player).phase());

        // Three bottles, then none until the cooldown ends; the key only says how long.
        TestGame.run("tick 5", "press activate", "tick", "release activate", "tick 20");
        for (int i = 0; i < 3; i++) TestGame.run("press attack", "tick", "release attack", "tick 25");
        assertEquals(BrawlerCombat.IDLE, BrawlerCombat.snapshot(game.player).phase());
        assertEquals(0, BrawlerCombat.snapshot(game.player).available());
        TestGame.run("press activate", "tick", "release activate");
        assertEquals(BrawlerCombat.IDLE, BrawlerCombat.snapshot(game.player).phase());
        // Lower-cased so the refusal matches "cooldown" in any capitalisation.
        assertTrue(game.player.messages.stream().anyMatch(m -> m.toLowerCase().contains("cooldown")), () -> "" + game.player.messages);
    }
}
