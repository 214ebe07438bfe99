/*
 * Builds, per tick, the hammer's transform plus the hand targets and blend weights that pose the
 * arms around it, in first or third person. sample dispatches on mode to a hidden rest pose, the
 * summon flight and catch built by draw, held and active attacks, the ridge attack, and a recall
 * that lifts and fades whatever pose it starts from, getting that pose by calling back into sample
 * or the attack motions. Its result is a Frame whose methods derive catch brace, camera kick,
 * wrist weights, body angles and view root from its ages. Each arm is then solved with arm from
 * shoulder to hand target, and the hand is turned with wrist.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.HammerAttackTimeline;
import dev.mivaren.mechanic.HammerCarryPose;
import dev.mivaren.mechanic.HammerFlight;
import dev.mivaren.mechanic.HammerRidgeTimeline;
import dev.mivaren.mechanic.HammerStrikePose;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Hammer and arm poses for summoning, catching, holding, attacking with and
 * recalling the hammer, in first and third person.
 */
public final class HammerMotion {
    /**
     * Grip coordinates are multiplied by this before rotation, so grip points shrink together with
     * the weapon about its origin.
     */
    public static final float WEAPON_SCALE = 0.90F;
    /**
     * Shoulder-to-elbow and elbow-to-hand lengths for the two-bone solve; they bound the hand's
     * distance from the shoulder to between 0.375 and 10.125, less a small margin.
     */
    public static final float UPPER = 5.25F;
    public static final float LOWER = 4.875F;

    /**
     * Shared with HammerFlight so the flight pose and the hand pose agree on where the right hand
     * holds the weapon.
     */
    public static final Vec3 RIGHT_GRIP = HammerFlight.RIGHT_GRIP;
    public static final Vec3 LEFT_GRIP = new Vec3(0.0, 3.6, 0.0);

    /**
     * A rigid weapon transform; point maps a weapon-local grip into origin's space by scaling with
     * WEAPON_SCALE, rotating, then translating.
     */
    public record Weapon(Vec3 origin, Quaternionf rotation) {
        public Vec3 point(Vec3 gripCoordinate) {
            return origin.m_82549_(rotate(rotation, gripCoordinate.m_82490_(WEAPON_SCALE)));
        }

