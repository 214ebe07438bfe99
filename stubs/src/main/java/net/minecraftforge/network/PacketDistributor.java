// Stand-in for the host class net.minecraftforge.network.PacketDistributor.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

/** Chooses which connected players a client-bound message reaches. */
public class PacketDistributor<T> {
    /** The one player given. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((target, player) -> target == player);
    /** Players in the entity's level, other than the entity itself. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(
            (entity, player) -> entity != player && player.m_9236_() == entity.m_9236_());
    /** Players in the entity's level, including the entity when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(
            (entity, player) -> entity == player || player.m_9236_() == entity.m_9236_());
    /** Players in the point's dimension within its radius, except the excluded one. */
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((point, player) -> {
        if (player == point.excluded || !player.m_9236_().m_46472_().equals(point.dim)) return false;
        double dx = player.m_20185_() - point.x;
        double dy = player.m_20186_() - point.y;
        double dz = player.m_20189_() - point.z;
        // A player exactly on the radius is reached here; the game's own broadcast uses a strict
        // less-than.
        return dx * dx + dy * dy + dz * dz <= point.r2 * point.r2;
    });

    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(BiPredicate<T, ServerPlayer> reaches) {
        this.reaches = reaches;
    }

    public PacketTarget with(Supplier<T> input) {
        T value = input.get();
        return new PacketTarget(player -> reaches.test(value, player));
    }

    /** A resolved target: tells whether a connected player receives the message. */
    public static final class PacketTarget {
        private final java.util.function.Predicate<ServerPlayer> includes;

        private PacketTarget(java.util.function.Predicate<ServerPlayer> includes) {
            this.includes = includes;
        }

        public boolean reaches(ServerPlayer player) {
            return player != null && includes.test(player);
        }
    }

    /** A point in a dimension with a radius (r2, as the callers pass it, in blocks), optionally excluding one player. */
    public static final class TargetPoint {
        public final ServerPlayer excluded;
        public final double x;
        public final double y;
        public final double z;
        public final double r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }
    }
}
