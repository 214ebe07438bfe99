// Stand-in for the host class net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkRegistry;

// The server's flat overworld. tick() advances game and day time and ticks its entities.
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server) {
        super(Level.f_46428_, false);
        this.server = server;
    }

    /**
     * Only game time, day time and entities advance here; the real ServerLevel also ticks weather,
     * chunks and block entities.
     */
    public void tick() {
        gameTime++;
        if (getGameRules().getRule(GameRules.RULE_DAYLIGHT).get()) dayTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.m_213877_() && entity.m_20159_()) entity.rideTick();
            else if (!entity.m_213877_()) entity.m_8119_();
        }
        entities.removeIf(Entity::m_213877_);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    // The rules are the world's, which the server keeps.
    @Override
    public GameRules m_46469_() {
        return server.getGameRules();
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

    // Records the particles and sends them to the players here; returns the number of players they are sent to.
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particles.add(String.format(Locale.ROOT, "%s x%d at (%.2f, %.2f, %.2f) spread (%.2f, %.2f, %.2f) speed %.2f",
                particle, count, x, y, z, dx, dy, dz, speed));
        if (NetworkRegistry.clientConnected && m_6907_().contains(NetworkRegistry.serverPlayer)) {
            // The client handles the packet on its own side: a failure there is recorded, not thrown into the server's code.
            try {
                clientParticles(particle, x, y, z, count, dx, dy, dz, speed);
            } catch (RuntimeException failure) {
                particles.add("client failed to add " + particle + ": " + failure);
            }
        }
        // Counts every player in the level, while the game counts only the players near enough to
        // be sent the packet.
        return m_6907_().size();
    }

    // The particle packet as the (one, in-process) client handles it: count 0 adds one particle moving by the spread times
    // the speed; otherwise count particles scattered by the spread (gaussian), each with a gaussian speed.
    private static void clientParticles(ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        ClientLevel level = Minecraft.m_91087_() == null ? null : Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        if (count == 0) {
            level.m_7106_(particle, x, y, z, dx * speed, dy * speed, dz * speed);
            return;
        }
        RandomSource random = level.f_46441_;
        for (int i = 0; i < count; i++) {
            level.m_7106_(particle, x + random.m_188583_() * dx, y + random.m_188583_() * dy, z + random.m_188583_() * dz,
                    random.m_188583_() * speed, random.m_188583_() * speed, random.m_188583_() * speed);
        }
    }
}
