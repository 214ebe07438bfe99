/*
 * Boot checks for the shared test game, plus a check that the mod's registries and generated
 * config files are present and that its payload table holds 54 entries. A second test presses the
 * ability key bare and looks for the activation payload delivered to the server and for the
 * refusal message. A third starts the launcher in a separate JVM and reads its captured output.
 */
package dev.mivaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

import dev.mivaren.backport.network.PacketDistributor;

import standin.Game;

class StartTest {
    @Test
    void theModLoadsItsRegistriesConfigsAndChannel() throws Exception {
        Game game = TestGame.get();
        // Any failure recorded while the game booted fails here, with the list in the message.
        assertTrue(game.failures.isEmpty(), () -> "boot failures: " + game.failures);
        // Looks up one entry in each registry the mod fills, including one from the second armour
        // namespace.
        assertNotNull(BuiltInRegistries.ITEM.m_7745_(MivaRen.id("graviton_helmet")));
        assertNotNull(BuiltInRegistries.ITEM.m_7745_(new ResourceLocation("taranarmor", "taran_helmet")));
        assertNotNull(BuiltInRegistries.f_256780_.m_7745_(MivaRen.id("rocketeer_rocket")));
        assertNotNull(BuiltInRegistries.SOUND_EVENT.m_7745_(MivaRen.id("gravity_activate")));
        assertNotNull(BuiltInRegistries.registry(Registries.f_256890_).m_7745_(MivaRen.id("gravity_mote")));
        assertNotNull(BuiltInRegistries.registry(Registries.f_279569_).m_7745_(MivaRen.id("graviton_armor")));

        // The 54 payloads of ModNetwork, IvoryNetwork and TaranNetwork, each once (a second registration throws).
        Field entries = PacketDistributor.class.getDeclaredField("ENTRIES");
        // ENTRIES is not public, so reflection opens it; `get(null)` reads it as a static field.
        entries.setAccessible(true);
        assertEquals(54, ((Map<?, ?>) entries.get(null)).size());

        // The config files are written into the game's run directory at boot.
        String server = Files.readString(game.runDir.resolve("config/aegisarmory-server.toml"));
        assertTrue(server.contains("[graviton]") && server.contains("passiveRechargeSeconds"));
        String client = Files.readString(game.runDir.resolve("config/aegisarmory-client.toml"));
        assertTrue(client.contains("[juggernaut]") && client.contains("recoilIntensity"));
    }

    @Test
    void theAbilityKeyReachesTheServerThroughTheChannel() {
        // The reset player wears nothing, so the server refuses the ability after the payload
        // arrives.
        Game game = TestGame.reset();
        int sent = NetworkRegistry.SENT.size();
        TestGame.run("press activate", "tick", "release activate");

        List<NetworkRegistry.SentMessage> out = NetworkRegistry.SENT.subList(sent, NetworkRegistry.SENT.size());
        // The payload must be both sent client-to-server and delivered.
        assertTrue(out.stream().anyMatch(m -> m.direction() == NetworkDirection.PLAY_TO_SERVER && m.delivered()
                && m.message().toString().contains("ActivateGravityPayload")), () -> "sent: " + out);
        assertEquals(List.of("[action bar] Wear the full set to use this ability"), game.player.messages);
    }

    /** The start as the README runs it, with a QA script's flag: the script makes its level from the title screen and runs to its stop. */
    @Test
    void aQaScriptRunsFromTheTitleScreenToItsEnd() throws Exception {
        // Reuses this test JVM's `-javaagent` argument for the child, and fails if the test runs
        // without one.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).findFirst().orElseThrow();
        Path run = Files.createTempDirectory("mivaren-qa"), output = run.resolve("output.txt");
        // The child gets the same Java, the same classpath, the QA preview flag and its own run
        // directory, with stderr merged into the output file.
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-Daegis.titan.preview=true", "-Dstandin.run=" + run, "-cp", System.getProperty("java.class.path"), "standin.Launcher")
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        // Closing the child's input means any console read in it meets end of stream.
        start.getOutputStream().close();
        boolean ended = start.waitFor(2, TimeUnit.MINUTES);
        // After the two-minute wait the child is killed either way, which does nothing if it
        // already ended.
        start.destroyForcibly();
        String printed = Files.readString(output);
        // Needs a timely exit and all three markers: the level request, the screenshot line and
        // the stop line.
        assertTrue(ended && printed.contains("level Request[levelName=titan-qa-") && printed.contains("TITAN_QA: Screenshot titan-vents.png")
                && printed.contains("stopped after"), printed);
    }
}
