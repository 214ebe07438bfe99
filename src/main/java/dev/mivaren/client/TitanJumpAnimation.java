/*
 * Drives per-player jump poses as weights for rendering. clientTick feeds power, ground contact
 * and vertical velocity into the player's Track each tick, and sample interpolates its previous
 * and current Pose by the partial tick. begin queues a boost marker that flags the next takeoff as
 * boosted. Tracks are held in a WeakHashMap keyed by player, so a track does not keep its player
 * in memory.
 */
package dev.mivaren.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public final class TitanJumpAnimation {
    private static final Map<Player, Track> TRACKS = new WeakHashMap<>();

    private TitanJumpAnimation() {
    }

    /**
     * Client-visual phases of a jump.
     */
    public record Pose(
            float takeoff,
            float ascent,
            float apex,
            float descent,
            float landing,
            float thrust,
            float impact) {
        public static final Pose IDLE = new Pose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

        /**
         * Alpha is clamped to 0..1 and each weight is interpolated on its own.
         */
        Pose interpolate(Pose next, float alpha) {
            alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
            return new Pose(
                    Mth.m_14179_(alpha, takeoff, next.takeoff),
                    Mth.m_14179_(alpha, ascent, next.ascent),
                    Mth.m_14179_(alpha, apex, next.apex),
                    Mth.m_14179_(alpha, descent, next.descent),
                    Mth.m_14179_(alpha, landing, next.landing),
                    Mth.m_14179_(alpha, thrust, next.thrust),
                    Mth.m_14179_(alpha, impact, next.impact));
        }

        /**
         * Only the four air phases count; landing, thrust and impact are left out.
         */
        public float airborne() {
            return Math.max(Math.max(takeoff, ascent), Math.max(apex, descent));
        }
    }

    public static void begin(Player player) {
        if (player == null) return;
        TRACKS.computeIfAbsent(player, ignored -> new Track()).signalBoost();
    }

    public static void clientTick(Player player) {
        if (player == null) return;
        Track track = TRACKS.computeIfAbsent(player, ignored -> new Track());
        // Animation needs TitanPowerClient.active, a living player and two further player states
        // to be false.
        boolean powered = TitanPowerClient.active(player) && player.m_6084_()
                && !player.m_20159_() && !player.m_21255_();
        boolean grounded = player.m_20096_() && !player.m_6069_() && !player.m_20072_();
        track.tick(powered, grounded, (float) player.m_20184_().f_82480_);
    }

    public static Pose sample(Player player, float partialTick) {
        Track track = TRACKS.get(player);
        return track == null ? Pose.IDLE : track.sample(partialTick);
    }

    public static void clear() {
        TRACKS.clear();
    }

    /**
     * Cubic smoothstep on a clamped input; 0.5 maps to 0.5.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    static final class Track {
        private static final int TAKEOFF_TICKS = 5;
        private static final int LANDING_TICKS = 8;

        private boolean initialized;
        private boolean wasGrounded = true;
        private boolean boostedJump;
        /**
         * Counts down only on grounded ticks, so a boost signal lasts four grounded ticks.
         */
        private int boostQueueTicks;
        private int airborneTicks;
        /**
         * LANDING_TICKS + 1 means no landing recovery is running.
         */
        private int landingTicks = LANDING_TICKS + 1;
        private float lowestVelocity;
        private float landingStrength;
        private Pose previous = Pose.IDLE;
        private Pose current = Pose.IDLE;

        void signalBoost() {
            boostQueueTicks = 4;
        }

        void tick(boolean active, boolean grounded, float verticalVelocity) {
            // Saved before any update so sample always blends across one tick.
            previous = current;
            if (!active) {
                // Losing power snaps both poses to IDLE with no fade-out.
                reset(grounded);
                return;
            }
            // The first powered tick only records ground state, unless the player is already in
            // the air.
            if (!initialized) {
                initialized = true;
                wasGrounded = grounded;
                if (!grounded) {
                    startAirborne(verticalVelocity);
                    current = airbornePose(verticalVelocity);
                }
                return;
            }

            if (!grounded) {
                if (wasGrounded) startAirborne(verticalVelocity);
                else {
                    airborneTicks++;
                    lowestVelocity = Math.min(lowestVelocity, verticalVelocity);
                }
                current = airbornePose(verticalVelocity);
            } else {
                // Landing needs at least three airborne ticks, since the takeoff tick sets the
                // count to 0. Strength grows with the fastest fall: a lowest velocity of -0.6
                // gives 0.48 + 0.48 × 0.72 ≈ 0.83, capped at 1.
                if (!wasGrounded && airborneTicks >= 2) {
                    landingTicks = 0;
                    landingStrength = Mth.m_14036_(
                            0.48F + Math.max(0.0F, -lowestVelocity - 0.12F) * 0.72F,
                            0.48F, 1.0F);
                } else if (landingTicks <= LANDING_TICKS) {
                    landingTicks++;
                }
                // Recovery equals the full strength on the landing tick and reaches zero at tick
                // 8; at tick 4 it is half.
                float recovery = landingTicks <= LANDING_TICKS
                        ? (1.0F - smooth(landingTicks / (float) LANDING_TICKS)) * landingStrength
                        : 0.0F;
                // The same recovery value drives both landing and impact.
                current = new Pose(0.0F, 0.0F, 0.0F, 0.0F, recovery, 0.0F, recovery);
                airborneTicks = 0;
                boostedJump = false;
                if (boostQueueTicks > 0) boostQueueTicks--;
            }
            wasGrounded = grounded;
        }

        Pose sample(float partialTick) {
            return previous.interpolate(current, partialTick);
        }

        private void startAirborne(float verticalVelocity) {
            airborneTicks = 0;
            landingTicks = LANDING_TICKS + 1;
            lowestVelocity = verticalVelocity;
            // A jump is boosted if begin was called within the last four grounded ticks or takeoff
            // velocity exceeds 0.18.
            boostedJump = boostQueueTicks > 0 || verticalVelocity > 0.18F;
            boostQueueTicks = 0;
        }

        private Pose airbornePose(float verticalVelocity) {
            // For boosted jumps, takeoff falls from 1 to 0 over the first five airborne ticks.
            float takeoff = boostedJump && airborneTicks < TAKEOFF_TICKS
                    ? (1.0F - smooth(airborneTicks / (float) TAKEOFF_TICKS)) : 0.0F;
            // Ascent is 0 at a velocity of -0.01 and full at 0.71.
            float ascent = verticalVelocity > -0.01F
                    ? smooth(Mth.m_14036_((verticalVelocity + 0.01F) / 0.72F, 0.0F, 1.0F)) : 0.0F;
            // Apex is full at zero velocity and gone at 0.2 in either direction; 0.1 gives 0.5.
            float apex = smooth(1.0F - Mth.m_14036_(Math.abs(verticalVelocity) / 0.20F, 0.0F, 1.0F));
            float descent = verticalVelocity < 0.01F
                    ? smooth(Mth.m_14036_((-verticalVelocity + 0.01F) / 0.66F, 0.0F, 1.0F)) : 0.0F;
            // Thrust only shows on boosted jumps and keeps a reduced floor from apex and descent.
            float thrust = boostedJump
                    ? Math.max(Math.max(takeoff, ascent), Math.max(apex * 0.28F, descent * 0.30F))
                    : 0.0F;
            return new Pose(takeoff, ascent, apex, descent, 0.0F, thrust, 0.0F);
        }

        private void reset(boolean grounded) {
            initialized = false;
            wasGrounded = grounded;
            boostedJump = false;
            boostQueueTicks = 0;
            airborneTicks = 0;
            landingTicks = LANDING_TICKS + 1;
            lowestVelocity = 0.0F;
            landingStrength = 0.0F;
            previous = Pose.IDLE;
            current = Pose.IDLE;
        }
    }
}
