package dev.mivaren;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import standin.Game;
import standin.Launcher;

/**
 * One game for the whole test run (the host's registries are global, as in the game), driven by
 * console lines as the start is.
 */
public final class TestGame {
    private static Game game;
    private static Launcher console;
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    private TestGame() {}

    public static synchronized Game get() {
        if (game == null) {
            try {
                game = Game.start(Files.createTempDirectory("mivaren-run"));
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
            console = new Launcher(game, new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
        }
        return game;
    }

    /** Runs console lines (as typed at the start) and returns what they printed. */
    public static String run(String... lines) {
        get();
        OUTPUT.reset();
        for (String line : lines) console.run(line);
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }

    /**
     * A fresh start for the next test: the player logs out and in again (the mod drops its
     * per-player state) with no saved data, mobs and placed blocks near the origin are removed, keys
     * released, the camera is first person, and the player stands unhurt and bare at the origin.
     */
    public static Game reset() {
        Game g = get();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(g.player));
        for (Entity entity : new ArrayList<>(g.level.entities)) {
            if (entity != g.player) entity.discard();
        }
        g.level.entities.removeIf(Entity::m_213877_);
        for (KeyMapping mapping : KeyMapping.ALL.values()) mapping.setDown(false);
        for (EquipmentSlot slot : EquipmentSlot.values()) g.player.setItemSlot(slot, ItemStack.EMPTY);
        for (MobEffectInstance effect : new ArrayList<>(g.player.getActiveEffects())) g.player.removeEffect(effect.getEffect());
        g.player.setPos(0.5, 0.0, 0.5);
        g.player.setDeltaMovement(Vec3.f_82478_);
        g.player.setYRot(0.0F);
        g.player.setXRot(0.0F);
        g.player.setHealth(g.player.getMaxHealth());
        g.player.messages.clear();
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-8, 0, -8), new BlockPos(8, 4, 8))) {
            g.level.setBlockAndUpdate(pos, Blocks.AIR.m_49966_());
            g.clientLevel.setBlockAndUpdate(pos, Blocks.AIR.m_49966_());
        }
        g.minecraft.f_91066_.setCameraType(CameraType.FIRST_PERSON);
        for (String key : g.player.getPersistentData().m_128431_()) g.player.getPersistentData().m_128473_(key);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(g.player));
        run("tick");
        return g;
    }
}
