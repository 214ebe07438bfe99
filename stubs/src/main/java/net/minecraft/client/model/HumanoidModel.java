// Stand-in for the host class net.minecraft.client.model.HumanoidModel.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

// Head, hat, body, arms and legs taken from the root's children of those names.
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::m_110458_);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    // The plain biped mesh: 8x8x8 head and hat, 8x12x4 body, 4x12x4 limbs, on a 64x64 sheet.
    public static MeshDefinition m_170681_(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4, -8, -4, 8, 8, 8, grow),
                PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-4, -8, -4, 8, 8, 8, grow.m_171469_(0.5F)),
                PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-4, 0, -2, 8, 12, 4, grow),
                PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-3, -2, -2, 4, 12, 4, grow),
                PartPose.m_171419_(-5, 2 + yOffset, 0));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171555_(true).m_171488_(-1, -2, -2, 4, 12, 4, grow),
                PartPose.m_171419_(5, 2 + yOffset, 0));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2, 0, -2, 4, 12, 4, grow),
                PartPose.m_171419_(-1.9F, 12 + yOffset, 0));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171555_(true).m_171488_(-2, 0, -2, 4, 12, 4, grow),
                PartPose.m_171419_(1.9F, 12 + yOffset, 0));
        return mesh;
    }

    protected Iterable<ModelPart> headParts() {
        return List.of(f_102808_);
    }

    protected Iterable<ModelPart> bodyParts() {
        return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_);
    }

    /** The humanoid models' own frame posing (mixins hook it); the posing itself is m_6973_. */
    @Override public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    @Override public void translateToHand(HumanoidArm arm, PoseStack poses) {
        m_6002_(arm, poses);
    }

    // Plain walk cycle: arms and legs swing opposite each other with the limb swing, the head follows the look.
    @Override public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        float radians = (float) Math.PI / 180.0F;
        f_102808_.f_104204_ = netHeadYaw * radians;
        f_102808_.f_104203_ = headPitch * radians;
        float swing = (float) Math.cos(limbSwing * 0.6662F);
        f_102811_.f_104203_ = -swing * limbSwingAmount;
        f_102812_.f_104203_ = swing * limbSwingAmount;
        // Arm roll stays zero and ageInTicks is unused, so the arms never sway at rest; the game's
        // model bobs them with age and also poses for crouching, riding, attacks and held items.
        f_102811_.f_104205_ = 0.0F;
        f_102812_.f_104205_ = 0.0F;
        f_102813_.f_104203_ = swing * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = -swing * 1.4F * limbSwingAmount;
        f_102813_.f_104204_ = 0.0F;
        f_102814_.f_104204_ = 0.0F;
        f_102809_.m_104315_(f_102808_);
    }

    @Override public void m_7695_(PoseStack poses, VertexConsumer consumer, int light, int overlay, float red,
            float green, float blue, float alpha) {
        // f_102610_ is never read, so nothing is scaled; the game's model draws a young humanoid
        // with a bigger head and a smaller body.
        for (ModelPart part : headParts()) part.m_104306_(poses, consumer, light, overlay, red, green, blue, alpha);
        for (ModelPart part : bodyParts()) part.m_104306_(poses, consumer, light, overlay, red, green, blue, alpha);
    }

    public void m_102872_(HumanoidModel<T> target) {
        // Besides the part poses, only these two flags are copied; the game's version also copies
        // riding, crouching and both arm poses.
        target.f_102608_ = f_102608_;
        target.f_102610_ = f_102610_;
        target.f_102808_.m_104315_(f_102808_);
        target.f_102809_.m_104315_(f_102809_);
        target.f_102810_.m_104315_(f_102810_);
        target.f_102811_.m_104315_(f_102811_);
        target.f_102812_.m_104315_(f_102812_);
        target.f_102813_.m_104315_(f_102813_);
        target.f_102814_.m_104315_(f_102814_);
    }

    public void m_8009_(boolean visible) {
        f_102808_.f_104207_ = visible;
        f_102809_.f_104207_ = visible;
        f_102810_.f_104207_ = visible;
        f_102811_.f_104207_ = visible;
        f_102812_.f_104207_ = visible;
        f_102813_.f_104207_ = visible;
        f_102814_.f_104207_ = visible;
    }

    public void m_6002_(HumanoidArm arm, PoseStack poses) {
        (arm == HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(poses);
    }

    public enum ArmPose {
        /**
         * Empty, unlike the game's ArmPose, which lists poses such as EMPTY and ITEM.
         */
        ;
    }
}
