// Stand-in for the host class net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    /** The player's connection; null for players without a client. */
    public ServerGamePacketListenerImpl f_8906_;
    private final PlayerAdvancements advancements;
    private GameType gameType = GameType.SURVIVAL;

    /** Joins the level at its origin (0.5, 0, 0.5) in survival, with a recording connection. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    public PlayerAdvancements m_8960_() {
        return advancements;
    }

    /** Switches game mode and the abilities that come with it; false when already in that mode. */
    public boolean m_143403_(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        Abilities abilities = m_150110_();
        // Spectator is treated like survival here; in the game, spectator mode also grants flight
        // and invulnerability.
        boolean creative = type == GameType.CREATIVE;
        abilities.f_35937_ = creative;
        abilities.f_35934_ = creative;
        abilities.f_35936_ = creative;
        if (!creative) abilities.f_35935_ = false;
        onUpdateAbilities();
        return true;
    }

    public boolean setGameMode(GameType type) {
        return m_143403_(type);
    }

    /** Abilities would be sent to the client here; the stand-in sends none. */
    public void onUpdateAbilities() {
    }

    @Override
    public boolean m_7500_() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean m_7099_(Player other) {
        return f_8924_.m_129799_() && super.m_7099_(other);
    }

    /** The stand-in server has one level, so this moves the player within it. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        m_7678_(x, y, z, yaw, pitch);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        m_8999_(level, x, y, z, yaw, pitch);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(f_8924_, m_284548_(), m_20182_(), this, 2);
    }
}
