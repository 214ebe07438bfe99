/*
 * Plays a clink where an ejected casing lands on the client, at a volume that depends on the
 * material underneath. land skips positions outside a 144 squared-distance radius of the camera.
 * It only plays when the landing position passes the m_6425_ check and the block 0.03 below passes
 * the m_60795_ check. A shared static ImpactLimiter rations how often the sound can play per game
 * time, and it is reset whenever the level changes.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.JuggernautFoley;
import dev.mivaren.registry.ModSounds;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class JuggernautCasingSounds {

    /**
     * Held weakly so this static field does not keep a previous level reachable after it is
     * unloaded.
     */
    private static WeakReference<ClientLevel> previousLevel =
            new WeakReference<>(null);

    /**
     * One limiter is shared by every casing, so a burst of landings is rationed as a whole rather
     * than per particle.
     */
    private static final JuggernautFoley.ImpactLimiter LIMITER =
            new JuggernautFoley.ImpactLimiter();

    private JuggernautCasingSounds() {
    }

    static void land(
            ClientLevel level,
            double x,
            double y,
            double z) {
        Vec3 listener = Minecraft.m_91087_().f_91063_
                .m_109153_().m_90583_();
        // 144 is compared against m_82531_, a squared-distance call, so the cutoff is 12 blocks.
        if (listener.m_82531_(
                x,
                y,
                z) > 144d)
            return;

        BlockPos occupied = BlockPos.m_274561_(
                x,
                y,
                z);
        if (level.m_6425_(occupied).m_76178_()) {
            // Samples 0.03 below the landing point, so a casing resting on a block surface reads
            // that block rather than the air it sits in.
            BlockState state = level.m_8055_(
                    BlockPos.m_274561_(
                            x,
                            y - 0.03,
                            z));
            if (state.m_60795_())
                return;

            // A new level restarts the limiter, so game-time values left over from the old level
            // cannot block sounds.
            if (previousLevel.get() != level) {
                previousLevel = new WeakReference<>(
                        level);
                LIMITER.reset();
            }

            if (!LIMITER.take(level.m_46467_()))
                return;

            SoundType material = state.m_60827_();
            // Five SoundType constants count as soft and get under a third of the hard volume.
            boolean soft =
                    material == SoundType.f_56745_
                            || material == SoundType.f_56746_
                            || material == SoundType.f_56740_
                            || material == SoundType.f_56747_
                            || material == SoundType.f_154669_;

            float volume = soft
                    ? 0.065f
                    : 0.20f;

            // Volume varies from 85 to 100 percent of the base and pitch from 0.94 to 1.06, so
            // repeated clinks do not sound identical.
            level.m_7785_(
                    x,
                    y,
                    z,
                    ModSounds.JUGGERNAUT_CASING.get(),
                    SoundSource.PLAYERS,
                    volume * (0.85f + level.f_46441_.m_188501_()
                            * 0.15f),
                    0.94f + level.f_46441_.m_188501_()
                            * 0.12f,
                    false);
        }
    }
}
