/*
 * Checks that the server and client config files hold their default values, that an edited value
 * is read after loading, and that an out-of-range value falls back to its default. Every edit
 * happens inside a try block whose finally writes back the original text and reloads both files,
 * so the shared game keeps its defaults for later tests.
 */
package dev.mivaren.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaren.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import standin.Game;

class ConfigFilesTest {
    @Test
    void bothFilesHoldTheirDefaultsAndAnEditedValueIsTheOneReadAfterLoading() throws Exception {
        Game game = TestGame.get();
        Path server = game.runDir.resolve("config/aegisarmory-server.toml");
        Path client = game.runDir.resolve("config/aegisarmory-client.toml");
        String serverText = Files.readString(server), clientText = Files.readString(client);
        // The defaults as written to the files at boot.
        assertTrue(serverText.contains("[titan]") && serverText.contains("comboPunchDamage = 24.0"), serverText);
        assertTrue(clientText.contains("[juggernaut]") && clientText.contains("recoilIntensity = 1.0"), clientText);
        assertEquals(24.0F, AegisConfig.titanPunchDamage());
        try {
            // A player edits the files; the next start loads them.
            Files.writeString(server, serverText.replace("comboPunchDamage = 24.0", "comboPunchDamage = 30.5"));
            Files.writeString(client, clientText.replace("recoilIntensity = 1.0", "recoilIntensity = 1.5"));
            // Loading the edited files stands in for the next start.
            AegisConfig.SPEC.load(server);
            ClientConfig.SPEC.load(client);
            assertEquals(30.5F, AegisConfig.titanPunchDamage());
            assertEquals(1.5F, ClientConfig.recoilIntensity());
            // Loading left the edited value in the file unchanged.
            assertTrue(Files.readString(server).contains("comboPunchDamage = 30.5"));

            // A value outside its range (damage 0..200) falls back to the default.
            Files.writeString(server, serverText.replace("comboPunchDamage = 24.0", "comboPunchDamage = 500.0"));
            AegisConfig.SPEC.load(server);
            assertEquals(24.0F, AegisConfig.titanPunchDamage());
        } finally {
            // Restores the text and reloads it, so later tests see the defaults again.
            Files.writeString(server, serverText);
            Files.writeString(client, clientText);
            AegisConfig.SPEC.load(server);
            ClientConfig.SPEC.load(client);
        }
    }
}
