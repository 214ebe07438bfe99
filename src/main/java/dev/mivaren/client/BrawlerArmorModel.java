/*
 * Builds the two mesh layers of a humanoid armor set and controls which of their parts render.
 * layer(boolean) creates the standard humanoid part groups, then fills them through the helmet,
 * chest, arm, waist, leg and boot helpers, each of which nests a named group and adds cubes
 * through box or paired, so every cube's texture offset comes from a cell index. The outer layer
 * gets the helmet, the chest with its back keg, the arms and the boots; the inner layer gets the
 * waist with its bottle rack and mug, and the leg shells. At render time setVisibleFor picks parts
 * by equipment slot, and showAvailableBottles then toggles the rack bottles by count, which only
 * has an effect when the belt_bottles group exists, as it does in the inner layer.
 */
package dev.mivaren.client;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.MathCompat;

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

public final class BrawlerArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Both locations share one id and are told apart only by the layer name, so OUTER_LAYER must
     * be paired with createOuterLayer and INNER_LAYER with createInnerLayer.
     */
    public static final ModelLayerLocation OUTER_LAYER = new ModelLayerLocation(MivaRen.id("brawler"), "outer");
    public static final ModelLayerLocation INNER_LAYER = new ModelLayerLocation(MivaRen.id("brawler"), "inner");

    /**
     * root must hold every top-level part name the HumanoidModel constructor expects;
     * layer(boolean) creates all of them in both layers, leaving unused groups such as hat empty.
     */
    public BrawlerArmorModel(ModelPart root) {
        super(root);
    }

    /**
     * The group has no cubes of its own and only sets a pivot, so every cube added under it is
     * placed relative to that point; for example the (5, 2, 0) pivot of left_arm shifts everything
     * arm() builds inside it.
     */
    private static PartDefinition group(PartDefinition parent, String name, float x, float y, float z) {
        return parent.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, z));
    }

    // Texture cells are laid out 8 per row, each 64x32 pixels.
    private static void box(PartDefinition parent, String name, int cell, float x, float y, float z, float w, float h, float d) {
        // The +1 insets the UV origin inside its cell: cell 81 gives u = 81 % 8 * 64 + 1 = 65 and
        // v = 81 / 8 * 32 + 1 = 321, and the highest cell used, 102, gives v = 385, which fits
        // inside the 1024-pixel texture declared in layer. The pose is zero, so the cube's
        // position comes only from x, y, z and its parent group.
        parent.m_171599_(name, CubeListBuilder.m_171558_().m_171514_(cell % 8 * 64 + 1, cell / 8 * 32 + 1)
            .m_171496_(x, y, z, w, h, d, CubeDeformation.f_171458_, 0.5F, 0.5F), PartPose.f_171404_);
    }

    // Mirrors the cube across the X axis (and its texture) for the negative side.
    private static void paired(PartDefinition parent, int side, String name, int cell, float x, float y, float z, float w, float h, float d) {
        // The side is appended to the name (helm_side_1, helm_side_-1) so both copies can live
        // under one parent. For side -1 the X start becomes -x - w, reflecting the span about
        // zero: helm_side, with x 4.1 and w 0.8, covers 4.1 to 4.9 on side 1 and -4.9 to -4.1 on
        // side -1. Callers pass only 1 or -1.
        parent.m_171599_(name + "_" + side, CubeListBuilder.m_171558_().m_171514_(cell % 8 * 64 + 1, cell / 8 * 32 + 1).m_171555_(side < 0)
            .m_171496_(side > 0 ? x : -x - w, y, z, w, h, d, CubeDeformation.f_171458_, 0.5F, 0.5F), PartPose.f_171404_);
    }

    public static LayerDefinition createOuterLayer() {
        return layer(false);
    }

    public static LayerDefinition createInnerLayer() {
        return layer(true);
    }

    /**
     * Both layers declare the same seven top-level groups at the standard humanoid pivots so that
     * either one can back this model; only their contents differ. The 1024 by 1024 size has to
     * cover every cell index used by box, which lays out eight 64-pixel cells per row.
     */
    private static LayerDefinition layer(boolean inner) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition head = group(root, "head", 0.0F, 0.0F, 0.0F);
        group(root, "hat", 0.0F, 0.0F, 0.0F);
        PartDefinition body = group(root, "body", 0.0F, 0.0F, 0.0F);
        PartDefinition leftArm = group(root, "left_arm", 5.0F, 2.0F, 0.0F);
        PartDefinition rightArm = group(root, "right_arm", -5.0F, 2.0F, 0.0F);
        PartDefinition leftLeg = group(root, "left_leg", 1.9F, 12.0F, 0.0F);
        PartDefinition rightLeg = group(root, "right_leg", -1.9F, 12.0F, 0.0F);
        // The inner layer carries what sits at waist and thigh level, while the outer layer
        // carries everything else.
        if (inner) {
            waist(body);
            leg(leftLeg, 1);
            leg(rightLeg, -1);
        } else {
            helmet(head);
            chest(body);
            arm(leftArm, 1);
            arm(rightArm, -1);
            boot(leftLeg, 1);
            boot(rightLeg, -1);
        }
        return LayerDefinition.m_171565_(mesh, 1024, 1024);
    }

    private static void helmet(PartDefinition head) {
        // Coordinates are relative to the head pivot, where a smaller y is higher, so helm_roof
        // and bronze_roof_spine, starting at y -8.75 and -9.0, form the top of the helmet.
        PartDefinition helmet = group(head, "helmet", 0.0F, 0.0F, 0.0F);
        box(helmet, "helm_roof", 0, -4.55F, -8.75F, -4.45F, 9.1F, 0.65F, 9.0F);
        box(helmet, "helm_forehead", 1, -4.65F, -8.1F, -4.9F, 9.3F, 2.0F, 0.8F);
        box(helmet, "helm_brow", 2, -4.9F, -6.1F, -5.1F, 9.8F, 0.65F, 1.0F);
        box(helmet, "helm_back", 3, -4.15F, -8.1F, 4.1F, 8.3F, 6.7F, 0.8F);
        box(helmet, "helm_back_rim", 4, -4.9F, -1.55F, 3.95F, 9.8F, 0.85F, 1.1F);
        box(helmet, "bronze_roof_spine", 5, -0.65F, -9.0F, -4.6F, 1.3F, 0.35F, 9.35F);
        box(helmet, "bronze_forehead_spine", 6, -0.65F, -8.7F, -5.01F, 1.3F, 2.6F, 0.22F);
        box(helmet, "helm_crown", 81, -4.0F, -8.87F, -3.85F, 8.0F, 0.25F, 7.7F);
        box(helmet, "helm_back_band", 82, -4.9F, -5.8F, 4.9F, 9.8F, 1.0F, 0.3F);
        // Each paired call runs once per side, so this loop adds twelve cubes; it ends with
        // helm_side_band spanning x 4.88 to 5.18 and its mirror image.
        for (int side : new int[]{-1, 1}) {
            paired(helmet, side, "helm_side", 7, 4.1F, -8.1F, -4.1F, 0.8F, 6.6F, 8.2F);
            paired(helmet, side, "helm_side_rim", 8, 4.02F, -1.6F, -4.05F, 1.03F, 0.9F, 8.0F);
            paired(helmet, side, "bronze_temple", 9, 4.05F, -5.45F, -4.8F, 0.85F, 3.05F, 0.8F);
            paired(helmet, side, "bronze_jaw_corner", 10, 3.87F, -2.4F, -4.95F, 1.2F, 1.5F, 1.0F);
            paired(helmet, side, "bronze_roof_edge", 11, 3.62F, -8.9F, -3.75F, 0.6F, 0.3F, 7.5F);
            paired(helmet, side, "helm_side_band", 83, 4.88F, -5.8F, -4.1F, 0.3F, 1.0F, 9.0F);
        }
    }

    private static void chest(PartDefinition body) {
        // The cuirass layers grow in depth outward from liner_torso (4.6) to cuirass_barrel
        // (6.35), and emblem_plate starts at z -3.61, just ahead of the barrel's front face at
        // -3.4.
        PartDefinition chest = group(body, "chest", 0.0F, 0.0F, 0.0F);
        box(chest, "liner_torso", 12, -4.15F, 0.35F, -2.3F, 8.3F, 10.15F, 4.6F);
        box(chest, "cuirass_upper", 13, -4.25F, 0.8F, -3.0F, 8.5F, 2.0F, 5.75F);
        box(chest, "cuirass_barrel", 14, -4.5F, 2.8F, -3.4F, 9.0F, 5.8F, 6.35F);
        box(chest, "cuirass_lower", 15, -4.2F, 8.6F, -3.05F, 8.4F, 1.9F, 5.8F);
        box(chest, "emblem_plate", 16, -2.65F, 3.1F, -3.61F, 5.3F, 5.2F, 0.3F);
        box(chest, "hoop_upper_front", 17, -4.3F, 2.1F, -3.19F, 8.6F, 0.7F, 0.25F);
        box(chest, "hoop_lower_front", 18, -4.25F, 9.45F, -3.26F, 8.5F, 0.7F, 0.3F);
        box(chest, "collar_back", 19, -3.0F, -0.3F, 2.2F, 6.0F, 1.0F, 0.7F);
        box(chest, "collar_front", 20, -3.0F, -0.3F, -2.9F, 6.0F, 1.0F, 0.7F);
        for (int side : new int[]{-1, 1}) {
            paired(chest, side, "collar_side", 21, 2.85F, -0.3F, -2.2F, 0.65F, 1.0F, 4.4F);
            paired(chest, side, "hoop_upper_side", 22, 4.23F, 2.1F, -2.95F, 0.3F, 0.7F, 5.85F);
            paired(chest, side, "hoop_lower_side", 23, 4.15F, 9.45F, -2.96F, 0.3F, 0.7F, 5.76F);
            paired(chest, side, "leather_shoulder_strap", 24, 3.15F, 0.15F, -2.5F, 1.0F, 0.55F, 5.4F);
            paired(chest, side, "leather_upper_strap", 25, 3.15F, 0.7F, -3.26F, 1.0F, 2.1F, 0.3F);
            paired(chest, side, "leather_middle_strap", 26, 3.15F, 2.8F, -3.59F, 1.0F, 5.8F, 0.3F);
            paired(chest, side, "leather_lower_strap", 27, 3.15F, 8.6F, -3.25F, 1.0F, 1.85F, 0.25F);
            paired(chest, side, "bronze_strap_buckle", 28, 3.0F, 1.05F, -3.4F, 1.3F, 1.05F, 0.3F);
        }
        // The keg is a separate child of body, not of chest. It is stacked from slices (top, upper
        // shoulder, belly, lower shoulder, bottom) that widen and then narrow between y 1.45 and
        // 9.6, with the hoops, tap and fasteners laid on its rear face around z 8.1 to 8.7.
        PartDefinition backKeg = group(body, "back_keg", 0.0F, 0.0F, 0.0F);
        box(backKeg, "leather_keg_mount", 29, -2.75F, 1.65F, 2.75F, 5.5F, 8.0F, 0.55F);
        box(backKeg, "wood_keg_top", 30, -1.7F, 1.45F, 3.7F, 3.4F, 0.9F, 3.95F);
        box(backKeg, "wood_keg_upper_shoulder", 31, -2.05F, 2.35F, 3.35F, 4.1F, 1.2F, 4.75F);
        box(backKeg, "wood_keg_belly", 32, -2.05F, 3.55F, 2.9F, 4.1F, 3.85F, 6.1F);
        box(backKeg, "wood_keg_lower_shoulder", 88, -2.05F, 7.4F, 3.35F, 4.1F, 1.2F, 4.75F);
        box(backKeg, "wood_keg_bottom", 89, -1.7F, 8.6F, 3.7F, 3.4F, 1.0F, 3.95F);
        box(backKeg, "bronze_keg_hoop_upper_rear", 33, -2.15F, 3.0F, 8.1F, 4.3F, 0.6F, 0.27F);
        box(backKeg, "bronze_keg_hoop_lower_rear", 34, -2.15F, 7.78F, 8.1F, 4.3F, 0.6F, 0.27F);
        box(backKeg, "bronze_keg_hoop_upper_front", 93, -2.15F, 3.0F, 3.08F, 4.3F, 0.6F, 0.27F);
        box(backKeg, "bronze_keg_hoop_lower_front", 94, -2.15F, 7.78F, 3.08F, 4.3F, 0.6F, 0.27F);
        box(backKeg, "bronze_keg_tap", 84, -0.43F, 8.05F, 8.1F, 0.86F, 0.68F, 0.85F);
        box(backKeg, "bronze_keg_tap_end", 85, -0.32F, 8.63F, 8.65F, 0.64F, 0.48F, 0.35F);
        for (int side : new int[]{-1, 1}) {
            paired(backKeg, side, "wood_keg_top_corner", 95, 1.7F, 1.45F, 4.1F, 0.4F, 0.9F, 3.1F);
            paired(backKeg, side, "wood_keg_upper_side", 96, 2.05F, 2.35F, 3.75F, 0.55F, 1.2F, 3.9F);
            paired(backKeg, side, "wood_keg_side_staves", 92, 2.05F, 3.55F, 3.75F, 0.9F, 3.85F, 4.4F);
            paired(backKeg, side, "wood_keg_lower_side", 97, 2.05F, 7.4F, 3.75F, 0.55F, 1.2F, 3.9F);
            paired(backKeg, side, "wood_keg_bottom_corner", 98, 1.7F, 8.6F, 4.1F, 0.4F, 1.0F, 3.1F);
            paired(backKeg, side, "leather_keg_strap", 90, 2.2F, 1.7F, 2.85F, 0.55F, 7.65F, 0.45F);
            paired(backKeg, side, "bronze_keg_hoop_upper_corner", 99, 2.15F, 3.0F, 7.62F, 0.6F, 0.6F, 0.5F);
            paired(backKeg, side, "bronze_keg_hoop_lower_corner", 100, 2.15F, 7.78F, 7.62F, 0.6F, 0.6F, 0.5F);
            paired(backKeg, side, "bronze_keg_hoop_upper_side", 101, 2.6F, 3.0F, 3.7F, 0.28F, 0.6F, 3.95F);
            paired(backKeg, side, "bronze_keg_hoop_lower_side", 102, 2.6F, 7.78F, 3.7F, 0.28F, 0.6F, 3.95F);
            paired(backKeg, side, "keg_mount_upper", 35, 2.65F, 2.55F, 3.1F, 0.45F, 0.7F, 1.5F);
            paired(backKeg, side, "keg_mount_lower", 91, 2.65F, 7.7F, 3.1F, 0.45F, 0.7F, 1.5F);
            paired(backKeg, side, "bronze_keg_fastener_upper", 36, 1.85F, 3.0F, 8.35F, 0.7F, 0.6F, 0.18F);
            paired(backKeg, side, "bronze_keg_fastener_lower", 37, 1.85F, 7.78F, 8.35F, 0.7F, 0.6F, 0.18F);
        }
    }

    /**
     * Every cube here goes through paired, so the coordinates describe the side 1 arm and side -1
     * gets the reflection: liner_sleeve spans x -1.34 to 3.34 on the left arm and -3.34 to 1.34 on
     * the right. The ±5 pivot of each arm group then places the shell beside the body.
     */
    private static void arm(PartDefinition part, int side) {
        PartDefinition arm = group(part, "arm_shell", 0.0F, 0.0F, 0.0F);
        paired(arm, side, "liner_sleeve", 38, -1.34F, -1.8F, -2.32F, 4.68F, 11.8F, 4.64F);
        paired(arm, side, "pauldron_top", 39, -1.55F, -2.05F, -2.7F, 5.4F, 2.8F, 5.4F);
        paired(arm, side, "pauldron_outer", 40, 2.95F, 0.3F, -2.65F, 1.25F, 2.2F, 5.3F);
        paired(arm, side, "pauldron_lame", 41, -0.8F, 1.0F, -2.46F, 4.45F, 2.0F, 4.92F);
        paired(arm, side, "upper_arm_plate", 42, -0.7F, 3.15F, -2.28F, 3.5F, 1.4F, 4.56F);
        paired(arm, side, "bracer", 43, -1.46F, 5.2F, -2.45F, 4.92F, 4.3F, 4.9F);
        paired(arm, side, "bracer_front", 44, -0.85F, 5.55F, -2.76F, 3.7F, 3.65F, 0.4F);
        paired(arm, side, "bronze_bracer_upper", 45, -1.53F, 5.1F, -2.5F, 5.06F, 0.55F, 5.0F);
        paired(arm, side, "bronze_bracer_lower", 46, -1.53F, 9.1F, -2.5F, 5.06F, 0.6F, 5.0F);
    }

    private static void waist(PartDefinition body) {
        // The waist is built only into the inner layer, yet it hangs from body, so it follows the
        // torso rather than the legs.
        PartDefinition waist = group(body, "waist", 0.0F, 0.0F, 0.0F);
        box(waist, "leather_belt", 47, -4.48F, 10.35F, -2.9F, 8.96F, 1.75F, 5.8F);
        box(waist, "bronze_belt_buckle", 48, -0.9F, 10.55F, -3.2F, 1.8F, 1.65F, 0.45F);
        for (int side : new int[]{-1, 1}) {
            paired(waist, side, "leather_belt_tab", 49, 2.45F, 10.5F, -3.05F, 0.65F, 1.75F, 0.3F);
        }
        // The rack holders are 1.7 wide and start at x 1.05, 2.75 and 4.45, and each bottle pivot
        // sits at the centre of its holder: 1.05 + 0.85 = 1.9, then 3.6 and 5.3.
        // showAvailableBottles looks up these children by name, so any renaming here must be
        // matched there.
        PartDefinition bottles = group(body, "belt_bottles", 0.0F, 0.0F, 0.0F);
        box(bottles, "leather_bottle_rack_inner", 50, 1.05F, 10.25F, -2.62F, 1.7F, 2.2F, 0.4F);
        box(bottles, "leather_bottle_rack_middle", 50, 2.75F, 10.25F, -2.62F, 1.7F, 2.2F, 0.4F);
        box(bottles, "leather_bottle_rack_outer", 50, 4.45F, 10.25F, -2.62F, 1.7F, 2.2F, 0.4F);
        bottle(bottles, "green_inner", 1.9F, 8.2F, -3.35F, 51);
        bottle(bottles, "amber_middle", 3.6F, 7.9F, -3.25F, 53);
        bottle(bottles, "green_outer", 5.3F, 8.2F, -3.15F, 51);
        // The (-5, 9.5, -3.5) pivot puts the mug at the hip on the negative-x side. Its cubes are
        // given relative to that point, with 0.34-thick walls around a hollow interior.
        PartDefinition mug = group(body, "mug", -5.0F, 9.5F, -3.5F);
        box(mug, "leather_mug_loop", 59, -0.52F, -0.45F, 0.52F, 1.04F, 1.70F, 0.40F);
        box(mug, "mug_front", 60, -1.30F, 0.40F, -1.20F, 2.60F, 3.60F, 0.34F);
        box(mug, "mug_back", 61, -1.30F, 0.40F, 0.86F, 2.60F, 3.60F, 0.34F);
        box(mug, "mug_left", 62, 0.96F, 0.40F, -0.86F, 0.34F, 3.60F, 1.72F);
        box(mug, "mug_right", 63, -1.30F, 0.40F, -0.86F, 0.34F, 3.60F, 1.72F);
        box(mug, "mug_base", 64, -1.30F, 3.90F, -1.20F, 2.60F, 0.36F, 2.40F);
        box(mug, "mug_handle_top", 65, -2.05F, 1.00F, -0.25F, 0.75F, 0.42F, 0.50F);
        box(mug, "mug_handle_end", 66, -2.35F, 1.00F, -0.25F, 0.34F, 2.30F, 0.50F);
        box(mug, "mug_handle_bottom", 67, -2.05F, 2.95F, -0.25F, 0.75F, 0.42F, 0.50F);
    }

    /**
     * tile picks the glass colour cell and tile + 1 the neck cell, so green uses cells 51 and 52
     * and amber uses 53 and 54; the cork, holster and bronze parts use fixed cells shared by every
     * bottle. Y runs from the cork at -0.8 down to the holster base ending at 4.55, relative to
     * the bottle pivot.
     */
    private static void bottle(PartDefinition rack, String name, float x, float y, float z, int tile) {
        PartDefinition bottle = group(rack, name, x, y, z);
        box(bottle, "glass_body", tile, -1.0F, 1.4F, -0.94F, 2.0F, 3.15F, 1.88F);
        box(bottle, "glass_shoulder", tile, -0.82F, 0.7F, -0.8F, 1.64F, 0.75F, 1.6F);
        box(bottle, "glass_neck", tile + 1, -0.39F, -0.4F, -0.39F, 0.78F, 1.1F, 0.78F);
        box(bottle, "cork", 55, -0.43F, -0.8F, -0.43F, 0.86F, 0.42F, 0.86F);
        box(bottle, "holster", 56, -1.08F, 3.2F, -1.02F, 2.16F, 1.05F, 2.04F);
        box(bottle, "bronze_holster_base", 57, -1.06F, 4.25F, -1.0F, 2.12F, 0.3F, 2.0F);
        box(bottle, "bronze_holster_stud", 58, -0.27F, 3.45F, -1.11F, 0.54F, 0.5F, 0.17F);
    }

    /**
     * Only thigh_side goes through paired, so it lands on the outer face of each leg: x 1.93 to
     * 2.58 on side 1 and -2.58 to -1.93 on side -1. Every other cube is centred on x 0 and comes
     * out the same on both legs.
     */
    private static void leg(PartDefinition part, int side) {
        PartDefinition leg = group(part, "leg_shell", 0.0F, 0.0F, 0.0F);
        box(leg, "liner_leg", 68, -2.1F, 0.0F, -2.1F, 4.2F, 7.7F, 4.2F);
        box(leg, "thigh_front", 69, -1.85F, 0.35F, -2.65F, 3.7F, 3.65F, 0.7F);
        box(leg, "thigh_front_heel", 86, -1.55F, 4.0F, -2.65F, 3.1F, 0.75F, 0.7F);
        box(leg, "thigh_back", 70, -1.87F, 0.5F, 2.02F, 3.74F, 4.3F, 0.6F);
        paired(leg, side, "thigh_side", 71, 1.93F, 0.2F, -2.0F, 0.65F, 4.4F, 4.1F);
        box(leg, "knee_guard", 72, -1.75F, 5.1F, -2.9F, 3.5F, 2.1F, 0.9F);
        box(leg, "leather_knee_strap", 73, -2.18F, 5.55F, -2.1F, 4.36F, 0.75F, 4.3F);
        box(leg, "greave_heel", 74, -1.85F, 7.2F, -2.3F, 3.7F, 0.45F, 4.5F);
    }

    /**
     * The cubes start at y 7.7, where the leg shell's liner ends, and the sole reaches 12.05, so
     * in leg space the boot covers the bottom of the leg. The paired pieces sit off-centre:
     * boot_body spans x -1.78 to 2.48 on side 1 and its reflection on side -1.
     */
    private static void boot(PartDefinition part, int side) {
        PartDefinition boot = group(part, "boot_shell", 0.0F, 0.0F, 0.0F);
        box(boot, "liner_boot", 87, -2.04F, 7.7F, -2.15F, 4.08F, 4.25F, 4.3F);
        paired(boot, side, "boot_body", 75, -1.78F, 7.7F, -2.35F, 4.26F, 4.2F, 4.7F);
        paired(boot, side, "boot_toe", 76, -1.78F, 10.25F, -3.55F, 4.26F, 1.5F, 1.3F);
        paired(boot, side, "boot_sole", 77, -1.82F, 11.65F, -3.6F, 4.38F, 0.4F, 5.98F);
        paired(boot, side, "bronze_boot_upper", 78, -1.82F, 7.85F, -2.42F, 4.38F, 0.6F, 4.84F);
        paired(boot, side, "bronze_boot_lower", 79, -1.82F, 9.85F, -2.42F, 4.38F, 0.55F, 4.84F);
        paired(boot, side, "bronze_toe_cap", 80, -0.5F, 10.2F, -3.62F, 1.7F, 1.25F, 0.3F);
    }

    /**
     * The method first calls m_8009_(false), then sets f_104207_ only on the parts the slot needs;
     * for any other slot the default case leaves the result of that first call. LEGS enables
     * f_102810_ as well, which is the part showAvailableBottles searches for belt_bottles, because
     * the inner layer hangs the waist, bottles and mug from body.
     */
    public void setVisibleFor(EquipmentSlot slot) {
        m_8009_(false);
        switch (slot) {
            case HEAD -> f_102808_.f_104207_ = true;
            case CHEST -> {
                f_102810_.f_104207_ = true;
                f_102812_.f_104207_ = true;
                f_102811_.f_104207_ = true;
            }
            case LEGS -> {
                f_102810_.f_104207_ = true;
                f_102814_.f_104207_ = true;
                f_102813_.f_104207_ = true;
            }
            case FEET -> {
                f_102814_.f_104207_ = true;
                f_102813_.f_104207_ = true;
            }
            default -> {
            }
        }
    }

    // Shows the last `count` bottles (clamped to 0..3), emptying the rack from the inner end.
    public void showAvailableBottles(int count) {
        // This check keeps a model built from the outer layer, which has no belt_bottles group,
        // out of the lookups below.
        if (f_102810_.m_233562_("belt_bottles")) {
            net.minecraft.client.model.geom.ModelPart rack = f_102810_.m_171324_("belt_bottles");
            String[] holders = {"leather_bottle_rack_inner", "leather_bottle_rack_middle", "leather_bottle_rack_outer"};
            String[] names = {"green_inner", "amber_middle", "green_outer"};
            for (int i = 0; i < 3; i++) {
                // Index i is shown when i >= 3 - clamped count. Count 1 shows only the outer
                // bottle (index 2), count 2 shows the middle and outer, 5 clamps to 3 and shows
                // all, and -2 clamps to 0 and hides all. Holder and bottle share the flag, so an
                // empty slot loses its rack piece too.
                boolean enabled = i >= 3 - MathCompat.clamp(count, 0, 3);
                rack.m_171324_(holders[i]).f_104207_ = enabled;
                rack.m_171324_(names[i]).f_104207_ = enabled;
            }
        }
    }
}
