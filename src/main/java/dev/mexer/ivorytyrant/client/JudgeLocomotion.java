/*
 * Keeps client-side animation state for players wearing the full Ivory set, keyed by entity id,
 * and turns it into interpolated frames for rendering. tick() runs per client tick: it drops stale
 * entries, starts a State for any such player whose laser is active, advances every kept State,
 * and overrides the local player's hand fields while the arms are engaged. frame() blends each
 * State's previous and current values by the partial tick for the pose code. deferStep() and
 * contact() share the emitting flag so the native step sound is held back except when footwork
 * plays it. Every public entry point except describe() calls check() first, which empties the map
 * whenever the client's level reference changes.
 */
package dev.mexer.ivorytyrant.client;

import dev.mivaren.client.BerserkerLocomotion;
import dev.mexer.ivorytyrant.IvoryAbilities;
import dev.mexer.ivorytyrant.JudgeFootwork;
import dev.mexer.ivorytyrant.JudgeMotion;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

public final class JudgeLocomotion {

    /**
     * Entity ids only mean something within one level, which is why check() clears this map on a
     * level change.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Only compared by reference, so Object is enough.
     */
    private static Object level;

    private JudgeLocomotion() {}

    /**
     * A frame of zeros with null feet and position stands for "no state"; callers must test the
     * two weights before reading feet or position.
     */
    public record Frame(float arms, float gait, JudgeFootwork.Pose feet, JudgeMotion.V position, double yaw,
                        float height) {}

    /**
     * Any change, including to or from null, drops all states so nothing from the last level is
     * reused.
     */
    private static void check() {
        Object now = Minecraft.m_91087_().f_91073_;
        if (level != now) {
            STATES.clear();
            level = now;
        }
    }

    public static boolean ownsHands(Player p) {
        if (p == null || !p.m_6084_() || !IvoryAbilities.hasFullSet(p)) {
            return false;
        }
        check();
        State s = STATES.get(p.m_19879_());
        // && binds tighter than ||, so an active laser alone returns true even before a State
        // exists; otherwise the hands stay owned while action is still easing back to zero.
        return ClientLaserState.isActive(p.m_19879_()) || s != null && s.action > 0F;
    }

    public static Frame frame(LivingEntity p, float a) {
        check();
        State s = STATES.get(p.m_19879_());
        if (s == null || !IvoryAbilities.hasFullSet(p)) {
            return new Frame(0f, 0f, null, null, 0.0, 0f);
        }
        // Arms weight is the smoothed action times unsmoothed suitability, so crouching (suitable
        // .7) caps it at 70%. Gait is the arms weight times smoothed ground, so the legs only move
        // while the arms are engaged too.
        float arm = JudgeMotion.smooth(Mth.m_14179_(a, s.oldAction, s.action));
        float early = Mth.m_14179_(a, s.oldSuitable, s.suitable);
        float gait = arm * JudgeMotion.smooth(Mth.m_14179_(a, s.oldGround, s.ground));
        JudgeMotion.V pos = s.oldPosition.lerp(s.position, a);
        return new Frame(arm * early, gait, s.oldFeet.between(s.feet, a), pos,
                s.oldYaw + JudgeMotion.angle(s.oldYaw, s.yaw) * a,
                (float) JudgeMotion.curve(s.oldHeight, s.height, s.oldHeightVelocity, s.heightVelocity, a));
    }

    public static void tick() {
        check();
        Minecraft m = Minecraft.m_91087_();
        // States freeze when there is no level or m_91104_ is true, because nothing below runs.
        if (m.f_91073_ == null || m.m_91104_()) {
            return;
        }
        // An entry survives only while its entity is still a live full-set player and either the
        // laser is active or action is still above zero, so arms can ease out after the laser
        // stops.
        STATES.entrySet().removeIf(e -> {
            var entity = m.f_91073_.m_6815_(e.getKey());
            return !(entity instanceof Player p) || !p.m_6084_() || !IvoryAbilities.hasFullSet(p)
                    || !ClientLaserState.isActive(p.m_19879_()) && e.getValue().action <= 0F;
        });
        // New states are only created here when the laser is active; afterwards containsKey keeps
        // them ticking until the removal above.
        for (var p : m.f_91073_.m_6907_()) {
            if (!IvoryAbilities.hasFullSet(p)) {
                continue;
            }
            if (ClientLaserState.isActive(p.m_19879_()) || STATES.containsKey(p.m_19879_())) {
                STATES.computeIfAbsent(p.m_19879_(), id -> new State(p)).tick(p);
            }
        }
        // Each tick while the hands are owned, m_5810_ is called and f_20911_, f_20921_ and
        // f_20920_ are reset; m_6858_(false) is applied only while the laser itself is active.
        if (ownsHands(m.f_91074_)) {
            m.f_91074_.m_5810_();
            m.f_91074_.f_20911_ = false;
            m.f_91074_.f_20921_ = m.f_91074_.f_20920_ = 0F;
            if (ClientLaserState.isActive(m.f_91074_.m_19879_())) {
                m.f_91074_.m_6858_(false);
            }
        }
    }

    /**
     * Whether the native step sound of the local player should be held back while the footwork
     * drives the legs. Never when Presence Footsteps is loaded.
     */
    public static boolean deferStep(Player p, BlockPos pos, BlockState block) {
        if (p != Minecraft.m_91087_().f_91074_ || ModList.get().isLoaded("presencefootsteps")
                || !ownsHands(p) || !p.m_20096_() || p.m_6047_()) {
            return false;
        }
        // emitting is true only inside contact(), so a step played from there is never held back;
        // the .8 thresholds match the ones contact() requires.
        State s = STATES.get(p.m_19879_());
        return s != null && !s.emitting && s.ground > .8F && s.action > .8F;
    }

