/*
 * Temporarily edits the parts of a humanoid model while hammer armour is drawn and puts them back
 * afterwards. apply and hideCoveredSkin first undo any earlier edit to the same model, snapshot
 * the parts they will change into SAVED, then move or hide them; restore writes the snapshots back
 * and drops the entry. receiveWeight, motion and strikeFacing all end in upperBody, which turns
 * four parts about one shared point and realigns the overlay parts to them. Those turns are undone
 * by restore only for parts captured by the latest apply or hideCoveredSkin call.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Temporarily adjusts humanoid model parts for hammer armour rendering. Upper-body rotations move
 * the torso, head and arms together and leave the legs alone.
 */
public final class HammerVisualRig {
    private record Saved(ModelPart part, PartPose pose, boolean skipDraw) {
        Saved(ModelPart part) { this(part, part.m_171308_(), part.f_233556_); }
        void restore() { part.m_171322_(pose); part.f_233556_ = skipDraw; }
    }

    /**
     * Keyed by instance identity rather than equals, so each model object holds at most one
     * snapshot set, kept until restore removes it.
     */
    private static final Map<HumanoidModel<?>, Saved[]> SAVED = new IdentityHashMap<>();

    public static void apply(HumanoidModel<?> model) {
        // A later layer must not inherit an earlier layer's changes.
        restore(model);
        // Player models also snapshot their five extra overlay parts, because the code below hides
        // or realigns those too.
        var everyPart = model instanceof PlayerModel<?> p ? new ModelPart[]{
            p.f_102808_, p.f_102809_, p.f_102810_, p.f_103378_, p.f_102812_, p.f_102811_,
            p.f_102814_, p.f_102813_, p.f_103374_, p.f_103375_, p.f_103376_, p.f_103377_
        } : new ModelPart[]{
            model.f_102808_, model.f_102809_, model.f_102810_,
            model.f_102812_, model.f_102811_, model.f_102814_, model.f_102813_
        };
        var saved = new Saved[everyPart.length];
        for (int i = 0; i < everyPart.length; i++) saved[i] = new Saved(everyPart[i]);
        // Stored before the offsets below, so restore undoes them and any later upperBody turn of
        // these same parts.
        SAVED.put(model, saved);

        // Shift arms and legs outward and vertically so they sit under the armour shell.
        model.f_102812_.f_104200_ += HammerArmorModel.ARM_X_OFFSET;
        model.f_102811_.f_104200_ -= HammerArmorModel.ARM_X_OFFSET;
        model.f_102812_.f_104201_ += HammerArmorModel.ARM_Y_OFFSET;
        model.f_102811_.f_104201_ += HammerArmorModel.ARM_Y_OFFSET;
        model.f_102814_.f_104200_ += HammerArmorModel.LEG_X_OFFSET;
        model.f_102813_.f_104200_ -= HammerArmorModel.LEG_X_OFFSET;
        model.f_102814_.f_104201_ += HammerArmorModel.LEG_Y_OFFSET;
        model.f_102813_.f_104201_ += HammerArmorModel.LEG_Y_OFFSET;
        // Hide the skin parts; only the armour overlays are drawn.
        model.f_102808_.f_233556_ = true;
        model.f_102809_.f_233556_ = true;
        model.f_102810_.f_233556_ = true;
        model.f_102812_.f_233556_ = true;
        model.f_102811_.f_233556_ = true;
        model.f_102814_.f_233556_ = true;
        model.f_102813_.f_233556_ = true;
        if (model instanceof PlayerModel<?> p) {
            // Run after the arm offsets above, so the overlay parts receive the already shifted
            // arm values.
            p.f_103374_.m_104315_(p.f_102812_);
            p.f_103375_.m_104315_(p.f_102811_);
            p.f_103378_.f_233556_ = true;
            p.f_103374_.f_233556_ = true;
            p.f_103375_.f_233556_ = true;
            p.f_103377_.f_233556_ = true;
            p.f_103376_.f_233556_ = true;
        }
    }

    /** Hides the skin parts beneath the helmet and chestplate. */
    public static void hideCoveredSkin(HumanoidModel<?> model, boolean helmet, boolean chest) {
        // Drops any earlier edit first; with neither flag set the model ends fully restored and
        // has no SAVED entry.
        restore(model);
        var covered = new ArrayList<ModelPart>();
        if (helmet) { covered.add(model.f_102808_); covered.add(model.f_102809_); }
        if (chest) {
            covered.add(model.f_102810_); covered.add(model.f_102812_); covered.add(model.f_102811_);
            if (model instanceof PlayerModel<?> p) {
                covered.add(p.f_103378_); covered.add(p.f_103374_); covered.add(p.f_103375_);
            }
        }
        if (covered.isEmpty()) return;
        // Snapshots only the covered parts, and before their hide flags change, so restore unhides
        // exactly these.
        SAVED.put(model, covered.stream().map(Saved::new).toArray(Saved[]::new));
        for (var part : covered) part.f_233556_ = true;
    }

