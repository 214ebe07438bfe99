/*
 * Collects impact cues for the local player and sums their camera shake each frame. accept only
 * admits valid cues while the player is alive and TitanPowerClient.phase is above 0.96, stamping
 * each with the current world time. sample rechecks the same conditions, clears everything if they
 * fail or the player or level changed, drops expired impulses and adds up TitanImpactMotion
 * samples. The sum is then bounded and adapted to the camera mode and an option value.
 */
package dev.mivaren.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.network.TitanImpactPayload;

import java.util.ArrayList;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public final class TitanImpactFeedback {
    /**
     * After expired impulses are pruned, a cue that arrives while four are active is dropped.
     */
    private static final int MAX_SIMULTANEOUS = 4;
    private static final double DURATION_TICKS = 7.0D;
    private static final ArrayList<Impulse> impulses = new ArrayList<>();
    /**
     * Owner and level tie the queue to one player and level; any change discards queued impulses.
     */
    private static LocalPlayer owner;
    private static ClientLevel level;

    private TitanImpactFeedback() {
    }

    public static void clear() {
        impulses.clear();
        owner = null;
        level = null;
    }

    public static void accept(TitanImpactPayload cue) {
        Minecraft mc = Minecraft.m_91087_();
        if (!cue.valid() || mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_()
                || TitanPowerClient.phase(mc.f_91074_, 0.0F) <= 0.96F) {
            return;
        }
        if (owner != mc.f_91074_ || level != mc.f_91073_) clear();
        owner = mc.f_91074_;
        level = mc.f_91073_;
        double now = time(mc, mc.m_91296_());
        impulses.removeIf(impulse -> now - impulse.start() >= DURATION_TICKS);
        if (impulses.size() < MAX_SIMULTANEOUS) impulses.add(new Impulse(cue, now));
        // Boolean.getBoolean reads a JVM system property, so logging only happens when it is set
        // to true.
        if (Boolean.getBoolean("aegis.titan.feedback-preview")) {
            LogUtils.getLogger()
                    .info("TITAN_FEEDBACK_CUE action={} outcome={} strength={} camera={}",
                    cue.action(), cue.outcome(), Byte.toUnsignedInt(cue.strength()), mc.f_91066_.m_92176_());
        }
    }

    static TitanImpactMotion.Sample sample(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || owner != mc.f_91074_ || level != mc.f_91073_
                || !mc.f_91074_.m_6084_() || TitanPowerClient.phase(mc.f_91074_, partial) <= 0.96F) {
            clear();
            return TitanImpactMotion.Sample.NONE;
        }
        double now = time(mc, partial);
        // Impulses starting more than a tick in the future are also dropped, which covers the
        // world time moving backwards.
        impulses.removeIf(impulse -> now - impulse.start() >= DURATION_TICKS || now < impulse.start() - 1.0D);
        TitanImpactMotion.Sample result = TitanImpactMotion.Sample.NONE;
        for (Impulse impulse : impulses) {
            result = result.add(TitanImpactMotion.sample(impulse.cue(), now - impulse.start()));
        }
        CameraType camera = mc.f_91066_.m_92176_();
        // The option value is clamped to 0..1 inside view, third person is scaled to 78%, and the
        // front camera flips pitch and roll.
        return result.view(camera.m_90612_(), camera == CameraType.THIRD_PERSON_FRONT,
                mc.f_91066_.m_231924_().m_231551_().floatValue());
    }

    private static double time(Minecraft mc, float partial) {
        // World time in ticks plus the partial tick, the same clock accept stamps impulses with.
        return mc.f_91073_.m_46467_() + (double) partial;
    }

    private record Impulse(TitanImpactPayload cue, double start) {
    }
}
