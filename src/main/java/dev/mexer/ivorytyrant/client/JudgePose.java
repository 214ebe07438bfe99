/*
 * Sets the model's arm and leg rotations each frame from the JudgeLocomotion frame. apply() resets
 * the nested armor parts of all four limbs, then, if either weight is above zero, shifts the body
 * parts by height times gait, solves each leg toward its ankle and each arm toward a fixed wrist
 * target, and blends the results into the parts by the weights. rotation() and angles() convert
 * between bone directions, quaternions and the ZYX Euler fields the parts carry.
 */
package dev.mexer.ivorytyrant.client;

import dev.mexer.ivorytyrant.JudgeFootwork;
import dev.mexer.ivorytyrant.JudgeMotion;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Two-bone inverse kinematics for the legs and arms, blended in by the locomotion weights. */
public final class JudgePose {

    private JudgePose() {}

    public static void apply(IvoryTyrantModel m, LivingEntity e, float partial) {
        // Resets run before the early return so a limb never keeps last frame's angles once both
        // weights reach zero.
        resetElbow(m.f_102811_, "right");
        resetElbow(m.f_102812_, "left");
        resetLeg(m.f_102813_, "right");
        resetLeg(m.f_102814_, "left");
        JudgeLocomotion.Frame f = JudgeLocomotion.frame(e, partial);
        if (f.arms() <= 0F && f.gait() <= 0F) {
            return;
        }
        JudgeMotion.V r = JudgeMotion.toModel(f.feet().right().ankle(), f.position(), f.yaw());
        JudgeMotion.V l = JudgeMotion.toModel(f.feet().left().ankle(), f.position(), f.yaw());
        float lift = f.height();
        // lift goes unscaled to the leg solver, while all seven parts shift together by lift times
        // gait, e.g. lift 1.2 and gait .5 shift each by .6.
        float sink = lift * f.gait();
        for (ModelPart part : new ModelPart[]{m.f_102810_, m.f_102808_, m.f_102809_, m.f_102812_, m.f_102811_,
                m.f_102814_, m.f_102813_}) {
            part.f_104201_ += sink;
        }
        leg(m.f_102813_, "right", -1, r, lift, f.feet().right(), f.yaw(), f.gait());
        leg(m.f_102814_, "left", 1, l, lift, f.feet().left(), f.yaw(), f.gait());
        arm(m.f_102811_, "right", -1, f.arms(), e.m_6047_());
        arm(m.f_102812_, "left", 1, f.arms(), e.m_6047_());
    }

    private static void resetLeg(ModelPart root, String side) {
        if (root.m_233562_(side + "_leg_armor")) {
            ModelPart upper = root.m_171324_(side + "_leg_armor");
            upper.m_233569_();
            upper.m_171324_(side + "_knee").m_233569_();
        }
        if (root.m_233562_(side + "_boot")) {
            ModelPart boot = root.m_171324_(side + "_boot");
            boot.m_233569_();
            boot.m_171324_(side + "_foot_pivot").m_233569_();
        }
    }

    private static void leg(ModelPart root, String side, int sign, JudgeMotion.V world, float lift,
                             JudgeFootwork.Foot foot, double yaw, float weight) {
        if (weight <= 0F) {
            return;
        }
        // The root moves by sign*.25*weight and the armor children below by sign*.25*(1-weight),
        // so root shift plus child offset always totals sign*.25.
        root.f_104200_ += sign * 0.25F * weight;
        Vector3f ankle = new Vector3f(
                (float) (world.x() - sign * 2.15D), (float) world.y() - lift, (float) world.z());
        float d = ankle.length();
        Vector3f axis = new Vector3f(ankle).div(Math.max(.001F, d));
        float l1 = 5.5F;
        float l2 = 5F;
        float length = (float) JudgeMotion.legLength(new JudgeMotion.V(ankle.x, ankle.y, ankle.z));
        // Law of cosines: along is the distance down the hip-ankle axis to the knee's foot point,
        // center its sideways offset. At full reach (length 10.5) along = 115.5/21 = 5.5 and
        // center = 0, a straight leg; the max() clamp keeps center at 0 beyond that.
        float along = (l1 * l1 - l2 * l2 + length * length) / (2F * length);
        float center = (float) Math.sqrt(Math.max(0F, l1 * l1 - along * along));
        Vector3f pole = new Vector3f(0F, 0F, -1F);
        // Projecting -Z off the axis picks the side the knee bends toward.
        pole.sub(new Vector3f(axis).mul(pole.dot(axis))).normalize();
        Vector3f knee = new Vector3f(axis).mul(along).fma(center, pole);
        Quaternionf thigh = rotation(knee);
        Quaternionf calf = rotation(new Vector3f(axis).mul(length).sub(knee));
        // Knee rotation relative to the thigh, since the knee part is a child of the thigh.
        Quaternionf fold = new Quaternionf(thigh).conjugate().mul(calf);
        // Current root angles become a quaternion and slerp toward the solved thigh, so weight 0
        // leaves the existing pose.
        angles(root, new Quaternionf().rotationZYX(root.f_104205_, root.f_104204_, root.f_104203_)
                .slerp(thigh, weight));
        if (root.m_233562_(side + "_leg_armor")) {
            ModelPart upper = root.m_171324_(side + "_leg_armor");
            upper.f_104200_ = sign * 0.25F * (1F - weight);
            angles(upper.m_171324_(side + "_knee"), new Quaternionf().slerp(fold, weight));
        }
        if (root.m_233562_(side + "_boot")) {
            ModelPart boot = root.m_171324_(side + "_boot");
            boot.f_104200_ = sign * 0.25F * (1F - weight);
            angles(boot, new Quaternionf().slerp(fold, weight));
            // Foot yaw relative to body yaw (degrees, converted) then pitch, re-expressed relative
            // to the calf.
            Quaternionf shape = new Quaternionf()
                    .rotationY((float) Math.toRadians(JudgeMotion.angle(yaw, foot.yaw())))
                    .rotateX(foot.pitch());
            angles(boot.m_171324_(side + "_foot_pivot"),
                    new Quaternionf().slerp(new Quaternionf(calf).conjugate().mul(shape), weight));
        }
    }

