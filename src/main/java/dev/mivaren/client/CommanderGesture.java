/*
 * Blends a humanoid model's arms toward a commanding pose. The player overload asks
 * CommanderClient whether the owner is commanding, plus the gesture age and primary flag, and
 * passes handedness on. The raw overload lerps each arm from its current rotation toward target
 * angles by weight(age), so any pose already set keeps a 1 - weight share.
 */
package dev.mivaren.client;

import dev.mivaren.commander.CommanderMotion;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

public final class CommanderGesture {
    private CommanderGesture() {
    }
    /** Blend weight of the command gesture at the given age: eases in, holds, then eases out. */
    public static float weight(float age) {
        return CommanderMotion.smooth(age / 7F)
                * (1F - CommanderMotion.smooth((age - 19F) / 13F));
    }

    public static void apply(HumanoidModel<?> model, Player owner, float partialTicks) {
        if (!CommanderClient.active(owner)) {
            return;
        }
        apply(model, CommanderClient.commandAge(owner, partialTicks), CommanderClient.primary(owner),
                owner.m_5737_() == HumanoidArm.LEFT);
    }

    public static void apply(HumanoidModel<?> model, float age, boolean primary, boolean leftHanded) {
        float blend = weight(age);
        // Release starts at age 8 and runs 5 ticks for primary, 10 otherwise, moving the lead arm
        // from raised to lowered.
        float release = CommanderMotion.smooth((age - 8F) / (primary ? 5F : 10F));
        if (blend <= 0F) {
            return;
        }
        ModelPart lead = leftHanded ? model.f_102812_ : model.f_102811_;
        ModelPart support = leftHanded ? model.f_102811_ : model.f_102812_;
        // Mirrors yaw and roll targets for left-handed owners; pitch is unchanged.
        float side = leftHanded ? -1F : 1F;
        blend(lead, blend,
                primary ? Mth.m_14179_(release, -1.86F, -1.22F) : Mth.m_14179_(release, -1.55F, -0.88F),
                side * (primary ? -0.16F : Mth.m_14179_(release, -0.42F, 0.58F)),
                side * (primary ? Mth.m_14179_(release, -0.28F, -0.08F) : Mth.m_14179_(release, -0.2F, 1.08F)));
        blend(support, blend, -0.18F, -side * 0.08F, side * 0.09F);
    }

    /**
     * Blend 0 keeps each angle, 1 replaces it with the target.
     */
    private static void blend(ModelPart part, float blend, float x, float y, float z) {
        part.f_104203_ = Mth.m_14179_(blend, part.f_104203_, x);
        part.f_104204_ = Mth.m_14179_(blend, part.f_104204_, y);
        part.f_104205_ = Mth.m_14179_(blend, part.f_104205_, z);
    }
}
