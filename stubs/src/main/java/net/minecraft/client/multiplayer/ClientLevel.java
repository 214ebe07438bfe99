// Stand-in for the host class net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

// The client's copy of the level (the overworld). Particles go to the client's particle engine and local sounds to its
// sound manager, which record them, instead of the level's own lists.
public class ClientLevel extends Level {
    private final Minecraft minecraft;

    public ClientLevel(Minecraft minecraft) {
        super(Level.f_46428_, true);
        this.minecraft = minecraft;
    }

    // One client tick of the level: its clock advances in step with the server's (as the server's time packets keep it),
    // and every entity it holds (the local player too) ticks on the client side, so their tick counts advance.
    public void tick() {
        gameTime++;
        if (m_46469_().getRule(GameRules.RULE_DAYLIGHT).get()) dayTime++;
        for (Entity entity : m_104735_()) if (!entity.m_213877_()) entity.tick();
    }

    // The server's time packet: its game time, and its day time, negative while the daylight cycle is off.
    public void setGameTime(long time) {
        gameTime = time;
    }

    public void setDayTime(long time) {
        m_46469_().getRule(GameRules.RULE_DAYLIGHT).set(time >= 0L, null);
        dayTime = Math.abs(time);
    }

    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : m_104735_()) if (entity instanceof AbstractClientPlayer player) players.add(player);
        return players;
    }

    public Iterable<Entity> m_104735_() {
        return new ArrayList<>(this.entities);
    }

    public Iterable<Entity> entitiesForRendering() {
        return m_104735_();
    }

    @Override
    public void m_7106_(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this.minecraft.f_91061_.m_107370_(options, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    // A sound made by the local player is heard at once (the server sends it to everyone else); others come from the server.
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (except == this.minecraft.f_91074_) m_7785_(x, y, z, sound, source, volume, pitch, false);
    }

    /**
     * This stub ignores distanceDelay and plays at once; the game's ClientLevel delays a flagged
     * sound beyond 10 blocks by its distance over 40 blocks per second.
     */
    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        this.minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound.m_11660_(), source, volume, pitch,
                SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }
}