    private static void resetElbow(ModelPart root, String side) {
        if (!root.m_233562_(side + "_armor")) {
            return;
        }
        ModelPart shell = root.m_171324_(side + "_armor");
        shell.m_233569_();
        if (shell.m_233562_(side + "_forearm")) {
            shell.m_171324_(side + "_forearm").m_233569_();
        }
    }

    private static void arm(ModelPart root, String side, int sign, float weight, boolean crouching) {
        if (!root.m_233562_(side + "_armor") || weight <= 0F) {
            return;
        }
        ModelPart shell = root.m_171324_(side + "_armor");
        ModelPart forearm = shell.m_171324_(side + "_forearm");
        root.f_104200_ += sign * weight;
        shell.f_104200_ = sign * (1F - weight);
        Vector3f shoulder = new Vector3f(sign * 6, 2F, 0F);
        // Fixed wrist targets per side; with the right shoulder at (-6,2,0) the right target is
        // about 9.145 away, inside the reach limit.
        Vector3f wrist = sign < 0 ? new Vector3f(-1.5F, 9.05F, 3.7F) : new Vector3f(.9F, 7.4F, 4.6F);
        if (crouching) {
            wrist.add(0F, -0.4F, 0.4F);
        }
        Vector3f axis = new Vector3f(wrist).sub(shoulder);
        float d = axis.length();
        axis.div(d);
        float arm = 4.75F;
        // Forearm chain length 9.4375 - 4.75 = 4.6875.
        float chain = 9.375F + 0.0625F - arm;
        // Clamped to 9.4075 so the triangle stays solvable; axis was normalised before the clamp.
        d = Math.min(d, arm + chain - .03F);
        float along = (arm * arm - chain * chain + d * d) / (2F * d);
        float center = (float) Math.sqrt(Math.max(0F, arm * arm - along * along));
        Vector3f pole = new Vector3f(sign, 1F, sign < 0 ? -.25F : -.5F);
        pole.sub(new Vector3f(axis).mul(pole.dot(axis))).normalize();
        Vector3f elbow = new Vector3f(shoulder).fma(along, axis).fma(center, pole);
        Quaternionf upper = rotation(new Vector3f(elbow).sub(shoulder));
        Quaternionf lower = rotation(new Vector3f(wrist).sub(elbow));
        if (sign > 0) {
            // Only the left forearm gets an extra -35 degree twist about Y.
            lower.rotateY((float) Math.toRadians(-35D));
        }
        Quaternionf local = new Quaternionf(upper).conjugate().mul(lower);
        Quaternionf grip = new Quaternionf().rotationZYX(root.f_104205_, root.f_104204_, root.f_104203_);
        angles(root, grip.slerp(upper, weight));
        angles(forearm, new Quaternionf().slerp(local, weight));
    }

    private static Quaternionf rotation(Vector3f direction) {
        // Shortest rotation from +Y, so each bone is treated as pointing along its part's +Y.
        return new Quaternionf().rotationTo(new Vector3f(0F, 1F, 0F), new Vector3f(direction).normalize());
    }

    private static void angles(ModelPart part, Quaternionf value) {
        // Writes x, y, z into the same fields that rotationZYX reads in leg and arm, so reading
        // and writing round-trip.
        Vector3f euler = value.getEulerAnglesZYX(new Vector3f());
        part.f_104203_ = euler.x;
        part.f_104204_ = euler.y;
        part.f_104205_ = euler.z;
    }
}
