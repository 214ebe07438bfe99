/*
 * Builds and animates a procedural armor mesh for a wearable creature set. Static factory methods
 * assemble two layer definitions from plain boxes, tapered multi-segment cords and swaying thorns.
 * Instance methods pose those parts each frame. animateSymbiote gathers tendril targets for the
 * chest slot, sets the cocoon pose and eases the shell closure toward its target value. The draw
 * override then re-aims the four back ribbons at those targets. Per-frame targets, strike fades,
 * opening and wearer position live in fields that animateSymbiote writes and the draw override
 * reads, so it must run first for ribbons to aim. An emissive flag is held per thread and cleared
 * after each draw.
 */
package com.raltaro.livingforge.client.model;

import com.raltaro.livingforge.SymbioteSet;
import com.raltaro.livingforge.SymbioteTendrilEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.client.RenderCompat;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A HumanoidModel whose standard parts are empty pivots, with every visible cube hung beneath them
 * as a named child so the pose methods can look each piece up by name.
 */
public final class SymbioteArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    /**
     * Two layer locations share the resource location mivaren:symbiote_armor and differ only by
     * the layer id, so each needs its own registered LayerDefinition.
     */
    public static final ModelLayerLocation OUTER_LAYER = layer("outer_v1");
    public static final ModelLayerLocation INNER_LAYER = layer("inner_v1");
    /**
     * Number of boxes per back ribbon. SymbioteVisualMotion.ribbon must return at least SEGMENTS +
     * 1 points, because applyRibbon reads points[i + 1] for the last segment.
     */
    public static final int SEGMENTS = 8;
    /**
     * Material indices map to 64x64 texture tiles in material(): four per row, so 0 to 3 sit on
     * the first row and 4 to 6 on the second.
     */
    public static final int LINING = 0, CHITIN = 1, EDGE = 2, TISSUE = 3, NERVE = 4, EYE = 5, RIDGE = 6;
    /**
     * Per-thread flag that the draw override checks to swap in full-bright light; animateSymbiote
     * and the finally block both reset it, so it only lasts for one draw.
     */
    private static final ThreadLocal<Boolean> EMISSIVE_PASS = ThreadLocal.withInitial(() -> false);

    /**
     * Aim points and strike fades for ribbons 0 to 3, indexed by tendril variant & 3; both arrays
     * are cleared at the start of every animateSymbiote call.
     */
    private final Vec3[] worldTargets = new Vec3[4];
    private final float[] strikes = new float[4];
    /**
     * Copies of the last pose inputs, kept so applyRibbon can rebuild a ribbon from the draw
     * override without the caller passing them again.
     */
    private float poseAge, poseMovement, opening;
    /**
     * lastOwner and lastAge decide whether the closure blends continue smoothly or snap, and
     * closureBlend and forearmBlend hold the eased values between frames.
     */
    private UUID lastOwner;
    private float lastAge, closureBlend, forearmBlend;
    /**
     * Interpolated wearer position and height, used by the draw override to test whether the body
     * matrix really sits in world space.
     */
    private Vec3 wearerPosition;
    private float wearerHeight;
    /**
     * Each growth_ pivot created by strand for a thorn, found through its thorn_base marker child;
     * applyShell sways these every frame.
     */
    private final List<ModelPart> growingThorns;

    public SymbioteArmorModel(ModelPart root) {
        super(root);
        // Collects the thorn pivots once at construction, so the per-frame sway loop walks a fixed
        // list instead of searching the part tree.
        growingThorns = root.m_171331_().filter(part -> part.m_233562_("thorn_base")).toList();
        // Puts every part in its rest pose with the shell open and the tongue hidden, since
        // opening is 0.
        applyCocoonPose(0f, 0f, 0, 0, 0f);
    }

    private static ModelLayerLocation layer(String id) {
        return new ModelLayerLocation(new ResourceLocation("mivaren", "symbiote_armor"), id);
    }

    /**
     * Both layers come from one builder: the inner layer carries the waist lining and leg wraps,
     * and the outer layer carries the helmet, torso, arms and boots.
     */
    public static LayerDefinition createOuterLayer() { return create(false); }
    public static LayerDefinition createInnerLayer() { return create(true); }

    private static LayerDefinition create(boolean lining) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Every vanilla humanoid part name is created even when it stays empty, including hat; the
        // arm and leg pivots sit at the usual humanoid shoulder and hip offsets.
        PartDefinition head = empty(root, "head", 0, 0, 0);
        empty(root, "hat", 0, 0, 0);
        PartDefinition body = empty(root, "body", 0, 0, 0);
        PartDefinition rightArm = empty(root, "right_arm", -5, 2, 0);
        PartDefinition leftArm = empty(root, "left_arm", 5, 2, 0);
        PartDefinition rightLeg = empty(root, "right_leg", -1.9f, 12, 0);
        PartDefinition leftLeg = empty(root, "left_leg", 1.9f, 12, 0);
        if (lining) {
            box(body, "waist_lining", LINING, 0, 11.25f, 0, 8.5f, 2, 4.6f);
            for (int sign : new int[]{-1, 1}) {
                // Mirrored cords get the same point list with sign -1 or 1; strand multiplies each
                // x by sign and suffix picks _r or _l, so both sides get distinct names.
                cord(body, "waist_sinew" + suffix(sign), CHITIN, sign, .8f, .45f, .85f,
                        3.8f, 11.9f, -2.3f, 0, 12.1f, -2.6f);
            }
            legs(rightLeg, -1);
            legs(leftLeg, 1);
        } else {
            helmet(head);
            torso(body);
            arm(rightArm, -1);
            arm(leftArm, 1);
            boot(rightLeg, -1);
            boot(leftLeg, 1);
        }
        // A 256x256 texture fits the 4x2 grid of 64-pixel material tiles that material()
        // addresses.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    private static void helmet(PartDefinition head) {
        // Each limb's sealed box gives a solid base shell, and the cords and thorns layered over
        // it provide the relief.
        box(head, "sealed_head", LINING, 0, -4.1f, 0, 8.5f, 8.5f, 8.5f);
        tongue(head);
        cord(head, "forehead_keel", CHITIN, 1, 1.25f, .85f, 1, 0, -5.95f, -4.32f, 0, -7.5f, -4.65f,
                0, -9.2f, -2.8f, 0, -9.45f, .7f, 0, -7.3f, 4.2f);
        cord(head, "throat", CHITIN, 1, 1.4f, .65f, .7f, 0, -3.6f, -4.25f, 0, -1.6f, -4.65f, 0, 0, -3.8f);
        for (int sign : new int[]{-1, 1}) {
            String side = suffix(sign);
            cord(head, "cranial_mantle" + side, CHITIN, sign, 1.7f, .9f, 1.1f,
                    .65f, -6.55f, -4.25f, 1.6f, -8.3f, -4, 2.15f, -9.45f, -1.8f, 2.5f, -9.25f, 1.15f, 3.65f, -6.6f, 3.75f);
            cord(head, "crest_seam" + side, RIDGE, sign, .43f, .22f, .9f, .65f, -6.65f, -5.03f, 1.65f, -8.15f, -4.7f, 2.2f, -9.85f, -1.7f, 2.8f, -9.6f, 1.35f, 3.65f, -6.75f, 4.05f);
            cord(head, "temple_sweep" + side, CHITIN, sign, 1.45f, .7f, .95f,
                    3.85f, -6.15f, -2.9f, 4.05f, -7.7f, -1.15f, 3.5f, -8.8f, 1.25f, 3.75f, -6.5f, 2.75f);
            cord(head, "crown_fold" + side, TISSUE, sign, .45f, .22f, .85f, .6f, -8.25f, -3.1f, 1.15f, -9, -1.6f, 1.6f, -9.1f, .55f);
            cord(head, "eye_cleft" + side, EYE, sign, .62f, .28f, .38f,
                    1.2f, -5.05f, -4.48f, 2.3f, -5.5f, -4.55f, 3.1f, -6.45f, -4.35f);
            cord(head, "eye_fork" + side, EYE, sign, .4f, .16f, .4f,
                    2.3f, -5.5f, -4.57f, 3.25f, -5.65f, -4.52f, 3.7f, -6.15f, -4.24f);
            cord(head, "eye_lower" + side, EYE, sign, .32f, .16f, .45f,
                    1.85f, -5.32f, -4.59f, 2.9f, -4.85f, -4.54f, 3.3f, -4.35f, -4.37f);
            cord(head, "facial_sinew" + side, CHITIN, sign, 1.6f, .75f, .75f,
                    3.9f, -6.8f, -3.85f, 3.9f, -3.4f, -4.2f, 2.8f, -1.4f, -4.55f, .5f, -.3f, -4.35f);
            cord(head, "jaw_braid" + side, RIDGE, sign, .85f, .35f, .65f,
                    3.6f, -2.6f, -4.6f, 2.5f, -2.2f, -5.15f, 1.2f, -.7f, -4.7f);
            thorn(head, "jaw_barb" + side, sign, .9f, 2.45f, -1.2f, -4.25f, 2.7f, .5f, -4.65f, 1.8f, 1.2f, -4.9f);
            // The temple flap is its own pivot, so applyShell can swing the flap's root cord and
            // feeler together by setting a single angle.
            PartDefinition flap = empty(head, "temple_flap" + side, sign * 3.9f, -5.7f, 2.6f);
            cord(flap, "root", TISSUE, sign, 1.35f, .9f, .9f,
                    0, 0, -1.4f, .6f, -1.2f, .3f, .8f, .8f, 1.65f);
            thorn(flap, "swept_feeler", sign, 1.6f, 0, -.8f, 0, 1.4f, -3.2f, 1.5f, 1.9f, -4.5f, 3.5f, 1.25f, -4.2f, 5);
            cord(head, "nape_tendon" + side, RIDGE, sign, 1.2f, .5f, .75f,
                    2.9f, -6.3f, 4.2f, 3.4f, -3.7f, 4.6f, 1.1f, -.6f, 4.3f);
            cord(head, "temporal_braid" + side, RIDGE, sign, 1.3f, .65f, .85f,
                    3.8f, -6.2f, -3.1f, 4.6f, -6.8f, -.7f, 4.9f, -4.6f, 1.35f, 4.05f, -2.4f, 3);
            cord(head, "temporal_root" + side, CHITIN, sign, 1.6f, .75f, .85f,
                    4, -1.4f, -2.7f, 4.6f, -2.8f, -.5f, 4.8f, -5.3f, .6f, 3.9f, -7.2f, 2.4f);
            cord(head, "jaw_nerve" + side, TISSUE, sign, .35f, .15f, .8f,
                    .6f, -3, -4.4f, 1.3f, -2.1f, -4.7f, .25f, -.6f, -4.4f);
            // Three gills stacked 0.7 units apart, at y = -4, -3.3 and -2.6; only the middle one
            // (gill == 1) uses TISSUE, the other two use CHITIN.
            for (int gill = 0; gill < 3; gill++) {
                float y = -4 + gill * .7f;
                cord(head, "temporal_gill" + side + "_" + gill, gill == 1 ? TISSUE : CHITIN, sign, .58f, .26f, .8f,
                        4.05f, y, -2.05f, 4.5f, y - .35f, -.95f, 4.2f, y + .1f, .2f);
            }
        }
    }

    private static void tongue(PartDefinition head) {
        // The tongue pivot sits at the mouth; its flesh pieces are built here with zero pose, and
        // applyTongue places them along a curve each frame.
        PartDefinition root = empty(head, "tongue", 0, -1.95f, -4.7f);
        box(root, "maw", LINING, 0, 0, .2f, 1.45f, .9f, .9f);
        for (int i = 0; i < 9; i++) {
            // u runs 0, 1/8 through 1 over the nine pieces, and the width goes from 1.05 at the
            // root toward 0.22 at the tip through m_14179_.
            float u = i / 8f, width = Mth.m_14179_(u, 1.05f, .22f);
            // Each flesh box is about one unit tall, starting just above the pivot, so applyTongue
            // can give it its span length through f_233554_.
            root.m_171599_("flesh_" + i, material(TISSUE).m_171481_(-width / 2, -.045f, -.19f, width, 1.09f, .38f), PartPose.f_171404_);
        }
    }

    private static void torso(PartDefinition body) {
        box(body, "sealed_torso", LINING, 0, 5.85f, 0, 8.6f, 12.5f, 4.65f);
        box(body, "neck_cuff", LINING, 0, -.2f, 0, 6.4f, 1.3f, 5.1f);
        cord(body, "heart_bed", TISSUE, 1, 1.8f, .65f, .65f,
                0, 1.7f, -2.6f, 0, 4.2f, -2.95f, 0, 7.1f, -2.8f, 0, 9, -2.5f);
        cord(body, "pulse_heart", NERVE, 1, .7f, .2f, .45f, 0, 2.4f, -3.18f, 0, 4.8f, -3.5f, 0, 7.1f, -3.17f);
        for (int sign : new int[]{-1, 1}) {
            String side = suffix(sign);
            cord(body, "pulse_branch" + side, NERVE, sign, .42f, .15f, .55f, 0, 4, -3.45f, 1.15f, 3.45f, -3.05f, 1.65f, 2.6f, -2.65f);
            // Ribs hang from a pectoral pivot rather than the body, so applyShell can tilt each
            // side's whole rib cage with one angle.
            PartDefinition pectoral = empty(body, "pectoral" + side, sign * 3.7f, 1.15f, -1.9f);
            for (int rib = 0; rib < 4; rib++) {
                // Ribs step 2.2 units down (y = 0, 2.2, 4.4, 6.6); even ribs use RIDGE, and
                // intercostal strands fill only the three gaps between them.
                float y = rib * 2.2f;
                cord(pectoral, "rib_" + rib, rib % 2 == 0 ? RIDGE : CHITIN, sign, 1.25f, .65f, .85f,
                        .25f, y, 2.8f, .4f, y - .3f, .1f, -1.1f, y + .1f, -1.05f, -3.2f, y + 1.8f, -1.2f);
                if (rib < 3) cord(pectoral, "intercostal_" + rib, TISSUE, sign, .55f, .24f, .9f,
                        .1f, y + .65f, 1.4f, -1.2f, y + 1, -.8f, -2.35f, y + 1.9f, -1);
            }
            cord(body, "oblique_braid" + side, CHITIN, sign, 1.7f, .65f, .9f,
                    3.9f, 4.8f, 1.9f, 4.5f, 7.3f, .15f, 3.3f, 9.7f, -2.4f, .3f, 11.7f, -2.7f);
            thorn(body, "hip_barb" + side, sign, 1.25f, 3.9f, 8.4f, .6f, 5.4f, 9.1f, 1.9f, 6.6f, 8.65f, 2.8f);
            cord(body, "back_sinew" + side, RIDGE, sign, 1.1f, .5f, .8f,
                    1.2f, .2f, 2.3f, 2, 3.8f, 2.9f, 1.25f, 7.2f, 3.2f, .3f, 11.5f, 2.7f);
            for (int vertebra = 0; vertebra < 3; vertebra++) {
                float y = 2.2f + vertebra * 2.3f;
                cord(body, "vertebral_arch" + side + "_" + vertebra, CHITIN, sign, .95f, .4f, .85f,
                        .35f, y, 2.55f, 1.55f, y - .55f, 3.05f, 3.15f, y + .45f, 2.7f);
            }
        }
        // Five midline barbs: each is 2.1 units lower than the last, and the width shrinks by 0.1,
        // from 1.35 to 0.95.
        for (int vertebra = 0; vertebra < 5; vertebra++) {
            thorn(body, "vertebral_barb_" + vertebra, 1, 1.35f - vertebra * .1f,
                    0, .9f + vertebra * 2.1f, 2.3f, 0, .1f + vertebra * 2.1f, 3.85f, 0, -.1f + vertebra * 2.1f, 5 - vertebra * .16f);
        }
        // Ribbon roots sit at anchor(i), and their segments are children of that root, which is
        // why applyRibbon subtracts the same anchor from each segment position.
        for (int i = 0; i < 4; i++) {
            Vector3f a = anchor(i);
            PartDefinition root = empty(body, "ribbon_" + i, a.x, a.y, a.z);
            box(root, "root_tissue", TISSUE, 0, 0, -.35f, 2.3f, 2.2f, 2);
            box(root, "root_lining", CHITIN, 0, 0, .25f, 1.9f, 1.8f, .9f);
            PartDefinition hood = empty(root, "hood", 0, -.8f, -.2f);
            cord(hood, "root_tendon", RIDGE, 1, 1.4f, .7f, .9f, 0, 0, 0, 0, .8f, .8f, 0, 1.5f, .6f);
            for (int segment = 0; segment < SEGMENTS; segment++) {
                // fraction runs 0 to 1 over the eight segments, and the width narrows from 1.75
                // toward 0.24, with depth kept at 80% of the width.
                float fraction = segment / (float) (SEGMENTS - 1), width = Mth.m_14179_(fraction, 1.75f, .24f), depth = width * .8f;
                // The tip segment (7) uses EDGE, segments 0 and 1 use RIDGE, and the rest use
                // CHITIN.
                int material = segment == SEGMENTS - 1 ? EDGE : segment < 2 ? RIDGE : CHITIN;
                root.m_171599_("segment_" + segment, material(material).m_171481_(-width / 2, -.065f, -depth / 2, width, 1.13f, depth), PartPose.f_171404_);
            }
        }
    }

    private static void arm(PartDefinition arm, int sign) {
        // The sign is passed as the x offset, so each sealed sleeve sits one unit out from the arm
        // pivot, away from the body.
        box(arm, "sealed_arm", LINING, sign, 4, 0, 4.55f, 12.4f, 4.55f);
        cord(arm, "deltoid", CHITIN, sign, 2.5f, 1.3f, .9f, 0, -1, -1.8f, 2, -1.9f, -.9f, 3.15f, .2f, .5f, 2.7f, 2.3f, 1.8f);
        cord(arm, "deltoid_braid", RIDGE, sign, 1.3f, .6f, .9f, .2f, 1, -2.1f, 2.3f, -.6f, -2.4f, 3.2f, -.2f, .4f, 2.65f, 2.4f, 2.1f);
        cord(arm, "shoulder_ligament", CHITIN, sign, 1, .42f, .85f,
                1.2f, 2.8f, -1.9f, 2.7f, 1, -2.1f, 2.9f, -.7f, -1.3f, 2, -1.2f, .2f);
        cord(arm, "shoulder_root_braid", TISSUE, sign, .65f, .28f, .8f,
                2, -.8f, -1.5f, 3.15f, -.8f, -.2f, 2.9f, -.25f, 1.5f, 1.6f, 1.3f, 2.1f);
        // Three shoulder thorns whose widths drop 1.4, 1.2, 1.0, with their z coordinates fanned
        // apart by the thorn index.
        for (int thorn = 0; thorn < 3; thorn++) thorn(arm, "shoulder_thorn_" + thorn, sign, 1.4f - thorn * .2f,
                2.1f, -.7f, thorn * 1.55f - 1.4f, 3.9f, -2.4f, thorn * 1.65f - .9f, 4.85f, -3.5f, thorn * 1.9f - .2f, 4.6f, -4.3f, thorn * 2 + .7f);
        cord(arm, "bicep_sinew", RIDGE, sign, 1.15f, .6f, .85f,
                2.65f, 1.2f, -1.5f, 3, 3.4f, -.4f, 1.7f, 5.2f, -2.35f);
        cord(arm, "forearm_braid", CHITIN, sign, 1.9f, .9f, .9f,
                .2f, 4.7f, -2, 2.3f, 6.1f, -2.6f, 2.9f, 8.1f, -.4f, 1.2f, 9.2f, 2);
        cord(arm, "forearm_vein", TISSUE, sign, .7f, .35f, .75f, .3f, 5.5f, -2.34f, 1.25f, 7.25f, -2.5f, .4f, 9.8f, -2.27f);
        cord(arm, "flexor_braid", RIDGE, sign, .9f, .32f, .85f, -.6f, 4.8f, -2.1f, -.75f, 6.5f, -2.4f, .15f, 8, -2.65f, 1.1f, 9.3f, -2.1f);
        cord(arm, "extensor_braid", CHITIN, sign, 1.1f, .4f, .8f, 1.8f, 4.3f, 2.05f, .2f, 5.9f, 2.55f, .75f, 8.1f, 2.45f, 2, 9.2f, 1.8f);
        // The elbow and wrist hooks hang from a separate fold pivot, so applyShell can flex them
        // with the forearm blend.
        PartDefinition fold = empty(arm, "forearm_fold", sign * 2.8f, 5, 0);
        thorn(fold, "elbow_hook", sign, 1.3f, 0, 0, 1.2f, 1.8f, -.9f, 2.5f, 2.7f, -2.3f, 2.85f);
        thorn(fold, "wrist_hook", sign, 1, 0, 2.2f, .2f, 1.7f, 3.3f, .5f, 1.5f, 5, -.2f);
        // Three finger claws spaced 1.2 units apart, starting at x = -0.5, then 0.7 and 1.9,
        // mirrored by sign inside strand.
        for (int finger = 0; finger < 3; finger++) thorn(arm, "finger_" + finger, sign, .82f,
                -.5f + finger * 1.2f, 8.8f, -2, -.5f + finger * 1.2f, 10.2f, -2.6f, -.5f + finger * 1.2f, 10.7f, -3.4f);
    }

    private static void legs(PartDefinition leg, int sign) {
        box(leg, "sealed_leg", LINING, 0, 5.95f, 0, 4.45f, 12.3f, 4.45f);
        cord(leg, "thigh_muscle", CHITIN, sign, 1.85f, 1, .8f, .3f, .2f, -2, 1.45f, 2.4f, -2.3f, .9f, 4.8f, -2.45f, 0, 6.1f, -2.3f);
        cord(leg, "thigh_braid", RIDGE, sign, 1.1f, .5f, .9f, 1.8f, .1f, .9f, 2.4f, 2.5f, .1f, 1.85f, 4.5f, -1.8f);
        cord(leg, "thigh_split_tendon", RIDGE, sign, .9f, .38f, .85f, -.8f, .4f, -2.1f, -1.3f, 2.3f, -2.48f, -.4f, 4.4f, -2.5f);
        cord(leg, "thigh_inner_fiber", TISSUE, sign, .45f, .18f, .8f, .2f, .8f, -2.45f, -.55f, 2.2f, -2.45f, .15f, 3.9f, -2.6f);
        cord(leg, "hamstring", CHITIN, sign, 1.5f, .75f, .85f, .2f, .3f, 2.1f, 1.5f, 3.2f, 2.6f, .4f, 6.1f, 2.15f);
        thorn(leg, "thigh_barb", sign, 1.05f, 2.1f, 1.4f, .4f, 3.4f, .4f, 1.2f, 3.95f, -.8f, 1.45f);
        thorn(leg, "knee_barb", sign, 1.4f, .3f, 5.3f, -2.1f, .9f, 5.55f, -3.5f, 1.1f, 4.7f, -4.2f);
        cord(leg, "shin_tendon", RIDGE, sign, 1.6f, .6f, .8f, 0, 5.9f, -2.1f, 1.45f, 8, -2.35f, .25f, 10.8f, -2.2f);
        cord(leg, "calf_binding", CHITIN, sign, 1, .4f, .85f, -.9f, 5.8f, 2.1f, -1.4f, 7, 2.55f, .8f, 8.2f, 2.5f, 1.6f, 7.2f, 1.45f);
        cord(leg, "shin_fork", CHITIN, sign, .8f, .32f, .85f, -.3f, 6.1f, -2.2f, -1.3f, 7.5f, -2.45f, -.5f, 9.3f, -2.55f);
        thorn(leg, "calf_hook", sign, 1.15f, 1.65f, 6.6f, 1.3f, 2.9f, 7.65f, 2.65f, 3.2f, 6.4f, 3.65f);
    }

    private static void boot(PartDefinition leg, int sign) {
        box(leg, "sealed_boot", LINING, 0, 10.1f, 0, 4.75f, 4.7f, 4.8f);
        cord(leg, "ankle_root", CHITIN, sign, 1.7f, .75f, .9f, 1.9f, 8.35f, 1.4f, 2.4f, 10.15f, -.4f, 1.6f, 11.3f, -2.3f);
        cord(leg, "instep_tendon", CHITIN, sign, .95f, .3f, .85f, -.75f, 8.6f, -2.25f, -1.2f, 10, -2.6f, -.4f, 11.1f, -2.85f);
        cord(leg, "instep_fork", RIDGE, sign, .65f, .25f, .85f, .8f, 9.4f, -2.35f, .4f, 10.65f, -2.7f, 1.2f, 11.25f, -2.9f);
        thorn(leg, "heel_hook", sign, 1.2f, .5f, 9, 2.1f, 1.6f, 9.1f, 3.3f, 1.8f, 7.7f, 4);
        // Toe claws at x = -1.25, 0 and 1.25 share the same y and z path and differ only in x.
        for (int toe = 0; toe < 3; toe++) thorn(leg, "toe_claw_" + toe, sign, 1.15f,
                -1.25f + toe * 1.25f, 10.8f, -2.1f, -1.25f + toe * 1.25f, 11.9f, -3.15f, -1.25f + toe * 1.25f, 12, -4.15f);
    }

    /**
     * A cord is a fixed-material strand with one box per span between consecutive points; the
     * points array is flat x,y,z triples, with x given for the left side.
     */
    private static void cord(PartDefinition parent, String name, int material, int sign, float width, float taper,
                             float depth, float... points) {
        strand(parent, name, material, false, sign, width, taper, depth, points);
    }

    /**
     * Thorns always start in CHITIN with a fixed taper of 0.18 and depth of 0.85; strand recolors
     * their segments from root to tip.
     */
    private static void thorn(PartDefinition parent, String name, int sign, float width, float... points) {
        strand(parent, name, CHITIN, true, sign, width, .18f, .85f, points);
    }

    private static void strand(PartDefinition parent, String name, int material, boolean thorn, int sign, float width,
                               float taper, float depth, float... points) {
        Vector3f offset = new Vector3f();
        // Thorns get their own pivot at the first point, so they can rotate about their root;
        // their segment centers are then made relative to that pivot through offset.
        if (thorn) {
            offset.set(sign * points[0], points[1], points[2]);
            parent = empty(parent, "growth_" + name, offset.x, offset.y, offset.z);
            // Marker part: x holds the sway direction, y the animation phase
            float phase = Math.abs(points[0]) * .27f + points[1] * .31f + points[2] * .23f;
            // Vertebral barbs lie on the midline and get sway direction 0, so applyShell gives
            // them no sideways swing.
            empty(parent, "thorn_base", name.startsWith("vertebral") ? 0 : sign, phase, 0);
        }
        // Thorns split each span into two boxes for a smoother taper. Four points give 3 spans, so
        // a cord makes 3 boxes and a thorn makes 6.
        int fine = thorn ? 2 : 1, total = (points.length / 3 - 1) * fine;
        for (int step = 0; step < total; step++) {
            // p indexes the starting triple of the current span, and local picks which half of it
            // this step covers when fine is 2.
            int p = (step / fine) * 3, local = step % fine;
            Vector3f a = new Vector3f(sign * points[p], points[p + 1], points[p + 2]);
            Vector3f b = new Vector3f(sign * points[p + 3], points[p + 4], points[p + 5]);
            Vector3f start = new Vector3f(a).lerp(b, local / (float) fine), end = new Vector3f(a).lerp(b, (local + 1) / (float) fine);
            Vector3f delta = new Vector3f(end).sub(start);
            Vector3f center = new Vector3f(start).add(end).mul(.5f).sub(offset);
            // u is 0 for the first box and 1 for the last, and sets how far this box has tapered
            // from width toward taper; with a single span, u is fixed at 0.
            float length = delta.length(), u = total == 1 ? 0 : step / (float) (total - 1), segmentWidth = Mth.m_14179_(u, width, taper);
            // For a 6-step thorn, steps 0 to 2 are CHITIN, 3 and 4 are RIDGE and 5 is EDGE; for a
            // 4-step thorn, the split is 2, 1 and 1.
            int material2 = thorn ? (step == total - 1 ? EDGE : step < total / 2 ? CHITIN : RIDGE) : material;
            float x, z = 0;
            // Boxes are built along y, so they are tilted to follow delta. With no x component,
            // one angle from atan2 of z over y is enough. Otherwise asin of the clamped z/length
            // sets the pitch and atan2 of -x over y sets the roll.
            if (delta.x == 0) x = (float) Math.atan2(delta.z, delta.y);
            else {
                x = (float) Math.asin(Mth.m_14036_(delta.z / length, -1, 1));
                z = (float) Math.atan2(-delta.x, delta.y);
            }
            // The length is padded by 35% of the box width, so consecutive boxes overlap at the
            // joints instead of leaving gaps where they bend.
            panel(parent, name + "_" + step, material2, center.x, center.y, center.z,
                    segmentWidth, length + segmentWidth * .35f, segmentWidth * depth, x, 0, z);
        }
    }

    private static String suffix(int sign) { return sign < 0 ? "_r" : "_l"; }
    private static CubeListBuilder material(int material) {
        // Example: TISSUE 3 maps to texture offset (192, 0), NERVE 4 to (0, 64) and RIDGE 6 to
        // (128, 64).
        return CubeListBuilder.m_171558_().m_171514_((material % 4) * 64, (material / 4) * 64);
    }
    /**
     * A cubeless pivot that only carries a position, used for limb roots, flaps, folds and thorn
     * markers.
     */
    private static PartDefinition empty(PartDefinition parent, String name, float x, float y, float z) {
        return parent.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, z));
    }
    private static void box(PartDefinition parent, String name, int material, float x, float y, float z,
                            float w, float h, float d) { panel(parent, name, material, x, y, z, w, h, d, 0, 0, 0); }
    /**
     * The cube is centred on its own origin, so the pose position is the box centre and rotations
     * turn it about its middle.
     */
    private static void panel(PartDefinition parent, String name, int material, float x, float y, float z,
                              float w, float h, float d, float xRot, float yRot, float zRot) {
        parent.m_171599_(name, material(material).m_171481_(-w / 2, -h / 2, -d / 2, w, h, d),
                PartPose.m_171423_(x, y, z, xRot, yRot, zRot));
    }

    public void animateSymbiote(LivingEntity wearer, float age, float movement, int adaptation, int assaultTicks,
                                int guard, EquipmentSlot slot, float partialTicks) {
        // Clears any emissive flag left on this thread, so the normal pass that follows uses
        // ordinary light.
        EMISSIVE_PASS.set(false);
        wearerPosition = wearer.m_20318_(partialTicks);
        wearerHeight = wearer.m_20206_();
        // Targets and strikes are wiped every frame, so a ribbon whose tendril vanished falls back
        // to its idle pose.
        Arrays.fill(worldTargets, null);
        Arrays.fill(strikes, 0f);
        float deployment = 0f;
        // Tendrils and deployment are only considered while the wearer is alive, not removed, and
        // wearing the full set.
        boolean alive = wearer.m_6084_() && !wearer.m_213877_() && SymbioteSet.hasFullSet(wearer);
        if (slot == EquipmentSlot.CHEST && alive) {
            SymbioteTendrilEntity[] newest = new SymbioteTendrilEntity[4];
            // Searches a box one unit larger than the wearer's bounds for tendrils owned by this
            // exact wearer object that are not removed.
            for (SymbioteTendrilEntity tendril : wearer.m_9236_().m_6443_(SymbioteTendrilEntity.class,
                    wearer.m_20191_().m_82400_(1), e -> e.getOwner() == wearer && !e.m_213877_())) {
                // variant & 3 maps each tendril to a ribbon slot 0 to 3; among tendrils with a
                // live target, the one with the smallest f_19797_ wins each slot.
                int a = tendril.getVariant() & 3;
                if (tendril.getTarget() != null && tendril.getTarget().m_6084_()
                        && (newest[a] == null || tendril.f_19797_ < newest[a].f_19797_)) newest[a] = tendril;
            }
            for (int a = 0; a < 4; a++) if (newest[a] != null) {
                SymbioteTendrilEntity tendril = newest[a];
                // The aim point is 54% of the target's height above its interpolated position, so
                // ribbons strike near the torso rather than the feet.
                worldTargets[a] = tendril.getTarget().m_20318_(partialTicks)
                        .m_82520_(0, tendril.getTarget().m_20206_() * .54, 0);
                strikes[a] = tendril.getFade(partialTicks);
                // deployment becomes the largest strike fade across the four ribbons, so one
                // active strike is enough to open the whole shell.
                deployment = Math.max(deployment, strikes[a]);
            }
        }
        // applyCocoonPose runs first, with raw closure targets; the applyShell call at the end of
        // this method then overwrites those angles with the eased values.
        applyCocoonPose(age, movement, adaptation, guard, alive
                ? SymbioteVisualMotion.deployment(assaultTicks, partialTicks, deployment) : 0f);
        float targetClosure = closure(adaptation, guard), targetForearm = adaptation == 2 ? 1f : 0f;
        // Eases only while the same wearer is seen with age not going backwards and at most 20
        // units since the last call. A new wearer, a rewind or a long gap snaps the blends
        // straight to their targets.
        if (wearer.m_20148_().equals(lastOwner) && !(age < lastAge) && !(age - lastAge > 20f)) {
            // Full guard closes within the 2-second window given to approach, while every other
            // change uses 5.
            float seconds = guard == 2 ? 2f : 5f;
            closureBlend = SymbioteVisualMotion.approach(closureBlend, targetClosure, age - lastAge, seconds);
            forearmBlend = SymbioteVisualMotion.approach(forearmBlend, targetForearm, age - lastAge, 5f);
        } else {
            lastOwner = wearer.m_20148_();
            closureBlend = targetClosure;
            forearmBlend = targetForearm;
        }
        lastAge = age;
        applyShell(closureBlend, forearmBlend, age);
    }

    public void applyCocoonPose(float age, float movement, int adaptation, int guard, float deployment) {
        poseAge = age;
        poseMovement = Mth.m_14036_(movement, 0, 1);
        opening = Mth.m_14036_(deployment, 0, 1);
        // Resets every child of the six standard parts before any angles are applied, so values
        // from an earlier frame or another wearer do not carry over.
        for (ModelPart root : new ModelPart[]{f_102808_, f_102810_, f_102812_, f_102811_, f_102814_, f_102813_}) {
            root.m_171331_().filter(part -> part != root).forEach(ModelPart::m_233569_);
        }
        // Uses the target closure directly; for a frame with smoothing, animateSymbiote replaces
        // this with the blended values right after.
        applyShell(closure(adaptation, guard), adaptation == 2 ? 1f : 0f, age);
        for (int i = 0; i < 4; i++) if (f_102810_.m_233562_("ribbon_" + i)) {
            // The hood tilts back by up to 0.38 as the shell opens, and applyRibbon(i, null, 0)
            // lays the segments in their idle curve with no target.
            f_102810_.m_171324_("ribbon_" + i).m_171324_("hood").f_104203_ = -opening * .38f;
            applyRibbon(i, null, 0f);
        }
    }

    /**
     * Guard takes priority over adaptation. For example, guard 1 with adaptation 3 gives 0.35,
     * guard 0 with adaptation 3 gives 0.65, and guard 0 with adaptation 0 gives 0.
     */
    private static float closure(int adaptation, int guard) {
        return guard == 2 ? 1f : guard == 1 ? .35f : adaptation == 3 ? .65f
                : adaptation == 1 ? .28f : 0f;
    }

    private void applyShell(float closure, float forearm, float age) {
        float breath = Mth.m_14031_(age * .095f);
        for (ModelPart thorn : growingThorns) {
            ModelPart base = thorn.m_171324_("thorn_base");
            // Sway amplitude grows from 0.025 when closed to 0.043 at full opening. The side swing
            // is scaled by each marker's direction and 0.7, so midline thorns only nod.
            float strength = .025f + opening * .018f;
            thorn.f_104203_ = Mth.m_14031_(age * .09f + base.f_104201_) * strength;
            thorn.f_104205_ = base.f_104200_ * Mth.m_14031_(age * .075f + base.f_104201_) * strength * .7f;
        }
        applyTongue(age);
        for (int sign : new int[]{-1, 1}) {
            String side = suffix(sign);
            if (f_102808_.m_233562_("temple_flap" + side)) f_102808_.m_171324_("temple_flap" + side).f_104204_
                    = sign * (opening * .14f + Mth.m_14031_(age * .08f) * .025f);
            // Pectoral tilt is closure * 0.045 plus a breathing term scaled by (1 - closure). At
            // closure 1 the breathing drops out and the tilt holds at 0.045.
            if (f_102810_.m_233562_("pectoral" + side)) f_102810_.m_171324_("pectoral" + side).f_104204_
                    = -sign * (closure * .045f + breath * .012f * (1 - closure));
            // Picks the arm part by sign, the same pairing create used when it built forearm_fold
            // on each arm.
            ModelPart arm = sign < 0 ? f_102811_ : f_102812_;
            if (arm.m_233562_("forearm_fold")) arm.m_171324_("forearm_fold").f_104205_
                    = -sign * (forearm * .075f + breath * .015f);
        }
    }

    /**
     * Indices 0 and 1 are on the -x side and 2 and 3 on +x; even indices sit high and odd indices
     * low. Example: index 1 gives (-3.1, 8.4, 3.45) and index 2 gives (2.7, 1.8, 3.2).
     */
    public static Vector3f anchor(int index) {
        float sign = index < 2 ? -1 : 1;
        return new Vector3f(sign * ((index & 1) == 0 ? 2.7f : 3.1f), (index & 1) == 0 ? 1.8f : 8.4f, (index & 1) == 0 ? 3.2f : 3.45f);
    }

    private void applyTongue(float age) {
        // The inner layer has no head parts, so the method returns early there.
        if (!f_102808_.m_233562_("tongue")) return;
        ModelPart tongue = f_102808_.m_171324_("tongue");
        // The tongue is hidden until opening passes 0.001. Every control point is scaled by
        // opening, so at zero the curve would collapse into one point anyway.
        tongue.f_104207_ = opening > .001f;
        // The maw grows from 0.25 when closed to 1 at full opening.
        tongue.m_171324_("maw").f_233554_ = .25f + opening * .75f;
        Vector3f a = new Vector3f(), b = new Vector3f(0, .2f * opening, -2.4f * opening),
                c = new Vector3f(0, 2.6f * opening, -5.3f * opening),
                d = new Vector3f(0, (1.3f + Mth.m_14031_(age * .17f) * .22f) * opening, -7 * opening);
        for (int i = 0; i < 9; i++) {
            // Samples the curve at i/9 and (i+1)/9, so the nine pieces cover t = 0 to 1 and the
            // last one ends exactly at d.
            Vector3f start = tonguePoint(i / 9f, a, b, c, d), end = tonguePoint((i + 1) / 9f, a, b, c, d);
            Vector3f delta = end.sub(start);
            // The length has a floor of 0.001, so a closed tongue still gets a positive length.
            float length = Math.max(.001f, delta.length());
            ModelPart flesh = tongue.m_171324_("flesh_" + i);
            flesh.m_104227_(start.x, start.y, start.z);
            flesh.f_104203_ = (float) Math.atan2(delta.z, delta.y);
            flesh.f_233554_ = length;
            flesh.f_233553_ = flesh.f_233555_ = .35f + opening * .65f;
        }
    }

    // Cubic Bezier point
    private static Vector3f tonguePoint(float t, Vector3f a, Vector3f b, Vector3f c, Vector3f d) {
        float u = 1 - t;
        // With u = 1 - t, the four weights u^3, 3u^2t, 3ut^2 and t^3 sum to 1; t = 0 returns a and
        // t = 1 returns d.
        return new Vector3f(a).mul(u * u * u).fma(3 * u * u * t, b).fma(3 * u * t * t, c).fma(t * t * t, d);
    }

    /**
     * A null target with strike 0 gives the idle ribbon. The draw override passes a body-local
     * target and a fade to bend the ribbon toward an entity.
     */
    public void applyRibbon(int index, Vector3f bodyLocalTarget, float strike) {
        if (!f_102810_.m_233562_("ribbon_" + index)) return;
        ModelPart root = f_102810_.m_171324_("ribbon_" + index);
        Vector3f socket = anchor(index);
        Vector3f[] points = SymbioteVisualMotion.ribbon(index, opening, poseAge, poseMovement, bodyLocalTarget, strike);
        for (int i = 0; i < SEGMENTS; i++) {
            ModelPart segment = root.m_171324_("segment_" + i);
            // points are in body space, so each segment is positioned relative to its socket
            // because it hangs from the ribbon root placed at anchor(index).
            Vector3f a = points[i], delta = new Vector3f(points[i + 1]).sub(a);
            float length = Math.max(.001f, delta.length());
            segment.m_104227_(a.x - socket.x, a.y - socket.y, a.z - socket.z);
            // Uses the same pitch and roll formulas as strand's general case, so a ribbon segment
            // lines up along the span to the next point.
            segment.f_104203_ = (float) Math.asin(Mth.m_14036_(delta.z / length, -1, 1));
            segment.f_104205_ = (float) Math.atan2(-delta.x, delta.y);
            segment.f_104204_ = 0;
            // Width and depth stay at 1 while only the length changes, which stretches the
            // unit-high segment boxes to span each gap.
            segment.f_233555_ = segment.f_233553_ = 1;
            segment.f_233554_ = length;
        }
    }

    /**
     * Lets a renderer mark the next draw on this thread as emissive; the flag is cleared in the
     * draw's finally block whether or not the draw succeeds.
     */
    public static void setEmissivePass(boolean emissive) { EMISSIVE_PASS.set(emissive); }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer ordinary, int packedLight, int overlay,
                        float red, float green, float blue, float alpha) {
        // Packs the colour once and unpacks it through RenderCompat before passing it on to the
        // superclass draw.
        int color = RenderCompat.pack(red, green, blue, alpha);
        try {
            // Only the outer layer has ribbons, and wearerPosition stays null until
            // animateSymbiote has run, so the re-aiming is skipped in both cases.
            if (f_102810_.f_104207_ && f_102810_.m_233562_("ribbon_0") && wearerPosition != null) {
                // Applies the body transform inside a push/pop and copies the result, giving the
                // body's matrix without changing the pose used for the real draw.
                pose.m_85836_();
                f_102810_.m_104299_(pose);
                Matrix4f body = new Matrix4f(pose.m_85850_().m_252922_());
                pose.m_85849_();
                Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
                // Retargeting only happens when isWorldPose accepts the matrix for this wearer and
                // camera; otherwise the ribbons keep the idle pose from applyCocoonPose.
                boolean trust = SymbioteVisualMotion.isWorldPose(body, wearerPosition, camera, wearerHeight);
                for (int i = 0; i < 4; i++) if (trust && worldTargets[i] != null) {
                    // The world target is converted into the body's local space, so applyRibbon
                    // can bend the segments toward it in the same space as anchor().
                    applyRibbon(i, SymbioteVisualMotion.toBodyLocal(body, worldTargets[i], camera), strikes[i]);
                }
            }
            // 15728880 is full-bright packed light
            super.m_7695_(pose, ordinary, EMISSIVE_PASS.get() ? 15728880 : packedLight,
                    overlay, RenderCompat.red(color), RenderCompat.green(color),
                    RenderCompat.blue(color), RenderCompat.alpha(color));
        } finally {
            // Resetting here means an exception during the draw cannot leave the next model drawn
            // on this thread full-bright.
            EMISSIVE_PASS.set(false);
        }
    }
}
