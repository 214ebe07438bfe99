/*
 * Builds a plated armour model on top of HumanoidModel. Static layer definitions describe seven
 * humanoid parts that each carry thin liner cubes, and the public constructor turns the baked
 * liners into a TitanPlateMesh node tree that holds plate boxes for each part. One class serves
 * two layers: the outer layer adds the helmet, torso, arms and boots, while the inner layer,
 * flagged by an empty inner_marker part, adds the waist and legs. After construction, callers pick
 * the shown parts with setVisibleFor and can pose the helmet mask with poseMask. They draw through
 * m_7695_, and renderPupils draws the emissive head pupils as a separate pass.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * The model is built around a TitanPlateMesh root whose ModelPart becomes the HumanoidModel root,
 * so the inherited part fields point into the plate tree rather than into the raw liners.
 */
public final class TitanArmorModel extends HumanoidModel<LivingEntity> {
    public static final ModelLayerLocation OUTER_LAYER = new ModelLayerLocation(MivaRen.id("titan"), "carapace_outer");
    public static final ModelLayerLocation INNER_LAYER = new ModelLayerLocation(MivaRen.id("titan"), "carapace_inner");
    /**
     * These values match the integer material ids that the builder methods below pass as literals,
     * for example 6 for most frames and 10 for trim strips.
     */
    private static final int BLACK = 1;
    private static final int STEEL = 2;
    private static final int RECESS = 4;
    private static final int BRASS = 5;
    private static final int DARK = 6;
    private static final int YELLOW = 7;
    private static final int JOINT = 9;
    private static final int TRIM = 10;
    /**
     * Together with VENT_PITCH and VENT_HEIGHT this places four fins at y -6.0625, -5.6875,
     * -5.3125 and -4.9375, each 0.1875 tall with a 0.1875 gap. The last fin ends at -4.75, inside
     * the gill frame between the upper rail's bottom at -6.25 and the lower rail's top at -4.5625.
     */
    private static final float VENT_FIRST_Y = -6.0625F;
    private static final float VENT_PITCH = 12.0F / 32.0F;
    private static final float VENT_HEIGHT = 6.0F / 32.0F;
    /**
     * Kept alongside meshRoot: the ModelPart is handed to HumanoidModel, and the Node is what the
     * render methods call into.
     */
    public final ModelPart mesh;
    private final TitanPlateMesh.Node meshRoot;
    /**
     * Null for the inner layer, which never builds helmet hardware; poseMask depends on this to do
     * nothing.
     */
    private final ModelPart mask;
    /**
     * Collected once at construction, so poseMask reuses the same list every call instead of
     * rebuilding it.
     */
    private final List<ModelPart> maskParts;

    /**
     * Expects a part baked from createOuterLayer or createInnerLayer; assemble looks up all seven
     * named children and fails on a part that lacks them.
     */
    public TitanArmorModel(ModelPart bakedLiners) {
        this(assemble(bakedLiners));
    }

    private TitanArmorModel(TitanPlateMesh.Node root) {
        super(root.model);
        mesh = root.model;
        meshRoot = root;
        // mask is looked up only when m_233562_ reports a mask_hardware child under f_102808_, and
        // only helmet adds that child, so the inner layer always gets null.
        mask = f_102808_.m_233562_("mask_hardware") ? f_102808_.m_171324_("mask_hardware") : null;
        maskParts = mask == null ? List.of() : mask.m_171331_().toList();
    }

    /**
     * Adds one named cube to p at the zero pose. Every liner uses the same m_171514_(2, 2)
     * setting.
     */
    private static void liner(PartDefinition p, String name, float x, float y, float z, float w, float h, float d) {
        p.m_171599_(name, CubeListBuilder.m_171558_().m_171514_(2, 2).m_171481_(x, y, z, w, h, d), PartPose.f_171404_);
    }

