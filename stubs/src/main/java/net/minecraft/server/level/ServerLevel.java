// Stand-in for the host class net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

// The server's flat overworld. tick() advances game and day time and ticks its entities.
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server) {
        super(Level.f_46428_, false);
        this.server = server;
    }

    public void tick() {
        gameTime++;
        if (getGameRules().getRule(GameRules.RULE_DAYLIGHT).get()) dayTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.m_213877_()) entity.m_8119_();
        }
        entities.removeIf(Entity::m_213877_);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public void m_8615_(long time) {
        dayTime = time;
    }

    public void setDayTime(long time) {
        m_8615_(time);
    }

    public Entity m_8791_(UUID id) {
        for (Entity entity : entities) {
            if (entity.m_20148_().equals(id) && !entity.m_213877_()) return entity;
        }
        return null;
    }

    public Entity getEntity(UUID id) {
        return m_8791_(id);
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player && !entity.m_213877_()) out.add(player);
        }
        return out;
    }

    @Override
    public List<ServerPlayer> players() {
        return m_6907_();
    }

    // Records the particles; returns the number of players they would be sent to.
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particles.add(String.format(Locale.ROOT, "%s x%d at (%.2f, %.2f, %.2f) spread (%.2f, %.2f, %.2f) speed %.2f",
                particle, count, x, y, z, dx, dy, dz, speed));
        return m_6907_().size();
    }
}