        /**
         * Amount 0 gives this weapon and 1 gives other; the rotation is slerped on a copy, so this
         * weapon's quaternion is not changed.
         */
        Weapon blend(Weapon other, float amount) {
            return new Weapon(
                    origin.m_165921_(other.origin, amount),
                    new Quaternionf(rotation).slerp(other.rotation, amount));
        }
    }
    /**
     * Complete sampled manifestation.  {@code bodyOverride} and
     * {@code rootOverride}, when set, replace the body angles and view root
     * that would otherwise be derived from the attack age.
     */
    public record Frame(
            Weapon weapon,
            Vec3 right,
            Vec3 left,
            float rightWeight,
            float leftWeight,
            float alpha,
            float amount,
            HammerManifestation.State appearance,
            boolean firstPerson,
            float attackAge,
            boolean ridge,
            Vec3 holdRoot,
            int variant,
            Vec3 bodyOverride,
            Vec3 rootOverride) {
        /**
         * Each shorter constructor fills one default and delegates: variant 1 with no body or root
         * override, then a zero hold root, then no ridge, then attack age -1.
         */
        public Frame(Weapon weapon, Vec3 right, Vec3 left,
                float rightWeight, float leftWeight, float alpha, float amount,
                HammerManifestation.State appearance, boolean firstPerson, float attackAge,
                boolean ridge, Vec3 holdRoot) {
            this(weapon, right, left, rightWeight, leftWeight, alpha, amount,
                    appearance, firstPerson, attackAge, ridge, holdRoot, 1, null, null);
        }

        public Frame(Weapon weapon, Vec3 right, Vec3 left,
                float rightWeight, float leftWeight, float alpha, float amount,
                HammerManifestation.State appearance, boolean firstPerson, float attackAge,
                boolean ridge) {
            this(weapon, right, left, rightWeight, leftWeight, alpha, amount,
                    appearance, firstPerson, attackAge, ridge, Vec3.f_82478_);
        }

        public Frame(Weapon weapon, Vec3 right, Vec3 left,
                float rightWeight, float leftWeight, float alpha, float amount,
                HammerManifestation.State appearance, boolean firstPerson, float attackAge) {
            this(weapon, right, left, rightWeight, leftWeight, alpha, amount,
                    appearance, firstPerson, attackAge, false);
        }

        /** Frame outside of any attack. */
        public Frame(Weapon weapon, Vec3 right, Vec3 left,
                float rightWeight, float leftWeight, float alpha, float amount,
                HammerManifestation.State appearance, boolean firstPerson) {
            // An attack age of -1 is the not-attacking marker: brace, wristWeight and arm all test
            // attackAge >= 0 to choose between attack and summon timing.
            this(weapon, right, left, rightWeight, leftWeight, alpha, amount,
                    appearance, firstPerson, -1.0F);
        }

        /** Brace impulse as the summoned hammer is caught; zero while attacking. */
        public float brace() {
            if (attackAge >= 0.0F) return 0.0F;
            // The catch happens at summon age 28, where draw switches from flight to catchWeapon;
            // for example at appearance age 32 the age is 4, the first pulse is at its peak of 1
            // and the second is still 0, so brace equals effect.
            float age = appearance.age() - 28.0F;
            float gathered = pulse(age, 0.0F, 4.0F, 13.0F)
                    - 0.1F * pulse(age, 10.0F, 14.0F, 18.0F);
            return gathered * appearance.effect();
        }

        /** Body rotation for the current attack, unless overridden. */
        public Vec3 bodyAngles() {
            return bodyOverride != null ? bodyOverride
                    : ridge ? HammerRidgeMotion.body(attackAge)
                    : HammerAttackMotion.body(attackAge);
        }

        /** Character root offset for the current attack, unless overridden. */
        public Vec3 viewRoot() {
            return rootOverride != null ? rootOverride
                    : ridge ? HammerRidgeMotion.viewRoot(attackAge)
                    : HammerAttackMotion.viewRoot(attackAge);
        }

        public int attackEnd() {
            // Attack lengths in ticks; 36 matches the ridge's clamp in HammerRidgeMotion.sample.
            // arm uses this to time the elbow curl over the last five ticks.
            return ridge ? 36 : 24;
        }

        /** Camera pitch and roll kick around the catch. */
        public CameraAngles camera() {
            if (firstPerson) return HammerFirstPersonMotion.camera(appearance);
            // Third-person kick peaks 2.5 ticks after the catch with a small rebound; at
            // appearance age 30.5, v equals effect, so pitch is 1.65 times effect and roll -0.45
            // times effect.
            float age = appearance.age() - 28.0F;
            float v = (pulse(age, 0.0F, 2.5F, 7.0F)
                    - 0.18F * pulse(age, 4.5F, 8.0F, 14.0F)) * appearance.effect();
            return new CameraAngles(1.65F * v, -0.45F * v);
        }

        /** How strongly each wrist follows the weapon's rotation. */
        public float wristWeight(boolean left) {
            // During an attack the frame's own weights apply unchanged.
            if (attackAge >= 0.0F) {
                return left ? leftWeight : rightWeight;
            }
            // The first-person left hand locks to the weapon earlier and over a longer span than
            // in third person.
            if (firstPerson && left) {
                return leftWeight * phase(appearance.age(), 25.0F, 33.5F);
            }
            // In third person the right wrist locks on around the catch (ages 24 to 28) and the
            // left only after its hand has moved onto the left grip, which draw does over ages 29
            // to 38.
            return left
                    ? leftWeight * phase(appearance.age(), 32.0F, 38.0F)
                    : rightWeight * phase(appearance.age(), 24.0F, 28.0F);
        }
    }

    public record CameraAngles(float pitch, float roll) {}

    public record Arm(Vec3 shoulder, Vec3 elbow, Vec3 hand) {}