    /**
     * The inner flag decides which liners each part gets and whether the marker child exists;
     * assemble reads that marker back to choose the matching plate set.
     */
    private static LayerDefinition layer(boolean inner) {
        MeshDefinition m = new MeshDefinition();
        PartDefinition r = m.m_171576_();
        // An empty child whose only role is to be detected by name in assemble after baking.
        if (inner) r.m_171599_("inner_marker", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        for (String name : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            // Arms sit 5 units to either side and legs 1.9. Head, hat and body stay at x 0.
            float x = name.equals("right_arm") ? -5 : name.equals("left_arm") ? 5
                : name.equals("right_leg") ? -1.9F : name.equals("left_leg") ? 1.9F : 0;
            // Arms hang from y 2 and legs from y 12; every other part keeps y 0.
            float y = name.endsWith("_arm") ? 2 : name.endsWith("_leg") ? 12 : 0;
            PartDefinition p = r.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, 0));
            if (name.equals("head") && !inner) liner(p, "sealed_shell", -4.15F, -8.15F, -4.15F, 8.3F, 8.28F, 8.3F);
            if (name.equals("body")) {
                if (inner) liner(p, "waist_liner", -4.13F, 9.10F, -2.14F, 8.26F, 3.10F, 4.28F);
                else liner(p, "sealed_torso", -4.16F, -0.12F, -2.17F, 8.32F, 9.55F, 4.34F);
            }
            // The right-arm liner spans x -3.12 to 1.12 and the left one spans -1.12 to 3.12, so
            // their centres are -1 and +1. This matches the offset that arm() gives its centred
            // child.
            if (name.endsWith("_arm") && !inner) liner(p, "sealed_arm", name.startsWith("right") ? -3.12F : -1.12F, -2.15F, -2.13F, 4.24F, 12.28F, 4.26F);
            // Legs swap liners by layer: the inner layer seals the upper leg, and the outer layer
            // covers only the ankle above the boot.
            if (name.endsWith("_leg")) {
                if (inner) liner(p, "sealed_leg", -2.065F, -0.12F, -2.13F, 4.13F, 9.42F, 4.26F);
                else liner(p, "ankle_liner", -2.14F, 9.30F, -2.18F, 4.28F, 2.86F, 4.36F);
            }
        }
        return LayerDefinition.m_171565_(m, 256, 256);
    }

    /**
     * createOuterLayer and createInnerLayer share one builder and differ only through the inner
     * flag passed to layer.
     */
    public static LayerDefinition createOuterLayer() { return layer(false); }
    public static LayerDefinition createInnerLayer() { return layer(true); }

    /**
     * Walks the same seven names as layer, in the same order. For each part it creates a node
     * posed like the baked part, moves the liner under that node and then adds the plates for that
     * part and layer. The hat part only ever receives its liner.
     */
    private static TitanPlateMesh.Node assemble(ModelPart liners) {
        // A part baked from createInnerLayer carries this marker, so the same constructor builds
        // either plate set with no extra argument.
        boolean inner = liners.m_233562_("inner_marker");
        TitanPlateMesh.Node root = new TitanPlateMesh.Node().normalSurface();
        for (String name : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            ModelPart old = liners.m_171324_(name);
            // The new node is created with the pose read from the baked part, so arm and leg
            // offsets from layer carry over to the plate tree.
            TitanPlateMesh.Node n = root.child(name, old.m_171308_());
            // The node takes over the liner's pose, so the liner itself is reset to zero.
            old.m_171322_(PartPose.f_171404_);
            old.m_233560_(PartPose.f_171404_);
            // Attached after the reset, so the liner's cubes sit at the node's own origin together
            // with the plates.
            n.attach("liner", old);

            // Outer parts get helmet, torso, arms and boots; inner parts get waist and legs. This
            // mirrors the liner split in layer.
            if (name.equals("head") && !inner) helmet(n);
            if (name.equals("body")) {
                if (inner) waist(n);
                else torso(n);
            }
            // The right side passes -1 and the left passes +1. Builders use this sign to mirror x
            // offsets and rotations.
            if (name.endsWith("_arm") && !inner) arm(n, name.startsWith("right") ? -1 : 1);
            if (name.endsWith("_leg")) {
                int s = name.startsWith("right") ? -1 : 1;
                if (inner) leg(n, s);
                else boot(n, s);
            }
        }
        return root;
    }

    /**
     * Adds a box and its mirror image across x 0. For example x 1.61 and w 1.59 give an _l box
     * from 1.61 to 3.20 and an _r box from -3.20 to -1.61.
     */
    private static void pair(TitanPlateMesh.Node n, String name, int material, float x, float y, float z, float w, float h, float d) {
        n.box(name + "_l", material, x, y, z, w, h, d);
        n.box(name + "_r", material, -x - w, y, z, w, h, d);
    }

    /**
     * Creates a child turned a quarter turn about the vertical axis and moved s·x sideways. With s
     * 1 and x 4.25 the child sits at 4.25 with yaw -π/2; with s -1 it sits at -4.25 with yaw +π/2
     * and mirrored geometry. One set of local coordinates therefore dresses both flanks.
     */
    private static TitanPlateMesh.Node side(TitanPlateMesh.Node n, String name, int s, float x, float y, float z) {
        return n.child(name + "_" + s, PartPose.m_171423_(s * x, y, z, 0, -s * (float) Math.PI / 2.0F, 0))
                .mirrorGeometry(s < 0);
    }

    /**
     * A half-turn child, so rear panels can be written with the same negative front-facing z
     * values as front panels.
     */
    private static TitanPlateMesh.Node back(TitanPlateMesh.Node n, String name) {
        return n.child(name, PartPose.m_171423_(0, 0, 0, 0, (float) Math.PI, 0));
    }

    /**
     * Takes front and back z planes instead of a depth. For example front -0.35 and back 0.12
     * produce a box starting at z -0.35 that is 0.47 deep; back must be greater than front for a
     * positive depth.
     */
    private static void blockPanel(
            TitanPlateMesh.Node n, String name, int material,
            float x, float y, float w, float h, float front, float back) {
        n.box(name, material, x, y, front, w, h, back - front);
    }

    /**
     * Builds outer head plates only. The left and right orbits share one child pose and differ
     * only in mirrored geometry, while the temples and rear use side and back.
     */
    private static void helmet(TitanPlateMesh.Node h) {
        h.box("cranial_underframe", 6, -4.29F, -8.27F, -4.26F, 8.58F, 8.31F, 8.57F);
        h.box("low_crown", 2, -4.35F, -8.42F, -4.31F, 8.70F, 1.18F, 8.65F);
        h.box("crown_central_spine", 10, -2.30F, -8.53F, -3.10F, 4.60F, 0.19F, 6.20F);
        h.box("forehead_armour", 6, -4.30F, -7.40F, -4.58F, 8.60F, 1.52F, 0.63F);
        h.box("visor_foundation", 1, -3.86F, -6.15F, -4.84F, 7.72F, 1.67F, 0.70F);

        // Both orbits get the same pose, and mirrorGeometry(s < 0) flips the right one, so eye
        // boxes written with positive x land on both sides.
        for (int s : new int[]{-1, 1}) {
            TitanPlateMesh.Node orbit = h.child("orbital_mask_" + s,
                    PartPose.m_171419_(0.0F, -5.3F, -4.55F)).mirrorGeometry(s < 0);
            orbit.box("eye_well", 1, 0.70F, -0.33F, -0.43F, 2.38F, 0.82F, 0.43F);
            // The only emissive box in the model; its name carries the side suffix, and
            // renderPupils draws it through the head node.
            orbit.emissiveBox("pupil_" + s, 7, 1.69F, -0.32F, -0.455F, 0.40F, 0.40F, 0.17F);
            orbit.box("armoured_brow", 2, 0.12F, -1.25F, -0.84F, 3.88F, 0.62F, 1.20F);
            orbit.box("brow_crown_step", 10, 0.16F, -1.39F, -0.62F, 3.75F, 0.19F, 0.80F);
            orbit.box("orbital_lower_rim", 10, 0.61F, 0.47F, -0.63F, 2.58F, 0.22F, 0.72F);
            orbit.box("orbital_outer_return", 2, 3.42F, -0.84F, -0.77F, 0.69F, 1.63F, 1.20F);
        }
        h.box("central_brow_lock", 2, -0.22F, -6.55F, -5.40F, 0.44F, 0.60F, 1.17F);
        h.box("recessed_eye_bridge", 9, -0.55F, -5.91F, -4.98F, 1.10F, 1.42F, 0.82F);

        h.box("sealed_face_foundation", 9, -4.10F, -4.70F, -4.68F, 8.20F, 4.65F, 0.62F);
        pair(h, "cheek_upper_buttress", 10, 1.61F, -4.64F, -5.08F, 1.59F, 0.64F, 0.78F);
        pair(h, "cheek_lower_buttress", 10, 1.61F, -4.07F, -5.04F, 0.77F, 0.70F, 0.73F);
        pair(h, "cheek_channel", 1, 2.33F, -3.97F, -4.87F, 0.75F, 3.01F, 0.36F);
        pair(h, "cheek_channel_inner_rail", 6, 2.07F, -3.51F, -4.99F, 0.37F, 2.54F, 0.67F);
        pair(h, "lower_face_corner", 6, 1.66F, -1.08F, -5.01F, 1.49F, 0.93F, 0.85F);

        // Temple plates hang from side children 4.25 units out, so their local x runs along the
        // head's side from front to back.
        for (int s : new int[]{-1, 1}) {
            TitanPlateMesh.Node flank = side(h, "temple", s, 4.25F, 0, 0);
            blockPanel(flank, "temporal_armour", 6, -2.02F, -6.88F, 5.18F, 4.88F, -0.35F, 0.12F);
            flank.box("detail_brow_return", 10, -4.33F, -6.51F, -0.40F, 2.40F, 0.62F, 0.56F);
            flank.box("temple_lower_bearing", 6, -2.17F, -2.66F, -0.28F, 4.95F, 1.66F, 0.43F);
        }

        TitanPlateMesh.Node rear = back(h, "rear");
        blockPanel(rear, "occipital_plate", 2, -3.91F, -7.90F, 7.82F, 2.80F, -4.55F, -4.10F);
        blockPanel(rear, "occipital_centre_return", 2, -1.72F, -5.17F, 3.44F, 2.27F, -4.55F, -4.11F);
        pair(rear, "nape_shield", 6, 2.14F, -4.85F, -4.61F, 1.24F, 3.55F, 0.52F);
        rear.box("nape_channel", 9, -2.12F, -2.95F, -4.54F, 4.24F, 1.80F, 0.35F);
        rear.box("collar_rear_bridge", 6, -3.57F, -1.49F, -4.52F, 7.14F, 1.62F, 0.46F);
        // Grouped under its own child so the constructor can find it by name and poseMask can move
        // these parts independently of the fixed helmet.
        maskHardware(h.child("mask_hardware"));
    }

    /**
     * Boxes made with pair are named with _l and _r suffixes, and flank children with _1 and _-1.
     * poseMask looks parts up by exactly these names, so renaming here breaks posing.
     */
    private static void maskHardware(TitanPlateMesh.Node m) {
        m.box("forehead_plate_bed", 6, -4.14F, -8.24F, -4.69F, 8.28F, 1.58F, 0.56F);
        m.box("forehead_centre_plate", 2, -2.70F, -8.19F, -4.97F, 5.40F, 1.39F, 0.78F);
        m.box("forehead_lower_tab", 10, -2.69F, -6.87F, -4.99F, 5.38F, 0.18F, 0.79F);
        pair(m, "forehead_side_step", 2, 2.76F, -8.19F, -4.97F, 1.29F, 1.40F, 0.78F);
        pair(m, "forehead_fastener_socket", 9, 3.08F, -7.96F, -5.01F, 0.66F, 0.59F, 0.27F);
        pair(m, "forehead_fastener", 10, 3.23F, -7.82F, -5.04F, 0.34F, 0.31F, 0.27F);

        m.box("chin_insert_bed", 6, -1.87F, -4.68F, -4.95F, 3.74F, 4.58F, 0.74F);
        m.box("chin_impact_insert", 2, -1.67F, -4.54F, -5.25F, 3.34F, 3.71F, 1.05F);
        pair(m, "chin_insert_end", 10, 1.66F, -4.42F, -5.15F, 0.20F, 3.50F, 0.91F);
        m.box("chin_insert_lower_return", 6, -1.61F, -0.91F, -5.17F, 3.22F, 0.72F, 0.94F);

        pair(m, "jaw_clamp_saddle", 6, 3.36F, -4.24F, -4.98F, 1.06F, 3.52F, 1.00F);
        pair(m, "jaw_clamp_upper_hook", 2, 3.16F, -4.29F, -5.16F, 1.12F, 0.54F, 1.18F);
        pair(m, "jaw_clamp_lower_hook", 2, 3.16F, -1.48F, -5.16F, 1.12F, 0.80F, 1.18F);
        pair(m, "jaw_clamp_outer_rail", 10, 3.76F, -3.84F, -5.04F, 0.52F, 2.55F, 1.06F);
        pair(m, "jaw_clamp_key_recess", 9, 4.02F, -3.87F, -4.90F, 0.45F, 1.79F, 1.00F);
        pair(m, "jaw_clamp_retaining_key", 5, 4.15F, -3.69F, -4.99F, 0.24F, 1.40F, 1.15F);

        for (int s : new int[]{-1, 1}) {
            TitanPlateMesh.Node flank = side(m, "mask_flank", s, 4.25F, 0, 0);
            flank.box("jaw_clamp_side_return", 10, -4.10F, -3.83F, -0.48F, 1.06F, 3.12F, 0.69F);
            // Gill parts use fractions of 1/32 so the frame rails and fins line up exactly on a
            // shared grid.
            flank.box("gill_recess", 1, -1.09375F, -6.59375F, -0.49F, 3.4375F, 2.375F, 0.45F);
            flank.box("gill_front_frame", 2, -1.125F, -6.25F, -0.64F, 0.375F, 1.6875F, 0.51F);
            flank.box("gill_rear_frame", 2, 2.0F, -6.25F, -0.64F, 0.375F, 1.6875F, 0.51F);
            flank.box("gill_upper_frame", 2, -1.125F, -6.625F, -0.64F, 3.5F, 0.375F, 0.51F);
            flank.box("gill_lower_frame", 2, -1.125F, -4.5625F, -0.64F, 3.5F, 0.375F, 0.51F);
            // Fin names gill_fin_0 to gill_fin_3 and their y positions must match poseMask, which
            // recomputes each fin's centre from the same constants.
            for (int i = 0; i < 4; i++) {
                flank.box("gill_fin_" + i, 10, -0.8125F, VENT_FIRST_Y + i * VENT_PITCH, -0.61F, 2.875F, VENT_HEIGHT, 0.08F);
            }
        }
    }

    /**
     * Only writes fields on mask parts; for the inner layer mask is null and the call returns at
     * once. lock moves the forehead, jaw clamps and side returns, pins drives the retaining keys,
     * impact drives the chin insert and vents tilts the gill fins. Each target is a constant times
     * its pose value, so a value of 0 gives no offset.
     */
    public void poseMask(TitanMaskAnimation.Pose pose) {
        if (mask == null) return;
        // m_233569_ runs on every collected part before the absolute writes below, so fields this
        // method does not write come from that call rather than from an earlier pose.
        for (ModelPart p : maskParts) p.m_233569_();
        float lock = pose.lock(), pins = pose.pins(), impact = pose.impact();

        // Both centre forehead pieces shift by the same amount; at lock 1 that is 0.20 along the
        // axis that box y uses.
        mask.m_171324_("forehead_centre_plate").f_104201_ = 0.20F * lock;
        mask.m_171324_("forehead_lower_tab").f_104201_ = 0.20F * lock;
        // s 1 addresses the _l boxes and mask_flank_1; s -1 addresses the _r boxes and
        // mask_flank_-1, the same names that pair and side produced.
        for (int s : new int[]{-1, 1}) {
            String suffix = s > 0 ? "_l" : "_r";
            for (String name : new String[]{
                "forehead_side_step", "forehead_fastener_socket", "forehead_fastener"
            }) {
                ModelPart part = mask.m_171324_(name + suffix);
                // The sign moves both sides toward the centre line. At lock 1 the _l pieces, at
                // positive x, get -0.11, and the _r pieces, at negative x, get +0.11.
                part.f_104200_ = -s * 0.11F * lock;
                part.f_104201_ = 0.06F * lock;
            }
            // The jaw clamp pieces move inward by 0.16·lock by the same sign rule as the forehead
            // pieces.
            for (String name : new String[]{
                "jaw_clamp_upper_hook", "jaw_clamp_lower_hook", "jaw_clamp_outer_rail",
                "jaw_clamp_key_recess", "jaw_clamp_retaining_key"
            }) mask.m_171324_(name + suffix).f_104200_ = -s * 0.16F * lock;
            // A different field from the inward shift that the loop above just set, so the
            // retaining key keeps both motions.
            mask.m_171324_("jaw_clamp_retaining_key" + suffix).f_104202_ = -0.18F * pins;
            ModelPart flank = mask.m_171324_("mask_flank_" + s);
            flank.m_171324_("jaw_clamp_side_return").f_104202_ = 0.16F * lock;
            for (int i = 0; i < 4; i++) {
                ModelPart blade = flank.m_171324_("gill_fin_" + i);
                // Each fin tilts about its own centre line, so the offset cancels the rotation's shift.
                float angle = -1.13F * pose.vents();
                // Fin centre in the flank's frame: box y plus half its height, with cz a fixed
                // depth near the fin's middle. For fin 0 cy is -5.96875.
                float cy = VENT_FIRST_Y + i * VENT_PITCH + VENT_HEIGHT / 2F;
                float cz = -0.57F;
                float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                blade.f_104203_ = angle;
                // Subtracts the rotated centre from the unrotated one so the centre stays put. At
                // vents 0 both offsets are 0; at vents 1 the angle is -1.13, and fin 0 gets
                // offsets of about -2.91 in y and -5.72 in z.
                blade.f_104201_ = cy - (cos * cy - sin * cz);
                blade.f_104202_ = cz - (sin * cy + cos * cz);
            }
        }
        // All four chin pieces move together by 0.10·impact, so the insert moves as one block.
        for (String name : new String[]{
            "chin_impact_insert", "chin_insert_end_l", "chin_insert_end_r", "chin_insert_lower_return"
        }) mask.m_171324_(name).f_104202_ = 0.10F * impact;
    }

    /**
     * Outer body plates. Flanks come from side children 4.2 units out and the back from a
     * half-turn child, so their box coordinates read as if facing front.
     */
    private static void torso(TitanPlateMesh.Node b) {
        b.box("neck_gasket", 9, -3.07F, -0.15F, -2.37F, 6.14F, 0.89F, 4.74F);
        b.box("thorax_frame", 6, -4.43F, 0.10F, -2.76F, 8.86F, 5.20F, 5.51F);
        b.box("upper_chest_underseal", 9, -4.71F, 0.26F, -3.02F, 9.42F, 4.65F, 1.04F);
        b.box("upper_chest_shell", 2, -4.68F, 0.48F, -3.43F, 9.36F, 3.78F, 1.00F);
        b.box("chest_lower_overlap", 2, -4.10F, 4.13F, -3.32F, 8.20F, 0.64F, 0.98F);
        pair(b, "clavicle_ledge", 10, 0.22F, 0.31F, -3.46F, 4.26F, 0.34F, 0.84F);
        b.box("sternum_recess", 4, -0.18F, 0.52F, -3.454F, 0.36F, 2.32F, 0.10F);
        b.box("detail_lower_chest_clamp", 6, -4.25F, 4.59F, -3.14F, 8.50F, 0.57F, 1.05F);
        pair(b, "detail_clamp_bearing", 9, 3.2F, 4.08F, -3.50F, 0.87F, 1.09F, 0.56F);
        pair(b, "detail_clamp_key", 5, 3.4F, 4.25F, -3.58F, 0.40F, 0.74F, 0.55F);

        b.box("abdominal_gasket", 9, -3.75F, 4.92F, -2.75F, 7.50F, 4.59F, 0.76F);
        blockPanel(b, "upper_abdominal_segment", 2, -3.35F, 5.30F, 6.70F, 1.06F, -3.10F, -2.37F);
        blockPanel(b, "middle_abdominal_segment", 10, -3.14F, 6.61F, 6.28F, 1.00F, -3.01F, -2.35F);
        blockPanel(b, "lower_abdominal_segment", 2, -2.94F, 7.85F, 5.88F, 1.00F, -2.93F, -2.32F);
        pair(b, "waist_side_strut", 6, 3.58F, 5.26F, -2.36F, 0.66F, 3.93F, 4.76F);

        for (int s : new int[]{-1, 1}) {
            TitanPlateMesh.Node rib = side(b, "flank", s, 4.2F, 0, 0);
            rib.box("side_cuirass", 6, -2.45F, 0.69F, -0.32F, 5.12F, 3.73F, 0.53F);
            // Two bindings at y 5.97 and 7.48, spaced 1.51 apart.
            for (int i = 0; i < 2; i++)
                rib.box("rib_binding_" + i, 9, -1.91F, 5.97F + i * 1.51F, -0.17F, 3.82F, 0.31F, 0.35F);
        }

        TitanPlateMesh.Node rear = back(b, "back");
        blockPanel(rear, "scapular_underframe", 6, -4.33F, 0.28F, 8.66F, 5.12F, -3.03F, -2.28F);
        rear.box("deployment_crossmember", 6, -4.30F, 0.35F, -3.29F, 8.60F, 0.72F, 1.01F);
        pair(rear, "detail_deployment_spine_mount", 9, 1.87F, 0.82F, -3.40F, 2.34F, 5.07F, 0.91F);
        pair(rear, "detail_deployment_lock_body", 2, 2.05F, 0.91F, -3.72F, 2.13F, 4.87F, 1.27F);
        pair(rear, "detail_deployment_lock_cap", 10, 2.01F, 0.72F, -3.63F, 2.21F, 0.48F, 1.20F);
        pair(rear, "detail_deployment_lock_cheek", 10, 3.88F, 1.14F, -3.80F, 0.37F, 4.64F, 1.32F);
        pair(rear, "detail_deployment_key_bed", 9, 2.67F, 4.04F, -3.78F, 0.97F, 1.52F, 0.43F);
        pair(rear, "detail_deployment_lock_key", 5, 2.89F, 4.25F, -3.90F, 0.53F, 1.12F, 0.54F);
        rear.box("folded_spinal_channel", 9, -1.50F, 0.64F, -3.40F, 3.00F, 7.99F, 0.96F);
        pair(rear, "folded_inner_guide", 10, 1.24F, 0.68F, -3.67F, 0.37F, 7.59F, 1.08F);
        rear.box("spinal_frame", 6, -1.19F, 1.09F, -3.47F, 2.38F, 6.97F, 0.85F);
        // Three vents in each group at steps of 0.39: y 1.39, 1.78 and 2.17 at the top and 6.78,
        // 7.17 and 7.56 at the bottom.
        for (int i = 0; i < 3; i++) {
            rear.box("spinal_upper_vent_" + i, 4, -0.9F, 1.39F + i * 0.39F, -3.51F, 1.8F, 0.19F, 0.27F);
            rear.box("spinal_lower_vent_" + i, 4, -0.9F, 6.78F + i * 0.39F, -3.51F, 1.8F, 0.19F, 0.27F);
        }
        pair(rear, "lumbar_guard", 6, 1.92F, 6.06F, -3.13F, 2.06F, 2.83F, 0.97F);
        rear.box("spinal_lower_lock", 10, -1.53F, 8.07F, -3.60F, 3.06F, 0.42F, 1.17F);
    }

    /**
     * Inner body plates: a belt band around y 9.4 to 11.2 with front guards, plus sacrum and hip
     * guards on a half-turn child.
     */
    private static void waist(TitanPlateMesh.Node w) {
        w.box("waist_binding", 9, -4.26F, 9.36F, -2.31F, 8.52F, 1.82F, 4.62F);
        w.box("belt_rail", 6, -4.36F, 9.68F, -2.59F, 8.72F, 1.18F, 5.18F);
        blockPanel(w, "central_pelvis_guard", 2, -1.10F, 9.51F, 2.20F, 1.76F, -3.09F, -2.22F);
        pair(w, "buckle_side_return", 10, 1.08F, 9.51F, -2.92F, 0.25F, 1.76F, 0.64F);
        pair(w, "hip_front_guard", 10, 2.74F, 9.46F, -2.94F, 1.60F, 1.92F, 0.76F);
        TitanPlateMesh.Node rear = back(w, "pelvis_back");
        blockPanel(rear, "sacrum", 10, -1.93F, 9.54F, 3.86F, 1.76F, -2.92F, -2.11F);
        pair(rear, "rear_hip_guard", 6, 2.39F, 9.55F, -2.83F, 1.86F, 1.75F, 0.72F);
    }

    /**
     * s is -1 for the right arm and +1 for the left. Every plate hangs from a child moved s units
     * sideways, which is the centre of that arm's liner, so the box coordinates are symmetric
     * about that child.
     */
    private static void arm(TitanPlateMesh.Node a, int s) {
        TitanPlateMesh.Node c = a.child("centred", PartPose.m_171419_(s, 0, 0));
        c.box("pauldron_underseal", 9, -2.14F, -2.08F, -2.20F, 4.28F, 4.54F, 4.40F);

        // The shoulder is rolled slightly outward by s·0.045 radians and has its geometry mirrored
        // on the right, so one set of boxes dresses both shoulders.
        TitanPlateMesh.Node shoulder = c.child("shoulder",
                PartPose.m_171423_(0.0F, -0.10F, 0.0F, 0.0F, 0.0F, s * 0.045F))
                .mirrorGeometry(s < 0);
        shoulder.box("shoulder_core", 6, -2.23F, -2.11F, -2.54F, 4.92F, 4.14F, 5.08F);
        shoulder.box("shoulder_inner_step", 2, -2.01F, -2.52F, -2.50F, 3.47F, 1.57F, 5.08F);
        shoulder.box("shoulder_outer_cap", 2, 0.98F, -1.97F, -2.64F, 1.99F, 2.70F, 5.28F);
        blockPanel(shoulder, "shoulder_front_shell", 2, -2.06F, -1.46F, 4.98F, 2.37F, -3.02F, -2.42F);
        blockPanel(shoulder, "detail_shoulder_lower_return", 10, -1.91F, 0.83F, 4.65F, 0.50F, -2.91F, -2.40F);
        shoulder.box("shoulder_top_edge", 10, -1.80F, -2.59F, -2.36F, 3.00F, 0.18F, 4.74F);
        shoulder.box("shoulder_pin_bed", 9, -2.17F, -0.86F, -3.10F, 0.59F, 1.49F, 0.46F);
        shoulder.box("shoulder_pin", 5, -2.09F, -0.65F, -3.17F, 0.36F, 1.04F, 0.48F);
        // Mirrored as well, because the shoulder's mirroring does not evidently carry into this
        // new child.
        TitanPlateMesh.Node rear = back(shoulder, "shoulder_back").mirrorGeometry(s < 0);
        blockPanel(rear, "rear_shoulder_plate", 2, -2.79F, -1.43F, 4.82F, 2.35F, -2.97F, -2.40F);

        c.box("upper_arm_sleeve", 6, -2.20F, 1.92F, -2.27F, 4.40F, 2.49F, 4.54F);
        c.box("upper_arm_cuff", 9, -2.23F, 3.74F, -2.31F, 4.46F, 0.66F, 4.62F);
        // Two bellows rings at y 4.50 and 4.95.
        for (int i = 0; i < 2; i++) c.box("elbow_bellows_" + i, 9, -2.13F, 4.50F + i * 0.45F, -2.18F, 4.26F, 0.28F, 4.36F);
        c.box("forearm_frame", 6, -2.33F, 5.41F, -2.55F, 4.66F, 3.52F, 5.10F);
        blockPanel(c, "forearm_upper_shell", 2, -2.36F, 5.52F, 4.72F, 2.78F, -2.95F, -2.36F);
        blockPanel(c, "forearm_lower_overlap", 10, -2.21F, 8.20F, 4.42F, 0.51F, -2.85F, -2.36F);

        // The outer bracer sits 2.24 out on the arm's outer side, chosen by s, using the same
        // quarter-turn scheme as the other side plates.
        TitanPlateMesh.Node outside = side(c, "outer_bracer", s, 2.24F, 0, 0);
        outside.box("bracer_outer_shell", 2, -2.62F, 5.46F, -0.38F, 5.00F, 3.20F, 0.60F);
        outside.box("detail_bracer_channel", 9, -0.88F, 5.92F, -0.42F, 1.36F, 2.25F, 0.32F);
        outside.box("detail_bracer_lock", 5, -0.52F, 6.43F, -0.50F, 0.61F, 1.24F, 0.39F);
        c.box("wrist_binding", 9, -2.10F, 8.70F, -2.17F, 4.20F, 0.30F, 4.34F);
        c.box("armoured_glove", 9, -2.09F, 8.78F, -2.17F, 4.18F, 1.50F, 4.34F);
        c.box("knuckle_guard", 2, -1.91F, 9.02F, -2.43F, 3.82F, 1.24F, 0.59F);
        TitanPlateMesh.Node bracerBack = back(c, "vambrace_back");
        blockPanel(bracerBack, "rear_bracer", 2, -2.16F, 5.70F, 4.32F, 2.76F, -2.89F, -2.32F);
    }

    /**
     * Inner leg plates. s picks the outer side for the thigh and calf side guards, which sit 1.93
     * and 1.96 out.
     */
    private static void leg(TitanPlateMesh.Node l, int s) {
        l.box("thigh_frame", 6, -2.10F, 0.12F, -2.22F, 4.20F, 4.04F, 4.44F);
        blockPanel(l, "thigh_front_armour", 2, -1.65F, 0.22F, 3.30F, 3.45F, -2.66F, -2.06F);
        blockPanel(l, "thigh_front_lower_step", 10, -1.60F, 3.57F, 3.20F, 0.49F, -2.54F, -2.08F);
        TitanPlateMesh.Node flank = side(l, "outer_thigh", s, 1.93F, 0, 0);
        flank.box("side_thigh_guard", 10, -1.99F, 0.40F, -0.38F, 4.04F, 3.28F, 0.50F);

        // Two knee bellows rings at y 4.14 and 4.50.
        for (int i = 0; i < 2; i++)
            l.box("knee_bellows_" + i, 9, -1.99F, 4.14F + i * 0.36F, -2.21F, 3.98F, 0.24F, 4.42F);
        blockPanel(l, "kneecap_frame", 9, -1.82F, 4.64F, 3.64F, 1.63F, -2.69F, -2.07F);
        blockPanel(l, "flat_kneecap", 2, -1.59F, 4.77F, 3.18F, 1.26F, -3.03F, -2.38F);
        l.box("kneecap_lip", 10, -1.48F, 4.70F, -3.10F, 2.96F, 0.20F, 0.43F);
        l.box("calf_frame", 6, -2.10F, 6.10F, -2.23F, 4.20F, 3.37F, 4.46F);
        blockPanel(l, "shin_front", 2, -1.68F, 6.20F, 3.36F, 2.92F, -2.78F, -2.10F);
        l.box("detail_shin_spine", 2, -0.39F, 6.24F, -2.85F, 0.78F, 2.87F, 0.54F);
        blockPanel(l, "shin_front_lower_step", 2, -1.66F, 8.97F, 3.32F, 0.35F, -2.70F, -2.08F);
        TitanPlateMesh.Node calfSide = side(l, "outer_calf", s, 1.96F, 0, 0);
        calfSide.box("outer_shin_guard", 6, -1.94F, 6.29F, -0.42F, 3.95F, 2.94F, 0.54F);
        calfSide.box("shin_lock_bed", 9, -0.99F, 6.55F, -0.46F, 1.14F, 2.04F, 0.35F);
        calfSide.box("shin_retaining_key", 5, -0.74F, 6.73F, -0.54F, 0.60F, 1.49F, 0.43F);
        l.box("calf_lower_binding", 9, -2.05F, 9.14F, -2.29F, 4.10F, 0.43F, 4.58F);
        TitanPlateMesh.Node rear = back(l, "back_leg");
        blockPanel(rear, "hamstring_plate", 6, -1.91F, 0.20F, 3.82F, 3.60F, -2.44F, -1.95F);
        blockPanel(rear, "calf_plate", 2, -1.80F, 6.37F, 3.60F, 2.75F, -2.58F, -1.99F);
    }

    /**
     * Outer boot plates. The foot pieces shift 0.10·s sideways, so the left boot moves toward +x
     * and the right toward -x, away from the body's centre line.
     */
    private static void boot(TitanPlateMesh.Node b, int s) {
        b.box("upper_boot_frame", 9, -1.98F, 9.32F, -2.42F, 3.96F, 2.36F, 4.81F);
        b.box("foot_base", 6, -1.90F + s * 0.10F, 10.43F, -3.10F, 3.80F, 1.23F, 5.61F);
        blockPanel(b, "flat_toecap", 2, -1.79F + s * 0.10F, 10.26F, 3.58F, 1.29F, -3.32F, -2.71F);
        // The instep child is tipped a quarter turn about x at y 9.81, so stepped_instep's height
        // runs forward along the foot.
        TitanPlateMesh.Node top = b.child("instep",
                PartPose.m_171423_(0.0F, 9.81F, 0.0F, -(float) Math.PI / 2.0F, 0.0F, 0.0F));
        top.box("stepped_instep", 2, -1.78F + s * 0.10F, -2.93F, -0.73F, 3.56F, 3.11F, 0.51F);
        b.box("reinforced_sole", 9, -1.91F + s * 0.10F, 11.63F, -3.34F, 3.82F, 0.56F, 5.89F);
        b.box("detail_toe_ridge", 10, -1.73F + s * 0.10F, 10.23F, -3.40F, 3.46F, 0.27F, 0.60F);
        TitanPlateMesh.Node rear = back(b, "back_heel");
        blockPanel(rear, "heel_guard", 10, -1.93F, 10.34F, 3.86F, 1.15F, -2.66F, -2.15F);
    }

    /**
     * Hides every part through m_8009_(false) and then shows only the parts for the slot. Parts
     * shared by two slots show whichever plates this layer built for them; for example the body
     * part holds the torso on the outer layer and the waist on the inner layer.
     */
    public void setVisibleFor(EquipmentSlot s) {
        m_8009_(false);
        switch (s) {
            case HEAD -> f_102808_.f_104207_ = true;
            case CHEST -> { f_102810_.f_104207_ = true; f_102811_.f_104207_ = true; f_102812_.f_104207_ = true; }
            case LEGS -> { f_102810_.f_104207_ = true; f_102813_.f_104207_ = true; f_102814_.f_104207_ = true; }
            case FEET -> { f_102813_.f_104207_ = true; f_102814_.f_104207_ = true; }
            // Any other slot leaves everything hidden.
            default -> {}
        }
        // Forced hidden last, so no slot case above can leave it shown.
        f_102809_.f_104207_ = false;
    }

    /** Draws the emissive pupils of the head at full brightness. */
    public void renderPupils(PoseStack pose, VertexConsumer out) {
        // The f_102610_ branch scales by 0.75 and lifts by 1.0, the same transform m_7695_ applies
        // to the head, so the pupils stay aligned with the helmet they sit in.
        pose.m_85836_();
        if (f_102610_) {
            pose.m_85841_(0.75F, 0.75F, 0.75F);
            pose.m_252880_(0.0F, 1.0F, 0.0F);
        }
        // 15728880 is the packed full-bright light value.
        meshRoot.renderEmissiveChild("head", pose, out, 15728880,
                OverlayTexture.f_118083_, 0xFFFFFFFF);
        pose.m_85849_();
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Packed once and shared by every part in both groups below.
        int color = RenderCompat.pack(red, green, blue, alpha);
        pose.m_85836_();
        // The head is drawn in its own block because, when f_102610_ is set, it takes a 0.75
        // scale, while the other parts take 0.5 with a larger lift.
        if (f_102610_) {
            pose.m_85841_(0.75F, 0.75F, 0.75F);
            pose.m_252880_(0.0F, 1.0F, 0.0F);
        }
        meshRoot.renderChild("head", pose, out, light, overlay, color);
        pose.m_85849_();

        // A separate m_85836_/m_85849_ block, so the head's transform does not reach these parts
        // and their own transform does not reach later drawing.
        pose.m_85836_();
        if (f_102610_) {
            pose.m_85841_(0.5F, 0.5F, 0.5F);
            pose.m_252880_(0.0F, 1.5F, 0.0F);
        }
        // Drawn by name through the plate tree, so each part's liner and plates render together in
        // one call.
        for (String part : new String[]{"body", "right_arm", "left_arm", "right_leg", "left_leg", "hat"}) {
            meshRoot.renderChild(part, pose, out, light, overlay, color);
        }
        pose.m_85849_();
    }
}
