/*
 * Computes a guard's sword-swing pose over a 20-tick attack and where the blade lies in the world.
 * sample splits the swing into wind-up, strike, follow-through and recovery segments, each a
 * Hermite curve of arm pitch, plus a weight that eases the yaw and roll offsets in and out. blade
 * passes two sword-model points through sample's pose to get heel and tip positions. The point
 * chain is a fixed weapon rotation, the grip offset, the posed arm rotation, a shoulder offset,
 * model scaling and the guard's yaw.
 */
package dev.mexer.ivorytyrant;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RoyalGuardAttackPose {
    public static final int CONTACT_TICK = 8;
    public static final int CONTACT_END = 10;
    public static final int DURATION = 20;
    public static final float MODEL_SCALE = 15.0F / 16.0F;
    public static final float SWORD_SCALE = 0.85F;
    public static final float GRIP_Y = 0.590625F;
    public static final float NORMAL_PITCH = -0.45F;
    public static final float SWORD_ROLL = -135.0F;
    public static final float SWORD_PITCH = 90.0F;
    public static final float REST_PITCH = -1.134464F;

    public static float swordRoll(boolean compact) {
        return SWORD_ROLL;
    }

    private RoyalGuardAttackPose() {}

    public record Pose(float pitch, float yaw, float roll, float weight) {}

    public record Blade(Vec3 heel, Vec3 tip) {}

    // Cubic Hermite interpolation from start to end with the given boundary velocities.
    private static float curve(float time, float start, float end,
                               float startVelocity, float endVelocity, float duration) {
        // Time is normalised to t in 0..1 and clamped; at t = 0 the result is start and at t = 1
        // it is end. The velocities are multiplied by duration because they are given per tick.
        float t = Mth.m_14036_(time / duration, 0.0F, 1.0F);
        float x = t * t * t;
        return (2.0F * x - 3.0F * t * t + 1.0F) * start
            + (x - 2.0F * t * t + t) * startVelocity * duration
            + (-2.0F * x + 3.0F * t * t) * end
            + (x - t * t) * endVelocity * duration;
    }

    public static Pose sample(float age, boolean compact) {
        return sample(age, compact, -0.45F);
    }

    public static Pose sample(float age, boolean compact, float aimPitch) {
        // Outside 0..DURATION the arm rests at REST_PITCH with weight 0.
        if (age < 0.0F || age >= DURATION) return new Pose(REST_PITCH, 0.0F, 0.0F, 0.0F);

        // Aims above -0.35 use a shallow swing relative to the aim. The default -0.45, with
        // compact true, is not steep: prepare -1.25, attack 0.32, follow -0.45 + 0.65 = 0.20.
        boolean steep = aimPitch > -0.35F;
        float prepare = steep ? aimPitch - 0.75F : (compact ? -1.25F : -2.05F);
        float follow = aimPitch + (steep ? 0.14F : 0.65F);
        float attack = steep ? 0.13F : (compact ? 0.32F : 0.50F);
        float pitch;
        // The ticks 5, 8 and 11 bound wind-up, strike and follow-through, so the strike reaches
        // aimPitch at CONTACT_TICK.
        if (age < 5.0F) pitch = curve(age, REST_PITCH, prepare, 0.0F, 0.0F, 5.0F);
        else if (age < 8.0F) pitch = curve(age - 5.0F, prepare, aimPitch, 0.0F, attack, 3.0F);
        else if (age < 11.0F) pitch = curve(age - 8.0F, aimPitch, follow, attack, 0.0F, 3.0F);
        else pitch = curve(age - 11.0F, follow, REST_PITCH, 0.0F, 0.0F, 9.0F);

        // Weight eases from 0 to 1 over the first 5 ticks, holds through tick 11, and eases back
        // to 0 by tick 20.
        float weight = age < 5.0F ? (float) Mth.m_14197_(age / 5.0F)
            : age <= 11.0F ? 1.0F : 1.0F - (float) Mth.m_14197_((age - 11.0F) / 9.0F);
        return new Pose(pitch, -0.12F * weight, -0.16F * weight, weight);
    }

    public static Quaternionf weaponRotation() {
        return new Quaternionf().rotationX(90.0F * ((float) Math.PI / 180.0F))
            .rotateY(90.0F * ((float) Math.PI / 180.0F))
            .rotateZ(-135.0F * ((float) Math.PI / 180.0F));
    }

    public static Blade blade(RoyalGuardEntity guard, float age, boolean compact) {
        return blade(guard, age, compact, guard.m_20182_(), guard.m_146908_());
    }

    public static Blade blade(RoyalGuardEntity guard, float age, boolean compact, Vec3 center, float yaw) {
        Pose pose = sample(age, compact, guard.strikePitch());
        // The heel and tip are the model points at 7/16 and 15/16 along both axes of the sword
        // texture.
        return new Blade(point(center, yaw, pose, 7.0F / 16.0F, 7.0F / 16.0F),
            point(center, yaw, pose, 15.0F / 16.0F, 15.0F / 16.0F));
    }

    private static Vec3 point(Vec3 base, float yaw, Pose pose, float tipX, float tipY) {
        // The point is offset by 0.25 and scaled, then rotated into the held orientation and
        // lifted to the grip. It is then rotated by the pose and shifted to the shoulder. Y is
        // flipped about 1.501 and Z negated into entity space, and the result is turned by the
        // negated yaw.
        Vector3f p = new Vector3f((tipX - 0.25F) * SWORD_SCALE, (tipY - 0.25F) * SWORD_SCALE, 0.0F);
        p.rotate(weaponRotation());
        p.add(0.0F, GRIP_Y, 0.0F);
        p.rotate(new Quaternionf().rotationZYX(pose.roll, pose.yaw, pose.pitch));
        p.add(-0.321875F, 0.125F, 0.0F);
        Vec3 local = new Vec3(p.x * MODEL_SCALE, (1.501F - p.y) * MODEL_SCALE, -p.z * MODEL_SCALE);
        return base.m_82549_(local.m_82524_(-yaw * ((float) Math.PI / 180.0F)));
    }
}
