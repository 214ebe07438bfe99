// Stand-in for the host class net.minecraft.server.MinecraftServer.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkRegistry;

// A server with one flat overworld, made with a new world's settings (game mode, difficulty, game rules). tickServer()
// advances the tick count and the level.
public class MinecraftServer {
    public final List<String> commandOutput = new ArrayList<>();

    private final ServerLevel overworld;
    private final LevelSettings settings;
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private int tickCount;
    private final boolean pvp = true;
    private Difficulty difficulty;

    public MinecraftServer(LevelSettings settings) {
        this.settings = settings;
        this.difficulty = settings.difficulty();
        this.overworld = new ServerLevel(this);
    }

    public void tickServer() {
        tickCount++;
        // Every 20 ticks, before the level ticks, the client is sent the level's time, as the game's time packet is.
        ClientLevel client = NetworkRegistry.clientConnected && Minecraft.m_91087_() != null ? Minecraft.m_91087_().f_91073_ : null;
        if (tickCount % 20 == 0 && client != null) {
            client.setGameTime(overworld.getGameTime());
            client.setDayTime(overworld.getGameRules().getRule(GameRules.RULE_DAYLIGHT).get() ? overworld.getDayTime() : -overworld.getDayTime());
        }
        overworld.tick();
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public PlayerList getPlayerList() {
        return m_6846_();
    }

    public int m_129921_() {
        return tickCount;
    }

    public int getTickCount() {
        return m_129921_();
    }

    public boolean m_129799_() {
        // Always true here; the game reads PvP from its server settings.
        return pvp;
    }

    public boolean isPvpAllowed() {
        return m_129799_();
    }

    public GameType getDefaultGameType() {
        return settings.gameType();
    }

    // The world's rules, which its levels use.
    public GameRules getGameRules() {
        return settings.gameRules();
    }

    /**
     * The forced flag is ignored here; the game skips the change while difficulty is locked unless
     * forced.
     */
    public void setDifficulty(Difficulty difficulty, boolean forced) {
        this.difficulty = difficulty;
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    // The server console: permission 4, in the overworld at its origin.
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, Vec3.f_82478_, null, 4);
    }

    // Work handed to the server thread; the stand-in runs on one thread, so it runs now.
    public void execute(Runnable task) {
        task.run();
    }
}
