package dev.mivaren;

import java.nio.file.Files;

import standin.Game;

/** One game for the whole test run: the host's registries are global, as in the game. */
final class TestGame {
    private static Game game;

    private TestGame() {}

    static synchronized Game get() {
        if (game == null) {
            try {
                game = Game.start(Files.createTempDirectory("mivaren-run"));
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        }
        return game;
    }
}
