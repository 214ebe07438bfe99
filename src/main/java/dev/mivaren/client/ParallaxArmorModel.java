/*
 * Builds three humanoid armor meshes out of many small textured boxes and moves selected
 * sub-groups of them at render time. layer(pass) creates the same seven top-level parts for every
 * pass and fills them through the helmet, torso, arm, leg and boot builders and their glow
 * variants, which all go through box and outside to get texture offsets from ParallaxSurfaceAtlas
 * and a mirrored copy for the second side. A model baked from any resulting layer is animated by
 * applyVisualPose, which finds its movable groups by child name and skips those the layer lacks.
 * Callers choose which top-level parts draw with setVisibleFor or setGlowVisible.
 */
package dev.mivaren.client;

import dev.mivaren.MivaRen;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class ParallaxArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * The three locations share the id from MivaRen.id("parallax") and differ only in their layer
     * name string.
     */
    public static final ModelLayerLocation OUTER_LAYER = new ModelLayerLocation(
            MivaRen.id("parallax"), "outer");
    public static final ModelLayerLocation INNER_LAYER = new ModelLayerLocation(
            MivaRen.id("parallax"), "inner");
    public static final ModelLayerLocation GLOW_LAYER = new ModelLayerLocation(
            MivaRen.id("parallax"), "glow");

    /**
     * Surface ids handed to ParallaxSurfaceAtlas.uv together with each box's role and size; the
     * atlas, not this class, turns them into texture offsets.
     */
    private static final int SUIT = 0;
    private static final int ABSENCE = 1;
    private static final int IVORY = 2;
    private static final int CUT_EDGE = 3;
    private static final int GRAPHITE = 4;
    private static final int PEWTER = 5;
    private static final int LIGHT_PLATE = 7;
    private static final int FRACTURE = 11;
    private static final int COSMOS = 16;

    /**
     * HumanoidModel reads its standard parts from this root, and applyVisualPose looks up further
     * groups by the names layer gives them, so the root should come from one of the three layer
     * definitions.
     */
    public ParallaxArmorModel(ModelPart root) {
        super(root);
    }

    /**
     * Adds a group with no cubes and only a translation; boxes added to it are positioned relative
     * to that offset, which is how cheek, fragment and shell groups can be moved as one unit.
     */
    private static PartDefinition child(PartDefinition parent, String name, float x, float y, float z) {
        return parent.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, z));
    }

    /**
     * Adds a cubeless group at x 0 tilted about the x axis by xRot, so boxes placed inside it near
     * its local origin follow the slant; the forehead, breast and mantle facets use it.
     */
    private static PartDefinition slope(PartDefinition parent, String name, float y, float z, float xRot) {
        return parent.m_171599_(name, CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, y, z, xRot, 0.0F, 0.0F));
    }

    /**
     * Unmirrored shorthand for the ten-argument overload.
     */
    private static void box(PartDefinition part, String role, int surface,
            float x, float y, float z, float width, float height, float depth) {
        box(part, role, surface, x, y, z, width, height, depth, false);
    }

    /**
     * Every cube in the model is made here as its own child named after role, one cube per child,
     * with zero deformation and the two trailing 0.5 arguments. Since the role becomes the child
     * name, callers add the side to role names they repeat per side, giving distinct names such as
     * hip_guard_-1 and hip_guard_1.
     */
    private static void box(PartDefinition part, String role, int surface,
            float x, float y, float z, float width, float height, float depth, boolean mirror) {
        // Only the first two entries of the returned array are read, as the texture offset passed
        // to m_171514_.
        int[] uv = ParallaxSurfaceAtlas.uv(role, surface, width, height, depth);
        part.m_171599_(role, CubeListBuilder.m_171558_()
                .m_171514_(uv[0], uv[1]).m_171555_(mirror)
                .m_171496_(x, y, z, width, height, depth, CubeDeformation.f_171458_,
                        0.5F, 0.5F),
                PartPose.f_171404_);
    }

    // Places a box on the given side; the negative (right) side is mirrored across x = 0.
    private static void outside(PartDefinition part, int side, String role, int surface,
            float centerX, float y, float z, float width, float height, float depth) {
        // Example: side -1, centerX 0.45, width 3.1 gives x = -0.45 - 3.1 = -3.55, so the box
        // spans -3.55 to -0.45, the reflection of the 0.45 to 3.55 span used for side 1. Only the
        // sign of side matters here.
        box(part, role, surface, side > 0 ? centerX : -centerX - width,
                y, z, width, height, depth, side < 0);
    }

    public static LayerDefinition createOuterLayer() {
        return layer(0);
    }

    public static LayerDefinition createInnerLayer() {
        return layer(1);
    }

    public static LayerDefinition createGlowLayer() {
        return layer(2);
    }

    // pass 0: outer shell, 1: inner (leggings) layer, 2: glowing details.
    private static LayerDefinition layer(int pass) {
        // Each pass starts a fresh mesh with the same seven top-level parts, including an empty
        // hat, so every resulting model has all the parts HumanoidModel reads even where a pass
        // adds nothing to them. Arms are posed at x ±5, y 2 and legs at x ±1.9, y 12, so the box
        // coordinates below are in each limb's local space.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition head = child(root, "head", 0.0F, 0.0F, 0.0F);
        child(root, "hat", 0.0F, 0.0F, 0.0F);
        PartDefinition body = child(root, "body", 0.0F, 0.0F, 0.0F);
        PartDefinition rightArm = child(root, "right_arm", -5.0F, 2.0F, 0.0F);
        PartDefinition leftArm = child(root, "left_arm", 5.0F, 2.0F, 0.0F);
        PartDefinition rightLeg = child(root, "right_leg", -1.9F, 12.0F, 0.0F);
        PartDefinition leftLeg = child(root, "left_leg", 1.9F, 12.0F, 0.0F);
        // The else branch takes any pass other than 0 and 1, so any such value yields the glow
        // mesh; createGlowLayer passes 2.
        if (pass == 0) {
            helmet(head);
            torso(body, false);
            arm(rightArm, -1);
            arm(leftArm, 1);
            boot(rightLeg);
            boot(leftLeg);
        } else if (pass == 1) {
            // The inner pass puts the waist seal and hip pieces on the body group, not only on the
            // legs, so showing leggings needs a body part visible too; see the LEGS case of
            // setVisibleFor.
            box(body, "waist_seal", SUIT, -3.7F, 9.2F, -2.25F, 7.4F, 2.89F, 4.5F);
            // Looping over -1 and 1 through outside builds a mirrored pair, and the side value
            // ends up in each child name.
            for (int side : new int[]{-1, 1}) {
                outside(body, side, "hip_guard_" + side, GRAPHITE,
                        0.45F, 9.75F, -2.66F, 3.1F, 2.1F, 0.53F);
                outside(body, side, "hip_corner_" + side, IVORY,
                        3.1F, 9.76F, -2.6F, 0.68F, 1.83F, 4.6F);
            }
            leg(rightLeg, -1);
            leg(leftLeg, 1);
        } else {
            helmetGlow(head);
            torso(body, true);
            armGlow(rightArm, -1);
            armGlow(leftArm, 1);
            legGlow(rightLeg, -1);
            legGlow(leftLeg, 1);
        }
        // Texture space is declared as 1024 by 1024 for every pass, so all three layers share one
        // atlas size.
        return LayerDefinition.m_171565_(mesh, 1024, 1024);
    }

    /**
     * Fixed pieces go straight onto head, while mask, its two cheek groups and the two
     * helmet_fragment groups are separate children; those names are exactly what applyVisualPose
     * looks up.
     */
    private static void helmet(PartDefinition head) {
        for (int side : new int[]{-1, 1}) {
            outside(head, side, "head_seal_" + side, SUIT,
                    0.0F, -8.12F, -4.02F, 4.1F, 5.1F, 8.14F);
            outside(head, side, "jaw_seal_" + side, GRAPHITE,
                    0.0F, -3.02F, -3.84F, 3.54F, 2.72F, 7.61F);
        }
        // All front-facing pieces are grouped under mask at zero offset; applyVisualPose treats
        // the presence of mask as proof that both cheek groups exist and fetches them without a
        // further check.
        PartDefinition mask = child(head, "mask", 0.0F, 0.0F, 0.0F);
        box(mask, "visor_void", ABSENCE, -3.71F, -5.72F, -4.62F, 7.42F, 0.86F, 0.38F);
        box(mask, "visor_stem", ABSENCE, -0.39F, -4.86F, -4.61F, 0.78F, 3.57F, 0.4F);
        box(mask, "brow", IVORY, -3.95F, -6.36F, -5.4F, 7.9F, 0.64F, 1.54F);
        // The facet group pivots at y -6.36, z -4.65, so helm_forehead's coordinates are measured
        // from that tilted pivot, not from the head origin.
        PartDefinition forehead = slope(mask, "forehead_facet", -6.36F, -4.65F, -0.25F);
        box(forehead, "helm_forehead", IVORY, -3.53F, -1.48F, -0.2F,
                7.06F, 1.48F, 0.79F);
        box(head, "helm_forehead_return", IVORY, -3.5F, -8.16F, -4.36F,
                7.0F, 0.51F, 1.0F);
        box(head, "helm_fixed_front_roof", IVORY, -1.82F, -8.28F, -3.6F,
                3.64F, 0.66F, 2.6F);
        box(head, "helm_fixed_roof_spine", IVORY, -1.98F, -8.55F, -1.0F,
                3.96F, 0.86F, 5.15F);
        box(mask, "chin", IVORY, -1.26F, -1.29F, -4.64F, 2.52F, 0.55F, 0.87F);

        for (int side : new int[]{-1, 1}) {
            // Cheek plates live in their own group so they can slide open.
            PartDefinition cheek = child(mask, "cheek_fragment_" + side, 0.0F, 0.0F, 0.0F);
            outside(cheek, side, "mask_cheek_" + side, IVORY,
                    0.4F, -4.86F, -4.88F, 1.55F, 2.25F, 1.05F);
            outside(cheek, side, "mask_cheek_rise_" + side, IVORY,
                    1.95F, -4.86F, -5.13F, 1.1F, 2.25F, 1.3F);
            outside(cheek, side, "mask_jaw_" + side, IVORY,
                    0.4F, -2.61F, -4.65F, 2.25F, 1.32F, 0.84F);
            outside(cheek, side, "mask_corner_" + side, IVORY,
                    3.05F, -4.86F, -5.3F, 0.75F, 1.51F, 2.43F);
            outside(cheek, side, "mask_corner_lower_" + side, IVORY,
                    2.65F, -3.35F, -5.05F, 0.76F, 1.14F, 1.81F);
            outside(cheek, side, "jaw_corner_" + side, GRAPHITE,
                    2.65F, -2.61F, -4.16F, 0.77F, 1.47F, 1.17F);
            outside(head, side, "helm_fixed_temple_high_" + side, IVORY,
                    3.51F, -7.62F, -3.79F, 0.79F, 1.87F, 0.69F);
            outside(head, side, "helm_fixed_temple_low_" + side, IVORY,
                    3.51F, -5.75F, -2.87F, 0.79F, 1.4F, 2.89F);
            outside(head, side, "helm_temple_liner_" + side, GRAPHITE,
                    3.54F, -4.35F, -2.95F, 0.64F, 1.52F, 6.49F);
            outside(head, side, "helm_jaw_return_" + side, GRAPHITE,
                    2.94F, -2.83F, -2.98F, 0.59F, 1.62F, 6.48F);

            // Detached side shell of the helmet, animated as one group.
            PartDefinition fragment = child(head, "helmet_fragment_" + side,
                    side * 0.18F, 0.0F, 0.12F);
            // The group is built with offsets side*0.18 in x and 0.12 in z; applyVisualPose later
            // writes values that equal these exactly when its plateBreath opening is 0.
            outside(fragment, side, "helm_fragment_roof_" + side, IVORY,
                    1.98F, -8.45F, -3.3F, 2.06F, 0.83F, 6.17F);
            outside(fragment, side, "helm_fragment_roof_rear_" + side, IVORY,
                    1.98F, -8.1F, 2.87F, 2.0F, 1.0F, 1.28F);
            outside(fragment, side, "helm_fragment_high_" + side, IVORY,
                    3.51F, -7.62F, -3.04F, 0.79F, 1.87F, 5.91F);
            outside(fragment, side, "helm_fragment_low_" + side, IVORY,
                    3.51F, -5.75F, 0.18F, 0.79F, 1.05F, 2.69F);
            outside(fragment, side, "helm_fragment_rear_bevel_" + side, IVORY,
                    3.51F, -7.1F, 2.87F, 0.47F, 1.95F, 1.28F);
            outside(fragment, side, "helm_fragment_rear_" + side, IVORY,
                    1.98F, -7.1F, 3.53F, 1.53F, 1.95F, 0.62F);
        }
        // Rear, occipital and nape pieces are centred single boxes, so they sit after the side
        // loop and are built once.
        box(head, "helm_fixed_rear", IVORY, -1.98F, -7.69F, 3.53F,
                3.96F, 3.34F, 0.62F);
        box(head, "helm_occipital_seal", GRAPHITE,
                -3.48F, -4.35F, 3.56F, 6.96F, 1.52F, 0.59F);
        box(head, "helm_nape", GRAPHITE,
                -2.94F, -2.83F, 3.32F, 5.88F, 1.62F, 0.57F);
    }

    /**
     * Glow pieces are thin boxes laid on matching outer-layer surfaces; for example visor_top_glow
     * spans z -4.7 to -4.62, ending exactly where visor_void begins.
     */
    private static void helmetGlow(PartDefinition head) {
        box(head, "visor_top_glow", FRACTURE, -3.48F, -5.68F, -4.7F,
                6.96F, 0.18F, 0.08F);
        for (int side : new int[]{-1, 1}) {
            outside(head, side, "temple_well_glow_" + side, FRACTURE,
                    4.09F, -7.25F, -1.85F, 0.06F, 0.52F, 1.3F);
        }
    }

    /**
     * Shared by the outer and glow passes: both create rift_core first, so applyVisualPose finds
     * it in either layer, and the glow path returns early after adding only small FRACTURE pieces.
     */
    private static void torso(PartDefinition body, boolean glow) {
        PartDefinition rift = child(body, "rift_core", 0.0F, 0.0F, 0.0F);
        if (glow) {
            box(rift, "well_star_a", FRACTURE, -0.20F, 3.24F, -3.02F,
                    0.10F, 0.10F, 0.06F);
            box(rift, "well_star_b", FRACTURE, 0.38F, 4.91F, -3.02F,
                    0.08F, 0.11F, 0.06F);
            for (int side : new int[]{-1, 1}) {
                outside(rift, side, "well_glint_high_" + side, FRACTURE,
                        0.35F, 1.04F, -3.16F, 0.10F, 0.63F, 0.07F);
                outside(rift, side, "well_glint_mid_" + side, FRACTURE,
                        0.87F, 3.52F, -3.16F, 0.12F, 1.02F, 0.07F);
                outside(rift, side, "well_glint_low_" + side, FRACTURE,
                        0.31F, 6.51F, -3.16F, 0.10F, 0.49F, 0.07F);
            }
            box(body, "back_echo_high", FRACTURE, -0.12F, 1.65F, 2.77F,
                    0.24F, 0.56F, 0.06F);
            box(body, "back_echo_low", FRACTURE, -0.10F, 4.67F, 2.77F,
                    0.20F, 0.38F, 0.06F);
            return;
        }
        box(body, "torso_seal", SUIT, -3.76F, -0.13F, -2.49F,
                7.52F, 9.74F, 4.98F);
        box(body, "abdomen", GRAPHITE, -3.4F, 7.72F, -2.67F,
                6.8F, 2.03F, 5.34F);
        box(body, "waist", SUIT, -3.49F, 9.25F, -2.6F,
                6.98F, 0.73F, 5.2F);
        box(body, "collar", GRAPHITE, -3.3F, -0.70F, -2.51F,
                6.6F, 1.4F, 5.35F);

        // cosmic_well goes into rift_core while the seals above and below it stay on body, so only
        // the well moves when applyVisualPose offsets that group.
        box(rift, "cosmic_well", COSMOS, -1.49F, 0.63F, -2.98F,
                2.98F, 7.42F, 0.22F);
        box(body, "rift_upper_seal", ABSENCE, -0.72F, 0.02F, -3.04F,
                1.44F, 0.62F, 0.46F);
        box(body, "rift_lower_seal", ABSENCE, -0.73F, 8.05F, -3.02F,
                1.46F, 0.65F, 0.39F);
        for (int side : new int[]{-1, 1}) {
            // Each side's breast plates form one cuirass group at zero offset, which
            // applyVisualPose shifts only as fracture rises; the flank and mantle pieces further
            // down are added to body directly and stay put.
            PartDefinition front = child(body, "cuirass_" + side, 0.0F, 0.0F, 0.0F);
            // breast_rise and breast_fall carry no side suffix, which works because each lives
            // inside its own cuirass_-1 or cuirass_1 group.
            PartDefinition high = slope(front, "breast_rise", 0.25F, -3.71F, -0.24F);
            outside(high, side, "cuirass_high_" + side, IVORY,
                    0.48F, 0.0F, 0.0F, 3.70F, 1.95F, 1.15F);
            outside(front, side, "cuirass_shoulder_return_" + side, IVORY,
                    3.63F, 0.54F, -2.78F, 0.68F, 2.72F, 3.63F);
            outside(front, side, "cuirass_upper_" + side, IVORY,
                    0.48F, 2.144F, -4.174F, 3.70F, 0.820F, 1.640F);
            outside(front, side, "cuirass_heart_" + side, IVORY,
                    1.04F, 2.964F, -4.174F, 3.140F, 2.706F, 1.640F);
            // The falling facet tilts the other way (0.20 against -0.24), and cuirass_tip starts
            // at local y 1.58, exactly the height of cuirass_lower, so the two stack along the
            // slope.
            PartDefinition fall = slope(front, "breast_fall", 5.67F, -4.174F, 0.20F);
            outside(fall, side, "cuirass_lower_" + side, IVORY,
                    0.72F, 0.0F, 0.0F, 3.13F, 1.580F, 1.120F);
            outside(fall, side, "cuirass_tip_" + side, IVORY,
                    0.44F, 1.580F, 0.0F, 2.900F, 1.180F, 1.120F);
            outside(front, side, "well_lining_upper_" + side, GRAPHITE,
                    0.40F, 0.66F, -3.14F, 0.10F, 2.30F, 0.22F);
            outside(front, side, "well_lining_heart_" + side, GRAPHITE,
                    0.94F, 2.96F, -3.26F, 0.12F, 2.72F, 0.34F);
            outside(front, side, "well_lining_tip_" + side, GRAPHITE,
                    0.39F, 5.68F, -3.12F, 0.12F, 2.37F, 0.20F);

            outside(body, side, "cuirass_flank_high_" + side, GRAPHITE,
                    3.74F, 1.00F, -2.38F, 0.55F, 3.85F, 4.86F);
            outside(body, side, "cuirass_flank_low_" + side, GRAPHITE,
                    3.40F, 4.85F, -2.36F, 0.40F, 3.26F, 4.72F);

            outside(body, side, "mantle_crown_" + side, IVORY,
                    0.46F, 0.47F, 2.50F, 3.78F, 1.720F, 1.110F);
            outside(body, side, "mantle_blade_" + side, IVORY,
                    0.70F, 2.19F, 2.57F, 3.32F, 2.350F, 1.110F);
            // Unlike the breast slopes, the mantle slopes hang from body directly, so the side
            // suffix is needed to keep the two group names apart.
            PartDefinition tail = slope(body, "mantle_fall_" + side, 4.54F, 3.68F, -0.18F);
            outside(tail, side, "mantle_tip_" + side, IVORY,
                    0.70F, 0.0F, -1.10F, 2.88F, 2.200F, 1.100F);
            outside(tail, side, "mantle_heel_" + side, IVORY,
                    0.70F, 2.20F, -1.10F, 2.47F, 1.050F, 1.100F);
            outside(body, side, "back_waist_" + side, GRAPHITE,
                    0.61F, 6.77F, 2.49F, 2.84F, 1.460F, 0.560F);
            outside(body, side, "mantle_outer_return_" + side, IVORY,
                    3.63F, 0.54F, 0.85F, 0.68F, 2.72F, 1.65F);
            outside(body, side, "mantle_flank_" + side, IVORY,
                    3.68F, 3.26F, 0.65F, 0.37F, 2.41F, 1.98F);
        }
        box(body, "back_fissure", ABSENCE, -0.36F, 0.87F, 2.55F,
                0.72F, 6.60F, 0.20F);
    }

    /**
     * The shell sits one unit outward (x = side) inside the limb, and every arm box hangs from it,
     * including shoulder_fragment and forearm_fragment; applyVisualPose fetches both of those
     * unchecked once armor_shell is found.
     */
    private static void arm(PartDefinition base, int side) {
        PartDefinition arm = child(base, "armor_shell", side, 0.0F, 0.0F);
        box(arm, "sleeve", SUIT, -2.07F, -2.05F, -2.07F, 4.14F, 12.23F, 4.14F);
        outside(arm, side, "shoulder_roof_front_" + side, IVORY,
                -2.08F, -2.95F, -2.85F, 2.32F, 0.92F, 2.30F);
        outside(arm, side, "shoulder_roof_back_" + side, IVORY,
                -2.08F, -2.95F, -0.55F, 3.22F, 0.92F, 3.36F);
        outside(arm, side, "shoulder_face_high_" + side, IVORY,
                -2.08F, -2.03F, -2.85F, 2.32F, 0.93F, 0.87F);
        outside(arm, side, "shoulder_face_low_" + side, IVORY,
                -2.08F, -1.10F, -2.85F, 3.22F, 1.38F, 0.87F);
        outside(arm, side, "shoulder_back_" + side, IVORY,
                -2.08F, -2.03F, 1.98F, 3.22F, 2.31F, 0.83F);
        outside(arm, side, "shoulder_socket_" + side, ABSENCE,
                -0.04F, -2.04F, -1.95F, 2.12F, 2.85F, 3.92F);

        // Movable pauldron plates, animated in applyVisualPose.
        PartDefinition shoulder = child(arm, "shoulder_fragment", 0.0F, 0.0F, 0.0F);
        outside(shoulder, side, "pauldron_roof_front_" + side, IVORY,
                0.40F, -2.95F, -2.85F, 2.88F, 0.92F, 2.14F);
        outside(shoulder, side, "pauldron_roof_back_" + side, IVORY,
                1.30F, -2.95F, -0.71F, 1.98F, 0.92F, 3.52F);
        outside(shoulder, side, "pauldron_face_high_" + side, IVORY,
                0.40F, -2.03F, -2.85F, 2.88F, 0.77F, 0.87F);
        outside(shoulder, side, "pauldron_face_low_" + side, IVORY,
                1.30F, -1.26F, -2.85F, 1.98F, 1.54F, 0.87F);
        outside(shoulder, side, "pauldron_outer_" + side, IVORY,
                2.47F, -2.03F, -1.98F, 0.81F, 2.31F, 3.96F);
        outside(shoulder, side, "pauldron_back_" + side, IVORY,
                1.30F, -2.03F, 1.98F, 1.98F, 2.31F, 0.83F);
        outside(shoulder, side, "pauldron_cut_" + side, GRAPHITE,
                1.31F, -1.91F, -1.92F, 1.12F, 2.12F, 3.85F);

        // bicep, elbow, bracer_core and gauntlet are centred in the shell, so one box call serves
        // either arm; only side-dependent plates go through outside.
        box(arm, "bicep", GRAPHITE, -1.86F, 0.64F, -2.38F,
                3.72F, 3.44F, 4.76F);
        box(arm, "elbow", SUIT, -2.19F, 4.08F, -2.29F,
                4.38F, 1.15F, 4.58F);
        box(arm, "bracer_core", GRAPHITE, -2.12F, 5.20F, -2.25F,
                4.24F, 3.91F, 4.50F);
        outside(arm, side, "bracer_fixed_high_" + side, IVORY,
                -1.96F, 5.37F, -2.82F, 2.50F, 1.42F, 0.64F);
        outside(arm, side, "bracer_fixed_low_" + side, IVORY,
                -1.96F, 6.79F, -2.82F, 1.66F, 1.65F, 0.64F);
        outside(arm, side, "bracer_fixed_heel_" + side, IVORY,
                -1.70F, 8.44F, -2.68F, 1.40F, 0.62F, 0.50F);
        // Movable bracer corner, animated in applyVisualPose.
        PartDefinition forearm = child(arm, "forearm_fragment", 0.0F, 0.0F, 0.0F);
        outside(forearm, side, "bracer_corner_high_" + side, IVORY,
                0.70F, 5.37F, -2.82F, 1.64F, 1.58F, 0.91F);
        outside(forearm, side, "bracer_corner_low_" + side, IVORY,
                -0.14F, 6.95F, -2.82F, 2.48F, 1.49F, 0.91F);
        outside(forearm, side, "bracer_corner_side_" + side, IVORY,
                1.91F, 5.37F, -1.91F, 0.43F, 3.07F, 3.36F);
        outside(forearm, side, "bracer_corner_heel_" + side, IVORY,
                -0.14F, 8.44F, -2.68F, 2.30F, 0.62F, 0.77F);
        box(arm, "gauntlet", GRAPHITE, -2.12F, 9.11F, -2.16F,
                4.24F, 1.18F, 4.32F);
        box(arm, "knuckle_ridge", PEWTER, -1.67F, 9.40F, -2.37F,
                3.34F, 0.34F, 0.23F);
    }

    /**
     * The group is named light_shell, and applyVisualPose looks only for armor_shell, so these
     * glow pieces keep their built positions.
     */
    private static void armGlow(PartDefinition base, int side) {
        PartDefinition arm = child(base, "light_shell", side, 0.0F, 0.0F);
        outside(arm, side, "shoulder_well_glow_" + side, FRACTURE,
                1.16F, -1.72F, -2.14F, 0.14F, 0.64F, 0.08F);
        outside(arm, side, "bracer_well_glow_" + side, FRACTURE,
                0.86F, 5.73F, -2.31F, 0.14F, 0.72F, 0.08F);
    }

    /**
     * Only the inner pass calls this, and it always creates shin_fragment and rear_calf_fragment
     * together; applyVisualPose checks for the first and then fetches the second unchecked.
     */
    private static void leg(PartDefinition leg, int side) {
        box(leg, "leg_seal", SUIT, -2.08F, -0.06F, -2.08F, 4.16F, 9.90F, 4.16F);
        box(leg, "thigh", GRAPHITE, -1.89F, 0.16F, -2.43F,
                3.78F, 3.62F, 4.86F);
        box(leg, "thigh_face", IVORY, -1.59F, 0.19F, -2.69F,
                3.18F, 1.91F, 0.58F);
        box(leg, "thigh_face_tip", IVORY, -1.23F, 2.10F, -2.59F,
                2.46F, 0.96F, 0.48F);
        outside(leg, side, "thigh_return_" + side, IVORY,
                1.32F, 0.28F, -2.40F, 0.82F, 2.80F, 3.89F);
        box(leg, "knee", IVORY, -1.80F, 4.10F, -2.96F,
                3.60F, 1.38F, 1.06F);
        box(leg, "knee_lower", IVORY, -1.48F, 5.48F, -2.81F,
                2.96F, 0.46F, 0.91F);
        outside(leg, side, "greave_front_" + side, GRAPHITE,
                -1.89F, 5.95F, -2.61F, 2.67F, 3.62F, 0.57F);
            // The fixed greave and calf plates sit on leg itself, while the matching corner pieces
            // further down go into the movable groups.
            outside(leg, side, "greave_fixed_high_" + side, IVORY,
                    -1.39F, 6.25F, -2.76F, 2.10F, 1.38F, 0.59F);
            outside(leg, side, "greave_fixed_low_" + side, IVORY,
                    -0.92F, 7.63F, -2.76F, 1.11F, 1.47F, 0.59F);
            outside(leg, side, "greave_fixed_heel_" + side, IVORY,
                    -0.92F, 9.10F, -2.62F, 1.11F, 0.63F, 0.45F);
        box(leg, "calf", GRAPHITE, -1.84F, 5.91F, 1.95F,
                3.68F, 3.51F, 0.52F);
            outside(leg, side, "calf_fixed_high_" + side, IVORY,
                    -1.38F, 6.15F, 2.47F, 1.50F, 1.48F, 0.61F);
            outside(leg, side, "calf_fixed_low_" + side, IVORY,
                    -1.38F, 7.63F, 2.47F, 0.88F, 1.42F, 0.61F);
        // Movable shin and calf corners, animated in applyVisualPose.
        PartDefinition fragment = child(leg, "shin_fragment", 0.0F, 0.0F, 0.0F);
        outside(fragment, side, "greave_corner_high_" + side, IVORY,
                0.87F, 6.25F, -2.76F, 1.49F, 1.54F, 1.04F);
        outside(fragment, side, "greave_corner_low_" + side, IVORY,
                0.35F, 7.79F, -2.76F, 2.01F, 1.52F, 1.04F);
        outside(fragment, side, "greave_corner_side_" + side, IVORY,
                1.86F, 6.25F, -1.72F, 0.50F, 3.06F, 4.20F);
        PartDefinition rear = child(leg, "rear_calf_fragment", 0.0F, 0.0F, 0.0F);
        outside(rear, side, "calf_corner_high_" + side, IVORY,
                0.28F, 6.15F, 2.47F, 1.50F, 1.48F, 0.75F);
        outside(rear, side, "calf_corner_low_" + side, IVORY,
                -0.34F, 7.63F, 2.47F, 2.12F, 1.42F, 0.75F);
    }

    /**
     * Added straight to the leg with no fragment group, so applyVisualPose moves none of these.
     */
    private static void legGlow(PartDefinition leg, int side) {
        outside(leg, side, "greave_well_glow_" + side, FRACTURE,
                1.05F, 6.58F, -2.67F, 0.12F, 0.62F, 0.08F);
        outside(leg, side, "calf_well_glow_" + side, FRACTURE,
                0.52F, 6.49F, 2.48F, 0.12F, 0.62F, 0.08F);
    }

    /**
     * Outer-pass boots go on the same leg parts the inner pass uses; boot_seal starts at local y
     * 9.53, overlapping the bottom of leg_seal, which ends at 9.84.
     */
    private static void boot(PartDefinition leg) {
        box(leg, "boot_seal", SUIT, -2.12F, 9.53F, -2.20F,
                4.24F, 2.52F, 4.40F);
        box(leg, "boot_instep", GRAPHITE, -2.06F, 9.68F, -2.77F,
                4.12F, 1.58F, 4.97F);
        box(leg, "boot_toe", IVORY, -1.94F, 10.91F, -3.35F,
                3.88F, 0.80F, 1.26F);
        box(leg, "boot_sole", SUIT, -2.15F, 11.71F, -3.35F,
                4.30F, 0.36F, 5.72F);
        box(leg, "boot_heel", GRAPHITE, -1.93F, 10.50F, 2.12F,
                3.86F, 1.20F, 0.38F);
    }

    /**
     * Animates the armor's own child parts. The vanilla model parts are not
     * moved, so the wearer's skeletal transforms stay untouched.
     */
    public void applyVisualPose(LivingEntity wearer, float partialTick) {
        // motion supplies movement() and bodyYaw(), which feed only the shoulder and forearm
        // offsets.
        ParallaxVisualMotion.Sample motion = ParallaxVisualMotion.sample(wearer, partialTick);
        // remaining at or below zero gives fracture 0. Examples: remaining 236 with partialTick
        // 0.5 gives min(4.5/8, 235.5/8) = 0.5625; remaining 120 gives terms 15 and about 15, so
        // the min with 1 yields 1; remaining 3 with partialTick 0 gives 0.375.
        int remaining = ClientParallaxState.activeTicks(wearer.m_19879_());
        // Ramps in over the first 8 ticks of the 240-tick activation and out over the last 8.
        float fracture = remaining <= 0 ? 0.0F
                : Math.min(1.0F, Math.min((240 - remaining + partialTick) / 8.0F,
                        (remaining - partialTick) / 8.0F));
        // time is (f_19797_ + partialTick) * 0.045, so 100 ticks gives 4.5; fracture passes
        // through m_14036_ with 0 and 1 because the first ramp term goes negative once remaining
        // exceeds 240.
        applyVisualPose(motion, (wearer.f_19797_ + partialTick) * 0.045F,
                Mth.m_14036_(fracture, 0.0F, 1.0F));
    }

    /**
     * Entry without an entity: runs the same pose with fracture 0, so only the breathing and
     * motion terms act and the cuirass groups get zero offset.
     */
    void applyVisualPose(ParallaxVisualMotion.Sample motion, float time) {
        applyVisualPose(motion, time, 0.0F);
    }

    /**
     * Shared oscillator for all plate groups: 0.5 plus half of m_14031_ at time*0.78 plus phase.
     * Callers pass phases 0, 0.64, 1.05, 2.09 and 4.18, so shoulder, cheek, helmet, forearm and
     * shin groups each sit at a different point of the same cycle.
     */
    private static float plateBreath(float time, float phase) {
        return 0.5F + 0.5F * Mth.m_14031_(time * 0.78F + phase);
    }

    /**
     * Every group lookup is guarded by an m_233562_ check on a name built in layer, so this one
     * method serves models from all three layers and skips groups a layer lacks. Fields are
     * assigned, never added to, so each call sets the pose from time, motion and fracture alone.
     */
    void applyVisualPose(ParallaxVisualMotion.Sample motion, float time, float fracture) {
        if (f_102810_.m_233562_("rift_core")) {
            ModelPart core = f_102810_.m_171324_("rift_core");
            core.m_233569_();
            // Only the rift group gets a vertical bob, at its own rate of 0.43 times time, and its
            // f_104207_ flag is set to true on every call.
            core.f_104201_ = 0.035F * Mth.m_14031_(time * 0.43F);
            core.f_104207_ = true;
        }
        for (int side : new int[]{-1, 1}) {
            if (f_102808_.m_233562_("helmet_fragment_" + side)) {
                ModelPart corner = f_102808_.m_171324_("helmet_fragment_" + side);
                corner.m_233569_();
                float opening = plateBreath(time, 1.05F);
                corner.f_104202_ = 0.12F + 0.38F * opening;
                corner.f_104200_ = side * (0.18F + 0.50F * opening);
            }
            if (f_102808_.m_233562_("mask")) {
                ModelPart mask = f_102808_.m_171324_("mask");
                // Both cheek groups are fetched without a check because helmet builds them
                // whenever it builds mask.
                ModelPart cheek = mask.m_171324_("cheek_fragment_" + side);
                cheek.m_233569_();
                float opening = plateBreath(time, 0.64F);
                // Side flips only the x term, so the two cheeks spread apart by up to 0.38 times
                // the opening while sharing the same -0.44 times opening in f_104202_.
                cheek.f_104200_ = side * (0.38F * opening);
                cheek.f_104202_ = -0.44F * opening;
            }
            if (f_102810_.m_233562_("cuirass_" + side)) {
                ModelPart shell = f_102810_.m_171324_("cuirass_" + side);
                shell.m_233569_();
                // The cuirass depends on fracture alone: at fracture 1 it gets side*0.15 in x and
                // -0.08 in f_104202_, at 0 both are zero.
                shell.f_104202_ = -0.08F * fracture;
                shell.f_104200_ = side * 0.15F * fracture;
            }
            // Side -1 is paired with f_102811_ and side 1 with f_102812_, and the legs likewise
            // with f_102813_ and f_102814_, matching the pairs setVisibleFor and setGlowVisible
            // toggle together.
            ModelPart base = side < 0 ? f_102811_ : f_102812_;
            if (base.m_233562_("armor_shell")) {
                ModelPart arm = base.m_171324_("armor_shell");
                ModelPart shoulder = arm.m_171324_("shoulder_fragment");
                shoulder.m_233569_();
                float opening = plateBreath(time, 0.0F);
                // Example for side 1 with opening 0.5, movement 0 and fracture 0: x = 0.13 + 0.525
                // = 0.655. f_104204_ then takes 0.45 times motion.bodyYaw().
                shoulder.f_104200_ = side * (0.13F + 1.05F * opening + 0.07F * motion.movement()
                        + 0.18F * fracture);
                shoulder.f_104201_ = -0.04F - 0.32F * opening;
                shoulder.f_104202_ = -0.06F - 0.28F * opening + 0.10F * motion.movement();
                shoulder.f_104204_ = motion.bodyYaw() * 0.45F;
                ModelPart forearm = arm.m_171324_("forearm_fragment");
                forearm.m_233569_();
                opening = plateBreath(time, 2.09F);
                forearm.f_104202_ = -0.08F - 0.52F * opening - 0.08F * motion.movement();
                forearm.f_104200_ = side * (0.07F + 0.70F * opening + 0.10F * fracture);
                // This reads base's own f_104203_, scaled by -0.022 and movement, so it uses
                // whatever value the limb part holds at the moment this runs.
                forearm.f_104203_ = -base.f_104203_ * 0.022F * motion.movement();
            }
            ModelPart leg = side < 0 ? f_102813_ : f_102814_;
            // Shin and rear calf share one opening at phase 4.18; the rear group gets a positive
            // 0.07 + 0.48*opening in f_104202_ while the shin gets a negative one, so the two move
            // apart along that axis.
            if (leg.m_233562_("shin_fragment")) {
                ModelPart fragment = leg.m_171324_("shin_fragment");
                fragment.m_233569_();
                float opening = plateBreath(time, 4.18F);
                fragment.f_104202_ = -0.04F - 0.50F * opening;
                fragment.f_104200_ = side * (0.05F + 0.65F * opening + 0.08F * fracture);
                ModelPart rear = leg.m_171324_("rear_calf_fragment");
                rear.m_233569_();
                rear.f_104202_ = 0.07F + 0.48F * opening;
                rear.f_104200_ = side * (0.07F + 0.45F * opening + 0.08F * fracture);
            }
        }
    }

    /** Shows only the parts covered by the given equipment slot. */
    public void setVisibleFor(EquipmentSlot slot) {
        // Everything is hidden first and only the parts for slot are enabled; any slot outside the
        // four cases leaves the model fully hidden.
        m_8009_(false);
        switch (slot) {
            case HEAD -> f_102808_.f_104207_ = true;
            case CHEST -> {
                f_102810_.f_104207_ = true;
                f_102811_.f_104207_ = true;
                f_102812_.f_104207_ = true;
            }
            case LEGS -> {
                f_102810_.f_104207_ = true;
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
            }
            case FEET -> {
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
            }
            default -> {
            }
        }
        // f_102809_ is forced hidden after the switch, whatever the slot.
        f_102809_.f_104207_ = false;
    }

    /** Shows the glowing details for the equipped pieces. */
    public void setGlowVisible(boolean helmet, boolean chest, boolean leggings) {
        // Same hide-then-enable pattern as setVisibleFor, but driven by three flags so several
        // pieces can show at once; chest drives three fields, and feet have no flag.
        m_8009_(false);
        f_102808_.f_104207_ = helmet;
        f_102810_.f_104207_ = chest;
        f_102811_.f_104207_ = chest;
        f_102812_.f_104207_ = chest;
        f_102813_.f_104207_ = leggings;
        f_102814_.f_104207_ = leggings;
        f_102809_.f_104207_ = false;
    }

}
