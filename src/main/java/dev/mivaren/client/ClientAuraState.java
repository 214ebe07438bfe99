/*
 * Keeps the local player's aura meter on the client. accept takes each server payload for that
 * player, and tick advances the animation once per unpaused client tick. Rendering reads the
 * getters with a partial-tick value. The shared static state holds the charge, a smoothed
 * displayed value, a ring of eight recent gain segments, batched damage and kill gain totals, a
 * full-charge fill animation and the kill streak. A world change, failing any of tick's player
 * checks, or 120 ticks without a payload resets all of it.
 */
package dev.mivaren.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.mechanic.AuraProgress;
import dev.mivaren.network.AuraStatePayload;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side aura meter of the local player, with gain segments, full-charge fill and kill streak. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ClientAuraState {

    /**
     * Size of the gain ring. Each recorded gain takes one slot, and the ninth gain overwrites the
     * first.
     */
    public static final int GAIN_SEGMENTS = 8;
    /**
     * Tick count after a gain at which its glow has fully faded. Fading starts 5 ticks in.
     */
    private static final float GAIN_GLOW_TICKS = 24f;

    /**
     * Ring buffers indexed by slot: the start and end charge of a gain, its clock time, its peak
     * glow, and whether kill gain was part of it.
     */
    private static final float[] gainFrom = new float[GAIN_SEGMENTS];
    private static final float[] gainTo = new float[GAIN_SEGMENTS];
    private static final float[] gainAt = new float[GAIN_SEGMENTS];
    private static final float[] gainStrength = new float[GAIN_SEGMENTS];
    private static final boolean[] gainKill = new boolean[GAIN_SEGMENTS];
    /**
     * Slot the next gain writes to. It wraps modulo GAIN_SEGMENTS.
     */
    private static int nextGain;

    /**
     * World seen last, compared by reference so that any new world instance triggers a reset.
     */
    private static Object level;
    private static int entityId = -1;
    /**
     * Ticks since the last accepted payload. Past 120 the meter resets.
     */
    private static int age;
    /**
     * The age counters start at 100 and reset to 100, which reads as long ago. tick stops them at
     * 100, so effects keyed to a small age stay off.
     */
    private static int gainAge = 100;
    private static int gainBatchAge = 100;
    private static int fullAge = 100;
    private static int fullFillTicks;
    private static float charge;
    /**
     * Smoothed value drawn on screen. previous holds its value from one tick earlier for
     * interpolation.
     */
    private static float displayed;
    private static float previous;
    private static float damageGain;
    private static float killGain;
    /**
     * Unpaused tick count since the last world change. Gain times are stamped with it.
     */
    private static float clock;
    private static float fullFillFrom;
    private static boolean present;
    private static boolean fullFillPending;
    private static int streak;
    private static int streakSerial;
    private static int streakAge = 100;

    private ClientAuraState() {
    }

    /**
     * Also zeroes the clock, so gain timestamps restart with the new world.
     */
    private static void checkLevel() {
        Object current = Minecraft.m_91087_().f_91073_;
        if (level != current) {
            reset();
            clock = 0f;
            level = current;
        }
    }

    /**
     * Also resets the announcer and the kill sound, so no streak effects carry over.
     */
    private static void reset() {
        AuraAnnouncer.reset();
        AuraKillSound.reset();
        present = false; entityId = -1; charge = 0f; displayed = 0f; previous = 0f;
        damageGain = 0f; killGain = 0f; age = 0; gainAge = 100; gainBatchAge = 100;
        fullAge = 100; fullFillTicks = 0; fullFillPending = false; fullFillFrom = 0f;
        streak = 0; streakSerial = 0; streakAge = 100; clearGainSegments();
    }

    /**
     * Only the strengths are zeroed. That is enough to hide every segment, because gainGlow scales
     * by strength. The from and to values stay readable but glow nothing.
     */
    private static void clearGainSegments() { Arrays.fill(gainStrength, 0f); nextGain = 0; }

    public static void accept(AuraStatePayload p) {
        checkLevel();
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // Payloads for any entity other than the local player are ignored. An unequipped payload
        // clears everything.
        if (local == null || local.m_19879_() != p.entityId()) return;
        if (!p.equipped()) { reset(); return; }

        // The first payload, or one for a new entity, snaps displayed to the charge and records no
        // gain segment or full fill, so no animation plays on arrival.
        boolean initial = !present || entityId != p.entityId();
        float old = charge;
        charge = safe(p.charge());
        if (initial) displayed = previous = charge;
        present = true;
        entityId = p.entityId(); age = 0;

        int count = Mth.m_14045_(p.streak(), 0, 9999);
        // A new serial with a non-zero streak counts as a new kill. The announcer receives the
        // previous streak, since streak is updated afterwards.
        if (count > 0 && p.streakSerial() != streakSerial) {
            streakAge = 0; AuraAnnouncer.offer(count, streak); AuraKillSound.offer();
        }
        if (count == 0) { streakAge = 100; AuraAnnouncer.reset(); }
        streak = count; streakSerial = p.streakSerial();

        float damage = safe(p.damageGain());
        float kills = safe(p.killGain());
        // Any drop in charge discards all gain visuals and any pending full fill.
        if (charge < old) { clearGainSegments(); fullFillPending = false; fullAge = 100;
            killGain = 0f; damageGain = 0f; gainBatchAge = 100; gainAge = 100; }
        // A segment is recorded only when the charge rose and the payload reports gain. Strength
        // is 1 for kills; otherwise it follows the size of the rise, so a rise of 4 gives 0.30 + 4
        // × 0.055 = 0.52.
        if (!initial && charge > old && damage + kills > 0f) {
            gainFrom[nextGain] = old; gainTo[nextGain] = charge; gainAt[nextGain] = clock;
            gainKill[nextGain] = kills > 0f;
            gainStrength[nextGain] = kills > 0f
                    ? 1f : Mth.m_14036_(0.30f + (charge - old) * 0.055f, 0.30f, 0.80f);
            nextGain = (nextGain + 1) % GAIN_SEGMENTS;
        }
        if (damage + kills > 0f) {
            // The totals start a new batch when more than 8 ticks have passed since the last gain,
            // when the batch is 20 or more ticks old, or when the gain switched between including
            // kills and not. Each total is capped at 100.
            if (gainAge > 8 || gainBatchAge >= 20 || (kills > 0f) != (killGain > 0f)) {
                killGain = 0f; damageGain = 0f; gainBatchAge = 0;
            }
            damageGain = Math.min(100f, damageGain + damage); killGain = Math.min(100f, killGain + kills);
            gainAge = 0;
        }
        // Crossing 100 from below outside combat starts a 10-tick fill from the currently
        // displayed value. fullAge stays at 100 until the fill ends.
        if (!initial && old < 100f && charge >= 100f && !AuraCombatClient.active(local)) {
            fullFillFrom = displayed; fullFillTicks = 0; fullFillPending = true; fullAge = 100;
        }
    }

    /**
     * Non-finite values become 0. Finite values pass through m_14036_ with bounds 0 and 100.
     */
    private static float safe(float n) { return Float.isFinite(n) ? Mth.m_14036_(n, 0f, 100f) : 0f; }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        checkLevel();
        Minecraft mc = Minecraft.m_91087_();
        // While paused nothing advances, the clock included, so glows freeze.
        if (mc.m_91104_()) return;
        clock += 1f;
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_5833_()
                || !AuraProgress.hasFullSet(mc.f_91074_)
                || (present && mc.f_91074_.m_19879_() != entityId)) {
            reset(); return;
        }
        // A payload must arrive at least every 120 ticks to keep the meter alive.
        if (++age > 120) { reset(); return; }
        gainAge = Math.min(100, gainAge + 1); fullAge = Math.min(100, fullAge + 1);
        gainBatchAge = Math.min(100, gainBatchAge + 1); streakAge = Math.min(100, streakAge + 1);
        AuraAnnouncer.tick(); AuraKillSound.tick();
        // During combat, all gain and fill visuals are cleared on every tick.
        if (AuraCombatClient.active(mc.f_91074_)) {
            fullFillPending = false; fullAge = 100; clearGainSegments();
            killGain = 0f; damageGain = 0f; gainBatchAge = 100; gainAge = 100;
        }
        // Saved before the update so that displayed(partial) can blend between the last tick and
        // this one.
        previous = displayed;
        if (fullFillPending) {
            // Eases out over 10 ticks: at tick 5, remaining is 0.5 and the fill factor is 1 -
            // 0.125 = 0.875. On the last tick displayed lands on charge, and fullAge 0 starts the
            // full-charge blend.
            float remaining = 1f - Math.min(1f, ++fullFillTicks / 10f);
            displayed = Mth.m_14179_(1f - remaining * remaining * remaining, fullFillFrom, charge);
            if (fullFillTicks >= 10) { displayed = charge; fullFillPending = false; fullAge = 0; }
        } else {
            // Closes 28% of the gap each tick, so 40 moving toward 50 becomes 42.8. It snaps to
            // the charge once within 0.05.
            displayed += (charge - displayed) * 0.28f;
            if (Math.abs(charge - displayed) < 0.05f) displayed = charge;
        }
    }

    public static boolean present() { checkLevel(); return present; }
    public static float charge() { return charge; }
    public static float displayed(float partial) { return Mth.m_14179_(partial, previous, displayed); }
    public static float time(float partial) { return clock + partial; }
    public static float gainAge(float partial) { return gainAge + partial; }
    public static float fullAge(float partial) { return fullAge + partial; }
    /**
     * Full is shown only after any fill animation has ended, and only outside combat.
     */
    public static boolean fullReady() { return present && charge >= 100f && !fullFillPending && !AuraCombatClient.active(Minecraft.m_91087_().f_91074_); }
    public static float fullBlend(float partial) {
        if (!fullReady()) return 0f;
        // Smoothstep over 6 ticks from the end of the fill: fullAge 3 gives t = 0.5 and a blend of
        // 0.5.
        float t = Mth.m_14036_(fullAge(partial) / 6f, 0f, 1f);
        return t * t * (3f - 2f * t);
    }
    public static float damageGain() { return damageGain; }
    public static float killGain() { return killGain; }
    public static int streak() { return streak; }
    public static float streakAge(float partial) { return streakAge + partial; }
    public static float gainFrom(int i) { return gainFrom[i]; }
    public static float gainTo(int i) { return gainTo[i]; }
    public static boolean gainKill(int i) { return gainKill[i]; }

    public static float gainGlow(int i, float partial) {
        // Full strength for 5 ticks, then a smoothstep fade that reaches zero at tick 24. At 14.5
        // ticks the fade is 0.5 and the glow is half strength.
        float elapsed = Math.max(0f, time(partial) - gainAt[i]);
        float fade = Mth.m_14036_((elapsed - 5f) / (GAIN_GLOW_TICKS - 5f), 0f, 1f);
        return gainStrength[i] * (1f - fade * fade * (3f - 2f * fade));
    }

    /**
     * Strongest glow among all slots, read as one overall pulse.
     */
    public static float gainPulse(float partial) {
        float brightest = 0f;
        for (int i = 0; i < GAIN_SEGMENTS; i++) brightest = Math.max(brightest, gainGlow(i, partial));
        return brightest;
    }
}
