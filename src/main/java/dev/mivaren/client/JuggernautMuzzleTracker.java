/*
 * Keeps, per entity id, the muzzle frame last captured while rendering a player's cannon, and
 * moves muzzle effects and tracer starts onto the muzzle the client drew. capture overwrites an
 * id's frame, and renderedFrame returns it only while it is at most 500 ms old. correctWorldEffect
 * estimates the effect's muzzle and looks up the closest fresh frame belonging to a player who has
 * the full set and is active.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.JuggernautCombat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Remembers the muzzle position captured from each player's rendered cannon pose and moves
 * nearby muzzle effects and tracers onto the closest recent rendered muzzle.
 */
final class JuggernautMuzzleTracker {
    /**
     * Frames older than this are stale for both lookups and are pruned during matching.
     */
    private static final long MAX_FRAME_AGE_NANOS = 500_000_000L;
    /**
     * Squared, 5.0625, because matching compares squared distances.
     */
    private static final double MAX_MATCH_DISTANCE_SQR = 2.25D * 2.25D;
    private static final double SERVER_TRACER_LEAD = 0.28D;
    private static final Map<Integer, MuzzleFrame> FRAMES = new HashMap<>();

    private JuggernautMuzzleTracker() {
    }

    static void capture(int entityId, Vec3 muzzle, Vec3 ejectionPort, Vec3 side, Vec3 up, Vec3 forward) {
        FRAMES.put(entityId, new MuzzleFrame(muzzle, ejectionPort, side, up, forward, System.nanoTime()));
    }

    static MuzzleFrame renderedFrame(int entityId) {
        MuzzleFrame frame = FRAMES.get(entityId);
        return frame != null && System.nanoTime() - frame.capturedAtNanos() <= MAX_FRAME_AGE_NANOS ? frame : null;
    }

    static Correction correctWorldEffect(ClientLevel level, Vec3 effectPosition, Vec3 suppliedVector, boolean tracer) {
        if (suppliedVector.m_82556_() <= 1.0E-6D) {
            return new Correction(effectPosition, suppliedVector);
        }
        Vec3 direction = suppliedVector.m_82541_();
        // A tracer's supplied start is treated as SERVER_TRACER_LEAD past the muzzle along its
        // direction, so that much is stepped back; other effects are treated as sitting on the
        // muzzle.
        Vec3 approximateMuzzle = tracer ? effectPosition.m_82546_(direction.m_82490_(SERVER_TRACER_LEAD)) : effectPosition;
        Vec3 renderedMuzzle = nearestRenderedMuzzle(level, approximateMuzzle);
        if (renderedMuzzle == null) {
            return new Correction(effectPosition, suppliedVector);
        }
        if (!tracer) {
            return new Correction(renderedMuzzle, suppliedVector);
        }
        // The end point stays where supplied and only the start moves. E.g. start (1,0,0), vector
        // (10,0,0) and a rendered muzzle at (0.72,0.5,0) give start (1,0.5,0) and vector
        // (10,−0.5,0).
        Vec3 serverEnd = effectPosition.m_82549_(suppliedVector);
        Vec3 correctedStart = renderedMuzzle.m_82549_(direction.m_82490_(SERVER_TRACER_LEAD));
        return new Correction(correctedStart, serverEnd.m_82546_(correctedStart));
    }

    private static Vec3 nearestRenderedMuzzle(ClientLevel level, Vec3 approximateMuzzle) {
        long now = System.nanoTime();
        // Pruning happens only here, so ids stay in the map until the next correction. Ids whose
        // entity has left the level are dropped as well.
        FRAMES.entrySet().removeIf(entry -> now - entry.getValue().capturedAtNanos() > MAX_FRAME_AGE_NANOS
                || level.m_6815_(entry.getKey()) == null);
        Vec3 nearest = null;
        double nearestDistance = MAX_MATCH_DISTANCE_SQR;
        for (Map.Entry<Integer, MuzzleFrame> entry : FRAMES.entrySet()) {
            Entity entity = level.m_6815_(entry.getKey());
            // Entities that are not players with the full set in the active state are skipped, but
            // their frames are kept.
            if (!(entity instanceof Player player) || !JuggernautCombat.hasFullSet(player) || !ClientJuggernautState.isActive(player.m_19879_())) {
                continue;
            }
            double distance = entry.getValue().muzzle().m_82557_(approximateMuzzle);
            // Strict comparison, so a muzzle exactly 2.25 away is not matched.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = entry.getValue().muzzle();
            }
        }
        return nearest;
    }

    record Correction(Vec3 position, Vec3 vector) {
    }

    record MuzzleFrame(Vec3 muzzle, Vec3 ejectionPort, Vec3 side, Vec3 up, Vec3 forward, long capturedAtNanos) {
    }
}
