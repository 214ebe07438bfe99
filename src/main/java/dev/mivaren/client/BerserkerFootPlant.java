/*
 * Holds each leg's foot at a world-space landmark during stance and bends the gait sample toward
 * it. tick compares two Input snapshots, and whenever a leg enters a new cycle it records a
 * Contact at the interpolated crossing moment, turning that leg's model-space reference point into
 * world coordinates. sample then takes the current Input and the raw BerserkerGait frame and
 * rebuilds both legs, pulling each ankle toward its contact with a pull weighted by stance,
 * distance and reach, and then re-solving the leg. current and previous hold one contact per leg
 * (index 0 right, 1 left), are shared by tick and sample, and are emptied by clear.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.BerserkerMotion;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Pins foot contacts in world space and limits how far the legs may reach to hold them. */
final class BerserkerFootPlant {
    /**
     * UNIT scales model units to world units in toWorld and back in toModel; FLOOR is the model
     * height that maps to the Input position's own height.
     */
    private static final double UNIT = 0.06632064282894135;
    private static final double FLOOR = 26.4;

    /**
     * A leg's landmark for one cycle number, made of its world position and the yaw at placement.
     */
    private record Contact(
            int cycle,
            Vec3 center,
            float yaw
    ) {}

    /**
     * One snapshot of entity position, yaw and gait parameters; a leg's cycle number is
     * floor(cycle) for leg 0 and floor(cycle + 0.5) for leg 1.
     */
    record Input(
            Vec3 position,
            float yaw,
            float cycle,
            float move,
            float forward,
            float side,
            float sprint,
            float pace
    ) {
        Input between(
                Input end,
                float alpha
        ) {
            // This takes the shortest turn across the wrap. Java's % keeps the dividend's sign, so
            // a negative value is lifted by 360 before the shift back: from 350 to 10 gives (10 -
            // 350 + 180) % 360 = -160, then 200, then 20, so yaw moves from 350 toward 370 rather
            // than down to 10.
            float rotation = (end.yaw - yaw + 180.0F) % 360.0F;
            if (rotation < 0.0F) {
                rotation += 360.0F;
            }
            rotation -= 180.0F;
            return new Input(
                    position.m_165921_(
                            end.position,
                            alpha
                    ),
                    yaw + rotation * alpha,
                    lerp(
                            cycle,
                            end.cycle,
                            alpha
                    ),
                    lerp(
                            move,
                            end.move,
                            alpha
                    ),
                    lerp(
                            forward,
                            end.forward,
                            alpha
                    ),
                    lerp(
                            side,
                            end.side,
                            alpha
                    ),
                    lerp(
                            sprint,
                            end.sprint,
                            alpha
                    ),
                    lerp(
                            pace,
                            end.pace,
                            alpha
                    )
            );
        }

        /**
         * Returns the gait frame taken straight from this snapshot, with no contact correction;
         * sample takes such a frame to correct.
         */
        BerserkerGait.Frame raw() {
            return BerserkerGait.sample(
                    cycle,
                    move,
                    forward,
                    side,
                    sprint,
                    pace
            );
        }
    }

    /**
     * Each leg keeps its previous contact as well, so sample, given an Input between the last two
     * ticks, can still find the contact for a cycle that tick has already moved past.
     */
    private final Contact[] current = new Contact[2];
    private final Contact[] previous = new Contact[2];

    /**
     * With no contacts, leg() returns the raw legs unchanged.
     */
    void clear() {
        for (int i = 0; i < 2; i++) {
            current[i] = null;
            previous[i] = null;
        }
    }

    /** Convert completed swing cycles into stationary foot-contact landmarks. */
    void tick(
            Input from,
            Input to,
            boolean enabled
    ) {
        // Disabling drops all contacts, so after re-enabling, the first contacts are placed at
        // `to`.
        if (!enabled) {
            clear();
            return;
        }
        for (int i = 0; i < 2; i++) {
            final float offset = i * 0.5F;
            // number counts this leg's cycles; leg 1 crosses each integer half a cycle before leg
            // 0.
            final int number = (int) Math.floor(to.cycle + offset);
            if (current[i] == null || current[i].cycle != number) {
                // boundary is the cycle value where this number began, and alpha places it between
                // the two snapshots: going from 2.8 to 3.2, leg 0 gets number 3 and alpha (3 -
                // 2.8) / 0.4 = 0.5. If cycle did not increase, alpha is 1.
                final float boundary = number - offset;
                final float alpha = to.cycle > from.cycle
                        ? BerserkerMotion.clamp((boundary - from.cycle) / (to.cycle - from.cycle))
                        : 1.0F;
                // The first contact after a clear uses `to` directly, since there is nothing to
                // blend from.
                final Input at = current[i] == null ? to : from.between(
                        to,
                        alpha
                );
                // Only the last two cycles are kept per leg.
                previous[i] = current[i];
                current[i] = new Contact(
                        number,
                        toWorld(
                                reference(at, i),
                                at
                        ),
                        at.yaw
                );
            }
        }
    }

