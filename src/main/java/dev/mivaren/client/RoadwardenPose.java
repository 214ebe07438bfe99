/*
 * Works out per-frame pose curves for the Roadwarden full-set wearer from client-side state held
 * by ClientRoadwardenState, and applies them to a humanoid model's arms and a shield part. Curve
 * methods such as action, bashWindup, impact and parrySnap each read the entity's payload and tick
 * counters and return a weight. The weight is built from the smooth ease. The arms and shield
 * methods combine those weights with the draw progress to set part angles and pivots. Both arms
 * and mount read arm angles, so their results depend on which one the renderer runs first.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.RoadwardenCombat;
import dev.mivaren.network.RoadwardenStatePayload;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RoadwardenPose
{
    public static final float STOW_ANGLE = 0.0F;
    /**
     * Worked out once when the class loads; it stays false if ModList.get() returns null.
     */
    private static final boolean BETTER_COMBAT = ModList.get() != null && ModList.get().isLoaded("bettercombat");

    private RoadwardenPose() {}

    /**
     * For x already between 0 and 1 this returns 3x² − 2x³, which is flat at both ends: 0.25 gives
     * 0.15625 and 0.5 gives 0.5.
     */
    public static float smooth(float x)
    {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    // Kind 1 is a bash, kind 2 a counter; rises to the contact tick, then eases back out.
    public static float action(LivingEntity entity, float partial, int selected)
    {
        RoadwardenStatePayload state = ClientRoadwardenState.get(entity.m_19879_());
        if (state == null || state.action() != selected) return 0.0F;
        // The counter lasts 16 ticks and the bash 12; the contact tick is 7 for the counter and 5
        // for the bash.
        int total = selected == 2 ? 16 : 12;
        // The timeline counts up from the start of the action as actionTicks counts down. For a
        // bash with 9 ticks left and partial 0.5 it is 3.5, so the weight is smooth(0.7) ≈ 0.784.
        // At 8.5 it is 1 − smooth(3.5 / 7) = 0.5.
        float timeline = total
            - ClientRoadwardenState.actionTicks(entity.m_19879_())
            + partial;
        if (timeline >= total) return 0.0F;
        float contact = selected == 2 ? 7.0F : 5.0F;
        return timeline < contact
            ? smooth(timeline / contact)
            : 1.0F - smooth((timeline - contact) / (total - contact));
    }

    public static float bashWindup(LivingEntity entity, float partial)
    {
        RoadwardenStatePayload state = ClientRoadwardenState.get(entity.m_19879_());
        if (state == null || state.action() != 1) return 0.0F;
        // Fixed to the 12-tick bash timeline. It peaks at tick 2 and drops to zero by tick 5, the
        // bash contact, just as action(…, 1) starts to rise.
        float timeline = 12
            - ClientRoadwardenState.actionTicks(entity.m_19879_())
            + partial;
        return timeline < 2.0F
            ? smooth(timeline / 2.0F)
            : timeline < 5.0F ? 1.0F - smooth((timeline - 2.0F) / 3.0F) : 0.0F;
    }

    public static float impact(LivingEntity entity, float partial)
    {
        RoadwardenStatePayload state = ClientRoadwardenState.get(entity.m_19879_());
        if (state == null || state.impactTicks() <= 0) return 0.0F;
        // Ticks left in the hit reaction. The pulse covers the last 8 of them: it rises over 1.25
        // ticks, then falls over 6.75. With 6 whole ticks left and partial 0.75, t is 2.75 and the
        // pulse is about 0.874.
        float age = state.impactTicks() - ClientRoadwardenState.age(entity.m_19879_()) - partial;
        if (age <= 0.0F) return 0.0F;
        float t = 8.0F - age;
        float pulse = t < 1.25F ? smooth(t / 1.25F) : 1.0F - smooth((t - 1.25F) / 6.75F);
        // The size depends on impactKind: kind 2 scales the pulse by 0.68 and kind 3 by 1.15;
        // every other kind leaves it as is.
        return pulse * (state.impactKind() == 2 ? 0.68F : state.impactKind() == 3 ? 1.15F : 1.0F);
    }

    public static float impactSide(LivingEntity entity)
    {
        RoadwardenStatePayload state = ClientRoadwardenState.get(entity.m_19879_());
        return state == null ? 0.0F : state.impactSide();
    }

    public static float parrySnap(LivingEntity entity, float partial)
    {
        RoadwardenStatePayload state = ClientRoadwardenState.get(entity.m_19879_());
        if (state == null || !state.active()) return 0.0F;
        float remaining = state.parry() - ClientRoadwardenState.age(entity.m_19879_()) - partial;
        // Only the first 4 ticks after a 12-tick parry window opens give a value: a one-tick snap
        // in, then three ticks easing out.
        float timeline = 12.0F - remaining;
        if (timeline < 0.0F || timeline >= 4.0F) return 0.0F;
        return timeline < 1.0F
            ? smooth(timeline)
            : 1.0F - smooth((timeline - 1.0F) / 3.0F);
    }

    public static void arms(HumanoidModel<?> model, LivingEntity entity, float partial)
    {
        // Leaves the model untouched unless the full set is worn and the draw progress has
        // started.
        if (!RoadwardenCombat.hasFullSet(entity)) return;
        float progress = ClientRoadwardenState.draw(entity.m_19879_(), partial);
        float stow = smooth(progress);
        if (stow <= 0.0F) return;

        float bash = action(entity, partial, 1);
        float counter = action(entity, partial, 2);
        float windup = bashWindup(entity, partial);
        float hit = impact(entity, partial);
        float side = impactSide(entity);
        float parry = parrySnap(entity, partial);
        // A bump over the draw motion: it rises up to progress 0.28 and fades between 0.36 and
        // 0.76. It is added after the blend, so it is not scaled by stow.
        float visible = smooth(progress / 0.28F) * (1.0F - smooth((progress - 0.36F) / 0.4F));
        RoadwardenStatePayload state = ClientRoadwardenState.get(entity.m_19879_());
        // The 0.40 exposed lift applies only while the exposed timer is ahead of the entity's age
        // and no action is running.
        float exposed = state != null && state.exposed() > ClientRoadwardenState.age(entity.m_19879_())
            && state.action() == 0 ? 0.40F : 0.0F;
        model.f_102812_.f_104203_ = Mth.m_14179_(stow, model.f_102812_.f_104203_, -1.08F + 0.42F * windup - 0.58F * bash + exposed)
            + 0.95F * visible + 0.15F * hit - 0.09F * parry;
        model.f_102812_.f_104204_ = Mth.m_14179_(stow, model.f_102812_.f_104204_, 0.20F + 0.25F * windup - 0.18F * bash - 0.75F * counter)
            - 0.65F * visible + 0.08F * side * hit;
        model.f_102812_.f_104205_ = Mth.m_14179_(stow, model.f_102812_.f_104205_, -0.08F - 0.12F * bash - 0.28F * counter)
            + 0.13F * visible + 0.09F * side * hit;
        // This must come after the angles above are set, because followTorso builds the torso
        // rotation on top of the arm's current angles.
        followTorso(model, stow);

        // The counter pose for f_102811_ takes priority. Otherwise that part is only posed when
        // f_102608_ is zero and bettercombat is not loaded.
        if (counter > 0.0F)
        {
            model.f_102811_.f_104203_ = Mth.m_14179_(stow, model.f_102811_.f_104203_, -0.65F - 1.05F * counter);
            model.f_102811_.f_104204_ = Mth.m_14179_(stow, model.f_102811_.f_104204_, -0.25F + 0.45F * counter);
        }
        else if (model.f_102608_ == 0.0F && !BETTER_COMBAT)
        {
            model.f_102811_.f_104203_ = Mth.m_14179_(stow, model.f_102811_.f_104203_, -0.50F);
        }
    }

    // Moves the left arm's pivot and rotation onto the rotated torso by the given amount.
    static void followTorso(HumanoidModel<?> model, float amount)
    {
        ModelPart body = model.f_102810_;
        ModelPart arm = model.f_102812_;
        Quaternionf rotation = new Quaternionf().rotationZYX(body.f_104205_, body.f_104204_, body.f_104203_);
        // The pivot (5, 2, 0) in the torso's frame is turned by the body rotation and moved to the
        // body pivot, giving the point on the torso the arm should hang from.
        Vector3f torsoPivot = rotation.transform(new Vector3f(5.0F, 2.0F, 0.0F))
            .add(body.f_104200_, body.f_104201_, body.f_104202_);
        arm.f_104200_ = Mth.m_14179_(amount, arm.f_104200_, torsoPivot.x);
        arm.f_104201_ = Mth.m_14179_(amount, arm.f_104201_, torsoPivot.y);
        arm.f_104202_ = Mth.m_14179_(amount, arm.f_104202_, torsoPivot.z);

        // Interpolates the parent rotation from identity toward the torso rotation by amount. It
        // is then multiplied with the arm's own rotation and turned back into ZYX angles, so an
        // amount of 0 leaves the arm's rotation as it was.
        Quaternionf armParent = new Quaternionf().identity().slerp(rotation, amount);
        Vector3f changed = new Matrix4f().rotation(armParent)
            .rotateZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_)
            .getEulerAnglesZYX(new Vector3f());
        arm.f_104203_ = changed.x;
        arm.f_104204_ = changed.y;
        arm.f_104205_ = changed.z;
    }

    public static void shield(HumanoidModel<?> model, ModelPart shield, LivingEntity entity, float partial)
    {
        shield.m_233569_();
        // These scale fields are set before the early return, so the shield gets them even when it
        // is not drawn.
        shield.f_233554_ = 1.2F;
        shield.f_233553_ = 1.2F;
        float progress = ClientRoadwardenState.draw(entity.m_19879_(), partial);
        if (!RoadwardenCombat.hasFullSet(entity) || progress <= 0.0F) return;
        float bash = action(entity, partial, 1);
        mount(model, shield, progress, bash, bashWindup(entity, partial), impact(entity, partial), impactSide(entity));
        float parry = parrySnap(entity, partial);
        // The parry pushes the shield back by up to 0.38 along z and tips it slightly; this is
        // applied after mount, which assigns those fields.
        shield.f_104202_ -= 0.38F * parry;
        shield.f_104203_ -= 0.06F * parry;
    }

    static void mount(HumanoidModel<?> model, ModelPart shield, float progress, float bash)
    {
        // Shorter overloads pass zero for windup, impact and side.
        mount(model, shield, progress, bash, 0.0F);
    }

    static void mount(HumanoidModel<?> model, ModelPart shield, float progress, float bash,
                             float windup)
    {
        mount(model, shield, progress, bash, windup, 0.0F, 0.0F);
    }

    static void mount(HumanoidModel<?> model, ModelPart shield, float progress, float bash,
                             float windup, float impact, float side)
    {
        shield.f_233554_ = 1.2F;
        shield.f_233553_ = 1.2F;
        Matrix4f inverseBody = new Matrix4f()
            .translation(model.f_102810_.f_104200_, model.f_102810_.f_104201_, model.f_102810_.f_104202_)
            .rotateZYX(model.f_102810_.f_104205_, model.f_102810_.f_104204_, model.f_102810_.f_104203_)
            .invert();
        // A point fixed on the arm part f_102812_: its z moves by +2 at full windup and by −4.5 at
        // full bash, so a full bash alone gives z = −5.5.
        Matrix4f rightArm = new Matrix4f()
            .translation(model.f_102812_.f_104200_, model.f_102812_.f_104201_, model.f_102812_.f_104202_)
            .rotateZYX(model.f_102812_.f_104205_, model.f_102812_.f_104204_, model.f_102812_.f_104203_)
            .translate(1.0F, 11.8F, -1.0F + 2.0F * windup - 4.5F * bash);
        // Multiplying by the inverse body matrix puts that arm point into the body's frame. The
        // last phase of the draw ends there.
        Vector3f attachment = inverseBody.mul(rightArm).getTranslation(new Vector3f());

        // Three phases: lift off the back, swing around the side, settle into the hand grip.
        if (progress < 0.26F)
        {
            float local = smooth(progress / 0.26F);
            shield.f_104200_ = Mth.m_14179_(local, 0.0F, 1.2F);
            shield.f_104201_ = Mth.m_14179_(local, 6.35F, 4.7F);
            shield.f_104202_ = Mth.m_14179_(local, 6.45F, 7.1F);
            shield.f_104204_ = Mth.m_14179_(local, 0.0F, 0.25F);
        }
        else if (progress < 0.70F)
        {
            float local = smooth((progress - 0.26F) / 0.44F);
            shield.f_104200_ = Mth.m_14179_(local, 1.2F, 7.0F);
            shield.f_104201_ = Mth.m_14179_(local, 4.7F, 4.5F);
            shield.f_104202_ = Mth.m_14179_(local, 7.1F, 3.0F);
            shield.f_104204_ = Mth.m_14179_(local, 0.25F, 2.15F);
        }
        else
        {
            float local = smooth((progress - 0.70F) / 0.30F);
            shield.f_104200_ = Mth.m_14179_(local, 7.0F, attachment.x);
            shield.f_104201_ = Mth.m_14179_(local, 4.5F, attachment.y);
            shield.f_104202_ = Mth.m_14179_(local, 3.0F, attachment.z);
            // At the end of the draw the shield is turned almost half a turn, to π − 0.08 about y.
            shield.f_104204_ = Mth.m_14179_(local, 2.15F, (float) Math.PI - 0.08F);
        }

        // This assigns x rotation rather than adding to it, so the three phases never set it; it
        // reaches 0.08 as progress reaches 1.
        shield.f_104203_ = 0.08F * smooth((progress - 0.70F) / 0.30F) + 0.14F * impact;
        // The impact offsets are added after the phase blend. The side value picks the direction
        // of the sideways tilt and shift, while the push along z depends on impact alone.
        shield.f_104204_ += 0.10F * side * impact;
        shield.f_104205_ = 0.12F * side * impact;
        shield.f_104200_ += 0.16F * side * impact;
        shield.f_104202_ += 0.45F * impact;
    }
}
