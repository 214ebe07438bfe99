package dev.mivaren;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.NetworkRegistry;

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
    /** Ticks in one cycle of the game clock as the tests see it: each test starts at the same point of it. */
    private static final int CLOCK_CYCLE = 120;
    private static final List<Consumer<?>> LISTENERS = new ArrayList<>();

    private TestGame() {}

    /**
     * Synchronized so that concurrent callers start only one game.
     */
    public static synchronized Game get() {
        if (game == null) {
            try {
                game = Game.start(Files.createTempDirectory("mivaren-run"));
            } catch (Exception failure) {
                // Wrapped so get() can be called without handling a checked exception.
                throw new IllegalStateException(failure);
            }
            console = new Launcher(game, new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
        }
        return game;
    }

    /** Runs console lines (as typed at the start) and returns what they printed. */
    public static String run(String... lines) {
        get();
        // Cleared first so that the returned text holds only what these lines printed.
        OUTPUT.reset();
        for (String line : lines) console.run(line);
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }

    /**
     * A fresh start for the next test, as a player who leaves and joins again: the server drops the player (the mod
     * drops its per-player state) and the client leaves the level (its sounds and particles stop, the mod clears its
     * client state); mobs and placed blocks near the origin are removed, keys released with no click left pending, the
     * camera is first person; then a new player entity joins on both sides, with no saved data, unhurt and bare at the
     * origin (nothing of the old entity is kept: attribute modifiers, food, fire, fall distance, abilities, hurt and
     * swing timers, rotations, tick count, advancements).
     */
    /** Listens to an event on the game bus for the current test only (reset removes it). */
    public static <T extends Event> void listen(Class<T> type, Consumer<T> listener) {
        LISTENERS.add(listener);
        // LOWEST priority runs the listener after the other handlers. With receiveCancelled false,
        // it is not called for events already cancelled.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, type, listener);
    }

    /** The delivered messages sent since {@code from} (an index into NetworkRegistry.SENT) that contain the text. */
    public static List<String> sent(int from, String text) {
        return NetworkRegistry.SENT.subList(from, NetworkRegistry.SENT.size()).stream()
                .filter(m -> m.delivered() && m.message().toString().contains(text)).map(m -> m.message().toString()).toList();
    }

    public static Game reset() {
        Game g = get();
        LISTENERS.forEach(MinecraftForge.EVENT_BUS::unregister);
        LISTENERS.clear();
        for (KeyMapping mapping : KeyMapping.ALL.values()) {
            mapping.setDown(false);
            // Drains every pending click, since a leftover one would act as a press in the next
            // test.
            while (mapping.consumeClick()) {
                // a click left pending by the last test
            }
        }
        // The game runs on to the same point of its clock's cycles as at the first start (the mod's periodic steps
        // run on the tick count modulo 2, 3, 4, 5, 8, 10, 12, 20, 24 and 40), so no test depends on how long the
        // tests before it ran.
        for (Entity entity : new ArrayList<>(g.level.entities)) if (entity != g.player) entity.discard();
        while (g.server.m_129921_() % CLOCK_CYCLE != 0) g.tick();

        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(g.player));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // This time the player entity is discarded too, and join() replaces it.
        for (Entity entity : new ArrayList<>(g.level.entities)) entity.discard();
        g.level.entities.removeIf(Entity::m_213877_);
        g.server.getPlayerList().getPlayers().remove(g.player);
        g.localPlayer.discard();
        g.clientLevel.entities.remove(g.localPlayer);
        g.minecraft.m_91106_().active.clear();
        g.minecraft.f_91061_.particles.clear();
        // Out of the world the client ticks on with no level and no player, and the mod hands back what it took
        // over (the camera) and drops what it kept for that level.
        g.minecraft.setPlayer(null);
        g.minecraft.setLevel(null);
        g.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        g.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        g.minecraft.setLevel(g.clientLevel);
        // Sets air from x -8..8, y 0..4 and z -16..16 on both server and client, so the two sides
        // agree.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-8, 0, -16), new BlockPos(8, 4, 16))) {
            g.level.setBlockAndUpdate(pos, Blocks.AIR.m_49966_());
            g.clientLevel.setBlockAndUpdate(pos, Blocks.AIR.m_49966_());
        }
        g.minecraft.f_91066_.setCameraType(CameraType.FIRST_PERSON);

        g.join();
        // One tick lets the join settle before the test's own commands run.
        run("tick");
        return g;
    }
}
