/*
 * Places a shoulder-mounted launcher on a player and aims it. anchor gives the world anchor point,
 * and solve turns that anchor and a target into angles and points along the barrel. Every length
 * is model units times SCALE times the entity scale.
 */
package dev.mivaren.mechanic;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class RocketAim {
    public static final double SCALE = 0.05859375;
    public static final double HEAD_TIP = -21.3125;
    public static final double LOADED_OFFSET = 3.20625;
    public static final double NOSE = -18.10625;
    public static final double MOUTH = -11.7;
    public static final Vec3 SADDLE = new Vec3(0.0, 2.6875, 4.0);
    public static final int COOLDOWN = 50;

    public record Solution(Vec3 anchor, Vec3 bore, Vec3 mouth, Vec3 nose, Vec3 forward,
            float yaw, float pitch) {
    }

    /**
     * Rotates a fixed horizontal offset about the vertical axis by yaw, lowers it when sneaking,
     * and scales every component. At yaw 0 the offset is added unrotated.
     */
    public static Vec3 anchor(Vec3 pos, float yaw, boolean sneaking, double scale) {
        double pitch = Math.toRadians(32.0);
        double s = Math.toRadians(yaw);
        double x = -6.65 * Math.cos(pitch) * SCALE;
        double z = -6.65 * Math.sin(pitch) * SCALE;
        double y = 1.4071874999999998 - (sneaking ? 0.3125 : 0.0);
        return pos.m_82520_(
                (x * Math.cos(s) - z * Math.sin(s)) * scale,
                y * scale,
                (x * Math.sin(s) + z * Math.cos(s)) * scale);
    }

    public static Solution solve(Vec3 anchor, Vec3 target, double scale, float bodyYaw) {
        Vec3 delta = target.m_82546_(anchor);
        double saddleHeight = SADDLE.f_82480_ * SCALE * scale;
        double horizontal = delta.m_165924_();
        double distance = delta.m_82553_();
        // When the target is straight above or below, the horizontal length is near zero and atan2
        // gives no usable heading, so the body yaw is kept.
        float yaw = horizontal < 1.0e-6
                ? bodyYaw
                : (float) (Math.atan2(-delta.f_82479_, delta.f_82481_) * 180.0 / Math.PI);
        // The barrel sits saddleHeight above the anchor, about 0.157 blocks at scale 1 (2.6875 ×
        // 0.05859375). It is tilted by asin(height / distance) so that it still crosses the
        // target, and the distance floor keeps the ratio below 1.
        double elevation = Math.asin(Mth.m_14008_(
                saddleHeight / Math.max(distance, saddleHeight + 1.0e-3), -1.0, 1.0));
        // Positive pitch points downward, because forward.y is -sin(pitch).
        double pitch = Mth.m_14008_(elevation - Math.atan2(delta.f_82480_, horizontal),
                -Math.PI / 2.0, Math.PI / 2.0);
        double yawRad = Math.toRadians(yaw);
        Vec3 forward = new Vec3(-Math.sin(yawRad) * Math.cos(pitch), -Math.sin(pitch),
                Math.cos(yawRad) * Math.cos(pitch));
        Vec3 up = new Vec3(-Math.sin(yawRad) * Math.sin(pitch), Math.cos(pitch),
                Math.cos(yawRad) * Math.sin(pitch));
        Vec3 saddle = anchor.m_82549_(up.m_82490_(saddleHeight));
        // Bore, mouth and nose lie 4, 15.7 and 22.10625 model units ahead of the saddle, so at
        // scale 1 the bore is 0.234375 blocks out.
        return new Solution(anchor, 
                saddle.m_82549_(forward.m_82490_(SADDLE.f_82481_ * SCALE * scale)),
                saddle.m_82549_(forward.m_82490_((SADDLE.f_82481_ - MOUTH) * SCALE * scale)),
                saddle.m_82549_(forward.m_82490_((SADDLE.f_82481_ - NOSE) * SCALE * scale)), forward, yaw,
                (float) (pitch * 180.0 / Math.PI));
    }

    public static float splash(double distance) {
        return RocketBalance.splash(distance);
    }

    private RocketAim() {
    }
}
