/*
 * Repositions humanoid body, head and hat model parts for berserker poses. combat shifts all three
 * by a yaw-rotated body offset and sets body yaw and pitch from the motion curves. apply rotates
 * the body about a waist pivot, then moves head and hat by the same rotation change so they stay
 * attached.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.BerserkerMotion;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

final class BerserkerBodyAnchor {
    /**
     * Pivot 12 pixels below the body part origin in model space.
     */
    static final Vec3 WAIST = new Vec3(0D, 12D, 0D);
    private BerserkerBodyAnchor() { }

    static void combat(HumanoidModel<?> model, int phase, float age, int serial, float yaw) {
        // The offset is computed from the body pitch before this method adds its own pitch below.
        Vec3 offset = BerserkerMotion.rotate(new Quaternionf().rotationY(yaw), BerserkerMotion.bodyOrigin(phase, age, serial, model.f_102810_.f_104203_));
        for (ModelPart part : new ModelPart[]{model.f_102810_, model.f_102808_, model.f_102809_}) setPosition(part, position(part).m_82549_(offset));
        model.f_102810_.f_104204_ = yaw + BerserkerMotion.bodyYaw(phase, age, serial);
        model.f_102810_.f_104203_ += BerserkerMotion.bodyPitch(phase, age, serial);
    }
    // Rotates the body around the waist and carries head and hat along with it.
    static void apply(HumanoidModel<?> model, float pitch, float yaw, float roll, float descent) {
        // Zero input leaves the model untouched.
        if (pitch == 0F && yaw == 0F && roll == 0F && descent == 0F) return;
        ModelPart body = model.f_102810_; Vec3 oldOrigin = position(body); Quaternionf oldRotation = rotation(body);
        body.f_104203_ += pitch; body.f_104204_ += yaw; body.f_104205_ += roll;
        // Shifting the origin by oldRotation·WAIST minus newRotation·WAIST keeps the waist at the
        // same model-space point, then descent lowers everything.
        Quaternionf newRotation = rotation(body); Vec3 newOrigin = oldOrigin.m_82549_(BerserkerMotion.rotate(oldRotation, WAIST)).m_82546_(BerserkerMotion.rotate(newRotation, WAIST)).m_82520_(0D, descent, 0D); setPosition(body, newOrigin);
        // delta is the rotation from the old body orientation to the new one, applied to head and
        // hat offsets from the old body origin.
        Quaternionf delta = new Quaternionf(newRotation).mul(new Quaternionf(oldRotation).invert()); followNeck(model.f_102808_, oldOrigin, newOrigin, delta); followNeck(model.f_102809_, oldOrigin, newOrigin, delta);
    }
    private static void followNeck(ModelPart part, Vec3 from, Vec3 to, Quaternionf delta) { setPosition(part, to.m_82549_(BerserkerMotion.rotate(delta, position(part).m_82546_(from)))); }
    static Vec3 position(ModelPart part) { return new Vec3(part.f_104200_, part.f_104201_, part.f_104202_); }
    /**
     * Euler angles are composed in Z, Y, X order to match the part's rotation fields.
     */
    static Quaternionf rotation(ModelPart part) { return new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_); }
    private static void setPosition(ModelPart part, Vec3 point) { part.m_104227_((float)point.f_82479_, (float)point.f_82480_, (float)point.f_82481_); }
}
