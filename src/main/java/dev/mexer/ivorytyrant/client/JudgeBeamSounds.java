/*
 * Keeps two looping sounds per eligible player while their beam is active: a steady base loop and
 * a focus loop whose volume follows ClientLaserState focus intensity. tick first discards pairs in
 * which either sound has stopped or left the sound manager, then starts a pair for each eligible
 * player without one, keyed by entity id. Each Loop fades itself in or out by 0.25 per tick
 * according to eligible and stops at zero fade; the next tick then removes the pair. Having no
 * level or local player, or a master or player volume of zero, clears everything.
 */
package dev.mexer.ivorytyrant.client;

import dev.mivaren.registry.ModSounds;
import dev.mexer.ivorytyrant.IvoryAbilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * One pair of client-local loops per nearby beam wearer; the focus loop's volume
 * follows the wearer's focus intensity.
 */
public final class JudgeBeamSounds {
    /**
     * Keyed by entity id; the Player stored in each loop is compared in tick to detect an id now
     * held by a different Player object.
     */
    private static final Map<Integer, Pair> LOOPS = new HashMap<>();

    private JudgeBeamSounds() {}

    /**
     * The two loops are created, played and stopped together, so either one ending discards the
     * pair.
     */
    private record Pair(Loop base, Loop focus) {
        void stop() {
            base.cancel();
            focus.cancel();
        }
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        final Player player;
        final boolean focused;
        float fade;

        /**
         * Loops with no delay, starting at volume 0.001 and fade 0, so the first ticks ramp it in
         * rather than starting at full volume.
         */
        Loop(Player player, boolean focused) {
            super(sound(focused), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.player = player;
            this.focused = focused;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.001F;
            this.f_119574_ = 1.0F;
            position();
        }

        private static SoundEvent sound(boolean focused) {
            return (focused ? ModSounds.JUDGE_BEAM_FOCUS : ModSounds.JUDGE_BEAM_LOOP).get();
        }

        @Override
        public boolean m_7784_() { return true; }

        @Override
        public void m_7788_() {
            // After a level change the loop cancels at once instead of fading out.
            if (Minecraft.m_91087_().f_91073_ != player.m_9236_()) {
                cancel();
                return;
            }
            // fade moves 0.25 per tick, so four ticks go from silent to full; e.g. 0.5 falls to
            // 0.25 and then 0 once the player stops being eligible.
            fade = Mth.m_14036_(fade + (eligible(player) ? 0.25F : -0.25F), 0.0F, 1.0F);
            // Stopping here is enough: tick's removeIf sees the stopped loop and stops and drops
            // the whole pair.
            if (fade <= 0.0F) {
                m_119609_();
                return;
            }
            float focus = ClientLaserState.focusIntensity(player.m_19879_(), 1.0F);
            // At full fade and focus 1 the focus loop plays at 0.048 and the base loop at 0.145;
            // at focus 0 the focus loop is silent and the base stays at 0.12.
            f_119573_ = fade * (focused ? 0.012F * 4.0F * focus
                    : 0.12F + 0.025F * focus);
            f_119574_ = 1.0F;
            position();
        }

        private void position() {
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20188_();
            f_119577_ = player.m_20189_();
        }

        void cancel() {
            m_119609_();
            Minecraft.m_91087_().m_91106_().m_120399_(this);
        }
    }

    /**
     * Every condition must hold: same level as the client, a local player present, the player
     * alive, not removed and not a spectator, within 24 blocks (576 is 24 squared, compared
     * against squared distance), wearing the full set, and with the beam active.
     */
    static boolean eligible(Player player) {
        Minecraft client = Minecraft.m_91087_();
        return client.f_91073_ == player.m_9236_() && client.f_91074_ != null && player.m_6084_()
                && !player.m_213877_() && !player.m_5833_()
                && client.f_91074_.m_20280_(player) < 576.0D
                && IvoryAbilities.hasFullSet(player) && ClientLaserState.isActive(player.m_19879_());
    }

    static void tick() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.f_91074_ == null) {
            clear();
            return;
        }
        // Returns without clearing, so existing loops are left untouched while this is true.
        if (client.m_91104_()) return;
        // Loops stop rather than running silently; they are recreated on a later tick once both
        // volumes are above zero.
        if (client.f_91066_.m_92147_(SoundSource.MASTER) <= 0.0F
                || client.f_91066_.m_92147_(SoundSource.PLAYERS) <= 0.0F) {
            clear();
            return;
        }

        // Both halves are stopped before removal so that neither keeps playing untracked.
        LOOPS.values().removeIf(pair -> {
            if (pair.base.m_7801_() || !client.m_91106_().m_120403_(pair.base)
                    || pair.focus.m_7801_() || !client.m_91106_().m_120403_(pair.focus)) {
                pair.stop();
                return true;
            }
            return false;
        });
        // No new loops are started while an overlay is shown.
        if (client.m_91265_() != null) return;

        for (Player player : client.f_91073_.m_6907_()) {
            if (!eligible(player)) continue;
            Pair pair = LOOPS.get(player.m_19879_());
            // Same id and same Player object means the pair is already playing; a different object
            // under that id has its old pair stopped and replaced.
            if (pair != null && pair.base.player == player) continue;
            if (pair != null) pair.stop();

            pair = new Pair(new Loop(player, false), new Loop(player, true));
            LOOPS.put(player.m_19879_(), pair);
            client.m_91106_().m_120367_(pair.base);
            client.m_91106_().m_120367_(pair.focus);
        }
    }

    /**
     * Stops every pair before emptying the map, so no loop survives without an entry.
     */
    static void clear() {
        LOOPS.values().forEach(Pair::stop);
        LOOPS.clear();
    }

    /** Number of players that currently have a tracked loop pair. */
    public static int playingCount() { return LOOPS.size(); }
}