    /**
     * Swaps in the corrected right and left legs and copies root, weight, yaw, roll and pitch from
     * raw unchanged.
     */
    BerserkerGait.Frame sample(
            Input at,
            BerserkerGait.Frame raw
    ) {
        return new BerserkerGait.Frame(
                raw.root(),
                leg(
                        0,
                        at,
                        raw
                ),
                leg(
                        1,
                        at,
                        raw
                ),
                raw.weight(),
                raw.yaw(),
                raw.roll(),
                raw.pitch()
        );
    }

    private BerserkerGait.Leg leg(
            int index,
            Input at,
            BerserkerGait.Frame raw
    ) {
        final BerserkerGait.Leg leg = index == 0
                ? raw.right()
                : raw.left();
        final int number = (int) Math.floor(
                at.cycle + index * 0.5F
        );
        // The current contact is preferred and previous is the fallback; either must carry this
        // exact cycle number, otherwise the raw leg is returned.
        final Contact anchor = current[index] != null
                && current[index].cycle == number
                ? current[index]
                : previous[index];
        if (anchor == null || anchor.cycle != number) {
            return leg;
        }
        final BerserkerGait.Profile gait =
                BerserkerGait.profile(at.pace);
        // phase is this leg's position within its cycle, from 0 up to but not including 1.
        final float phase = at.cycle + index * 0.5F - number;
        final float duty = gait.duty();
        // release holds at 1 through stance while phase is below duty, then fades through smooth
        // over the rest of the cycle: with duty 0.6 and phase 0.8 the argument is 0.2 / 0.4 = 0.5.
        final float release = phase < duty
                ? 1.0F
                : 1.0F - BerserkerMotion.smooth(
                        (phase - duty) / (1.0F - duty)
                );
        // correction is the offset, in model units, from where the gait puts the foot now to where
        // it was planted.
        final Vec3 correction = toModel(
                anchor.center,
                at
        ).m_82546_(reference(at, index));
        // The smooth argument is 0 when the offset is 2 units long and reaches 1 at 4 units, so
        // large gaps stop pulling the foot.
        final float safe =
                1.0F - BerserkerMotion.smooth(
                        (float) (correction.m_82553_() - 2.0) / 2.0F
                );
        final float weight = release * safe;
        if (weight <= 0.0F) {
            return leg;
        }

        // Using the same wrapped difference as Input.between, converted to radians and scaled by
        // weight, this turns the foot back toward its planted heading.
        float yawDelta =
                (anchor.yaw - at.yaw + 180.0F) % 360.0F;
        if (yawDelta < 0.0F) {
            yawDelta += 360.0F;
        }
        yawDelta -= 180.0F;
        final Quaternionf twist =
                new Quaternionf().rotationY(
                        yawDelta
                                * (float) Math.PI
                                / 180.0F
                                * weight
                );
        final float pitch = BerserkerGait.bootPitch(leg);
        // roll is the ankle's offset from its anchor; rotating it by twist and subtracting the
        // original gives how far the ankle moves when the foot turns about that anchor.
        final Vec3 roll = BerserkerGait.ankleAnchorOffset(
                phase,
                gait,
                at.move * at.forward,
                pitch
        );
        Vec3 ankle = leg.ankle().m_82549_(correction.m_82490_(weight))
                .m_82549_(BerserkerMotion.rotate(
                        twist,
                        roll
                ).m_82546_(roll));
        // Fade the correction out as the ankle nears the leg's full reach.
        final float reach = 1.0F - BerserkerMotion.smooth(
                (float) (ankle.m_82554_(leg.hip()) - 12.35)
                        / 0.24F
        );
        // The smooth argument is 0 at 12.35 units from the hip and 1 at 12.59. reach blends from
        // the raw ankle (0) to the corrected one (1).
        ankle = leg.ankle().m_165921_(
                ankle,
                reach
        );
        // The hip stays where the gait put it; solve rebuilds the knee, thigh and shin for the new
        // ankle at the gait's boot pitch.
        final BerserkerGait.Leg solved = BerserkerGait.solve(
                leg.hip(),
                ankle,
                pitch
        );
        // The boot blends toward its twisted rotation by reach, so it fades together with the
        // ankle correction; twist itself already carries weight.
        return new BerserkerGait.Leg(
                solved.hip(),
                solved.knee(),
                solved.ankle(),
                solved.thigh(),
                solved.shin(),
                new Quaternionf(leg.boot()).slerp(
                        new Quaternionf(twist).mul(leg.boot()),
                        reach
                )
        );
    }

