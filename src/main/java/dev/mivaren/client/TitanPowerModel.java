/*
 * Builds a plate-armoured humanoid rig out of box nodes, poses it each frame and draws it. The
 * constructor lays out every box once: head and chest under the torso node, two arms under the
 * torso, two legs under the root, and a separate jet tree of emissive plume boxes. Each frame,
 * pose (third person) or poseFirstPerson (held view) runs m_233569_ on the parts and then layers
 * walking gait, combat motion and grip reach onto them. poseJump and the poseJetThrust methods add
 * on top of that result, so they must run after it. The render methods draw the posed tree, and
 * the plumes and pupils are drawn in their own emissive passes.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.TitanCombat;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TitanPowerModel {
    /**
     * Scales the walk phase before it reaches TitanGait.sample, both in pose and in
     * poseFirstPerson; a walk value of 10 becomes phase 6.
     */
    static final float GAIT_RATE = 0.6F;
    /**
     * Knee pivot distance below the hip in pixels, the same 7.71 used as the knee child's offset.
     * In groundLift, 7.71 + 9.29 = 17 is the hip's height above the floor, since the legs hang
     * from y = -17 under the root.
     */
    private static final float UPPER_LEG = 7.71F;
    /**
     * Ankle offset 6.8 plus the sole's lower face at 1.74 + 0.75 = 2.49, giving the distance from
     * the knee pivot to the bottom of the sole.
     */
    private static final float FOOT_BOTTOM = 9.29F;
    /**
     * Front and back edges of the sole box in z: it starts at -6.0 and spans 10.01, so it ends at
     * 4.01. groundLift and keepBootsAboveFloor test these two edges.
     */
    private static final float TOE_FRONT = -6.0F;
    private static final float HEEL_BACK = 4.01F;
    /**
     * Material indices passed to each box and looked up by surfaceTint; several names share the
     * index 10, so those boxes tint alike.
     */
    private static final int BLACK = 1;
    private static final int EDGE = 10;
    private static final int BRASS = 5;
    private static final int SHELL = 2;
    private static final int YELLOW = 7;
    private static final int JOINT = 9;
    private static final int STEEL = 10;
    private static final int PETROL = 6;
    private static final int PETROL_EDGE = 10;

    /**
     * Main tree, with surfaceTint as its surface callback, so a box's tint depends on both its
     * name and its material. Torso and legs are its children.
     */
    public final TitanPlateMesh.Node root = new TitanPlateMesh.Node().normalSurface(TitanPowerModel::surfaceTint);
    /**
     * Separate tree for the plume boxes with no torso parent, so renderJetFlames applies the torso
     * transform itself before drawing it; render never draws this tree.
     */
    final TitanPlateMesh.Node jetRoot = new TitanPlateMesh.Node().normalSurface();
    /**
     * Torso pivot 36 pixels above the root; the grip and punch code tilt it as if hinged 17 pixels
     * below this point.
     */
    private final TitanPlateMesh.Node torso = root.child("torso", PartPose.m_171419_(0.0F, -36.0F, 0.0F));
    private final TitanPlateMesh.Node head = torso.child("head", PartPose.m_171419_(0.0F, -1.4F, -0.4F));
    /**
     * Per-side node arrays, with index 0 for side -1 and index 1 for side +1, filled by the
     * constructor and its helpers; the pose code reaches parts through these arrays rather than by
     * name.
     */
    private final TitanPlateMesh.Node[] arms = new TitanPlateMesh.Node[2];
    private final TitanPlateMesh.Node[] elbows = new TitanPlateMesh.Node[2];
    private final TitanPlateMesh.Node[] legs = new TitanPlateMesh.Node[2];
    private final TitanPlateMesh.Node[] knees = new TitanPlateMesh.Node[2];
    private final TitanPlateMesh.Node[] feet = new TitanPlateMesh.Node[2];
    private final TitanPlateMesh.Node[] backDrives = new TitanPlateMesh.Node[2];
    private final TitanPlateMesh.Node[] fistLocks = new TitanPlateMesh.Node[2];
    private final TitanPlateMesh.Node[] jetPlumes = new TitanPlateMesh.Node[2];
    private TitanPlateMesh.Node spineRam;
    /**
     * Grip sample for the current frame, stored by the last pose call and read afterwards by
     * applyGripPose, poseJump, poseFirstPerson and solveGrip.
     */
    private TitanGripMotion.Frame gripFrame = TitanGripMotion.NONE;
    /**
     * Weight of the punch or finisher in this frame. pose zeroes it, applyPunchPose and
     * doubleFistFinisher set it, and poseJump reads it later to decide how far the jump may move
     * the arms.
     */
    private float punchWeight;

    /**
     * Helmet and chest attach to the torso node from the field initialisers. The loop then creates
     * each arm and leg with side sign s (-1 for index 0) and flags the -1 side with
     * mirrorGeometry, so one set of coordinates in arm and leg serves both sides.
     */
    public TitanPowerModel() {
        helmet();
        chest();
        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? -1 : 1;
            arms[i] = torso.child("arm_" + s, PartPose.m_171419_(s * 11.2F, 1.5F, 0.0F)).mirrorGeometry(s < 0);
            arm(arms[i], s, i);
            legs[i] = root.child("leg_" + s, PartPose.m_171419_(s * 4.1F, -17.0F, 0.0F)).mirrorGeometry(s < 0);
            leg(legs[i], s, i);
        }
    }

    /**
     * Adds two boxes mirrored across x = 0, with the right copy starting at -x - w. For example, x
     * = 3.79 and w = 0.69 give spans 3.79..4.48 and -4.48..-3.79, named with _l and _r suffixes.
     */
    private static void pair(TitanPlateMesh.Node node, String name, int mat, float x, float y, float z, float w, float h, float d) {
        node.box(name + "_l", mat, x, y, z, w, h, d);
        node.box(name + "_r", mat, -x - w, y, z, w, h, d);
    }

    /**
     * SHELL boxes whose names begin with shoulder_, or equal rear_shoulder, get their own tint
     * before the switch; in arm that covers shoulder_outer_cap, shoulder_front and rear_shoulder.
     * Materials the switch does not list, such as BLACK, JOINT or YELLOW, get 0xFFFFFFFF.
     */
    private static int surfaceTint(String name, int material) {
        if (material == SHELL && (name.startsWith("shoulder_") || name.equals("rear_shoulder"))) {
            return 0xFF929FA9;
        }
        return switch (material) {
            case SHELL -> 0xFFAEB8C0;
            case BRASS -> 0xFFE1DED6;
            case PETROL -> 0xFFD0D4D8;
            case STEEL -> 0xFFC0CBD2;
            default -> 0xFFFFFFFF;
        };
    }

    private void helmet() {
        head.box("sealed_skull", JOINT, -4.80F, -9.90F, -4.70F, 9.60F, 10.10F, 9.50F);
        head.box("crown", PETROL, -5.00F, -10.40F, -4.90F, 10.00F, 1.30F, 9.90F);
        head.box("crown_keel", STEEL, -2.40F, -10.60F, -4.94F, 4.80F, 0.45F, 9.71F);
        head.box("forehead", SHELL, -4.90F, -10.02F, -5.31F, 9.80F, 2.02F, 1.16F);
        pair(head, "forehead_lock_bed", JOINT, 3.79F, -9.67F, -5.40F, 0.69F, 0.83F, 0.38F);
        pair(head, "forehead_lock", STEEL, 3.94F, -9.52F, -5.47F, 0.39F, 0.53F, 0.33F);
        head.box("eye_foundation", BLACK, -4.47F, -7.90F, -5.19F, 8.94F, 2.22F, 0.69F);
        // Both eyes share one offset. The eye boxes sit at positive x, and the -1 eye is flagged
        // with mirrorGeometry, so the same coordinates build the left and right eye.
        for (int s : new int[]{-1, 1}) {
            TitanPlateMesh.Node eye = head.child("eye_" + s, PartPose.m_171419_(0.0F, -6.75F, -5.15F)).mirrorGeometry(s < 0);
            eye.box("black_socket", BLACK, 0.85F, -0.75F, -0.25F, 3.25F, 1.50F, 0.45F);
            eye.emissiveBox("pupil", YELLOW, 1.995F, -0.25F, -0.38F, 0.50F, 0.50F, 0.18F);
            eye.box("brow", STEEL, 0.40F, -1.25F, -0.65F, 4.35F, 0.60F, 0.91F);
            eye.box("orbital_return", PETROL, 4.06F, -0.80F, -0.30F, 0.64F, 1.79F, 0.79F);
            eye.box("orbital_lower_ledge", STEEL, 0.75F, 0.64F, -0.50F, 3.45F, 0.25F, 0.74F);
        }
        head.box("bridge", PETROL, -0.43F, -8.10F, -5.62F, 0.86F, 2.32F, 0.80F);
        head.box("solid_jaw", PETROL, -3.83F, -5.87F, -5.24F, 7.66F, 5.22F, 1.24F);
        head.box("chin_impact_plate", SHELL, -2.16F, -5.78F, -5.95F, 4.32F, 4.73F, 1.48F);
        head.box("chin_lower_return", PETROL, -2.10F, -1.31F, -5.81F, 4.20F, 0.76F, 1.21F);
        pair(head, "jaw_side_mount", PETROL, 3.21F, -5.86F, -5.13F, 1.58F, 5.41F, 1.35F);
        pair(head, "cheek_upper_anchor", STEEL, 3.10F, -5.81F, -5.80F, 1.47F, 0.70F, 1.35F);
        pair(head, "cheek_vertical_buttress", STEEL, 4.10F, -5.30F, -5.57F, 0.56F, 3.61F, 1.24F);
        pair(head, "cheek_lower_return", STEEL, 3.10F, -1.97F, -5.78F, 1.47F, 1.01F, 1.37F);
        pair(head, "jaw_clamp_key_recess", JOINT, 4.45F, -5.02F, -5.16F, 0.48F, 2.72F, 1.21F);
        pair(head, "jaw_clamp_key", BRASS, 4.59F, -4.68F, -5.29F, 0.28F, 2.05F, 1.30F);
        head.box("jaw_impact_edge", PETROL, -4.12F, -1.18F, -5.25F, 8.24F, 0.82F, 1.34F);
        head.box("jaw_lower_gasket", JOINT, -3.86F, -0.61F, -4.99F, 7.72F, 0.89F, 1.11F);
        pair(head, "temple_shell", PETROL, 4.55F, -8.52F, -3.99F, 0.51F, 7.72F, 8.00F);
        for (int s : new int[]{-1, 1}) {
            // Each flank node sits at x = s·4.8, the temple edge, with a pose angle of minus s
            // times a quarter turn, so the gill boxes below, written once, land on each side of
            // the mask.
            TitanPlateMesh.Node vent = head.child("mask_flank_" + s, PartPose.m_171423_(
                    s * 4.8F, 0.0F, 0.0F, 0.0F, -s * 1.5707964F, 0.0F)).mirrorGeometry(s < 0);
            vent.box("gill_recess", BLACK, -1.20F, -7.57F, -0.53F, 3.55F, 2.59F, 0.56F);
            vent.box("gill_upper_frame", STEEL, -1.25F, -7.60F, -0.72F, 3.65F, 0.35F, 0.55F);
            vent.box("gill_lower_frame", STEEL, -1.25F, -5.30F, -0.72F, 3.65F, 0.35F, 0.55F);
            vent.box("gill_front_frame", STEEL, -1.25F, -7.25F, -0.72F, 0.35F, 1.95F, 0.55F);
            vent.box("gill_rear_frame", STEEL, 2.05F, -7.25F, -0.72F, 0.35F, 1.95F, 0.55F);
            // Four fins 0.44 apart starting at y = -7.06; the last one starts at -5.74 and ends at
            // -5.49, above the lower frame at -5.30.
            for (int j = 0; j < 4; j++) {
                vent.box("gill_fin_" + j, STEEL, -0.94F, -7.06F + j * 0.44F, -0.69F, 3.03F, 0.25F, 0.12F);
            }
        }
        head.box("occipital_shell", SHELL, -4.56F, -9.40F, 4.18F, 9.12F, 2.28F, 1.03F);
        head.box("occipital_channel", JOINT, -1.42F, -7.31F, 4.34F, 2.84F, 5.72F, 0.77F);
        pair(head, "occipital_side_shell", PETROL, 1.33F, -7.29F, 4.17F, 3.21F, 6.32F, 1.01F);
        head.box("nape_spine", STEEL, -1.01F, -7.05F, 4.48F, 2.02F, 4.41F, 0.89F);
        pair(head, "nape_guard", STEEL, 3.62F, -3.93F, 4.25F, 0.80F, 3.08F, 1.09F);
    }

    private void chest() {
        torso.box("neck_gasket", JOINT, -4.15F, -2.65F, -3.60F, 8.30F, 3.10F, 7.40F);
        torso.box("rib_cage", JOINT, -8.90F, -0.15F, -4.20F, 17.80F, 8.40F, 8.90F);
        torso.box("thorax_backbone", PETROL, -8.00F, -0.60F, -3.66F, 16.00F, 9.90F, 8.96F);
        torso.box("lower_rib_frame", PETROL, -7.20F, 7.90F, -3.70F, 14.40F, 5.20F, 8.00F);
        pair(torso, "trapezius_mount", PETROL, 4.70F, -2.30F, -2.84F, 5.00F, 3.60F, 7.70F);
        torso.box("massive_pectoral_shell", SHELL, -9.10F, 0.20F, -6.00F, 18.20F, 6.08F, 2.08F);
        torso.box("lower_pectoral_step", SHELL, -7.90F, 6.04F, -5.86F, 15.80F, 1.62F, 1.86F);
        pair(torso, "clavicle_ledge", STEEL, 0.26F, -0.04F, -6.05F, 8.48F, 0.47F, 1.20F);
        torso.box("sternum_dark_insert", JOINT, -0.22F, 0.38F, -6.08F, 0.44F, 3.31F, 0.23F);
        torso.box("rib_clamp", PETROL, -7.61F, 7.40F, -5.72F, 15.22F, 1.20F, 1.75F);
        pair(torso, "rib_clamp_mount", JOINT, 6.20F, 6.62F, -5.98F, 1.22F, 2.20F, 0.78F);
        pair(torso, "rib_clamp_key", BRASS, 6.51F, 6.97F, -6.06F, 0.53F, 1.23F, 0.46F);
        pair(torso, "latissimus_shell", PETROL, 5.80F, 8.10F, -3.90F, 1.20F, 4.71F, 8.28F);
        for (int i = 0; i < 2; i++) {
            pair(torso, "rib_side_binding_" + i, JOINT, 6.85F, 9.06F + i * 1.70F, -3.32F, 0.40F, 0.41F, 6.85F);
        }
        torso.box("waist_gasket", JOINT, -5.85F, 11.78F, -3.83F, 11.70F, 7.70F, 7.70F);
        torso.box("abdominal_upper", STEEL, -6.20F, 8.31F, -5.08F, 12.40F, 2.88F, 1.85F);
        torso.box("abdominal_middle", SHELL, -5.90F, 11.08F, -4.96F, 11.80F, 3.27F, 1.76F);
        torso.box("abdominal_lower", STEEL, -5.30F, 14.23F, -4.84F, 10.60F, 2.28F, 1.70F);
        torso.box("pelvis_frame", PETROL, -6.65F, 17.33F, -4.43F, 13.30F, 3.10F, 8.93F);
        torso.box("waist_lock", PETROL, -2.21F, 17.00F, -4.93F, 4.42F, 1.73F, 0.87F);
        torso.box("waist_lock_key", BRASS, -0.58F, 17.27F, -5.05F, 1.16F, 1.04F, 0.30F);
        torso.box("pelvis_centre", PETROL, -1.35F, 19.48F, -4.63F, 2.70F, 2.04F, 1.15F);
        pair(torso, "hip_skirt", PETROL, 2.40F, 19.45F, -4.52F, 3.22F, 1.61F, 1.25F);

        torso.box("rear_yoke_crossmember", PETROL, -10.17F, -1.17F, 4.18F, 20.34F, 2.77F, 3.80F);
        pair(torso, "rear_yoke_tower", SHELL, 6.51F, -3.27F, 5.02F, 3.52F, 12.13F, 3.14F);
        pair(torso, "tower_cap", STEEL, 6.34F, -3.51F, 4.93F, 3.84F, 0.85F, 3.46F);
        pair(torso, "tower_outer_rail", STEEL, 9.46F, -2.19F, 5.28F, 0.63F, 9.97F, 3.05F);
        pair(torso, "tower_lock", BRASS, 7.50F, -1.19F, 7.97F, 0.85F, 2.44F, 0.43F);
        pair(torso, "tower_channel", JOINT, 7.14F, 2.02F, 8.04F, 1.89F, 5.59F, 0.28F);
        pair(torso, "tower_slide", STEEL, 7.83F, 2.50F, 8.19F, 0.51F, 4.56F, 0.32F);
        pair(torso, "tower_lower_shoe", STEEL, 6.82F, 7.41F, 7.93F, 2.75F, 1.10F, 0.65F);
        pair(torso, "rear_scapular_plate", PETROL, 2.21F, 0.61F, 5.09F, 4.48F, 3.39F, 1.80F);
        pair(torso, "rear_scapular_lower", PETROL, 2.93F, 3.73F, 5.12F, 3.64F, 3.04F, 1.72F);
        pair(torso, "rear_inner_load_rail", STEEL, 1.63F, 0.38F, 6.18F, 0.55F, 8.46F, 0.78F);
        pair(torso, "yoke_shoulder_link", STEEL, 5.77F, -0.18F, 6.10F, 2.07F, 1.10F, 1.17F);
        torso.box("spinal_channel", JOINT, -1.52F, 0.05F, 6.12F, 3.04F, 16.23F, 0.52F);
        torso.box("spinal_column", STEEL, -0.66F, 0.09F, 6.37F, 1.32F, 13.10F, 0.80F);
        // Four locks spaced 2.73 apart from y = 1.29; the last starts at 9.48, inside the column,
        // which ends at 13.19.
        for (int i = 0; i < 4; i++) torso.box("spinal_lock_" + i, SHELL, -1.30F, 1.29F + i * 2.73F, 6.72F, 2.60F, 1.11F, 0.58F);
        pair(torso, "lower_back_shell", PETROL, 1.52F, 11.68F, 3.30F, 4.43F, 5.23F, 1.61F);
        torso.box("lower_back_channel", JOINT, -1.47F, 11.41F, 3.69F, 2.94F, 5.52F, 1.32F);
        pair(torso, "lumbar_lock", STEEL, 3.79F, 12.20F, 4.53F, 1.15F, 3.93F, 0.68F);

        // For each side this builds a back drive under the torso, which the combat and jet code
        // slide around, and a plume under jetRoot. The plume uses torso-space coordinates because
        // renderJetFlames draws it under the torso transform.
        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? -1 : 1;
            backDrives[i] = torso.child("combat_back_drive_" + s, PartPose.m_171419_(s * 4.25F, 3.02F, 6.23F)).mirrorGeometry(s < 0);
            backDrives[i].box("drive_housing", PETROL, -1.36F, -2.09F, -0.39F, 2.72F, 4.31F, 1.08F);
            backDrives[i].box("drive_piston", STEEL, -0.72F, -1.53F, 0.48F, 1.44F, 3.19F, 0.71F);
            backDrives[i].box("drive_lock", BRASS, -0.42F, -0.43F, 1.05F, 0.84F, 0.91F, 0.39F);

            jetPlumes[i] = jetRoot.child("jet_plume_" + s, PartPose.m_171419_(s * 8.2F, 8.42F, 8.27F));
            jetPlumes[i].emissiveBox("ignition", YELLOW, -0.54F, 0.0F, -0.54F, 1.08F, 1.35F, 1.08F);
            jetPlumes[i].emissiveBox("core", YELLOW, -0.36F, 1.13F, -0.36F, 0.72F, 3.18F, 0.72F);
            jetPlumes[i].emissiveBox("tip", YELLOW, -0.20F, 4.02F, -0.20F, 0.40F, 2.05F, 0.40F);
            // The plume flag is set false here and again in pose; only applyJetThrust sets it
            // true.
            jetPlumes[i].model.f_104207_ = false;
        }
        // A single centre ram on the back, shifted by driveMechanism, applyJetThrust and
        // doubleFistFinisher.
        spineRam = torso.child("combat_spine_ram", PartPose.m_171419_(0.0F, 6.31F, 6.49F));
        spineRam.box("ram_sleeve", JOINT, -1.16F, -2.30F, -0.34F, 2.32F, 4.91F, 0.83F);
        spineRam.box("ram_head", STEEL, -1.36F, -1.11F, 0.34F, 2.72F, 2.41F, 0.62F);
    }

    private void arm(TitanPlateMesh.Node arm, int s, int i) {
        arm.box("deltoid_core", JOINT, -3.40F, -2.79F, -3.68F, 7.92F, 7.90F, 7.62F);
        arm.box("shoulder_top", PETROL, -3.37F, -3.35F, -4.11F, 8.22F, 3.47F, 8.77F);
        arm.box("shoulder_top_inner_step", STEEL, -1.58F, -3.56F, -3.70F, 5.90F, 0.75F, 8.14F);
        arm.box("shoulder_outer_cap", SHELL, 3.60F, -2.78F, -4.16F, 1.46F, 4.65F, 8.78F);
        arm.box("shoulder_front", SHELL, -1.48F, -1.22F, -4.28F, 6.41F, 3.60F, 1.56F);
        arm.box("shoulder_front_lip", PETROL, -1.40F, 2.21F, -4.08F, 6.04F, 0.80F, 1.15F);
        arm.box("outer_shoulder_bearing", JOINT, 4.88F, -1.42F, -2.15F, 0.55F, 3.01F, 4.67F);
        arm.box("outer_shoulder_plate", STEEL, 5.28F, -0.99F, -1.69F, 0.30F, 2.14F, 3.75F);
        arm.box("rear_shoulder", SHELL, -3.10F, -0.80F, 3.81F, 7.98F, 3.80F, 1.11F);
        arm.box("biceps_liner", JOINT, -2.94F, 3.27F, -2.81F, 6.27F, 6.18F, 6.11F);
        arm.box("biceps_shell", PETROL, -3.08F, 3.41F, -3.42F, 6.62F, 4.76F, 2.03F);
        arm.box("triceps_shell", PETROL, -2.73F, 3.60F, 2.63F, 5.92F, 4.70F, 1.01F);

        // Elbow pivot 8.68 pixels down the arm; 8.68 / 16 = 0.5425 is the upper bone length used
        // by both grip solvers.
        elbows[i] = arm.child("elbow", PartPose.m_171419_(0.0F, 8.68F, 0.0F)).mirrorGeometry(s < 0);
        TitanPlateMesh.Node elbow = elbows[i];
        elbow.box("elbow_gasket", JOINT, -2.75F, -0.46F, -2.89F, 5.80F, 2.75F, 5.93F);
        elbow.box("elbow_guard", STEEL, -2.67F, -0.24F, 2.80F, 5.78F, 2.28F, 0.90F);
        elbow.box("gauntlet_core", PETROL, -3.55F, 1.79F, -3.88F, 7.82F, 7.33F, 8.03F);
        elbow.box("gauntlet_upper_shell", SHELL, -3.59F, 1.93F, -4.71F, 7.92F, 4.01F, 1.48F);
        elbow.box("gauntlet_lower_shell", SHELL, -3.32F, 5.42F, -4.38F, 7.30F, 3.56F, 1.39F);
        elbow.box("gauntlet_upper_ledge", STEEL, -3.68F, 1.74F, -4.60F, 8.08F, 0.48F, 1.21F);
        elbow.box("gauntlet_dorsal_upper", STEEL, -2.82F, 2.28F, 4.02F, 5.92F, 2.48F, 0.52F);
        elbow.box("gauntlet_dorsal_lower", STEEL, -2.48F, 5.12F, 4.03F, 5.24F, 2.78F, 0.53F);
        elbow.box("gauntlet_dorsal_channel", JOINT, -0.72F, 2.59F, 4.45F, 1.72F, 4.96F, 0.30F);
        elbow.box("gauntlet_dorsal_lock", BRASS, -0.43F, 3.11F, 4.69F, 1.14F, 1.16F, 0.24F);
        elbow.box("outer_forearm_rail", STEEL, 3.83F, 2.34F, -2.83F, 0.93F, 6.13F, 6.10F);
        elbow.box("outer_forearm_lock_bed", JOINT, 4.48F, 3.67F, -1.42F, 0.40F, 3.02F, 2.86F);
        elbow.box("outer_forearm_lock", BRASS, 4.70F, 4.25F, -0.67F, 0.32F, 1.79F, 1.34F);
        elbow.box("wrist", JOINT, -3.18F, 8.79F, -3.37F, 6.99F, 1.32F, 7.02F);
        elbow.box("fist", PETROL, -3.59F, 9.69F, -3.86F, 7.89F, 3.92F, 7.99F);
        elbow.box("fist_dorsal_plate", STEEL, -2.69F, 10.08F, 4.02F, 6.10F, 2.76F, 0.55F);
        elbow.box("fist_dorsal_rebate", JOINT, -1.62F, 10.66F, 4.48F, 3.94F, 0.38F, 0.24F);
        elbow.box("knuckle_bed", JOINT, -3.51F, 10.17F, -4.03F, 7.73F, 2.75F, 0.73F);

        // The knuckles get their own child of the elbow, so driveMechanism and the recoil terms
        // can slide them in z without moving the rest of the fist. There are four knuckles 1.84
        // apart from x = -3.28, and the last spans 2.24..3.71.
        fistLocks[i] = elbow.child("strike_knuckles", PartPose.f_171404_).mirrorGeometry(s < 0);
        for (int k = 0; k < 4; k++) {
            fistLocks[i].box("knuckle_" + k, STEEL, -3.28F + k * 1.84F, 10.48F, -4.54F, 1.47F, 2.11F, 0.92F);
        }
        elbow.box("thumb", SHELL, -4.08F, 9.79F, -2.16F, 1.26F, 2.95F, 3.09F);
    }

    private void leg(TitanPlateMesh.Node leg, int s, int i) {
        leg.box("thigh_core", JOINT, -3.43F, -0.29F, -3.22F, 7.22F, 8.45F, 6.90F);
        leg.box("quadriceps_upper", SHELL, -3.31F, 0.06F, -4.09F, 7.01F, 4.57F, 2.26F);
        leg.box("quadriceps_lower", SHELL, -3.02F, 4.27F, -4.00F, 6.38F, 2.82F, 1.69F);
        leg.box("outer_thigh_buttress", SHELL, 2.82F, 0.19F, -3.62F, 1.35F, 4.69F, 7.34F);
        leg.box("thigh_outer_ridge", PETROL, 3.17F, 0.71F, -4.21F, 0.72F, 3.23F, 0.66F);
        leg.box("outer_thigh_plate", PETROL, 3.63F, 0.81F, -3.00F, 1.02F, 5.45F, 6.46F);
        leg.box("hamstring", SHELL, -2.89F, 0.59F, 2.75F, 6.31F, 6.37F, 1.29F);

        // Knee pivot at UPPER_LEG. pose writes the gait knee angle to this node, and groundLift
        // assumes the same length.
        knees[i] = leg.child("knee", PartPose.m_171419_(0.0F, UPPER_LEG, 0.0F)).mirrorGeometry(s < 0);
        TitanPlateMesh.Node knee = knees[i];
        knee.box("knee_hinge", JOINT, -2.97F, -0.55F, -3.18F, 6.39F, 3.65F, 6.85F);
        knee.box("kneecap", SHELL, -3.00F, -0.35F, -4.44F, 6.51F, 3.20F, 1.71F);
        knee.box("knee_lower_rebate", PETROL, -1.98F, 1.72F, -4.49F, 4.43F, 0.37F, 0.29F);
        knee.box("knee_brow", PETROL, -3.16F, -0.66F, -4.60F, 6.87F, 0.85F, 1.16F);
        knee.box("outer_knee_guard", PETROL, 2.92F, -0.28F, -3.53F, 1.12F, 3.05F, 7.05F);
        knee.box("outer_knee_edge", PETROL, 3.72F, 0.18F, -3.73F, 0.48F, 2.18F, 7.43F);
        knee.box("shin_core", SHELL, -3.43F, 2.58F, -3.48F, 7.43F, 2.42F, 7.16F);
        knee.box("shin_lower_core", SHELL, -3.08F, 4.78F, -3.35F, 6.73F, 2.64F, 6.91F);
        knee.box("shin_front_plate", SHELL, -3.05F, 2.91F, -4.22F, 6.65F, 4.04F, 1.60F);
        knee.box("shin_central_rib", PETROL, -0.16F, 3.13F, -4.40F, 0.71F, 3.58F, 0.49F);
        knee.box("calf_cover", STEEL, -2.94F, 3.05F, 3.13F, 6.44F, 2.09F, 0.83F);
        knee.box("calf_lower_cover", SHELL, -2.66F, 4.96F, 3.11F, 5.88F, 2.03F, 0.76F);

        // Ankle 6.8 below the knee; with the sole bottom at 2.49 below the ankle, this adds up to
        // FOOT_BOTTOM.
        feet[i] = knee.child("ankle", PartPose.m_171419_(0.0F, 6.8F, 0.0F)).mirrorGeometry(s < 0);
        TitanPlateMesh.Node foot = feet[i];
        foot.box("heel", SHELL, -3.44F, 0.03F, -3.08F, 7.43F, 2.30F, 6.88F);
        foot.box("foot", SHELL, -3.47F, 0.51F, -5.86F, 7.50F, 1.96F, 9.74F);
        foot.box("sole", JOINT, -3.54F, 1.74F, -6.00F, 7.64F, 0.75F, 10.01F);
        foot.box("toe_armour", STEEL, -3.40F, 0.64F, -6.14F, 7.36F, 1.14F, 1.87F);
        foot.box("instep", STEEL, -2.98F, 0.0F, -4.86F, 6.50F, 0.79F, 2.18F);
        foot.box("heel_band", STEEL, -3.23F, 0.34F, 3.49F, 7.03F, 1.35F, 0.63F);
    }

    /**
     * Third-person entry points, where each shorter overload fills defaults and forwards. This one
     * passes IDLE, zero progress and not holding. The next passes full forward and zero lateral
     * input, and the one after samples the grip from action, progress and holding.
     */
    public void pose(float walk, float speed, float yaw, float pitch, boolean crouch,
            float age) {
        pose(walk, speed, yaw, pitch, crouch, age, TitanCombat.Action.IDLE, 0.0F, false);
    }

    public void pose(float walk, float speed, float yaw, float pitch, boolean crouch,
            float age, TitanCombat.Action action, float actionProgress, boolean holding) {
        pose(walk, speed, yaw, pitch, crouch, age, action, actionProgress, holding, 1.0F, 0.0F);
    }

    public void pose(float walk, float speed, float yaw, float pitch, boolean crouch,
            float age, TitanCombat.Action action, float actionProgress, boolean holding,
            float forward, float lateral) {
        pose(walk, speed, yaw, pitch, crouch, age, action, actionProgress, holding, forward, lateral,
                TitanGripMotion.sample(action, actionProgress, holding));
    }

    /**
     * Full third-person solve. It stores the grip, zeroes punchWeight and runs m_233569_ on every
     * part of both trees. It then writes gait values, combat motion and grip, in that order; later
     * stages blend from or add to earlier writes, so changing the order changes the result.
     */
    void pose(float walk, float speed, float yaw, float pitch, boolean crouch,
            float age, TitanCombat.Action action, float actionProgress, boolean holding,
            float forward, float lateral, TitanGripMotion.Frame grip) {
        gripFrame = grip;
        punchWeight = 0.0F;
        // The += writes below build on whatever state the parts are in, so every call must start
        // from this same step, or offsets would pile up from frame to frame.
        root.model.m_171331_().forEach(part -> part.m_233569_());
        jetRoot.model.m_171331_().forEach(part -> part.m_233569_());
        // Plumes are switched off each frame; they come back only if applyJetThrust runs with
        // thrust above 0.01.
        for (TitanPlateMesh.Node plume : jetPlumes) plume.model.f_104207_ = false;
        // Gait is sampled once and shared by torso, head and both legs, so they all move on one
        // phase.
        TitanGait.Pose gait = TitanGait.sample(
                walk * GAIT_RATE, speed, crouch, forward, lateral);
        float movement = gait.movement();

        torso.model.f_104200_ += gait.pelvisX() + gait.chestX();
        torso.model.f_104201_ += gait.drop() + gait.chestDrop();
        torso.model.f_104203_ = gait.pitch();
        torso.model.f_104204_ = gait.yaw();
        torso.model.f_104205_ = gait.roll();
        // Head yaw is held to ±65 and converted with 0.017453292, so an input of 90 becomes about
        // 1.134 rad. It then loses 0.72 of the torso's gait yaw, so the head mostly keeps facing
        // while the body sways. Pitch is held to ±32 and cancels the whole torso pitch; roll
        // cancels 0.78 of the torso roll.
        head.model.f_104204_ = Mth.m_14036_(yaw, -65.0F, 65.0F) * 0.017453292F
                - torso.model.f_104204_ * 0.72F;
        head.model.f_104203_ = Mth.m_14036_(pitch, -32.0F, 32.0F) * 0.017453292F
                - torso.model.f_104203_;
        head.model.f_104205_ = -torso.model.f_104205_ * 0.78F;

        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? -1 : 1;
            TitanGait.Leg leg = gait.leg(i);
            // Legs take only the pelvis shift and drop, not the chest terms the torso also
            // receives.
            legs[i].model.f_104200_ += gait.pelvisX();
            legs[i].model.f_104201_ += gait.drop();
            legs[i].model.f_104203_ = leg.hip();
            legs[i].model.f_104205_ = leg.roll();
            knees[i].model.f_104203_ = leg.knee();
            feet[i].model.f_104203_ = leg.ankleX();
            feet[i].model.f_104204_ = leg.ankleY();
            feet[i].model.f_104205_ = leg.ankleZ();
            // Swing is scaled by forward, so pure sideways input (forward 0) leaves the arms
            // unswung. The roll, signed -s, spreads each arm outward: 0.06 at rest and 0.078 at
            // full movement.
            arms[i].model.f_104203_ = TitanGait.armSwing(leg, movement) * forward;
            arms[i].model.f_104205_ = -s * (0.06F + 0.018F * movement);
            elbows[i].model.f_104203_ = TitanGait.elbow(leg, movement);
        }
        // Progress is held to 0..1 here, before any combat curve reads it.
        applyCombatPose(action, Mth.m_14036_(actionProgress, 0.0F, 1.0F), holding);
        applyGripPose();
        // Combat braces add knee bend that can push soles below the floor, so the floor check runs
        // only while an action is active; idle gait values stay as sampled.
        if (action != TitanCombat.Action.IDLE) keepBootsAboveFloor();
    }

    /**
     * Eases speed, held to 0..1, with smooth: 0.5 stays 0.5 and 0.25 becomes 0.15625.
     */
    static float poweredMovement(float speed) {
        return smooth(Mth.m_14036_(speed, 0.0F, 1.0F));
    }

    /**
     * Adds jump offsets on top of the current pose, so it must run after pose in the same frame;
     * it reads punchWeight and gripFrame set there. Each phase value weights its own term, and
     * ascent is damped while takeoff is high: a takeoff of 1 keeps 58% of it.
     */
    public void poseJump(TitanJumpAnimation.Pose jump, float horizontalSpeed,
            TitanCombat.Action action, boolean holding) {
        float takeoff = jump.takeoff();
        float ascent = jump.ascent() * (1.0F - 0.42F * takeoff);
        float apex = jump.apex();
        float descent = jump.descent();
        float landing = jump.landing();
        // A horizontal speed of 0.19 or more counts as full travel. A speed of 0.095 gives
        // smooth(0.5) = 0.5, which adds 0.0325 per unit of ascent to the chest lead.
        float travel = smooth(Mth.m_14036_(horizontalSpeed / 0.19F, 0.0F, 1.0F));
        float chestLead = 0.13F * takeoff + (0.065F + 0.065F * travel) * ascent
                - 0.035F * apex + 0.11F * descent;
        torso.model.f_104201_ += 1.35F * takeoff + 0.18F * apex + 1.72F * landing;
        torso.model.f_104203_ += chestLead + 0.17F * landing;
        // The head takes back 52% of the added chest pitch, so the view tilts less than the body.
        head.model.f_104203_ -= 0.52F * (chestLead + 0.17F * landing);
        for (int i = 0; i < 2; i++) {
            int side = i == 0 ? -1 : 1;
            float hip = -0.19F * takeoff - 0.12F * ascent - 0.21F * apex
                    - 0.065F * descent - 0.17F * landing;
            float knee = 0.46F * takeoff + 0.25F * ascent + 0.48F * apex
                    + 0.15F * descent + 0.53F * landing;
            legs[i].model.f_104203_ += hip;
            knees[i].model.f_104203_ += knee;
            legs[i].model.f_104205_ -= side
                    * (0.025F * takeoff + 0.035F * ascent + 0.075F * apex
                    + 0.105F * descent + 0.075F * landing);
            // Landing bends hip and knee. groundLift is called with zero swing lift, so only the
            // depth of the lowest boot edge past 17 pixels is taken off the leg's y.
            if (landing > 0.001F) legs[i].model.f_104201_ -= groundLift(
                    hip, knee, 0.0F, landing);
        }

        // The arms follow the jump fully only when idle and empty-handed, and at 18% otherwise.
        // During a punch or finisher the factor becomes 1 - 0.82·punchWeight, so a full-weight
        // punch also reaches 0.18 and a fading one hands control back.
        float freeArms = action == TitanCombat.Action.IDLE && !holding ? 1.0F : 0.18F;
        if (TitanPunchMotion.applies(action) || action == TitanCombat.Action.PUNCH_FINISHER) {
            freeArms = 1.0F - 0.82F * punchWeight;
        }
        float armPitch = (0.21F * takeoff + 0.10F * ascent - 0.11F * apex
                - 0.22F * descent - 0.15F * landing) * freeArms;
        float armSpread = (0.035F * takeoff + 0.045F * ascent + 0.09F * apex
                + 0.13F * descent + 0.075F * landing) * freeArms;
        for (int i = 0; i < 2; i++) {
            int side = i == 0 ? -1 : 1;
            arms[i].model.f_104203_ += armPitch;
            arms[i].model.f_104205_ -= side * armSpread;
            elbows[i].model.f_104203_ -= freeArms
                    * (0.07F * takeoff + 0.10F * apex + 0.14F * descent + 0.10F * landing);
        }
        // Only landing bends the legs far enough to need the floor check.
        if (landing > 0.001F) keepBootsAboveFloor();
        // The jump terms moved the torso and arms after applyGripPose solved the reach, so a fully
        // weighted grip is solved again to keep the hand on its target.
        if (gripFrame.weight() >= 0.999F) solveGrip(false);
    }

    // Raises each leg so that no sole corner ends up below the floor plane.
    private void keepBootsAboveFloor() {
        // Each leg's chain (leg, knee, foot) goes onto a fresh stack, so the corners come out in
        // the root's frame, where y = 0 is the floor and larger y is lower. The four sole corners
        // at x ±4.1 and at the toe and heel edges are taken at 0.155625 = 2.49 / 16, the sole's
        // lower face, and the deepest y in pixels is kept.
        for (int i = 0; i < 2; i++) {
            PoseStack stack = new PoseStack();
            legs[i].model.m_104299_(stack);
            knees[i].model.m_104299_(stack);
            feet[i].model.m_104299_(stack);
            float bottom = -100.0F;
            for (float x : new float[]{-4.1F, 4.1F}) {
                for (float z : new float[]{TOE_FRONT, HEEL_BACK}) {
                    Vector3f corner = stack.m_85850_().m_252922_().transformPosition(
                            x / 16.0F, 0.155625F, z / 16.0F, new Vector3f());
                    bottom = Math.max(bottom, corner.y * 16.0F);
                }
            }
            // Only a positive depth is removed; a boot already above the floor is not pulled down.
            if (bottom > 0.0F) legs[i].model.f_104201_ -= bottom;
        }
    }

    /**
     * While airborne, thrust comes from vertical speed: 0.43 gives 0.5, 0.86 or more gives 1, and
     * falling gives 0. On the ground thrust is 0, so applyJetThrust does nothing, and this path
     * never uses the stabilizer pulse.
     */
    public void poseJetThrust(boolean airborne, double verticalVelocity, float age) {
        float thrust = airborne
                ? Mth.m_14036_((float) (verticalVelocity / 0.86), 0.0F, 1.0F)
                : 0.0F;
        applyJetThrust(thrust, 0.0F, age);
    }

    /**
     * Takes thrust from the jump pose, and uses the jump's descent value to switch on the
     * stabilizer pulse.
     */
    public void poseJetThrust(TitanJumpAnimation.Pose jump, float age) {
        applyJetThrust(jump.thrust(), jump.descent(), age);
    }

    /**
     * Adds to the current pose, so it runs after pose. A thrust of 0.01 or less returns before
     * touching any part, leaving the plume flags as pose set them.
     */
    private void applyJetThrust(float thrust, float stabilizing, float age) {
        if (thrust <= 0.01F) return;
        for (int i = 0; i < 2; i++) {
            int side = i == 0 ? -1 : 1;
            // Back drives shift in x by side, so the two move in opposite x directions; their y
            // and z shifts also scale with thrust.
            backDrives[i].model.f_104200_ += side * 0.12F * thrust;
            backDrives[i].model.f_104201_ -= 0.16F * thrust;
            backDrives[i].model.f_104202_ += 0.43F * thrust;
            jetPlumes[i].model.f_104207_ = true;
            // While stabilizing is above 0.01, smoothWave returns 0..1, so the pulse runs between
            // 0.82 and 1.0. Each side uses its own phase (i·2.1 here and i·1.7 below), so the two
            // plumes do not flicker together.
            float stabilizerPulse = stabilizing > 0.01F
                    ? 0.82F + 0.18F * smoothWave(age * 1.55F + i * 2.1F)
                    : 1.0F;
            // A thrust of 0.5 gives 0.67 plus a ±0.055 wave before the pulse, and 0.86 for the two
            // fields set on the next line.
            jetPlumes[i].model.f_233554_ = (0.34F + 0.66F * thrust
                    + 0.055F * Mth.m_14031_(age * 2.35F + i * 1.7F))
                    * stabilizerPulse;
            jetPlumes[i].model.f_233553_ = jetPlumes[i].model.f_233555_ = 0.76F + 0.20F * thrust;
        }
        spineRam.model.f_104201_ += 0.24F * thrust;
        spineRam.model.f_104202_ += 0.18F * thrust;
    }

    /**
     * Estimates how far a leg must rise for its boot to clear the floor, from hip and knee angles
     * on a two-segment leg. The sole tilt is hip + knee, and its sine picks the edge: positive
     * uses the toe at -6, otherwise the heel at 4.01. A straight leg gives 7.71 + 9.29 = 17, so no
     * lift. Hip 0 and knee 0.5 give 7.71 + 9.29·0.878 + 6·0.479 ≈ 18.74, a lift of 1.74. The swing
     * term 0.48·swingLift·movement is added on top.
     */
    static float groundLift(float hip, float knee, float swingLift, float movement) {
        float lower = hip + knee;
        float sine = Mth.m_14031_(lower);
        float bootZ = sine >= 0.0F ? TOE_FRONT : HEEL_BACK;
        float lowest = UPPER_LEG * Mth.m_14089_(hip)
                + FOOT_BOTTOM * Mth.m_14089_(lower) - bootZ * sine;
        return Math.max(0.0F, lowest - 17.0F) + 0.48F * swingLift * movement;
    }

    /**
     * First-person overloads default walk and speed to 0 and the jump to IDLE; they sample the
     * grip and pass no view grip target.
     */
    public void poseFirstPerson(float age, TitanCombat.Action action, float progress,
            boolean holding) {
        poseFirstPerson(0.0F, 0.0F, age, action, progress, holding, TitanJumpAnimation.Pose.IDLE);
    }

    public void poseFirstPerson(float age, TitanCombat.Action action, float progress,
            boolean holding, TitanJumpAnimation.Pose jump) {
        poseFirstPerson(0.0F, 0.0F, age, action, progress, holding, jump);
    }

    public void poseFirstPerson(float walk, float speed, float age,
            TitanCombat.Action action, float progress, boolean holding,
            TitanJumpAnimation.Pose jump) {
        poseFirstPerson(walk, speed, age, action, progress, holding, jump,
                TitanGripMotion.sample(action, progress, holding));
    }

    void poseFirstPerson(float walk, float speed, float age,
            TitanCombat.Action action, float progress, boolean holding,
            TitanJumpAnimation.Pose jump, TitanGripMotion.Frame grip) {
        poseFirstPerson(walk, speed, age, action, progress, holding, jump, grip, null);
    }

    /**
     * First-person solve. It runs the third-person pose with neutral walk, look and crouch, then
     * adds the jump. Next it runs m_233569_ on both arms and elbows and blends them fully to the
     * view guard, replacing the arm pose from pose. Punch, finisher and shove each return from
     * their own branch, so only the remaining actions reach the grip solve at the end.
     */
    void poseFirstPerson(float walk, float speed, float age,
            TitanCombat.Action action, float progress, boolean holding,
            TitanJumpAnimation.Pose jump, TitanGripMotion.Frame grip,
            TitanViewGrip.Target viewGrip) {
        progress = Mth.m_14036_(progress, 0.0F, 1.0F);
        pose(0.0F, 0.0F, 0.0F, 0.0F, false, age, action, progress, holding,
                1.0F, 0.0F, grip);
        poseJump(jump, 0.0F, action, holding);
        // Walk sway on the arms fades while airborne or landing: speed 1 with airborne 0.5 gives
        // 0.5, and a landing of 1 gives 0.
        float gait = poweredMovement(speed)
                * (1.0F - Math.max(jump.airborne(), jump.landing()));
        // Gait is sampled here only for its per-leg travel, load and lift, which applyViewInertia
        // turns into arm bob.
        TitanGait.Pose gaitPose = TitanGait.sample(
                walk * GAIT_RATE, speed, false, 1.0F, 0.0F);
        for (int i = 0; i < 2; i++) {
            arms[i].model.m_233569_();
            elbows[i].model.m_233569_();
            blendPunchArm(i, TitanViewMotion.guard(i), 1.0F);
        }
        if (TitanPunchMotion.applies(action)) {
            poseFirstPersonPunch(action, progress, gaitPose, gait, jump);
            return;
        }
        if (action == TitanCombat.Action.PUNCH_FINISHER) {
            poseFirstPersonFinisher(progress, gaitPose, gait, jump);
            return;
        }
        if (action == TitanCombat.Action.SHOVE) {
            TitanViewMotion.Shove shove = TitanViewMotion.shove(progress);
            for (int i = 0; i < 2; i++) {
                blendPunchArm(i, TitanFinisherMotion.side(shove.joint(), i), shove.weight());
                arms[i].model.f_104202_ -= shove.forward() * shove.weight();
                applyViewInertia(i, gaitPose, gait * (1.0F - 0.85F * shove.weight()), jump,
                        1.0F - 0.82F * shove.weight());
            }
            return;
        }
        // On the grip path, arm 1 lifts by 0.18·w. The free weight fades walk and jump motion: on
        // arm 0 fully by w, on arm 1 down to 18% at full grip. solveGrip with view set then drives
        // arm 0.
        float w = gripFrame.weight();
        arms[1].model.f_104203_ -= 0.18F * w;
        for (int i = 0; i < 2; i++) {
            float free = 1.0F - w * (i == 0 ? 1.0F : 0.82F);
            applyViewInertia(i, gaitPose, gait * free, jump, free);
        }
        solveGrip(true, viewGrip);
    }

    /**
     * Adds walk bob and jump motion to one view arm. Walk terms scale with walkWeight. Jump terms
     * use the same coefficients as poseJump's arm terms and scale with free, so free 0 turns them
     * off.
     */
    private void applyViewInertia(int i, TitanGait.Pose gaitPose, float walkWeight,
            TitanJumpAnimation.Pose jump, float free) {
        int side = i == 0 ? -1 : 1;
        ModelPart arm = arms[i].model;
        ModelPart elbow = elbows[i].model;
        TitanGait.Leg leg = gaitPose.leg(i);
        arm.f_104203_ -= leg.travel() * 0.18F * walkWeight;
        arm.f_104201_ += (0.24F * leg.load() - 0.045F * leg.lift()) * walkWeight;
        elbow.f_104203_ -= leg.load() * 0.045F * walkWeight;
        float ascent = jump.ascent() * (1.0F - 0.42F * jump.takeoff());
        arm.f_104203_ += free * (0.21F * jump.takeoff() + 0.10F * ascent
                - 0.11F * jump.apex() - 0.22F * jump.descent() - 0.15F * jump.landing());
        arm.f_104205_ -= side * free * (0.035F * jump.takeoff() + 0.045F * ascent
                + 0.09F * jump.apex() + 0.13F * jump.descent() + 0.075F * jump.landing());
        elbow.f_104203_ -= free * (0.07F * jump.takeoff() + 0.10F * jump.apex()
                + 0.14F * jump.descent() + 0.10F * jump.landing());
    }

    /**
     * Only punches, the finisher and the shove change the pose here; every other action keeps the
     * gait values.
     */
    private void applyCombatPose(TitanCombat.Action action, float progress, boolean holding) {
        switch (action) {
            case PUNCH_LEFT, PUNCH_RIGHT -> applyPunchPose(action, progress);
            case PUNCH_FINISHER -> doubleFistFinisher(progress);
            case SHOVE -> {
                // Drive rises and falls as the sine of progress·π, peaking at 1.0 at progress 0.5,
                // when the arms reach -1.26 pitch. These lines assign rather than add, so the
                // shove replaces the gait's arm swing and torso pitch while it runs.
                float drive = Mth.m_14031_(progress * 3.1415927F);
                for (int i = 0; i < 2; i++) {
                    int s = i == 0 ? -1 : 1;
                    arms[i].model.f_104203_ = -1.26F * drive;
                    arms[i].model.f_104204_ = s * 0.12F * drive;
                    arms[i].model.f_104205_ = -s * 0.08F;
                    elbows[i].model.f_104203_ = -0.28F * drive;
                }
                torso.model.f_104203_ = 0.10F * drive;
            }
            default -> {
            }
        }
    }

    /**
     * Grip crouch. Lean, drop, twist and knee bend are scaled by the grip weight, and lean, drop
     * and knee bend grow as the hand target gets lower. It ends by solving arm 1 toward the
     * target, so it must come after the gait and combat writes to that arm.
     */
    private void applyGripPose() {
        float w = gripFrame.weight();
        if (w <= 0.0F) return;
        // low grows as the target y falls below 0.99 and reaches 1 at -0.01 or lower. A hand at
        // 0.49 gives low 0.5, which adds 0.365 lean, 2.3 drop and 0.35 knee before the weight is
        // applied.
        float low = Mth.m_14036_((float) (0.99 - gripFrame.hand().f_82480_), 0.0F, 1.0F);
        float lean = (gripFrame.lean() + 0.73F * low) * w;
        float drop = (gripFrame.drop() + 4.6F * low) * w;
        torso.model.f_104203_ += lean;
        torso.model.f_104204_ += gripFrame.twist() * w;
        // Tilts the torso as if hinged 17 pixels below its pivot: a lean of 0.3 moves it 17·(1 -
        // cos 0.3) ≈ 0.76 in y and 17·sin 0.3 ≈ 5.02 in z, before the drop is added.
        torso.model.f_104201_ += 17.0F * (1.0F - Mth.m_14089_(lean)) + drop;
        torso.model.f_104202_ -= 17.0F * Mth.m_14031_(lean);
        head.model.f_104203_ -= lean * 0.82F;
        head.model.f_104204_ -= gripFrame.twist() * w * 0.7F;

        // Arm 0 blends to a fixed low carry, tipped by the lean; arm 1 is left for solveGrip.
        arms[0].model.f_104203_ = Mth.m_14179_(w, arms[0].model.f_104203_, -0.18F - lean * 0.20F);
        arms[0].model.f_104205_ = Mth.m_14179_(w, arms[0].model.f_104205_, 0.14F);
        float knee = (gripFrame.knee() + 0.70F * low) * w;
        for (int i = 0; i < 2; i++) {
            legs[i].model.f_104203_ -= knee * 0.5F;
            knees[i].model.f_104203_ += knee;
            feet[i].model.f_104203_ -= knee * 0.5F;
            // Legs shift in y as the bent leg shortens: a knee bend of 0.4 gives 14.51·(1 - cos
            // 0.2) ≈ 0.29.
            legs[i].model.f_104201_ += 14.51F * (1.0F - Mth.m_14089_(knee * 0.5F));
        }
        solveGrip(false);
    }

    private void solveGrip(boolean view) {
        solveGrip(view, null);
    }

    /**
     * Moves one arm toward the grip hand point, blended by the grip weight. In view mode it drives
     * arm 0 and maps the point directly. Otherwise it drives arm 1 and carries the point, with y
     * and z negated, into torso space through the inverted torso transform. With a view grip
     * target the reach is limited and the projected solver runs; otherwise an analytic two-bone
     * solve sets pitch and yaw.
     */
    private void solveGrip(boolean view, TitanViewGrip.Target viewGrip) {
        float w = gripFrame.weight();
        if (w <= 0.0F) return;
        Vec3 point = gripFrame.hand();
        Vector3f hand;
        if (view) {
            // Linear map around a reference point: a hand at (0.80, 1.42, 0.62) lands at (-0.80,
            // 0.23, -0.87). Each unit away from that point moves the result 0.45, 0.35 or 0.65
            // units the opposite way.
            hand = new Vector3f(
                    (float) (-0.80 - (point.f_82479_ - 0.80) * 0.45),
                    (float) (0.23 - (point.f_82480_ - 1.42) * 0.35),
                    (float) (-0.87 - (point.f_82481_ - 0.62) * 0.65));
        } else {
            PoseStack frame = new PoseStack();
            torso.model.m_104299_(frame);
            hand = new Matrix4f(frame.m_85850_().m_252922_()).invert().transformPosition(
                    new Vector3f((float) point.f_82479_, (float) -point.f_82480_,
                            (float) -point.f_82481_));
        }

        ModelPart arm = arms[view ? 0 : 1].model;
        ModelPart elbow = elbows[view ? 0 : 1].model;
        // The reach 1.267625 sits just inside the solvers' upper limit of 0.5425 + 0.728125 -
        // 0.002 = 1.268625. Shoulder pivot offsets are divided by 16 to match the hand's block
        // units.
        if (view && viewGrip != null) {
            hand = TitanViewGrip.reachable(viewGrip,
                    new Vector3f(arm.f_104200_ / 16.0F, arm.f_104201_ / 16.0F,
                            arm.f_104202_ / 16.0F), 1.267625F);
        }
        // From here on, hand is relative to the shoulder pivot, which both solvers assume.
        hand.sub(arm.f_104200_ / 16.0F, arm.f_104201_ / 16.0F,
                arm.f_104202_ / 16.0F);
        if (view && viewGrip != null) {
            solveProjectedGrip(arm, elbow, hand, w);
            return;
        }

        // Two-bone solve: upper arm and forearm lengths in block units.
        double upper = 0.5425;
        double lower = 0.728125;
        // radius is the horizontal distance to the hand. distance is held between 0.187625 and
        // 1.268625 so the cosine ratios below stay reachable.
        double radius = Math.sqrt(hand.x * hand.x + hand.z * hand.z);
        double distance = MathCompat.clamp(hand.length(),
                Math.abs(upper - lower) + 0.002, upper + lower - 0.002);
        // Law of cosines for the angle between the bones. A distance of 0.9 gives a ratio of about
        // -0.018 and a bend of about 1.589 rad; full reach gives nearly 0, a straight arm. Holding
        // the ratio to -1..1 keeps acos defined against rounding.
        double bend = Math.acos(MathCompat.clamp(
                (distance * distance - upper * upper - lower * lower)
                        / (2.0 * upper * lower), -1.0, 1.0));
        // lift is the shoulder angle between the upper bone and the line to the hand, about 0.942
        // rad at distance 0.9; it is added to the direct pitch toward the hand.
        double lift = Math.acos(MathCompat.clamp(
                (upper * upper + distance * distance - lower * lower)
                        / (2.0 * upper * distance), -1.0, 1.0));
        float pitch = (float) (Math.atan2(-radius, hand.y) + lift);
        float yaw = (float) Math.atan2(-hand.x, -hand.z);
        // Roll blends to 0 and the elbow to -bend, each weighted by w, so a weight of 0 keeps the
        // earlier pose.
        arm.f_104203_ = Mth.m_14179_(w, arm.f_104203_, pitch);
        arm.f_104204_ = Mth.m_14179_(w, arm.f_104204_, yaw);
        arm.f_104205_ = Mth.m_14179_(w, arm.f_104205_, 0.0F);
        elbow.f_104203_ = Mth.m_14179_(w, elbow.f_104203_, (float) -bend);
    }

    /**
     * Builds a rotation that points the upper arm's +Y axis, along which the elbow sits, at the
     * elbow position. It then slerps from the current angles toward that rotation and writes the
     * result back as angles. A pole vector made perpendicular to the reach direction chooses the
     * plane the elbow bends in.
     */
    private static void solveProjectedGrip(ModelPart arm, ModelPart elbow,
            Vector3f hand, float w) {
        float upper = 0.5425F;
        float lower = 0.728125F;
        float distance = Mth.m_14036_(hand.length(),
                Math.abs(upper - lower) + 0.002F, upper + lower - 0.002F);
        // A hand at the shoulder has no direction, so +Y is used instead of normalising a zero
        // vector.
        Vector3f direction = hand.lengthSquared() < 1.0e-8F
                ? new Vector3f(0.0F, 1.0F, 0.0F)
                : new Vector3f(hand).normalize();
        Vector3f pole = new Vector3f(-1.0F, 0.5F, 0.35F);
        // Removes the pole's component along the reach direction. If almost nothing is left, the
        // pole was nearly parallel, so (0, 0, -1) is treated the same way.
        pole.fma(-pole.dot(direction), direction);
        if (pole.lengthSquared() < 0.01F) {
            pole.set(0.0F, 0.0F, -1.0F);
            pole.fma(-pole.dot(direction), direction);
        }
        pole.normalize();

        // along is how far the elbow lies along the reach line, and height is its offset toward
        // the pole; together they place the elbow, and axisY aims at it. axisX is perpendicular to
        // both reach and pole, and axisZ completes a right-handed basis.
        float along = (upper * upper + distance * distance - lower * lower)
                / (2.0F * distance);
        float height = (float) Math.sqrt(Math.max(0.0F, upper * upper - along * along));
        Vector3f axisY = new Vector3f(direction).mul(along).fma(height, pole).normalize();
        Vector3f axisX = new Vector3f(direction).cross(pole).normalize();
        Vector3f axisZ = new Vector3f(axisX).cross(axisY).normalize();
        Matrix3f basis = new Matrix3f().setColumn(0, axisX).setColumn(1, axisY)
                .setColumn(2, axisZ);
        Quaternionf rotation = new Quaternionf().setFromNormalized(basis);
        // The arm's roll, yaw and pitch fields go in as Z, Y and X angles. The quaternion is
        // slerped toward the target by w and read back as a matrix.
        Matrix3f blended = new Matrix3f().set(new Quaternionf().rotationZYX(
                arm.f_104205_, arm.f_104204_, arm.f_104203_).slerp(rotation, w).normalize());
        // Angles are read back from the matrix. When |m02| reaches 0.99999, yaw is near a quarter
        // turn and pitch and roll can no longer be told apart, so roll is set to 0 and pitch takes
        // the whole turn.
        arm.f_104204_ = (float) Math.asin(MathCompat.clamp(-blended.m02(), -1.0F, 1.0F));
        if (Math.abs(blended.m02()) < 0.99999F) {
            arm.f_104203_ = (float) Math.atan2(blended.m12(), blended.m22());
            arm.f_104205_ = (float) Math.atan2(blended.m01(), blended.m00());
        } else {
            arm.f_104203_ = (float) Math.atan2(-blended.m21(), blended.m11());
            arm.f_104205_ = 0.0F;
        }
        // Same law-of-cosines bend as solveGrip, blended by w.
        float bend = (float) Math.acos(MathCompat.clamp(
                (distance * distance - upper * upper - lower * lower)
                        / (2.0F * upper * lower), -1.0F, 1.0F));
        elbow.f_104203_ = Mth.m_14179_(w, elbow.f_104203_, -bend);
    }

    /**
     * Stores the punch weight for poseJump and tilts the torso about the same 17-pixel hinge as
     * the grip, with the head turned back against it. The striking arm blends to the punch joint
     * and the other to the support motion. Both legs brace, and the back mechanism runs with the
     * striking side fully driven.
     */
    private void applyPunchPose(TitanCombat.Action action, float progress) {
        TitanPunchMotion.Frame frame = TitanPunchMotion.sample(action, progress);
        punchWeight = frame.weight();
        float w = frame.weight();
        float pitch = frame.pitch() * w;
        float yaw = frame.yaw() * w;
        // worldArm gives the striking arm's index; the support arm is the other of 0 and 1.
        int active = TitanPunchMotion.worldArm(action);
        int support = 1 - active;

        torso.model.f_104203_ += pitch;
        torso.model.f_104204_ += yaw;
        torso.model.f_104201_ += 17.0F * (1.0F - Mth.m_14089_(pitch));
        torso.model.f_104202_ -= 17.0F * Mth.m_14031_(pitch) + frame.forward() * w;
        head.model.f_104203_ -= pitch * 0.80F;
        head.model.f_104204_ -= yaw * 0.66F;

        blendPunchArm(active, frame.world(), w);
        TitanSupportMotion.Frame supportFrame = TitanSupportMotion.sample(action, progress);
        blendPunchArm(support, supportFrame.joint(), supportFrame.weight());
        for (int i = 0; i < 2; i++) {
            // Knee bend is split half to the hip and half to the ankle with opposite sign, so the
            // foot stays level; the striking side takes 75%. With w, load and drive all 1, the
            // brace is 0.12, or 0.09 on the striking side.
            float brace = w * (0.045F * frame.load() + 0.075F * frame.drive())
                    * (i == active ? 0.75F : 1.0F);
            legs[i].model.f_104203_ -= brace * 0.5F;
            knees[i].model.f_104203_ += brace;
            feet[i].model.f_104203_ -= brace * 0.5F;
        }
        driveMechanism(frame.load() * w, frame.drive() * w, active);
        // Recoil pushes the striking side's knuckles and back drive in opposite z directions.
        fistLocks[active].model.f_104202_ += 0.18F * frame.recoil() * w;
        backDrives[active].model.f_104202_ -= 0.15F * frame.recoil() * w;
    }

    /**
     * Weight 0 keeps the current angles and weight 1 replaces them with the joint's; in between,
     * pitch, yaw, roll and elbow each blend separately.
     */
    private void blendPunchArm(int index, TitanPunchMotion.Joint joint, float w) {
        ModelPart arm = arms[index].model;
        arm.f_104203_ = Mth.m_14179_(w, arm.f_104203_, joint.pitch());
        arm.f_104204_ = Mth.m_14179_(w, arm.f_104204_, joint.yaw());
        arm.f_104205_ = Mth.m_14179_(w, arm.f_104205_, joint.roll());
        elbows[index].model.f_104203_ = Mth.m_14179_(
                w, elbows[index].model.f_104203_, joint.elbow());
    }

    /**
     * View punch: the striking arm (viewArm) takes the frame's view joint, and the other takes a
     * guard joint that dips with load. Both arms slide in x and z, the striker by 1.5 and 1.8
     * times and the other by 0.65. Knuckle z is rebuilt here after m_233569_, replacing what
     * driveMechanism set during pose.
     */
    private void poseFirstPersonPunch(TitanCombat.Action action, float progress,
            TitanGait.Pose gaitPose, float gait, TitanJumpAnimation.Pose jump) {
        TitanPunchMotion.Frame frame = TitanPunchMotion.sample(action, progress);
        float w = frame.weight();
        int active = TitanPunchMotion.viewArm(action);
        for (int i = 0; i < 2; i++) {
            int side = i == 0 ? -1 : 1;
            ModelPart arm = arms[i].model;
            TitanPunchMotion.Joint joint = i == active
                    ? frame.view()
                    : new TitanPunchMotion.Joint(
                            -1.20F - 0.045F * frame.load(), -side * 0.075F,
                            -side * 0.115F, -0.08F);
            blendPunchArm(i, joint, w);
            arm.f_104200_ += frame.yaw() * w * (i == active ? 1.5F : 0.65F);
            arm.f_104202_ -= frame.forward() * w * (i == active ? 1.8F : 0.65F);
            applyViewInertia(i, gaitPose, gait * (1.0F - 0.85F * w), jump,
                    1.0F - 0.82F * w);
            fistLocks[i].model.m_233569_();
            // Knuckles pull back by 0.73 per unit of drive, the other hand by 48% of that; only
            // the striker adds 0.18 per unit of recoil.
            float rear = -0.73F * frame.drive();
            float impact = i == active ? 0.18F * frame.recoil() : 0.0F;
            fistLocks[i].model.f_104202_ += w * ((i == active ? 1.0F : 0.48F) * rear + impact);
        }
    }

    /**
     * Both arms blend to mirrored sides of one joint through TitanFinisherMotion.side and both
     * legs brace equally. The mechanism and recoil act on both sides, and punchWeight is set for
     * poseJump.
     */
    private void doubleFistFinisher(float progress) {
        TitanFinisherMotion.Frame frame = TitanFinisherMotion.sample(progress);
        float w = frame.weight();
        float pitch = frame.pitch() * w;
        punchWeight = w;
        torso.model.f_104203_ += pitch;
        torso.model.f_104201_ += 17.0F * (1.0F - Mth.m_14089_(pitch));
        torso.model.f_104202_ -= 17.0F * Mth.m_14031_(pitch) + frame.forward() * w;
        head.model.f_104203_ -= pitch * 0.80F;
        for (int i = 0; i < 2; i++) {
            blendPunchArm(i, TitanFinisherMotion.side(frame.world(), i), w);
            float brace = w * (0.085F * frame.load() + 0.12F * frame.drive());
            legs[i].model.f_104203_ -= brace * 0.5F;
            knees[i].model.f_104203_ += brace;
            feet[i].model.f_104203_ -= brace * 0.5F;
        }
        // Index 2 tells driveMechanism to drive both sides fully.
        driveMechanism(frame.load() * w, frame.drive() * w, 2);
        for (int i = 0; i < 2; i++) {
            fistLocks[i].model.f_104202_ += 0.26F * frame.recoil() * w;
            backDrives[i].model.f_104202_ -= 0.23F * frame.recoil() * w;
        }
        spineRam.model.f_104202_ += 0.23F * frame.recoil() * w;
    }

    /**
     * View finisher: both arms blend to the view joint, slide forward 3.5 times the frame's
     * forward value and spread outward in x with load. Walk sway keeps 10% at full weight.
     */
    private void poseFirstPersonFinisher(float progress, TitanGait.Pose gaitPose,
            float gait, TitanJumpAnimation.Pose jump) {
        TitanFinisherMotion.Frame frame = TitanFinisherMotion.sample(progress);
        float w = frame.weight();
        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? -1 : 1;
            ModelPart arm = arms[i].model;
            blendPunchArm(i, TitanFinisherMotion.side(frame.view(), i), w);
            arm.f_104202_ -= frame.forward() * w * 3.5F;
            arm.f_104200_ += s * 0.42F * frame.load() * w;
            applyViewInertia(i, gaitPose, gait * (1.0F - 0.90F * w), jump,
                    1.0F - 0.82F * w);
        }
    }

    // strikingSide 2 drives both sides fully; otherwise the other side moves less.
    private void driveMechanism(float load, float drive, int strikingSide) {
        for (int i = 0; i < 2; i++) {
            // With load 1 and drive 0, the striking side's back drive moves +0.34 in y and -0.62
            // in z; the other side takes 0.42 of the load, giving +0.1428 and -0.2604.
            float sideLoad = strikingSide == 2 || strikingSide == i ? load : load * 0.42F;
            float sideDrive = strikingSide == 2 || strikingSide == i ? drive : drive * 0.48F;
            backDrives[i].model.f_104201_ += 0.34F * sideLoad - 0.19F * sideDrive;
            backDrives[i].model.f_104202_ -= 0.62F * sideLoad;
            backDrives[i].model.f_104202_ += 0.31F * sideDrive;
            fistLocks[i].model.f_104202_ -= 0.73F * sideDrive;
        }
        // The ram does not depend on side: load and drive push its y in opposite directions.
        spineRam.model.f_104201_ -= 0.47F * load;
        spineRam.model.f_104201_ += 0.36F * drive;
        spineRam.model.f_104202_ -= 0.38F * load;
    }

    /**
     * Eases t across start..end, for example ramp(0.5, 0.25, 0.75) = smooth(0.5) = 0.5.
     */
    private static float ramp(float t, float start, float end) {
        return smooth((t - start) / (end - start));
    }

    /**
     * Cubic ease on t held to 0..1: 0 and 1 map to themselves, 0.25 maps to 0.15625, and the slope
     * is zero at both ends.
     */
    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Sine wave shifted into the range 0..1.
     */
    private static float smoothWave(float value) {
        return 0.5F + 0.5F * Mth.m_14031_(value);
    }

    /**
     * Draws only the root's torso subtree and the two legs; plumes and pupils are drawn by their
     * own methods.
     */
    public void render(PoseStack pose, VertexConsumer out, int light, int overlay) {
        root.renderChild("torso", pose, out, light, overlay, 0xFFFFFFFF);
        for (int s : new int[]{-1, 1}) {
            root.renderChild("leg_" + s, pose, out, light, overlay, 0xFFFFFFFF);
        }
    }

    /**
     * Returns a point on the fist in the frame poses held on entry. It adds the torso transform
     * unless view is set, then the arm, elbow and knuckle transforms. x is in pixels across the
     * fist and divided by 16, and y 0.728125 equals the lower bone length used by the grip
     * solvers. The push and pop leave poses as they were.
     */
    Vec3 fistEdge(PoseStack poses, boolean view, int arm, float x) {
        poses.m_85836_();
        if (!view) torso.model.m_104299_(poses);
        arms[arm].model.m_104299_(poses);
        elbows[arm].model.m_104299_(poses);
        fistLocks[arm].model.m_104299_(poses);
        Vector3f v = poses.m_85850_().m_252922_().transformPosition(
                x / 16.0F, 0.728125F,
                -0.290625F, new Vector3f());
        poses.m_85849_();
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * The jet tree has no torso parent, so the torso transform is applied first; the plumes draw
     * with light 15728880 and overlay 0 inside a push and pop.
     */
    public void renderJetFlames(PoseStack pose, VertexConsumer out) {
        pose.m_85836_();
        torso.model.m_104299_(pose);
        for (int s : new int[]{-1, 1}) {
            jetRoot.renderEmissiveChild("jet_plume_" + s, pose, out, 15728880, 0, 0xFFFFFFFF);
        }
        pose.m_85849_();
    }

    /**
     * Draws one arm's elbow subtree, the gauntlet and fist with their knuckles, under that arm's
     * transform; right selects index 1.
     */
    public void renderFirstPersonForearm(PoseStack pose, VertexConsumer out,
            int light, int overlay, boolean right) {
        int index = right ? 1 : 0;
        pose.m_85836_();
        arms[index].model.m_104299_(pose);
        arms[index].renderChild("elbow", pose, out, light, overlay, 0xFFFFFFFF);
        pose.m_85849_();
    }

    /**
     * Same as the forearm, plus the three upper-arm boxes named here, so the shoulder boxes are
     * left out.
     */
    public void renderFirstPersonArm(PoseStack pose, VertexConsumer out,
            int light, int overlay, boolean right) {
        int index = right ? 1 : 0;
        pose.m_85836_();
        arms[index].model.m_104299_(pose);
        for (String part : new String[]{"biceps_liner", "biceps_shell", "triceps_shell"}) {
            arms[index].renderChild(part, pose, out, light, overlay, 0xFFFFFFFF);
        }
        arms[index].renderChild("elbow", pose, out, light, overlay, 0xFFFFFFFF);
        pose.m_85849_();
    }

    /**
     * Emissive pass over the torso subtree; the pupils are the only emissive boxes built in it.
     */
    public void renderPupils(PoseStack pose, VertexConsumer out) {
        root.renderEmissiveChild("torso", pose, out, 15728880, 0, 0xFFFFFFFF);
    }
}
