/*
 * Poses an armor model into a crouched idle stance by blending each part from its current
 * transform toward a target, weighted by an eased value of the idle phase. apply tilts the body
 * and head about a pivot twelve units down by one pelvis rotation and raises them by a lift
 * amount. It then places each arm relative to that tilted chest along a path from
 * PrimeIdleArmPath, and sets each hip and thigh from the same pelvis rotation. Rotations are
 * combined as quaternions, and current angles are read in Z, Y, X order. resetLegs reverses the
 * liner visibility flags that apply sets.
 */
package dev.mivaren.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PrimeIdlePose {
    public static final float KNEE = 6.0F;

    private PrimeIdlePose() {
    }

    /**
     * Weight for the whole pose: at 1 every blend and slerp below lands exactly on its target, and
     * at 0 parts keep their current transform.
     */
    public static float weight(float phase) {
        return AuraMotion.ease(phase);
    }

    /**
     * Amount subtracted from the y of the body, head and legs; at phase 1 it sways between about
     * 4.9 and 7.9 with age.
     */
    public static float lift(float phase, float age) {
        return PrimeIdleVisuals.lift(phase, age);
    }

    /**
     * Puts both legs back to the full liner shown and the split upper and lower liners hidden, the
     * opposite of what apply sets. The lower liner is looked up under the idle knee part, so a leg
     * with leg armor is expected to also carry that knee child.
     */
    public static void resetLegs(AuraArmorModel model) {
        for (String side : new String[]{"right", "left"}) {
            ModelPart root = side.equals("right") ? model.f_102813_ : model.f_102814_;
            if (root.m_233562_(side + "_idle_knee")) {
                root.m_171324_(side + "_idle_knee").m_233569_();
            }
            if (root.m_233562_(side + "_leg_armor")) {
                ModelPart legs = root.m_171324_(side + "_leg_armor");
                legs.m_171324_(side + "_leg_liner").f_104207_ = true;
                legs.m_171324_(side + "_leg_liner_upper").f_104207_ = false;
                root.m_171324_(side + "_idle_knee").m_171324_(side + "_leg_liner_lower").f_104207_ = false;
            }
        }
    }

    public static void apply(AuraArmorModel model, Player player, float partial, float phase) {
        float w = weight(phase);
        float age = PrimeIdleClient.age(player, partial);
        float rise = lift(phase, age);
        float arm = PrimeIdleMotion.arms(phase);
        // Dividing by 0.18 makes the arms blend in early in the arm path: an arm value of 0.09
        // already gives ease(0.5).
        float armBlend = AuraMotion.ease(arm / 0.18F);
        // Pitch of -26 degrees plus a small term driven by age at 0.045, the same rate the lift
        // sway uses.
        Quaternionf pelvis = new Quaternionf().rotationX(rad(-26.0F + 0.45F * Mth.m_14031_(age * 0.045F)));
        part(model.f_102810_, 0, 0, 0, pelvis, pelvis, w, rise);
        // The head shares the body's pivot and pelvis rotation but pitches 7 degrees further.
        part(model.f_102808_, 0, 0, 0, pelvis, new Quaternionf(pelvis).rotateX(rad(7.0F)), w, rise);
        // Runs after the head is posed so f_102809_ is set from the head's final transform.
        model.f_102809_.m_104315_(model.f_102808_);
        // The chest frame is the pelvis rotation scaled by w from identity, so arm pivots only
        // tilt as far as the body has blended; at w 0.5 it is pitched about -13 degrees.
        Quaternionf chest = new Quaternionf().slerp(pelvis, w);
        for (String side : new String[]{"right", "left"}) {
            boolean left = side.equals("left");
            // Sign that mirrors every side-specific offset: +1 for left, -1 for right.
            int s = left ? 1 : -1;
            ModelPart arms = left ? model.f_102812_ : model.f_102811_;
            PrimeIdleArmPath.Pose path = PrimeIdleArmPath.pose(arm, s);
            Quaternionf upperArm = path.upper();
            // Shoulder pivot sits 6 units out on each side; its y is weighted by arm from 2 at arm
            // 0 toward -0.1 at arm 1.
            Vector3f shoulder = new Vector3f(s * 6, Mth.m_14179_(arm, 2.0F, -0.1F), 0);
            limb(arms, shoulder, chest, model.f_102810_, upperArm, armBlend);
            if (arms.m_233562_(side + "_armor")) {
                ModelPart shell = arms.m_171324_(side + "_armor");
                shell.f_104200_ = Mth.m_14179_(armBlend, shell.f_104200_, 0);
                ModelPart forearm = shell.m_171324_(side + "_elbow");
                blend(forearm, path.elbow(), armBlend);
                // The hand twists 7 degrees about Z, opposite on each side, and is weighted by the
                // raw arm value rather than armBlend.
                blend(forearm.m_171324_(side + "_hand"), new Quaternionf().rotationZ(rad(-s * 7)), arm);
                ModelPart shoulderGuard = shell.m_171324_(side + "_pauldron");
                // The pauldron is a child of the arm, so its target must be expressed in the arm's
                // frame. supported applies 34% of the upper-arm rotation on top of the pauldron's
                // rest pose, and the conjugate of upperArm cancels the parent's full rotation. The
                // pauldron therefore follows only about a third of the arm swing.
                Quaternionf rest = new Quaternionf().rotationZYX(shoulderGuard.f_104205_, shoulderGuard.f_104204_, shoulderGuard.f_104203_);
                Quaternionf supported = new Quaternionf().slerp(upperArm, 0.34F).mul(rest);
                blend(shoulderGuard, new Quaternionf(upperArm).conjugate().mul(supported), armBlend);
            }
            ModelPart leg = left ? model.f_102814_ : model.f_102813_;
            // Thigh rotation is the pelvis rotation times a fixed per-side offset: the left thigh
            // is pitched -47 degrees about X, the right -54, with small opposite Y and Z turns.
            Quaternionf thigh = new Quaternionf(pelvis).mul(new Quaternionf().rotationZYX(rad(left ? 6 : -9), rad(left ? 8 : -8), rad(left ? -47.0F : -54.0F)));
            // Hip offset is rotated with the pelvis about the pivot at y 12, so the legs stay
            // attached as the body tilts.
            Vector3f hip = new Vector3f(s * 1.9F, 0.0F, left ? 0.30F : -0.30F).rotate(pelvis).add(0, 12, 0);
            leg.m_104227_(Mth.m_14179_(w, leg.f_104200_, hip.x), Mth.m_14179_(w, leg.f_104201_, hip.y) - rise, Mth.m_14179_(w, leg.f_104202_, hip.z));
            legacyLeg(leg, thigh, w);
            if (leg.m_233562_(side + "_idle_knee")) {
                ModelPart knee = leg.m_171324_(side + "_idle_knee");
                // Knee bend about X is 30 degrees on the left and 22 on the right, with a slight
                // per-side Y turn.
                legacyLeg(knee, new Quaternionf().rotationYXZ(rad(left ? 4 : -8), rad(left ? 30.0F : 22.0F), 0.0F), w);
            }
            if (leg.m_233562_(side + "_leg_armor")) {
                ModelPart legs = leg.m_171324_(side + "_leg_armor");
                // Swaps to the split liners while posed; resetLegs switches them back.
                legs.m_171324_(side + "_leg_liner").f_104207_ = false;
                legs.m_171324_(side + "_leg_liner_upper").f_104207_ = true;
                leg.m_171324_(side + "_idle_knee").m_171324_(side + "_leg_liner_lower").f_104207_ = true;
            }
        }
    }

    /**
     * Same slerp as blend, but the result is converted with JOML's getEulerAnglesZYX rather than
     * PrimeIdleMotion.angles; only the leg and knee parts use it.
     */
    private static void legacyLeg(ModelPart part, Quaternionf target, float w) {
        Vector3f rest = new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_).slerp(target, w).getEulerAnglesZYX(new Vector3f());
        part.m_171327_(rest.x, rest.y, rest.z);
    }

    /**
     * Blends the part's position toward pivot by w, then rotates it by chest and offsets it by the
     * shoulders part's position, so the arm rides on the tilted torso. The rotation is chest times
     * the blended local rotation, so local is relative to the chest frame. Because chest is
     * identity at w 0, an unblended arm keeps its place.
     */
    private static void limb(ModelPart part, Vector3f pivot, Quaternionf chest, ModelPart shoulders, Quaternionf local, float w) {
        Vector3f origin = new Vector3f(Mth.m_14179_(w, part.f_104200_, pivot.x), Mth.m_14179_(w, part.f_104201_, pivot.y), Mth.m_14179_(w, part.f_104202_, pivot.z)).rotate(chest).add(shoulders.f_104200_, shoulders.f_104201_, shoulders.f_104202_);
        Quaternionf target = new Quaternionf(chest).mul(new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_).slerp(local, w));
        part.m_104227_(origin.x, origin.y, origin.z);
        Vector3f angles = PrimeIdleMotion.angles(target);
        part.m_171327_(angles.x, angles.y, angles.z);
    }

    private static void part(ModelPart part, float x, float y, float z, Quaternionf chest, Quaternionf local, float w, float rise) {
        // Rotates the point about y 12. Example: the origin with a -26 degree pitch becomes (0,
        // -12, 0) rotated, about (0, -10.79, 5.26), plus 12, giving (0, 1.21, 5.26) before
        // weighting and lift.
        Vector3f target = new Vector3f(x, y - 12.0F, z).rotate(chest).add(0.0F, 12.0F, 0.0F);
        part.m_104227_(Mth.m_14179_(w, part.f_104200_, target.x), Mth.m_14179_(w, part.f_104201_, target.y) - rise, Mth.m_14179_(w, part.f_104202_, target.z));
        blend(part, local, w);
    }

    /**
     * Slerps the part's current rotation, read in Z, Y, X order, toward target by w and writes it
     * back as angles.
     */
    private static void blend(ModelPart part, Quaternionf target, float w) {
        Quaternionf current = new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_);
        Quaternionf blended = current.slerp(target, w);
        Vector3f angles = PrimeIdleMotion.angles(blended);
        part.m_171327_(angles.x, angles.y, angles.z);
    }

    private static float rad(float degrees) {
        return degrees * 0.017453292F;
    }
}
