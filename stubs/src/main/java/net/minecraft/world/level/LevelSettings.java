// Stand-in for the host class net.minecraft.world.level.LevelSettings.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

// The settings a new world is created with.
public class LevelSettings {
    private final String levelName;
    private final GameType gameType;
    private final boolean hardcore;
    private final Difficulty difficulty;
    private final boolean allowCommands;
    private final GameRules gameRules;
    private final WorldDataConfiguration dataConfiguration;

    public LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty, boolean allowCommands,
            GameRules gameRules, WorldDataConfiguration dataConfiguration) {
        this.levelName = levelName;
        this.gameType = gameType;
        this.hardcore = hardcore;
        this.difficulty = difficulty;
        this.allowCommands = allowCommands;
        this.gameRules = gameRules;
        this.dataConfiguration = dataConfiguration;
    }

    public GameType gameType() {
        return gameType;
    }

    public Difficulty difficulty() {
        return difficulty;
    }

    public GameRules gameRules() {
        return gameRules;
    }

    @Override
    public String toString() {
        return "LevelSettings[" + levelName + ", " + gameType + ", hardcore=" + hardcore + ", " + difficulty
                + ", commands=" + allowCommands + ", " + dataConfiguration + "]";
    }
}