    /** Quintic smoothstep: zero velocity and acceleration at both endpoints. */
    public static float smooth(float value) {
        double t = MathCompat.clamp(value, 0.0F, 1.0F);
        // Result stays within [0, 1]; for example 0.5 maps to 0.5 and 0.25 to about 0.1035.
        return (float) MathCompat.clamp(t * t * t * (t * (t * 6.0 - 15.0) + 10.0), 0.0, 1.0);
    }

    static float phase(float value, float start, float end) {
        // Eased 0 before start, 1 after end.
        return smooth((value - start) / (end - start));
    }

    static float pulse(float value, float start, float peak, float end) {
        // Zero before start, rises to 1 at peak, falls back to 0 at end; for example pulse(2, 0,
        // 4, 13) is 0.5 times 1, which is 0.5.
        return phase(value, start, peak) * (1.0F - phase(value, peak, end));
    }

    public static Vec3 rotate(Quaternionf rotation, Vec3 point) {
        // The point passes through float precision on the way.
        Vector3f r = rotation.transform(new Vector3f((float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_));
        return new Vec3(r.x, r.y, r.z);
    }

    static Weapon atRight(Vec3 rightGrip, float roll, float pitch) {
        // rotationZ then rotateX post-multiplies, so pitch about X is applied to the point first
        // and roll about Z second.
        Quaternionf rotation = new Quaternionf()
                .rotationZ((float) Math.toRadians(roll))
                .rotateX((float) Math.toRadians(pitch));
        Vec3 grip = rotate(rotation, RIGHT_GRIP.m_82490_(WEAPON_SCALE));
        // The origin is set so that point(RIGHT_GRIP) lands on rightGrip whatever the angles,
        // keeping the right hand on its grip.
        return new Weapon(rightGrip.m_82546_(grip), rotation);
    }

    public static Weapon ready(boolean firstPerson) {
        if (firstPerson) return HammerFirstPersonMotion.ready();
        HammerFlight.Pose pose = HammerCarryPose.pose();
        return new Weapon(pose.origin(), pose.rotation());
    }

    public static Frame sample(int mode, float age, int recallMode, float arrivalSpeed, boolean firstPerson) {
        // Mode 4 defaults to attack variant 1 and every other mode to 0; recall variant 0 turns
        // off the ridge-entry blend, and 8 is passed as the recall age.
        return sample(mode, age, recallMode, arrivalSpeed, firstPerson, mode == 4 ? 1 : 0, 0, 8);
    }

    /**
     * Modes dispatch as 0 hidden, 2 held (variant 0 falls through to a settled draw), 4 attack, 5
     * ridge, 3 recall; every other mode draws the summon at age.
     */
    public static Frame sample(int mode, float age, int recallMode, float arrivalSpeed,
            boolean firstPerson, int attackVariant, int recallVariant, int recallAge) {
        if (mode == 0) {
            Weapon w = ready(firstPerson);
            // Zero weights, alpha and amount so neither the weapon nor the wrists show or follow.
            return new Frame(w, w.point(RIGHT_GRIP), w.point(LEFT_GRIP),
                    0, 0, 0, 0, HammerManifestation.HIDDEN, firstPerson);
        }
        if (mode == 2 && attackVariant != 0) return HammerAttackMotion.hold(age, firstPerson, attackVariant);
        if (mode == 4) return HammerAttackMotion.sample(age, firstPerson, attackVariant, recallVariant, recallAge);
        if (mode == 5) {
            Frame recalled = HammerRidgeMotion.sample(age, firstPerson);
            // Without a recall variant, or after the six-tick entry, the ridge motion is used
            // unchanged.
            if (recallVariant == 0 || age >= 6.0F) return recalled;

            // A ridge entered from a held attack starts from the held pose.
            // Over the first six ticks the weapon, hold root, body and view
            // root blend from that pose into the ridge's own motion.
            Frame lastAttack = HammerAttackMotion.hold(recallAge + age, firstPerson, recallVariant);
            // The held pose keeps advancing at recallAge + age while blend goes from 0 to 1; at
            // age 3 blend is 0.5.
            float blend = phase(age, 0.0F, 6.0F);
            HammerFlight.Pose attackPose = new HammerFlight.Pose(
                    lastAttack.weapon().origin(), lastAttack.weapon().rotation());
            HammerFlight.Pose ridgePose = new HammerFlight.Pose(
                    recalled.weapon().origin(), recalled.weapon().rotation());
            // The ridge's own tick-0 pose, given to enter as the entry reference.
            Weapon ridgeInitial = HammerRidgeMotion.sample(0.0F, firstPerson).weapon();
            HammerFlight.Pose entry = new HammerFlight.Pose(
                    ridgeInitial.origin(), ridgeInitial.rotation());
            HammerFlight.Pose defined = HammerStrikePose.enter(ridgePose, entry, attackPose, blend);
            // The roots cross-fade: the ridge view root grows with blend while the held hold root
            // shrinks, each at half strength at age 3.
            Vec3 ridgeRoot = recalled.viewRoot().m_82490_(blend);
            Vec3 decayingRoot = lastAttack.holdRoot().m_82490_(1.0F - blend);
            // First-person shoulders are shifted by the same two roots so the reach limit tracks
            // the moving body; third person uses fixed shoulders at x = ±6.
            HammerFlight.Pose limited = HammerStrikePose.reachable(defined,
                    firstPerson
                            ? HammerFirstPersonMotion.shoulder(false).m_82549_(ridgeRoot).m_82549_(decayingRoot)
                            : new Vec3(-6.0, 1.75, 0.0),
                    firstPerson
                            ? HammerFirstPersonMotion.shoulder(true).m_82549_(ridgeRoot).m_82549_(decayingRoot)
                            : new Vec3(6.0, 1.75, 0.0),
                    firstPerson ? 48 : 12);
            // Fade the reach limit in at the start of the transition and out
            // again before it ends.
            defined = HammerStrikePose.blend(defined, limited,
                    phase(age, 0.0F, 0.6F) * (1.0F - phase(age, 5.0F, 6.0F)));
            Weapon world = new Weapon(defined.origin(), defined.rotation());
            // The body override lerps held-attack angles toward ridge angles, and the root
            // override makes viewRoot return the faded ridge root rather than the unblended one.
            return new Frame(world, world.point(RIGHT_GRIP),
                    world.point(LEFT_GRIP), 1.0F, 1.0F, 1.0F, 1.0F,
                    recalled.appearance(), firstPerson, age, true,
                    decayingRoot,
                    attackVariant, lastAttack.bodyAngles().m_165921_(recalled.bodyAngles(), blend),
                    ridgeRoot);
        }
        if (mode == 3) {
            // Recall starts from whatever pose the hammer was in: a held
            // attack, a ridge, an attack, or the summon itself.
            Frame source = HammerAttackTimeline.isHoldRecall(recallMode)
                    ? HammerAttackMotion.hold(HammerAttackTimeline.recalledHoldAge(recallMode), firstPerson, attackVariant)
                    : HammerRidgeTimeline.isRecallSource(recallMode)
                    ? sample(5, HammerRidgeTimeline.recalledAge(recallMode),
                    0, arrivalSpeed, firstPerson, attackVariant, recallVariant, recallAge)
                    : recallMode < 0
                    ? HammerAttackMotion.sample(HammerAttackTimeline.recalledAge(recallMode), firstPerson, attackVariant, recallVariant, recallAge)
                    : draw(recallMode, arrivalSpeed, firstPerson);
            // Lift the weapon away over ten ticks while the hands let go and
            // the weapon fades out; the hold root settles over the same span.
            float settle = phase(age, 0.0F, 10.0F);
            // At settle 1 the origin has moved by (-2.5, 2.8, 1.5) and the weapon has rolled -0.12
            // radians about its own Z axis.
            Weapon currentWeapon = new Weapon(
                    source.weapon.origin.m_82520_(-2.50 * settle, 2.80 * settle, 1.50 * settle),
                    new Quaternionf(source.weapon.rotation).rotateZ(-0.12F * settle));
            // Each hand moves by its grip's displacement, keeping its offset from the grip, so the
            // hands ride the lifted weapon while their weights fade.
            Vec3 rightTarget = source.right.m_82549_(
                    currentWeapon.point(RIGHT_GRIP).m_82546_(source.weapon.point(RIGHT_GRIP)));
            Vec3 leftTarget = source.left.m_82549_(
                    currentWeapon.point(LEFT_GRIP).m_82546_(source.weapon.point(LEFT_GRIP)));
            // Attack and ridge sources (negative recallMode) recall from the settled appearance
            // age 46; otherwise recallMode is the summon age. Body angles and view root are frozen
            // from the source through the overrides.
            return new Frame(currentWeapon, rightTarget, leftTarget,
                    source.rightWeight * (1.0F - phase(age, 4.0F, 10.0F)),
                    source.leftWeight * (1.0F - phase(age, 0.0F, 6.0F)),
                    source.alpha * (1.0F - phase(age, 2.0F, 7.0F)),
                    1.0F - settle, HammerManifestation.recall(recallMode < 0 ? 46 : recallMode, age), firstPerson,
                    source.attackAge(), source.ridge(), source.holdRoot().m_82490_(1.0F - settle),
                    source.variant(), source.bodyAngles(), source.viewRoot());
        }
        // Mode 2 without an attack variant pins the summon at age 46, after every draw ramp has
        // finished.
        return draw(mode == 2 ? 46.0F : age, arrivalSpeed, firstPerson);
    }

    private static Frame draw(float age, float arrivalSpeed, boolean firstPerson) {
        // From here the pose is third person, so HammerFlight.sample below always receives false.
        if (firstPerson) return HammerFirstPersonMotion.draw(age, arrivalSpeed);
        Weapon weapon;
        // Up to age 28 the hammer is in flight; after that the catch curve takes over, with age
        // counted from the catch.
        if (age < 28.0F) {
            HammerFlight.Pose pose = HammerFlight.sample(age, arrivalSpeed, firstPerson);
            weapon = new Weapon(pose.origin(), pose.rotation());
        } else {
            weapon = catchWeapon(age - 28.0F, arrivalSpeed);
        }

        // Before the catch the right hand reaches on its own path; afterwards it sits on the right
        // grip.
        Vec3 rightTarget = age < 28.0F
                ? receivingHand(age, arrivalSpeed)
                : weapon.point(RIGHT_GRIP);
        float transfer = phase(age, 29.0F, 38.0F);
        // After the catch the left hand moves from its waiting spot onto the
        // weapon's left grip.
        Vec3 leftTarget = new Vec3(3.2, 9.0, -3.4)
                .m_165921_(weapon.point(LEFT_GRIP), transfer);
        // The left hand first comes 55% of the way over ages 6 to 22, then the rest during the
        // grip transfer; at age 22 the weight is 0.55 and at 38 it is 1.
        float leftWeight = 0.55F * phase(age, 6.0F, 22.0F) + 0.45F * transfer;
        // The right weight ramps over ten ticks, alpha over ages 1 to 3.5 and amount over the
        // first six ticks.
        return new Frame(weapon, rightTarget, leftTarget,
                phase(age, 0.0F, 10.0F), leftWeight, phase(age, 1.0F, 3.5F),
                phase(age, 0.0F, 6.0F), HammerManifestation.summon(age), firstPerson);
    }

    private static Vec3 receivingHand(float age, float arrivalSpeed) {
        Vec3 swing = new Vec3(-7.6, 4.7, -4.2);
        Vec3 contact = HammerFlight.REACH.m_82520_(-0.6, -0.15, -2.2);
        if (age < 12.0F) return new Vec3(-6.5, 7.0, -2.6).m_165921_(swing, phase(age, 0.0F, 12.0F));
        // The first 12 ticks swing out from the rest spot and the next 12 move to just short of
        // the catch point.
        if (age < 24.0F) return swing.m_165921_(contact, phase(age, 12.0F, 24.0F));
        // The hand arrives at the catch point moving with the hammer's
        // arrival velocity instead of stopping dead.
        return hermite(contact, HammerFlight.REACH, Vec3.f_82478_,
                HammerFlight.arrivalVelocity(arrivalSpeed), 4.0F, age - 24.0F);
    }

    /** Cubic Hermite between two values with given end velocities. */
    static float hermite(float from, float to, float outVelocity, float inVelocity,
            float duration, float age) {
        // Velocities are per tick, so they are scaled by duration to the normalized parameter;
        // ages past duration hold at to and negative ages hold at from.
        float t = MathCompat.clamp(age / duration, 0.0F, 1.0F);
        float t2 = t * t;
        float t3 = t2 * t;
        return (2.0F * t3 - 3.0F * t2 + 1.0F) * from
                + (t3 - 2.0F * t2 + t) * duration * outVelocity
                + (-2.0F * t3 + 3.0F * t2) * to
                + (t3 - t2) * duration * inVelocity;
    }

    /**
     * Interpolates each axis independently with the float version.
     */
    static Vec3 hermite(Vec3 from, Vec3 to, Vec3 outVelocity, Vec3 inVelocity, float duration, float age) {
        return new Vec3(
                hermite((float) from.f_82479_, (float) to.f_82479_, (float) outVelocity.f_82479_, (float) inVelocity.f_82479_, duration, age),
                hermite((float) from.f_82480_, (float) to.f_82480_, (float) outVelocity.f_82480_, (float) inVelocity.f_82480_, duration, age),
                hermite((float) from.f_82481_, (float) to.f_82481_, (float) outVelocity.f_82481_, (float) inVelocity.f_82481_, duration, age));
    }

    private static Weapon catchWeapon(float age, float arrivalSpeed) {
        // Absorb the arrival, dip low, then settle into the carry pose; a
        // faster arrival pushes the arrest point further.
        float energy = 0.45F + 0.55F * MathCompat.clamp(arrivalSpeed, 0.0F, 1.0F);
        Vec3 receive = HammerFlight.REACH;
        // A faster arrival moves the arrest point further along z: energy is 0.45 at speed 0,
        // giving z about -3.1, and 1 at speed 1, giving -1.4.
        Vec3 arrest = new Vec3(-6.1, 7.8, -4.5 + 3.1 * energy);
        Vec3 settle = new Vec3(-4.2, 5.0, -5.1);
        Vec3 carry = HammerCarryPose.RIGHT;

        Vec3 position;
        float roll;
        float pitch;
        // Three segments of 4, 6 and 8 ticks; each segment's end velocity equals the next
        // segment's start velocity in position, roll and pitch, so motion stays smooth, and after
        // age 18 the pose holds at carry with roll -47 and pitch 0.
        if (age < 4.0F) {
            position = hermite(receive, arrest, HammerFlight.arrivalVelocity(arrivalSpeed), new Vec3(0.32, 0.38, -0.12), 4.0F, age);
            roll = hermite(-20.0F, -48.0F, 0.0F, -11.0F, 4.0F, age);
            pitch = hermite(8.0F, 12.0F, 0.0F, 0.0F, 4.0F, age);
        } else if (age < 10.0F) {
            position = hermite(arrest, settle, new Vec3(0.32, 0.38, -0.12), new Vec3(0.13, -0.20, -0.08), 6.0F, age - 4.0F);
            roll = hermite(-48.0F, -57.0F, -11.0F, 0.0F, 6.0F, age - 4.0F);
            pitch = hermite(12.0F, 3.0F, 0.0F, -0.5F, 6.0F, age - 4.0F);
        } else {
            position = hermite(settle, carry, new Vec3(0.13, -0.20, -0.08), Vec3.f_82478_, 8.0F, age - 10.0F);
            roll = hermite(-57.0F, -47.0F, 0.0F, 0.0F, 8.0F, age - 10.0F);
            pitch = hermite(3.0F, 0.0F, -0.5F, 0.0F, 8.0F, age - 10.0F);
        }
        // position is where the right grip sits, so the returned weapon's right grip equals
        // position.
        return atRight(position, roll, pitch);
    }

    public static Quaternionf segment(Vec3 from, Vec3 to) {
        Vec3 d = to.m_82546_(from).m_82541_();
        // Gives a bone orientation whose local +Y runs from from to to.
        return new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F),
                new Vector3f((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_));
    }

