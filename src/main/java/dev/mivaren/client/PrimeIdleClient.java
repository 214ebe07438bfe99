/*
 * Keeps per-player Prime Idle state on the client and reports the local player's activity to the
 * server. accept stores server updates, and tick advances every entry each client tick, detects
 * local activity and sends PrimeIdleActivityPayload. phase, facing, age and hidingItems read the
 * entries for rendering. Local input through cancel, or a busy tick, drops resting at once and
 * sets suppress to 10, and while suppress is nonzero server updates cannot turn resting back on.
 * Entries are discarded whenever the client level object changes.
 */
package dev.mivaren.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.mechanic.AuraProgress;
import dev.mivaren.network.PrimeIdleActivityPayload;
import dev.mivaren.network.PrimeIdlePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client owner for Prime Idle presentation, cancellation, and authoritative smoothing. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class PrimeIdleClient {
    /**
     * Entries are keyed by entity id and are removed in tick once they are stale or the player no
     * longer wears the full set.
     */
    private static final Map<Integer, Entry> STATES = new HashMap<>();
    private static Object level;
    private static float yaw;
    private static float pitch;
    private static int selected;
    /**
     * Starts true, and check and cancel set it back to true.
     */
    private static boolean previousBusy = true;
    private static boolean equipped;

    /**
     * previous and value hold the phase from the last two ticks in the 0 to 1 range. stale counts
     * ticks since the last server payload, and suppress counts down the ticks after local
     * activity.
     */
    private static final class Entry {
        float previous;
        float value;
        float age;
        float facingYaw;
        int stale;
        int suppress;
        boolean resting;
    }

    private static void check() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // Compares the level object by identity. Switching worlds discards all entries and forces
        // a fresh activity send.
        if (level != current) { level = current; STATES.clear(); equipped = false; previousBusy = true; }
    }

    public static void accept(PrimeIdlePayload p) {
        check();
        // Drops payloads with progress outside 0 to 32, age outside 0 to 1200000, or a yaw that is
        // not finite. Progress 32 maps to phase 1.0.
        if (p.progress() < 0 || p.progress() > 32 || p.age() < 0 || p.age() > 1200000 || !Float.isFinite(p.facingYaw())) return;
        Entry e = STATES.get(p.entityId());
        if (e == null) {
            e = new Entry();
            // Only a new entry copies the server progress. For later payloads, tick moves value
            // toward the resting target.
            e.value = e.previous = p.progress() / 32.0F;
            e.age = p.age();
            STATES.put(p.entityId(), e);
        }
        // Local cancellation is already an immediate prediction; keep it until the server confirms.
        e.resting = p.resting() && e.suppress == 0;
        e.stale = 0; e.facingYaw = Mth.m_14177_(p.facingYaw());
    // Server progress 0 without resting snaps both values to 0 at once instead of easing down.
    if (p.progress() == 0 && !p.resting()) { e.previous = 0; e.value = 0; }
    }

    public static float phase(Player p, float partial) {
        // Returns 0 for a null player, for players without the full set, for players where
        // AuraCombatClient.visual is true, and for any of the other listed player checks.
        if (p == null || !p.m_6084_() || p.m_5833_() || !AuraProgress.hasFullSet(p)
                || p.m_20159_() || p.m_5803_() || p.m_6069_() || p.m_21255_()
                || AuraCombatClient.visual(p)) return 0;
        Entry e = STATES.get(p.m_19879_());
        if (e == null) return 0;
        // Blends the previous and current tick values using partial.
        return Mth.m_14179_(partial, e.previous, e.value);
    }

    public static float facing(Player p, float partial, float ordinaryYaw) {
        Entry e = STATES.get(p.m_19879_());
        float w = phase(p, partial);
        if (e == null || w <= 0) return ordinaryYaw;
        // While resting, the stored server yaw is used as it is. Otherwise the ordinary yaw is
        // mixed toward it by PrimeIdlePose.weight of the phase.
        if (e.resting) return e.facingYaw;
        return Mth.m_14189_(PrimeIdlePose.weight(w), ordinaryYaw, e.facingYaw);
    }

    static float age(Player p, float partial) {
        Entry e = STATES.get(p.m_19879_());
        return e == null ? 0 : e.age + partial;
    }

    public static boolean hidingItems(Player p) {
        // Items are hidden once the phase exceeds 0.04, unless either of the two listed player
        // checks is true.
        return phase(p, 1.0F) > 0.04F && !p.f_20911_ && !p.m_6117_();
    }

    private static void cancel() {
        var mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null || !AuraProgress.hasFullSet(mc.f_91074_)) return;
        Entry e = STATES.get(mc.f_91074_.m_19879_());
        if (e != null) { e.resting = false; e.suppress = 10; }
        PacketDistributor.sendToServer(new PrimeIdleActivityPayload(true));
        previousBusy = true;
    }

    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered e) {
        cancel();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        check();
        var mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) return;
        LocalPlayer p = mc.f_91074_;
        // Head movement means a change above 0.02 since the previous tick, in yaw (wrapped through
        // Mth.m_14177_) or in pitch.
        boolean head = Math.abs(Mth.m_14177_(p.m_146908_() - yaw)) > 0.02F || Math.abs(p.m_146909_() - pitch) > 0.02F;
        Entry local = STATES.get(p.m_19879_());
        // Once locally at rest, head turning alone does not count as activity.
        boolean headBusy = head && (local == null || !local.resting);
        // The tick counts as busy if any listed check holds, including the ACTIVATE_ARMOR_ABILITY
        // mapping and a change from the value stored in selected.
        boolean busy = mc.f_91080_ != null || headBusy || p.m_150109_().f_35977_ != selected
                || mc.f_91066_.f_92085_.m_90857_()
                || mc.f_91066_.f_92087_.m_90857_() || mc.f_91066_.f_92086_.m_90857_()
                || mc.f_91066_.f_92088_.m_90857_() || mc.f_91066_.f_92089_.m_90857_()
                || mc.f_91066_.f_92090_.m_90857_() || mc.f_91066_.f_92096_.m_90857_()
                || mc.f_91066_.f_92095_.m_90857_() || mc.f_91066_.f_92091_.m_90857_()
                || ClientModEvents.ACTIVATE_ARMOR_ABILITY.m_90857_();
        yaw = p.m_146908_(); pitch = p.m_146909_(); selected = p.m_150109_().f_35977_;
        boolean wearing = AuraProgress.hasFullSet(p);
        if (wearing) {
            if (busy) { Entry e = STATES.get(p.m_19879_()); if (e != null) { e.resting = false; e.suppress = 10; } }
            // Sends on the first tick with the full set, on any change of busy, and otherwise on
            // every tenth tick of the player's tick counter.
            if (!equipped || busy != previousBusy || p.f_19797_ % 10 == 0) {
                PacketDistributor.sendToServer(new PrimeIdleActivityPayload(busy));
            }
        }
        equipped = wearing;
        previousBusy = busy;
        STATES.entrySet().removeIf(en -> {
            Entry e = en.getValue();
            // previous is copied before value changes, and phase blends across these two values.
            e.stale++; e.suppress = Math.max(0, e.suppress - 1); e.previous = e.value; e.age++;
            Entity owner = mc.f_91073_.m_6815_(en.getKey());
            if (!(owner instanceof Player pl)) {
                // Entries whose entity is not a loaded player are kept for up to 40 stale ticks.
                return e.stale > 40;
            }
            if (!AuraProgress.hasFullSet(pl) || !pl.m_6084_()) {
                return true;
            }
            // Resting is dropped after 45 ticks without a payload, or when any listed player check
            // or AuraCombatClient.visual holds.
            if (e.stale > 45 || pl.f_20916_ > 0 || pl.m_6117_() || pl.f_20911_ || !pl.m_20096_()
                    || pl.m_20184_().m_165925_() > 1.0E-4 || AuraCombatClient.visual(pl)) e.resting = false;
            // The target is 1 with step 0.03125 while resting, and 0 with step 0.125 otherwise.
            // The resting step is a quarter of the other step.
            e.value = Mth.m_14121_(e.value, e.resting ? 1 : 0, e.resting ? 0.03125F : 0.125F);
            // Entries with a player owner are removed only after 60 stale ticks, and only once
            // value is back at 0.
            return e.stale > 60 && e.value == 0;
        });
    }

    private PrimeIdleClient() { }
}