    /**
     * Gives the model-space point where the gait puts this leg's foot for the given Input, the
     * same point that tick records as a contact. Example with distance 4, duty 0.5, brisk and run
     * 0 and phase 0.75: path = -1 + 3 = 2.
     */
    private static Vec3 reference(
            Input at,
            int index
    ) {
        final BerserkerGait.Profile g =
                BerserkerGait.profile(at.pace);
        float p = at.cycle + index * 0.5F;
        p -= (float) Math.floor(p);
        final double path = -g.distance() * g.duty() * 0.5
                + g.distance() * p
                + 0.4 * g.brisk()
                + 0.4 * g.run();
        double lateral = path * at.side * 0.5 * at.move;
        // Sideways offset is clamped per leg: leg 1 may reach +1.25 but only -0.10, and leg 0 is
        // the mirror image, so the feet cannot swing far across each other.
        lateral = index == 1
                ? MathCompat.clamp(
                        lateral,
                        -0.10,
                        1.25
                )
                : MathCompat.clamp(
                        lateral,
                        -1.25,
                        0.10
                );
        // X starts 1.9 to either side and widens by 0.55 with move; Z scales path by forward and
        // move, shortened to 0.72 when forward is negative.
        return new Vec3(
                (index == 1 ? 1.9 : -1.9)
                        + (index == 1
                                ? 0.55
                                : -0.55)
                        * at.move
                        + lateral,
                BerserkerFootPlant.FLOOR,
                path
                        * at.forward
                        * (at.forward < 0.0F
                                ? 0.72
                                : 1.0)
                        * at.move
        );
    }

    /**
     * Rotates model X and Z by yaw, flips Y about FLOOR, scales by UNIT and adds the position; at
     * yaw 0 the point (1, FLOOR, 2) lands at position + (UNIT, 0, -2 × UNIT).
     */
    static Vec3 toWorld(
            Vec3 local,
            Input at
    ) {
        final double yaw = Math.toRadians(at.yaw);
        final double cos = Math.cos(yaw);
        final double sin = Math.sin(yaw);
        return at.position.m_82520_(
                (local.f_82479_ * cos + local.f_82481_ * sin)
                        * UNIT,
                (BerserkerFootPlant.FLOOR - local.f_82480_)
                        * UNIT,
                (local.f_82479_ * sin - local.f_82481_ * cos)
                        * UNIT
        );
    }

    /**
     * Reverses toWorld: the X/Z matrix [cos, sin; sin, -cos] is its own inverse, and flipping Y
     * about FLOOR twice restores it, so toModel(toWorld(p, at), at) gives back p.
     */
    static Vec3 toModel(
            Vec3 world,
            Input at
    ) {
        final Vec3 d = world.m_82546_(at.position).m_82490_(
                1.0 / UNIT
        );
        final double yaw = Math.toRadians(at.yaw);
        final double cos = Math.cos(yaw);
        final double sin = Math.sin(yaw);
        return new Vec3(
                d.f_82479_ * cos + d.f_82481_ * sin,
                BerserkerFootPlant.FLOOR - d.f_82480_,
                d.f_82479_ * sin - d.f_82481_ * cos
        );
    }

    /**
     * alpha is not clamped here, so values outside 0..1 extrapolate.
     */
    private static float lerp(
            float a,
            float b,
            float alpha
    ) {
        return a + (b - a) * alpha;
    }
}
