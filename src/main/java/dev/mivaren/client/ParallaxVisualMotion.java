/*
 * Keeps per-entity smoothed copies of head yaw, head pitch and body yaw, plus an eased movement
 * value, and reports how far each smoothed angle trails the live one. Render code calls sample,
 * which creates a History on first use and interpolates the previous and current values by partial
 * tick. The tick handler advances each History at most once per entity tick and evicts the ones
 * not sampled recently. Both work on HISTORIES, so an entity only receives updates after it has
 * been sampled at least once.
 */
package dev.mivaren.client;

import dev.mivaren.backport.event.ClientTickEvent;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Smooths the wearer's head/body into relative armor motion, interpolated between client ticks.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ParallaxVisualMotion {
    /**
     * Weak keys let an otherwise unreferenced entity drop out without waiting for the eviction in
     * tick.
     */
    private static final Map<LivingEntity, History> HISTORIES = new WeakHashMap<>();

    private ParallaxVisualMotion() {
    }

    public record Sample(float headYaw, float headPitch, float bodyYaw, float movement) {
    }

    public static Sample sample(LivingEntity entity, float partialTick) {
        History h = HISTORIES.computeIfAbsent(entity, History::new);
        // Recording the entity's tick count at render time is what keeps the entry alive; tick
        // evicts it once more than 200 ticks pass without a sample.
        h.lastSeen = entity.f_19797_;
        float t = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new Sample(
                Mth.m_14179_(t, h.oldHeadLag, h.headLag),
                Mth.m_14179_(t, h.oldPitchLag, h.pitchLag),
                Mth.m_14179_(t, h.oldBodyLag, h.bodyLag),
                Mth.m_14179_(t, h.oldMovement, h.movement));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded every history is discarded, so rejoining starts each entity from
        // its live pose.
        if (mc.f_91073_ == null) {
            HISTORIES.clear();
            return;
        }
        if (mc.m_91104_())
            return;

        var iterator = HISTORIES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            LivingEntity entity = entry.getKey();
            History h = entry.getValue();
            if (entity.m_213877_() || entity.m_9236_() != mc.f_91073_ || entity.f_19797_ - h.lastSeen > 200) {
                iterator.remove();
                continue;
            }
            // h.tick holds the entity tick of the last update, so a client tick where the entity's
            // own counter has not moved leaves the History unchanged.
            if (h.tick != entity.f_19797_) {
                h.update(entity);
            }
        }
    }

    static final class History {
        int tick, lastSeen;
        float head, pitch, body, headLag, pitchLag, bodyLag, movement;
        float oldHeadLag, oldPitchLag, oldBodyLag, oldMovement;

        History(LivingEntity entity) {
            this(entity.f_19797_, entity.f_20885_, entity.m_146909_(), entity.f_20883_);
        }

        History(int tick, float head, float pitch, float body) {
            this.lastSeen = tick;
            this.tick = tick;
            this.head = head;
            this.pitch = pitch;
            this.body = body;
        }

        void update(LivingEntity entity) {
            update(entity.f_19797_, entity.f_20885_, entity.m_146909_(), entity.f_20883_,
                    entity.f_267362_.m_267731_());
        }

        void update(int currentTick, float currentHead, float currentPitch, float currentBody, float speed) {
            oldHeadLag = headLag;
            oldPitchLag = pitchLag;
            oldBodyLag = bodyLag;
            oldMovement = movement;

            // A gap of more than 5 ticks, or a head difference beyond 110 after passing through
            // Mth.m_14177_, restarts smoothing from the current pose, and the old lags are zeroed
            // so interpolation starts from zero.
            if (currentTick - tick > 5 || Math.abs(Mth.m_14177_(currentHead - head)) > 110.0F) {
                head = currentHead;
                pitch = currentPitch;
                body = currentBody;
                oldHeadLag = oldPitchLag = oldBodyLag = 0.0F;
            }
            tick = currentTick;

            // Each tick the smoothed values close a fixed share of the remaining gap, 0.30 for the
            // head and 0.34 for pitch and body.
            head += Mth.m_14177_(currentHead - head) * 0.30F;
            pitch += (currentPitch - pitch) * 0.34F;
            body += Mth.m_14177_(currentBody - body) * 0.34F;

            headLag = Mth.m_14036_(Mth.m_14177_(head - currentHead), -6.0F, 6.0F) * 0.017453292F;
            // Lag is smoothed minus current, passed through Mth.m_14036_ with bounds of 6 for the
            // head and 4 for pitch and body, then scaled by π/180; for pitch 0 and current pitch
            // 10, pitch becomes 3.4 and the difference before bounding is -6.6.
            pitchLag = Mth.m_14036_(pitch - currentPitch, -4.0F, 4.0F) * 0.017453292F;
            bodyLag = Mth.m_14036_(Mth.m_14177_(body - currentBody), -4.0F, 4.0F) * 0.017453292F;

            float target = Mth.m_14036_(speed, 0.0F, 1.0F);
            // Movement eases toward its target by 0.22 of the gap per tick; starting from 0 with a
            // target of 1 it reads 0.22, then about 0.39.
            movement += (target - movement) * 0.22F;
        }
    }
}
