/*
 * Shifts the rendered position of a held living entity toward its pending network position target
 * and, once it is let go, eases it back to its normal interpolated position over five ticks.
 * accept records which entity each owner holds and creates or releases a Track per held entity,
 * tick drops released tracks whose fade has ended or whose entity is gone, and position blends the
 * two points through the Track. before turns that blend into a pose-stack offset at render time.
 * All of this state lives in the two static maps, which clear empties.
 */
package dev.mivaren.client;

import dev.mivaren.backport.mixin.LivingLerpAccess;
import dev.mivaren.network.TitanStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanHeldTargetVisual {
    /**
     * Owner entity id to held entity id; more than one owner may point at the same held id, which
     * then shares one Track in TARGETS.
     */
    private static final Map<Integer, Integer> OWNERS = new HashMap<>();
    private static final Map<Integer, Track> TARGETS = new HashMap<>();

    private TitanHeldTargetVisual() {
    }

    static void accept(TitanStatePayload state) {
        Integer old = OWNERS.get(state.entityId());
        // The Integer is unboxed here, so ids compare by value; a change to another id or to a
        // negative id releases the old target's track.
        if (old != null && old != state.heldEntityId()) {
            Track previous = TARGETS.get(old);
            if (previous != null) previous.release();
            OWNERS.remove(state.entityId());
        }
        // A negative held id means nothing is held, so the owner entry stays removed.
        if (state.heldEntityId() >= 0) {
            OWNERS.put(state.entityId(), state.heldEntityId());
            Track current = TARGETS.get(state.heldEntityId());
            // An unreleased track is kept so repeated payloads for the same target do not restart
            // its motion, while a released one is replaced so a new hold starts fresh.
            if (current == null || current.released) TARGETS.put(state.heldEntityId(), new Track());
        }
    }

    static void clear() {
        OWNERS.clear();
        TARGETS.clear();
    }

    static void tick(ClientLevel level) {
        // Unreleased tracks are never pruned here, even when their entity is missing from the
        // level.
        TARGETS.entrySet().removeIf(entry -> {
            Entity entity = level.m_6815_(entry.getKey());
            return entry.getValue().released
                    && (entity == null || entry.getValue().finished(entity.f_19797_));
        });
    }

    static Vec3 position(LivingEntity entity, float partial) {
        Track track = TARGETS.get(entity.m_19879_());
        Vec3 ordinary = entity.m_20318_(partial);
        // The local player is always drawn at its ordinary position, though its track stays in the
        // map.
        if (track == null || entity == Minecraft.m_91087_().f_91074_) return ordinary;
        // Fractional tick age, the time base every Track value is measured in.
        double age = entity.f_19797_ + partial;
        // A fade that already ended is dropped before sampling, so a stale track is never used.
        if (track.finished(age)) {
            TARGETS.remove(entity.m_19879_());
            return ordinary;
        }
        Vec3 remote = new Vec3(((LivingLerpAccess) entity).aegis$lerpX(),
                ((LivingLerpAccess) entity).aegis$lerpY(), ((LivingLerpAccess) entity).aegis$lerpZ());
        Vec3 value = track.sample(age, ordinary, remote);
        // Checked again because sample may record the release time on this call.
        if (track.finished(age)) TARGETS.remove(entity.m_19879_());
        return value;
    }

    /**
     * Lowest priority runs this handler after the handlers at higher priorities; the translation
     * is the blended position minus the ordinary one, so it is zero when they match.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        if (!TARGETS.containsKey(event.getEntity().m_19879_())) return;
        Vec3 offset = position(event.getEntity(), event.getPartialTick())
                .m_82546_(event.getEntity().m_20318_(event.getPartialTick()));
        event.getPoseStack().m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
    }

    static final class Track {
        boolean released;
        private double changedAt;
        /**
         * NaN means no release time has been recorded yet.
         */
        private double releaseAt = Double.NaN;
        private double lastAge;
        private Vec3 from;
        private Vec3 desired;
        private Vec3 last;

        void release() {
            released = true;
            // The fade starts from the age of the most recent sample, or from 0 if sample never
            // ran.
            releaseAt = lastAge;
        }

        Vec3 sample(double age, Vec3 ordinary, Vec3 remote) {
            lastAge = age;
            // The first sample starts the blend at the ordinary position.
            if (desired == null) {
                desired = remote;
                from = ordinary;
                last = ordinary;
                changedAt = age;
            }
            // When the remote point moves by more than a tiny threshold, a new blend starts from
            // the last shown position, so retargeting mid-blend does not jump.
            if (remote.m_82557_(desired) > 1.0E-8D) {
                from = last;
                desired = remote;
                changedAt = age;
            }
            Vec3 value = from.m_165921_(desired, TitanGripMotion.smooth((float) (age - changedAt)));
            if (released) {
                if (Double.isNaN(releaseAt)) releaseAt = age;
                // Dividing by 5 spreads the fade over five ticks; 2.5 ticks after release the
                // input is 0.5.
                value = value.m_165921_(ordinary, TitanGripMotion.smooth((float) ((age - releaseAt) / 5.0D)));
            } else {
                releaseAt = Double.NaN;
            }
            last = value;
            return value;
        }

        boolean finished(double age) {
            return released && !Double.isNaN(releaseAt) && age - releaseAt >= 5.0D;
        }
    }
}