    public static Quaternionf wrist(Frame frame, Arm arm, boolean leftHand) {
        if (frame.firstPerson() && leftHand) return HammerFirstPersonMotion.supportWrist(frame, arm);
        Quaternionf forearm = segment(arm.elbow(), arm.hand());
        // The left hand holds from the opposite side, so the weapon rotation is turned half a turn
        // about its Y axis.
        Quaternionf held = new Quaternionf(frame.weapon().rotation())
                .rotateY(leftHand ? (float) Math.PI : 0.0F);
        // Weight 0 keeps the hand aligned with the forearm and 1 makes it follow the weapon; the
        // quaternion returned by segment is modified in place.
        return forearm.slerp(held, frame.wristWeight(leftHand));
    }

    /** Two-bone arm with the elbow bent toward the arm's outward side. */
    public static Arm arm(boolean left, Vec3 shoulder, Vec3 target) {
        // The pole points outward in x: +x for the left arm, -x for the right.
        return arm(shoulder, target, new Vec3(left ? 1.0 : -1.0, 0.35, 0.45));
    }

    public static Arm arm(Frame frame, boolean left, Vec3 shoulder, Vec3 target) {
        // Turn the elbow upward while carrying: at the start and end of an
        // attack, or once a summon has settled.
        float carry = frame.attackAge() >= 0.0F
                ? 1.0F - phase(frame.attackAge(), 0.0F, 3.0F)
                + phase(frame.attackAge(), frame.attackEnd() - 5, frame.attackEnd())
                : phase(frame.appearance().age(), 32.0F, 46.0F);
        // For a ridge at attack age 34, 1 - phase(34, 0, 3) is 0 and phase(34, 31, 36) is about
        // 0.68, so the elbow is about two-thirds curled before amount scales it.
        carry *= frame.amount();
        Vec3 rest = new Vec3(left ? 1.0 : -1.0, 0.35, 0.45);
        Vec3 curl = new Vec3(left ? 0.35 : -0.45, 1.0, 0.15);
        // The pole slides from the outward rest direction toward an upward curl as carry goes from
        // 0 to 1.
        return arm(shoulder, target, rest.m_165921_(curl, carry));
    }

