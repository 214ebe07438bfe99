/*
 * Computes and applies the idle hold sway for a hammer. amount turns a hold phase, its age and a
 * recall source into a weight, and apply uses that weight to scale breathing, walking and airborne
 * offsets to the weapon pose. Air smooths the airborne factor before it is passed to apply as air.
 * apply moves the weapon, then shifts both hands by how far their grips moved, so the hands stay
 * on the handle. First-person frames are handled inline and third-person frames in world.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.HammerAttackTimeline;
import dev.mivaren.mechanic.HammerRidgeTimeline;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class HammerHoldMotion {
    private HammerHoldMotion() {
    }

    /**
     * Airborne blend in 0..1 with its rate of change; each step advances exactly one time unit, so
     * it is meant to run once per tick.
     */
    public record Air(float value, float velocity) {
        public Air step(boolean airborne) {
            float target = airborne ? 1F : 0F;
            float omega = airborne ? 0.75F : 0.52F;
            // Exact one-unit step of a critically damped spring toward target. Going airborne from
            // rest on the ground (0, 0): offset -1, pull -0.75, decay about 0.472, next about
            // 0.174, speed about 0.266.
            double offset = this.value - target;
            double pull = this.velocity + omega * offset;
            double decay = Math.exp(-omega);
            float next = (float)(target + (offset + pull) * decay);
            float speed = (float)((this.velocity - omega * pull) * decay);
            float bounded = MathCompat.clamp(next, 0F, 1F);
            // When the clamp takes effect the velocity is dropped, so later steps do not keep
            // pushing past 0 or 1.
            return bounded == next ? new Air(bounded, speed) : new Air(bounded, 0F);
        }
    }

    /**
     * Hold weight for the current phase; any phase outside 1 to 5 gives 0.
     */
    public static float amount(int phase, float age, int source) {
        return switch (phase) {
            case 1 -> HammerMotion.phase(age, 40F, 46F);
            case 2 -> 1F;
            case 3 -> {
                // Phase 3 fades out from where the previous motion stood. The source is either a
                // hold recall, a recalled ridge age, a recalled attack age, or a plain phase-1
                // age. The recall checks come before the sign test so that encoded sources are not
                // read as attack ages.
                float initial = HammerAttackTimeline.isHoldRecall(source)
                        ? 1F
                        : HammerRidgeTimeline.isRecallSource(source)
                                ? attack(HammerRidgeTimeline.recalledAge(source), 36)
                                : source < 0
                                        ? attack(HammerAttackTimeline.recalledAge(source), 24)
                                        : HammerMotion.phase(source, 40F, 46F);
                // Scaled by one minus phase(age, 0, 6), so the fade covers the first six age units
                // of phase 3.
                yield initial * (1F - HammerMotion.phase(age, 0F, 6F));
            }
            case 4 -> attack(age, 24);
            case 5 -> attack(age, 36);
            default -> 0F;
        };
    }

    /**
     * end is the attack length, 24 for phase 4 and 36 for phase 5. The weight is lowered by phase
     * over ages 0 to 3 and raised again by phase over the last five units, which are 19 to 24 for
     * a 24-length attack.
     */
    private static float attack(float age, int end) {
        return 1F - HammerMotion.phase(age, 0F, 3F) + HammerMotion.phase(age, end - 5, end);
    }

    /**
     * Overload for callers without an airborne factor; it passes air as 0.
     */
    public static HammerMotion.Frame apply(HammerMotion.Frame frame, float clock, float gait, float speed, float amount) {
        return apply(frame, clock, gait, speed, amount, 0F);
    }

    public static HammerMotion.Frame apply(
            HammerMotion.Frame frame,
            float clock,
            float gait,
            float speed,
            float amount,
            float air) {
        // A zero or negative weight returns the same frame instance untouched.
        if (amount <= 0F) {
            return frame;
        }
        air = MathCompat.clamp(air, 0F, 1F);
        if (!frame.firstPerson()) {
            return world(frame, clock, gait, speed, amount, air);
        }
        // Sway periods are 84 and 137 clock units. Because 137 is prime, the combined pattern
        // repeats only every 11508 units.
        double breathing = clock * Math.PI * 2D / 84D;
        double weight = clock * Math.PI * 2D / 137D;
        // Walking sway uses speed capped at .65 and vanishes in full air. quiet keeps 35 percent
        // of the idle sway at air 1.
        float moving = MathCompat.clamp(speed, 0F, .65F) * (1F - air);
        float quiet = 1F - .65F * air;
        double step = Math.sin(gait * .5D);
        double settle = Math.cos(gait);
        boolean first = frame.firstPerson();
        // The terms are summed before a single multiply by amount, so amount scales idle, walk and
        // air offsets alike.
        Vec3 delta = new Vec3((.15D * Math.sin(weight) * quiet + .12D * step * moving - (first ? .35D : 0D) * air)
                * amount, ((first ? .35D : 0D) + .22D * Math.sin(breathing) * quiet + .22D * settle * moving
                        - (first ? 3.4D : 4.2D) * air) * amount, (.12D * Math.cos(breathing) * quiet + .11D * step * moving
                                + (first ? 1.4D : 1D) * air) * amount);
        // The sway rotation is layered on top of the current weapon rotation, with angles built in
        // degrees.
        Quaternionf q = new Quaternionf(frame.weapon().rotation())
                .rotateZ((float)Math.toRadians((.85D * Math.sin(weight) * quiet
                        + .6D * step * moving + (first ? 8F : 20F) * air) * amount))
                .rotateX((float)Math.toRadians(.55D * Math.sin(breathing) * quiet * amount));
        // The right grip is moved by delta and the weapon origin is recovered from it with the new
        // rotation, so the grip, not the origin, follows the sway.
        Vec3 right = frame.weapon().point(HammerMotion.RIGHT_GRIP).m_82549_(delta);
        HammerMotion.Weapon w = new HammerMotion.Weapon(
                right.m_82546_(HammerMotion.rotate(q, HammerMotion.RIGHT_GRIP.m_82490_(.9F))), q);
        // Each hand shifts by the change in its own grip point between the old and new weapon,
        // which keeps the hands attached. The rest of the frame is copied, except holdRoot, which
        // drops by 2.4 units at full air and full weight.
        return new HammerMotion.Frame(w, frame.right().m_82549_(
                w.point(HammerMotion.RIGHT_GRIP).m_82546_(frame.weapon().point(HammerMotion.RIGHT_GRIP))),
                frame.left().m_82549_(w.point(HammerMotion.LEFT_GRIP).m_82546_(frame.weapon().point(HammerMotion.LEFT_GRIP))),
                frame.rightWeight(), frame.leftWeight(), frame.alpha(), frame.amount(),
                frame.appearance(), frame.firstPerson(), frame.attackAge(), frame.ridge(),
                frame.holdRoot().m_82520_(0D, first ? -2.4D * air * amount : 0D,
                        0D), frame.variant(), frame.bodyOverride(),
                frame.rootOverride());
    }

    /**
     * Third-person variant with smaller sway, plus a travel term for faster movement.
     */
    private static HammerMotion.Frame world(HammerMotion.Frame frame, float clock, float gait, float speed, float amount, float air) {
        double breath = clock * Math.PI * 2D / 84D, weight = clock * Math.PI * 2D / 137D;
        float moving = MathCompat.clamp(speed, 0F, .65F) * (1F - air);
        float quiet = 1F - .65F * air;
        // The travel input is (capped speed - .15) / .5, which is 0 at speed .15 and 1 at the .65
        // cap, before it goes through HammerMotion.smooth. Like moving, it is zero in full air.
        float travel = HammerMotion.smooth((MathCompat.clamp(speed, 0F, .65F) - .15F) / .5F) * (1F - air);
        Vec3 delta = new Vec3((.1D * Math.sin(weight) * quiet + .09D * Math.sin(gait * .5D)
                * moving - .35D * air) * amount, (.16D * Math.sin(breath) * quiet + .12D * Math.cos(gait)
                * moving - .25D * travel - .45D * air) * amount, (.09D * Math.cos(breath) * quiet
                        + .07D * Math.sin(gait * .5D) * moving + .25D * travel + .65D * air) * amount);
        Quaternionf q = new Quaternionf(
                frame.weapon().rotation()).rotateZ(
                        (float)Math.toRadians((.5D * Math.sin(weight) * quiet + .35D * Math.sin(gait * .5D)
                                * moving - 2F * travel - 5F * air) * amount)).rotateX(
                                        (float)Math.toRadians((.35D * Math.sin(breath) * quiet + 3F * travel) * amount));
        Vec3 right = frame.weapon().point(HammerMotion.RIGHT_GRIP).m_82549_(delta);
        HammerMotion.Weapon w = new HammerMotion.Weapon(
                right.m_82546_(HammerMotion.rotate(q, HammerMotion.RIGHT_GRIP.m_82490_(.9F))), q);
        // Built with firstPerson false and holdRoot unchanged.
        return new HammerMotion.Frame(w, frame.right().m_82549_(
                w.point(HammerMotion.RIGHT_GRIP).m_82546_(frame.weapon().point(HammerMotion.RIGHT_GRIP))),
                frame.left().m_82549_(w.point(HammerMotion.LEFT_GRIP).m_82546_(frame.weapon().point(HammerMotion.LEFT_GRIP))),
                frame.rightWeight(), frame.leftWeight(), frame.alpha(), frame.amount(), frame.appearance(),
                false, frame.attackAge(), frame.ridge(), frame.holdRoot(), frame.variant(),
                frame.bodyOverride(), frame.rootOverride());
    }
}
