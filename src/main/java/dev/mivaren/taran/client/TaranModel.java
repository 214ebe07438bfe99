package dev.mivaren.taran.client;

import dev.mivaren.backport.client.ArmorRenderer;
import dev.mivaren.taran.TaranArmor;
import dev.mivaren.taran.combat.Deployment;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Taran armor on the armor-layer textures (taran_layer_1 for the outer layer, taran_layer_2 for
 * the leggings), in the 64x32 armor layout. The outer arms carry the gauntlet: a shoulder plate
 * and a forearm housing with its ram, moved by the charge deployment.
 */
public final class TaranModel extends HumanoidModel<LivingEntity> {
    public static final ModelLayerLocation OUTER = new ModelLayerLocation(TaranArmor.id("taran"), "outer");
    public static final ModelLayerLocation INNER = new ModelLayerLocation(TaranArmor.id("taran"), "inner");
    public static final ModelLayerLocation GLOW = new ModelLayerLocation(TaranArmor.id("taran"), "glow");

    /** The first-person hand tilts the arm up by this much at full brace. */
    private static final float BRACE_RADIANS = 72.0F * 0.017453292F;

    public TaranModel(ModelPart root) {
        super(root);
    }

    /**
     * Inner grows the cubes by 0.5 and outer by 1.0, as the two armor layers do. The glow layer
     * keeps only the outer head and body, the two parts the glow draws.
     */
    public static LayerDefinition create(boolean inner, boolean glow) {
        float growth = inner ? 0.5F : 1.0F;
        CubeDeformation grow = new CubeDeformation(growth);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, grow), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16)
                .m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, grow), PartPose.f_171404_);
        // HumanoidModel looks up every limb by name when it is built, so the glow layer adds the
        // remaining parts empty at the usual pivots.
        if (glow) {
            root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
            root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
            root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
            root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
            // 64x32 matches the armor-layer texture layout.
            return LayerDefinition.m_171565_(mesh, 64, 32);
        }
        // The hat grows half a unit more than the head so its overlay sits outside it: 1.0 for
        // inner, 1.5 for outer.
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(growth + 0.5F)), PartPose.f_171404_);
        PartDefinition rightArm = root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                .m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        // The left limbs reuse the right limbs' texture regions, mirrored.
        PartDefinition leftArm = root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171555_(true)
                .m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171555_(true)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        // Only the outer layer gets gauntlets. animateGauntlet checks for the parts, so inner arms
        // stay bare.
        if (!inner) {
            gauntlet(rightArm, -1, growth);
            gauntlet(leftArm, 1, growth);
        }
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /**
     * Side is -1 for the right arm and 1 for the left; the arm cube is centred one unit toward the
     * outside of the pivot, so the gauntlet parts are placed on that centre. They grow a quarter
     * unit more than the arm armor so they sit on top of it.
     */
    private static void gauntlet(PartDefinition arm, int side, float growth) {
        // The right arm cube spans -3 to 1, centre -1; the left spans -1 to 3, centre 1. So the
        // side value equals the centre.
        float centre = side;
        CubeDeformation plate = new CubeDeformation(growth + 0.25F);
        // The plate covers the top three units of the arm, from -2 down to 1.
        arm.m_171599_("shoulder", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171555_(side > 0)
                .m_171488_(centre - 2.0F, -2.0F, -2.0F, 4.0F, 3.0F, 4.0F, plate), PartPose.f_171404_);
        // The housing covers the forearm from 4 down to the wrist; the ram rests inside its lower
        // half.
        PartDefinition housing = arm.m_171599_("gauntlet", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171555_(side > 0)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F, plate), PartPose.m_171419_(centre, 4.0F, 0.0F));
        // The ram's pivot sits at the housing's bottom edge (y 6) and its cube reaches 3 up from
        // there. A +3 shift in y therefore pushes it fully out below the housing.
        housing.m_171599_("ram", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171555_(side > 0)
                .m_171488_(-1.0F, -3.0F, -1.0F, 2.0F, 3.0F, 2.0F, CubeDeformation.f_171458_), PartPose.m_171419_(0.0F, 6.0F, 0.0F));
    }

    /** Copies the wearer's pose and part visibility onto the armor model. */
    public static void copy(HumanoidModel<?> from, TaranModel to) {
        ((HumanoidModel) from).m_102872_(to);
    }

    /** Shows only the parts the given armor slot covers. */
    public void slot(EquipmentSlot slot) {
        ArmorRenderer.showSlot(this, slot);
    }

    /**
     * Lays the charge deployment over the copied pose: bracing lifts both arms forward, and the
     * gauntlets open. The arm angles come fresh from copy on every draw, so nothing builds up.
     */
    public void pose(LivingEntity entity, float partial) {
        // The partial tick lets the deployment blend between the previous and current tick.
        Deployment deployment = ClientState.deployment(entity.m_19879_(), partial);
        // Lowering the x rotation swings the arm forward. At full brace this is 72 degrees, about
        // 1.257 radians.
        f_102811_.f_104203_ -= BRACE_RADIANS * deployment.brace();
        f_102812_.f_104203_ -= BRACE_RADIANS * deployment.brace();
        animateGauntlet(f_102811_, -1, deployment);
        animateGauntlet(f_102812_, 1, deployment);
    }

    /**
     * Moves the gauntlet parts under one arm (side -1 right, 1 left) from their rest pose: the
     * shoulder plate swings outward with spread and lifts with fold, the housing slides down over
     * the fist with slide, and the ram is pushed in by compression and driven out by the striker.
     * Arms without gauntlet parts (inner and glow layers) are left alone.
     */
    public static void animateGauntlet(ModelPart arm, int side, Deployment deployment) {
        // Checked first because inner and glow arms have no gauntlet children, and asking for a
        // missing child throws.
        if (arm.m_233562_("shoulder")) {
            ModelPart shoulder = arm.m_171324_("shoulder");
            // Back to the built pose before the offsets are added, so each draw starts from rest
            // instead of stacking on the last frame.
            shoulder.m_233569_();
            // Positive z swings the right arm outward and negative z the left.
            shoulder.f_104205_ -= side * 0.35F * deployment.spread();
            // Negative y is up in model space, so a fold of 1 lifts the plate one unit.
            shoulder.f_104201_ -= deployment.fold();
        }
        if (arm.m_233562_("gauntlet")) {
            ModelPart housing = arm.m_171324_("gauntlet");
            housing.m_233569_();
            // A slide of 1 drops the housing 3 units, half its 6-unit length.
            housing.f_104201_ += 3.0F * deployment.slide();
            ModelPart ram = housing.m_171324_("ram");
            ram.m_233569_();
            // Striker 1 with compression 0 drives the ram its full 3 units out; compression 1 with
            // striker 0 pulls it 3 units up.
            ram.f_104201_ += 3.0F * (deployment.striker() - deployment.compression());
        }
    }
}
