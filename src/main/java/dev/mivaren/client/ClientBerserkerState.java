/*
 * Tracks Berserker state per entity id on the client from server payloads, with an animation clock
 * per entry that tick advances. accept drops stale payloads by serial and updates in place when
 * serial, phase and source all match. Otherwise it starts a fresh entry and a locomotion
 * transition. Entries are cleared on a world change and dropped after 120 ticks without a payload,
 * after which the getters return null or zero.
 */
package dev.mivaren.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.item.BerserkerArmorItem;
import dev.mivaren.mechanic.BerserkerMotion;
import dev.mivaren.network.BerserkerStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-local Berserker state. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ClientBerserkerState {
    /**
     * Keyed by entity id. Each Entry holds the newest payload, the ticks since it arrived and its
     * animation clock.
     */
    private static final Map<Integer, Entry> STATES = new HashMap<>();

    private static Object level;

    private ClientBerserkerState() {
    }

    private static void check() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (level != current) { level = current; STATES.clear(); }
    }

    public static void accept(BerserkerStatePayload payload) {
        check(); Entry old = STATES.get(payload.entityId());
        // Serials are compared by difference, so ordering holds across int wraparound. A payload
        // with an older serial is dropped.
        if (old != null && payload.serial() - old.payload.serial() < 0) return;
        if (old != null && payload.serial() == old.payload.serial()
                && payload.phase() == old.payload.phase()
                && payload.source() == old.payload.source()) {
            // A repeat of the same phase only moves forward. A lower elapsed is ignored; otherwise
            // the clock is resampled rather than rebuilt.
            if (payload.elapsed() < old.payload.elapsed()) return;
            old.payload = payload; old.age = 0; old.clock.sample(payload.elapsed());
        } else {
            // A new serial, phase or source replaces the entry. Its clock restarts from the
            // payload's elapsed value, with the duration for that phase and source.
            BerserkerLocomotion.transition(payload.entityId(), payload);
            STATES.put(payload.entityId(), new Entry(payload));
        }
    }

    /**
     * Sets an entry directly, skipping the serial checks and the locomotion transition.
     */
    static void previewPose(BerserkerStatePayload payload) {
        check();
        STATES.put(payload.entityId(), new Entry(payload));
    }

    public static BerserkerStatePayload get(int entityId) {
        check(); Entry state = STATES.get(entityId); return state == null ? null : state.payload;
    }

    /**
     * Phase 0 counts as inactive, as does any entity without the full armor set.
     */
    public static boolean active(LivingEntity entity) {
        return entity != null && BerserkerArmorItem.hasFullSet(entity)
                && get(entity.m_19879_()) != null && get(entity.m_19879_()).phase() != 0;
    }

    public static float elapsed(int entityId, float partial) {
        BerserkerStatePayload p = get(entityId); return p == null ? 0f : STATES.get(entityId).clock.at(partial);
    }

    /**
     * Subtracts the ticks since the last payload: activeTicks 40 at age 15 returns 25. The result
     * never goes below 0.
     */
    public static int remaining(int entityId, boolean cooldown) {
        BerserkerStatePayload p = get(entityId); return p == null ? 0 : Math.max(0,
                (cooldown ? p.cooldownTicks() : p.activeTicks()) - STATES.get(entityId).age);
    }

    public static float pitch(LivingEntity e, float partial) {
        return Mth.m_14179_(partial, e.f_19860_, e.m_146909_());
    }

    public static float yaw(LivingEntity e, float partial) {
        return e.f_19859_ + Mth.m_14177_(e.m_146908_() - e.f_19859_) * partial;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        check(); if (Minecraft.m_91087_().m_91104_()) return;
        // Clocks advance before the age check. An entry is dropped on its 121st tick without a
        // payload.
        STATES.values().removeIf(state -> { state.clock.tick(); return ++state.age > 120; });
    }

    private static final class Entry {
        BerserkerStatePayload payload; int age; final BerserkerAnimationClock clock;

        Entry(BerserkerStatePayload payload) {
            this.payload = payload; this.clock = new BerserkerAnimationClock(
                    payload.elapsed(), BerserkerMotion.duration(payload.phase(), payload.source()));
        }
    }
}