    public static String describe(Player p) {
        // Reads the map without check(), so it may report a state left from the previous level
        // until the next tick.
        State s = STATES.get(p.m_19879_());
        return s == null ? "inactive" : s.work.describe() + ", arms=" + s.action + ", sounds=" + s.steps;
    }

    /**
     * Each value has an old copy from the previous tick, which frame() interpolates toward the
     * current one.
     */
    private static final class State {

        final JudgeFootwork work;
        JudgeFootwork.Pose feet, oldFeet;
        JudgeMotion.V position, oldPosition;
        double yaw, oldYaw;
        float action, oldAction, ground, oldGround;
        /**
         * Starts at 1 so a fresh state does not first ramp suitability up from zero.
         */
        float suitable = 1F, oldSuitable = 1F;
        int steps;
        double height, oldHeight, heightVelocity, oldHeightVelocity;
        /**
         * Set only for the span of the native step call in contact().
         */
        boolean emitting;

        State(Player p) {
            // Old and new start equal so the first frame does not interpolate from a default.
            oldPosition = position = new JudgeMotion.V(p.m_20185_(), p.m_20186_(), p.m_20189_());
            oldYaw = yaw = p.f_20883_;
            work = new JudgeFootwork(position, yaw);
            oldFeet = feet = work.pose();
        }

        void tick(Player p) {
            // All old copies are taken before any update; reordering would make frame() blend
            // between two values from the same tick.
            oldAction = action;
            oldGround = ground;
            oldSuitable = suitable;
            oldHeight = height;
            oldHeightVelocity = heightVelocity;
            oldPosition = position;
            oldYaw = yaw;
            oldFeet = feet;
            position = new JudgeMotion.V(p.m_20185_(), p.m_20186_(), p.m_20189_());
            yaw = p.f_20883_;
            // Steps 1/8 toward 1 while the laser is active and 1/6 toward 0 otherwise.
            action = JudgeMotion.approach(action, ClientLaserState.isActive(p.m_19879_()) ? 1F : 0F,
                    1F / (ClientLaserState.isActive(p.m_19879_()) ? 8 : 6));
            // Any of these flags zeroes suitability and support and skips the yaw override.
            boolean special = p.m_20072_() || p.m_6069_() || p.m_21255_() || p.m_20159_() || p.m_6147_()
                    || p.m_150110_().f_35935_ || p.m_5803_();
            if (!special && p.m_20096_()) {
                // Body yaw is lerped toward m_146908_ by the smoothed action and written back to
                // the player, with the previous value set to oldYaw, so the rendered body follows
                // the same yaw the footwork uses.
                yaw = Mth.m_14189_(JudgeMotion.smooth(action), p.f_20883_, p.m_146908_());
                p.f_20884_ = (float) oldYaw;
                p.f_20883_ = (float) yaw;
            }
            suitable = JudgeMotion.approach(suitable, special ? 0F : p.m_6047_() ? .7F : 1F, .25F);
            boolean support = !special && p.m_20096_() && !p.m_6047_();
            ground = JudgeMotion.approach(ground, support ? 1F : 0F, .25F);
            // Contact count before the footwork tick, compared afterwards to detect a new
            // footfall.
            int before = work.contacts();
            work.tick(position, yaw, support);
            feet = work.pose();
            height = work.height(1D);
            heightVelocity = work.heightVelocity();
            // While support is lost but ground is still fading, height is frozen and both feet
            // move rigidly with the body's travel instead of following the footwork.
            if (!support && ground > 0F) {
                height = oldHeight;
                heightVelocity = 0D;
                JudgeMotion.V travel = position.sub(oldPosition);
                feet = new JudgeFootwork.Pose(shift(oldFeet.right(), travel), shift(oldFeet.left(), travel));
            }
            // A move over 0.75 blocks in one tick sets oldFeet to feet, so the frame does not
            // interpolate the feet across the jump.
            if (position.sub(oldPosition).length() > 0.75D) {
                oldFeet = feet;
            }
            // A new contact only plays a sound when both weights exceed .8, e.g. ground needs four
            // ticks of support at step .25 from zero.
            if (action > .8F && ground > .8F && work.contacts() > before) {
                contact(p);
            }
        }

        /**
         * Passes false as the last Foot argument regardless of the source foot.
         */
        private static JudgeFootwork.Foot shift(JudgeFootwork.Foot f, JudgeMotion.V delta) {
            return new JudgeFootwork.Foot(f.ankle().add(delta), f.pitch(), f.yaw(), false);
        }

        /**
         * Plays the native step sound of the block under the local player when a foot lands,
         * unless Presence Footsteps is loaded or the player is silent.
         */
        void contact(Player p) {
            if (p != Minecraft.m_91087_().f_91074_ || ModList.get().isLoaded("presencefootsteps") || p.m_20067_()) {
                return;
            }
            if (p instanceof BerserkerLocomotion.NativeSteps access) {
                // Samples the block 0.2 below the feet, so a slab-height floor is still found;
                // nothing plays when m_60795_ holds for it.
                BlockPos pos = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.2D, p.m_20189_());
                BlockState block = p.m_9236_().m_8055_(pos);
                if (block.m_60795_()) {
                    return;
                }
                // finally clears the flag even if the call throws; steps only counts calls that
                // returned.
                emitting = true;
                try {
                    access.aegis$playQueuedStep(pos, block);
                    steps++;
                } finally {
                    emitting = false;
                }
            }
        }
    }
}
