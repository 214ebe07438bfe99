// Stand-in for the host class net.minecraft.world.entity.projectile.ProjectileUtil.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /** The entity in the box, other than the shooter, whose (pick-inflated) box the ray from-to meets first within the distance. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 location = null;
        for (Entity candidate : shooter.m_9236_().m_6443_(Entity.class, box, e -> e != shooter && filter.test(e))) {
            AABB bounds = candidate.m_20191_().m_82400_(candidate.m_6143_());
            Optional<Vec3> clip = bounds.m_82371_(from, to);
            if (bounds.m_82390_(from)) {
                if (best >= 0.0) {
                    hit = candidate;
                    location = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double distance = from.m_82557_(clip.get());
                // The game also compares root vehicles of candidate and shooter here; this stub
                // does not.
                if (distance < best || best == 0.0 && hit == null) {
                    hit = candidate;
                    location = clip.get();
                    best = distance;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, location);
    }

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        return m_37287_(shooter, from, to, box, filter, maxDistanceSqr);
    }

    /** The nearest entity in the box, other than the projectile, whose box inflated by the margin the path from-to crosses. */
    public static EntityHitResult m_150175_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 location = null;
        for (Entity candidate : level.m_6443_(Entity.class, box, e -> e != projectile && filter.test(e))) {
            Optional<Vec3> clip = candidate.m_20191_().m_82400_(margin).m_82371_(from, to);
            if (clip.isPresent()) {
                double distance = from.m_82557_(clip.get());
                if (distance < best) {
                    best = distance;
                    hit = candidate;
                    location = clip.get();
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, location);
    }
}