    /** Leans the upper body in proportion to the given brace amount. */
    public static void receiveWeight(HumanoidModel<?> model, float amount) {
        if (Math.abs(amount) < 1.0E-6F) return;
        // With amount 1 this is -2 degrees about Z and -4 degrees about X; amount 0.5 halves both,
        // and a negative amount leans the other way.
        var reaction = new Quaternionf().rotationZYX(((float) Math.toRadians(-2.0)) * amount, 0F,
            ((float) Math.toRadians(-4.0)) * amount);
        upperBody(model, reaction);
    }

    public static void motion(HumanoidModel<?> model, HammerMotion.Frame frame) {
        // Applied before the early return below, so the brace lean still shows when there is no
        // attack pose.
        receiveWeight(model, frame.brace());
        if (frame.attackAge() < 0F && frame.bodyOverride() == null) return;
        // The timeline stores angles in degrees.
        Vec3 euler = frame.bodyAngles().m_82490_(Math.PI / 180D * frame.amount());
        // Components go in as Z, Y, X to match the rotationZYX argument order, so the X angle is
        // applied first.
        var rotation = new Quaternionf().rotationZYX((float) euler.f_82481_, (float) euler.f_82480_,
            (float) euler.f_82479_);
        upperBody(model, rotation);
    }

    /** Temporary horizontal body turn, faded in and out over the attack; never pitch or roll. */
    public static void strikeFacing(HumanoidModel<?> model, HammerMotion.Frame frame, float yaw) {
        if (frame.attackAge() < 0F) return;
        float relative = frame.attackAge();
        // Fades in over the first 3 units of attack age and out over the last 3 before attackEnd.
        // With attackEnd 12: age 1.5 gives 0.5 x 1 = 0.5, age 6 gives 1, age 10.5 gives 1 x (1 -
        // 0.5) = 0.5, and age 12 or more gives 0, each then scaled by frame.amount().
        float amount = smooth(relative / 3F)
            * (1F - smooth((relative - (frame.attackEnd() - 3)) / 3F)) * frame.amount();
        upperBody(model, new Quaternionf().rotationY(yaw * amount));
    }

    /**
     * Smoothstep on the clamped input: 0 maps to 0, 0.25 to 0.15625, 0.5 to 0.5, and 1 or more to
     * 1, with zero slope at both ends.
     */
    private static float smooth(float value) {
        float clamped = MathCompat.clamp(value, 0F, 1F);
        return clamped * clamped * (3F - 2F * clamped);
    }

    private static void upperBody(HumanoidModel<?> model, Quaternionf rotation) {
        var parts = new ModelPart[]{model.f_102810_, model.f_102808_, model.f_102812_, model.f_102811_};
        var pivot = new Vector3f();
        for (var part : parts) {
            // Rotate each pivot about a point 10.5 units down the model.
            pivot.set(part.f_104200_, part.f_104201_ - 10.5F, part.f_104202_);
            rotation.transform(pivot);
            part.m_104227_(pivot.x, pivot.y + 10.5F, pivot.z);
            // f_102808_ only has its pivot carried along; its own rotation stays as it was.
            if (part == model.f_102808_) continue;

            // Model-part rotations are XYZ Euler triples. Combine them with the rotation as a
            // quaternion product, then decode that product back to XYZ Euler angles.
            var original = new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_);
            var combined = new Quaternionf(rotation).mul(original).normalize();
            float x = (float) Math.atan2(2F * (combined.w * combined.x + combined.y * combined.z),
                1F - 2F * (combined.x * combined.x + combined.y * combined.y));
            // Clamped because rounding can push the term just past 1, where asin would return NaN.
            float y = (float) Math.asin(MathCompat.clamp(2F * (combined.w * combined.y - combined.z * combined.x), -1F, 1F));
            float z = (float) Math.atan2(2F * (combined.w * combined.z + combined.x * combined.y),
                1F - 2F * (combined.y * combined.y + combined.z * combined.z));
            part.m_171327_(x, y, z);
        }
        // The parts outside the turned set are realigned only after all four have moved.
        model.f_102809_.m_104315_(model.f_102808_);
        if (model instanceof PlayerModel<?> p) {
            p.f_103378_.m_104315_(p.f_102810_);
            p.f_103374_.m_104315_(p.f_102812_);
            p.f_103375_.m_104315_(p.f_102811_);
        }
    }

    public static void restore(HumanoidModel<?> model) {
        // Removed before replaying, so a second call, or a call for a model never edited, does
        // nothing.
        var saved = SAVED.remove(model);
        if (saved == null) return;
        for (var s : saved) s.restore();
    }

    private HammerVisualRig() {}
}
