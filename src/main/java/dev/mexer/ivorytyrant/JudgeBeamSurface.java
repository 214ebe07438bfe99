/*
 * Geometry helpers for the beam: where a segment meets an entity box and which face it struck, how
 * an impact pulse fades, and whether a damage event counts as a hit.
 */
package dev.mexer.ivorytyrant;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class JudgeBeamSurface {
    private JudgeBeamSurface() {
    }

    public record Contact(Vec3 point, Vec3 normal) {
    }

    public static Contact entity(AABB bounds, Vec3 origin, Vec3 end, Vec3 fallback) {
        // With no intersection, each fallback coordinate is clamped into the box's range, giving
        // the nearest point on or inside it.
        var p = bounds.m_82371_(origin, end).orElseGet(() -> new Vec3(
                clamp(fallback.f_82479_, bounds.f_82288_, bounds.f_82291_),
                clamp(fallback.f_82480_, bounds.f_82289_, bounds.f_82292_),
                clamp(fallback.f_82481_, bounds.f_82290_, bounds.f_82293_)));
        double[] distances = {
                Math.abs(p.f_82479_ - bounds.f_82288_), Math.abs(p.f_82479_ - bounds.f_82291_),
                Math.abs(p.f_82480_ - bounds.f_82289_), Math.abs(p.f_82480_ - bounds.f_82292_),
                Math.abs(p.f_82481_ - bounds.f_82290_), Math.abs(p.f_82481_ - bounds.f_82293_)
        };
        Vec3[] normals = {
                new Vec3(-1, 0, 0), new Vec3(1, 0, 0), new Vec3(0, -1, 0),
                new Vec3(0, 1, 0), new Vec3(0, 0, -1), new Vec3(0, 0, 1)
        };
        // The nearest plane wins, and ties keep the lower index; a point on the second pair's high
        // bound has distances[3] = 0 and gets normal (0, 1, 0).
        int face = 0;
        for (int i = 1; i < 6; i++) {
            if (distances[i] < distances[face]) {
                face = i;
            }
        }
        return new Contact(p, normals[face]);
    }

    public static float pulse(float age) {
        if (age < 0f || age >= 4f) {
            return 0f;
        }
        // Quadratic fade over four ticks: age 0 gives 1 and age 2 gives 0.25.
        float t = age / 4f;
        return (1f - t) * (1f - t);
    }

    public static boolean confirmed(float healthDamage, float absorbed) {
        // NaN or infinite values never confirm.
        return Float.isFinite(healthDamage) && Float.isFinite(absorbed)
                && (healthDamage > 0f || absorbed > 0f);
    }

    private static double clamp(double n, double low, double high) {
        return Math.max(low, Math.min(high, n));
    }
}
