/*
 * Keeps one torso and one head hurtbox entity per pilot, keyed by the pilot's UUID in a static
 * map, while the Titan is in flight and deployed past a small threshold. update spawns, replaces
 * or removes the pair and pushes the current deployment on each call. remove and clear discard the
 * entities as they drop them from the map.
 */
package dev.mivaren.mechanic;

import dev.mivaren.entity.TitanHurtboxEntity;
import dev.mivaren.registry.ModEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Tracks the torso and head hurtbox entities of each pilot's Titan. */
final class TitanHurtboxes {
    private static final float MINIMUM_DEPLOYMENT = 0.08F;
    private static final Map<UUID, Pair> ACTIVE = new HashMap<>();

    private TitanHurtboxes() {}

    static void update(ServerPlayer pilot, float deployment, boolean inFlight) {
        // Deployment at or below 0.08, or not being in flight, discards any pair this pilot has.
        if (!inFlight || deployment <= MINIMUM_DEPLOYMENT) {
            remove(pilot);
            return;
        }

        Pair hurtboxes = ACTIVE.get(pilot.m_20148_());
        // The pair is rebuilt when either entity was removed or sits in a different level than the
        // pilot; the old entities are discarded first so none stay in the world untracked.
        if (hurtboxes == null || !hurtboxes.usableFor(pilot)) {
            if (hurtboxes != null) hurtboxes.discard();
            TitanHurtboxEntity torso = new TitanHurtboxEntity(
                    ModEntities.TITAN_TORSO_HURTBOX.get(), pilot.m_284548_());
            TitanHurtboxEntity head = new TitanHurtboxEntity(
                    ModEntities.TITAN_HEAD_HURTBOX.get(), pilot.m_284548_());
            torso.attach(pilot, deployment);
            head.attach(pilot, deployment);
            pilot.m_284548_().m_7967_(torso);
            pilot.m_284548_().m_7967_(head);
            hurtboxes = new Pair(torso, head);
            ACTIVE.put(pilot.m_20148_(), hurtboxes);
        }
        hurtboxes.torso.setDeployment(deployment);
        hurtboxes.head.setDeployment(deployment);
    }

    static void remove(ServerPlayer pilot) {
        Pair hurtboxes = ACTIVE.remove(pilot.m_20148_());
        if (hurtboxes != null) hurtboxes.discard();
    }

    /** Discards every tracked hurtbox pair. */
    static void clear() {
        ACTIVE.values().forEach(Pair::discard);
        ACTIVE.clear();
    }

    private record Pair(TitanHurtboxEntity torso, TitanHurtboxEntity head) {
        boolean usableFor(ServerPlayer pilot) {
            return !torso.m_213877_() && !head.m_213877_()
                    && torso.m_9236_() == pilot.m_9236_()
                    && head.m_9236_() == pilot.m_9236_();
        }

        void discard() {
            torso.m_146870_();
            head.m_146870_();
        }
    }
}