    /** Two-bone solve; the pole picks the side the elbow bends toward. */
    static Arm arm(Vec3 shoulder, Vec3 target, Vec3 fallbackOutward) {
        Vec3 delta = target.m_82546_(shoulder);
        double distance = delta.m_82553_();
        // A target on the shoulder falls back to straight up so the direction is defined.
        Vec3 direction = distance < 1.0e-8
                ? new Vec3(0.0, 1.0, 0.0)
                : delta.m_82490_(1.0 / distance);
        // Out-of-range targets are clamped, so the hand stops short of a far target or is pushed
        // out from a near one along the same direction.
        double reach = MathCompat.clamp(distance, Math.abs(UPPER - LOWER) + 1.0e-3,
                UPPER + LOWER - 1.0e-3);
        Vec3 hand = shoulder.m_82549_(direction.m_82490_(reach));

        // By the law of cosines, along is how far along the shoulder-to-hand line the elbow lies
        // and height is its offset from that line; at reach 7, along is about 3.77 and height
        // about 3.65.
        double along = (UPPER * UPPER - LOWER * LOWER + reach * reach) / (2.0 * reach);
        double height = Math.sqrt(Math.max(0.0, UPPER * UPPER - along * along));
        // Only the pole's part perpendicular to the reach direction is kept, so it picks the bend
        // side without shifting the elbow along the line.
        Vec3 pole = fallbackOutward.m_82546_(direction.m_82490_(fallbackOutward.m_82526_(direction))).m_82541_();
        Vec3 elbow = shoulder.m_82549_(direction.m_82490_(along)).m_82549_(pole.m_82490_(height));
        return new Arm(shoulder, elbow, hand);
    }

    /**
     * Only static members are used; the class is not instantiated.
     */
    private HammerMotion() {
    }
}
