/*
 * Builds a humanoid armor model out of solid-color boxes and drives its heat effects from a visual
 * state. Two static layer builders each describe a box tree through small helpers. One covers
 * head, torso, arms and boots; the other covers pelvis and thighs. Both use rift to lay chains of
 * crack segments on a face plane. The constructor collects the named ember boxes, crack segments
 * and moving parts from the baked tree. configureState stores clamped heat values and moves the
 * doors, gills, bellows folds and jaw. setGlowPass and glowColor read those same fields, and
 * renderGlow wraps its emissive pass in try/finally so the flags return to the normal-pass
 * setting.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Every part lookup below is by child name and skips absent children, so one class serves both
 * layers. The fields strength, recoveryBlend, active, stage and cooldownTicks are written only in
 * configureState and read by setGlowPass and glowColor.
 */
public final class LivingForgeArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Both layers share one model id and are told apart only by their layer name.
     */
    public static final ModelLayerLocation OUTER_LAYER = new ModelLayerLocation(MivaRen.id("living_forge_armor"), "outer_v2");
    public static final ModelLayerLocation INNER_LAYER = new ModelLayerLocation(MivaRen.id("living_forge_armor"), "inner_v2");
    /**
     * cube() gives each material index its own 64-pixel cell in a four-wide grid. Indices 0 to 3
     * fill the top row and 4 to 7 the second row of this 256 by 256 texture.
     */
    public static final int TEXTURE_SIZE = 256;
    /**
     * Material indices passed to cube() and box(). The index alone picks the texture cell a box
     * samples, so a box's look is fixed by which constant it is built with.
     */
    public static final int LINING = 0, IRON = 1, FORGED = 2, EDGE = 3, SOOT = 4, EMBER = 5, LIGHT = 6, MOLTEN = 7;
    /**
     * One RGB value per material, in the same order as the indices above: eight entries for
     * indices 0 to 7.
     */
    public static final int[] MATERIAL_COLORS = {0x181A1B, 0x343B3F, 0x5D686C, 0x899394, 0x25292B, 0x6B2618, 0xFFFFFF, 0xD68736};
    // Front offset and depth of the molten line inside each rift segment.
    public static final float RIFT_LIGHT_FRONT = -0.126F;
    public static final float RIFT_LIGHT_DEPTH = 0.078F;
    public static final float GAUNTLET_LIGHT_HALF_DEPTH = 0.12F;

    /**
     * Every part of the baked tree, listed once at construction. Identity matters here because the
     * eye test in the constructor compares parts with ==.
     */
    private final List<ModelPart> allParts;
    /**
     * One entry per child named ember_cold or ember_hot. That covers both glow() boxes and the
     * MOLTEN boxes given the ember_hot name directly.
     */
    private final List<LightPart> lights = new ArrayList<>();
    /**
     * One entry per crack segment built by rift. Each entry ties the segment's lining box to its
     * ash edge and molten line, together with the crack level.
     */
    private final List<FracturePart> fractures = new ArrayList<>();
    /**
     * Index 0 is the left side and 1 the right, matching sign +1 and -1 in configureState. Entries
     * stay null when the body has no such child, as in the inner layer.
     */
    private final ModelPart[] doors = new ModelPart[2];
    /**
     * Head gills by side and slot 0 to 2. Any slot may be null, and configureState checks each
     * one.
     */
    private final ModelPart[][] gills = new ModelPart[2][3];
    /**
     * Body bellows folds by side and slot 0 to 3, indexed and null-checked like the gills.
     */
    private final ModelPart[][] folds = new ModelPart[2][4];
    /**
     * The mandible pivot that configureState swings. It is null when the head has no pressure_mask
     * child, which is the case for the inner layer's bare head bone.
     */
    private final ModelPart pressureShield;

    /**
     * Glow strength clamped to 0..1. Above 0.015 it lights hot embers; at 0.999 or more it also
     * opens level-5 cracks.
     */
    private float strength;
    /**
     * Recovery amount in 0..1. Near 1 it leaves only eye lights on, fades non-eye glow to black
     * and fully shows the ash edges.
     */
    private float recoveryBlend;
    private boolean active;
    /**
     * Clamped to 0..4, so crack levels up to this value stay open. Level 5 never opens from stage
     * alone.
     */
    private int stage;
    /**
     * A positive count limits glow-pass lights to eye lights. Molten lines show only when it is
     * exactly zero.
     */
    private int cooldownTicks;

    /**
     * Holder class: the emissive render type is built only when TYPE is first read, under Java's
     * lazy class initialisation. That read happens in renderGlow.
     */
    private static final class GlowPass {
        static final RenderType TYPE =
                RenderType.m_110458_(MivaRen.id("textures/models/armor/living_forge_emissive.png"));
    }

    /**
     * Passes the baked root to the humanoid base, which needs head, hat, body, arm and leg
     * children. Both layer builders create those.
     */
    public LivingForgeArmorModel(ModelPart root) {
        super(root);
        // Snapshot of all descendants, taken once. Parts added to the tree later would not be
        // tracked.
        allParts = root.m_171331_().toList();
        for (ModelPart p : allParts) {
            // A light counts as an eye only when the part holding it lies in the head subtree. Hot
            // embers are given eye = false, so during cooldown only cold lights in the head stay
            // lit.
            boolean eye = f_102808_.m_171331_().anyMatch(h -> h == p);
            // Each part is searched for both ember names. The builders keep at most one of each
            // under any one parent, because box() replaces a child with the same name.
            if (p.m_233562_("ember_cold")) lights.add(new LightPart(p.m_171324_("ember_cold"), true, eye));
            if (p.m_233562_("ember_hot")) lights.add(new LightPart(p.m_171324_("ember_hot"), false, false));
            // Only levels 1 to 5 are scanned. A segment built with any other level would stay
            // untracked and keep its default visibility.
            for (int level = 1; level <= 5; ++level)
                if (p.m_233562_("fracture_" + level)) {
                    // rift gives every fracture_N child an ash_edge and a molten_line, so these
                    // child lookups find both.
                    ModelPart fracture = p.m_171324_("fracture_" + level);
                    fractures.add(new FracturePart(fracture, fracture.m_171324_("ash_edge"),
                            fracture.m_171324_("molten_line"), level));
                }
        }
        // Side 0 uses the "left" names and side 1 the "right" names. This matches the builders,
        // where sign +1 means left.
        for (int side = 0; side < 2; ++side) {
            String name = side == 0 ? "left" : "right";
            // Doors and folds live in the body part, while gills are looked up in the head part.
            if (f_102810_.m_233562_(name + "_furnace_door")) doors[side] = f_102810_.m_171324_(name + "_furnace_door");
            for (int i = 0; i < 3; ++i)
                if (f_102808_.m_233562_(name + "_gill_" + i)) gills[side][i] = f_102808_.m_171324_(name + "_gill_" + i);
            for (int i = 0; i < 4; ++i)
                if (f_102810_.m_233562_(name + "_bellows_fold_" + i)) folds[side][i] = f_102810_.m_171324_(name + "_bellows_fold_" + i);
        }
        // Only the outer head builds pressure_mask, so the inner model keeps a null shield and
        // configureState skips the jaw.
        pressureShield = f_102808_.m_233562_("pressure_mask")
                ? f_102808_.m_171324_("pressure_mask").m_171324_("pressure_shield") : null;
        // Starts in the normal-pass state, so a fresh model draws its solid boxes before any state
        // is configured.
        setGlowPass(false);
    }

    /**
     * Picks the material's cell and insets the UV start by 2 pixels. For example, EMBER (5) gives
     * u = 1 * 64 + 2 = 66 and v = 1 * 64 + 2 = 66, while MOLTEN (7) gives (194, 66).
     */
    private static CubeListBuilder cube(int m, float x, float y, float z, float w, float h, float d) {
        return CubeListBuilder.m_171558_().m_171514_((m % 4) * 64 + 2, (m / 4) * 64 + 2).m_171481_(x, y, z, w, h, d);
    }

    /**
     * Adds one cube at zero pose and returns the new part so further boxes can hang off it, as the
     * spine links do. Reusing a name under the same parent replaces the earlier child.
     */
    private static PartDefinition box(PartDefinition p, String n, int m, float x, float y, float z, float w, float h, float d) {
        return p.m_171599_(n, cube(m, x, y, z, w, h, d), PartPose.f_171404_);
    }

    /**
     * An empty part whose pivot sits at (x, y, z). Children are placed relative to it, and
     * configureState moves the pivots of the doors and folds made this way.
     */
    private static PartDefinition bone(PartDefinition p, String n, float x, float y, float z) {
        return p.m_171599_(n, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, z));
    }

    /**
     * The child name decides how setGlowPass treats the box. Cold ones stay lit through any glow
     * pass outside cooldown; hot ones need strength above 0.015 or the active flag.
     */
    private static void glow(PartDefinition p, boolean cold, float x, float y, float z, float w, float h, float d) {
        box(p, cold ? "ember_cold" : "ember_hot", LIGHT, x, y, z, w, h, d);
    }

    /**
     * Reflects the box across x = 0 when sign is negative. For example, x = 3.27 and w = 0.99
     * spans 3.27..4.26 for sign +1, and starts at -3.27 - 0.99 = -4.26 for sign -1, spanning
     * -4.26..-3.27.
     */
    private static void mirrorBox(PartDefinition p, String n, int m, int sign, float x, float y, float z, float w, float h, float d) {
        box(p, n, m, sign > 0 ? x : -x - w, y, z, w, h, d);
    }

    /**
     * The cube is centred on the pivot and turned about z by angle degrees, with 0.017453292 being
     * pi / 180. For example, 16 degrees becomes about 0.279 radians.
     */
    private static void bevel(PartDefinition p, String n, int m, float x, float y, float z, float w, float h, float d, float angle) {
        p.m_171599_(n, cube(m, -w / 2.0F, -h / 2.0F, -d / 2.0F, w, h, d),
                PartPose.m_171423_(x, y, z, 0.0F, 0.0F, angle * 0.017453292F));
    }

    // Builds a crack as a chain of segments between nodes given as (x, y, z, width) on the chosen face plane.
    private static void rift(PartDefinition p, String name, int level, int face, float plane, float... nodes) {
        // Nodes come in groups of four. At least two nodes are needed for one segment, and a
        // partial node is rejected with the crack's name.
        if (nodes.length < 8 || nodes.length % 4 != 0) throw new IllegalArgumentException("Invalid rift nodes: " + name);
        // Face 0 keeps the front orientation, face 1 turns half a turn for the back, and faces 2
        // and 3 turn a quarter turn each way for the two sides.
        float facing = switch (face) { case 1 -> 3.1415927F; case 2 -> -1.5707964F; case 3 -> 1.5707964F; default -> 0.0F; };
        // Faces 0 and 1 put the plane at z = plane, face 2 at x = plane and face 3 at x = -plane.
        // The turn points each segment's negative local z outward. For face 2, a yaw of -pi/2
        // sends local -z to +x, which is why outer_slag on the left arm sits at x = 3.57.
        PartDefinition surface = p.m_171599_("rupture_" + name, CubeListBuilder.m_171558_(), PartPose.m_171423_(
                face == 2 ? plane : (face == 3 ? -plane : 0.0F), 0.0F, face < 2 ? plane : 0.0F, 0.0F, facing, 0.0F));
        // Each consecutive node pair makes one segment, so n nodes give n - 1 segments. They are
        // named by array index: segment_0, segment_4, segment_8.
        for (int i = 0; i < nodes.length - 4; i += 4) {
            // Worked example from thigh_branch, first segment, from (-0.82, 3.13, 0, 0.17) to
            // (0.45, 2.88, 0, 0.12): dx = 1.27, dy = -0.25, dz = 0.
            float dx = nodes[i + 4] - nodes[i], dy = nodes[i + 5] - nodes[i + 1], dz = nodes[i + 6] - nodes[i + 2];
            // For that segment flat = sqrt(1.6129 + 0.0625) ≈ 1.294 and len ≈ 1.374. The extra
            // 0.08 lengthens each segment past the bare node-to-node distance.
            float flat = Mth.m_14116_(dx * dx + dy * dy), len = Mth.m_14116_(flat * flat + dz * dz) + 0.08F;
            // The mean of the two end widths, so widths taper along the chain. The example gives
            // (0.17 + 0.12) / 2 = 0.145.
            float width = (nodes[i + 3] + nodes[i + 7]) / 2.0F;
            // An in-plane length under 0.001 would leave the direction undefined for atan2. A
            // width that is not positive would give empty or inverted boxes.
            if (flat < 0.001F || width <= 0.0F) throw new IllegalArgumentException("Degenerate rift segment: " + name);
            // Centred on the segment midpoint, (-0.185, 3.005, 0) in the example. Z rotation
            // atan2(dy, dx), about -0.194 radians there, lays local x along the crack. Y rotation
            // tilts it by the out-of-plane change dz.
            PartDefinition segment = surface.m_171599_("segment_" + i, CubeListBuilder.m_171558_(), PartPose.m_171423_(
                    nodes[i] + dx / 2.0F, nodes[i + 1] + dy / 2.0F, nodes[i + 2] + dz / 2.0F,
                    0.0F, -(float)Math.atan2(dz, flat), (float)Math.atan2(dy, dx)));
            // The dark lining is the tracked crack root, 0.07 wider than the molten line on each
            // side. It spans local z -0.048 to 0.030, and setGlowPass scales its y by the
            // aperture, which narrows the whole crack.
            PartDefinition cut = segment.m_171599_("fracture_" + level,
                    cube(LINING, -len / 2.0F, -width / 2.0F - 0.07F, -0.048F, len, width + 0.14F, RIFT_LIGHT_DEPTH), PartPose.f_171404_);
            // Sits directly in front of the lining, from z = -0.126 to -0.048. Only the glow pass
            // shows it.
            box(cut, "molten_line", MOLTEN, -len / 2.0F, -width / 2.0F, RIFT_LIGHT_FRONT, len, width, RIFT_LIGHT_DEPTH);
            // Even segments put their lips on the +y edge and odd ones on the -y edge, so the rims
            // alternate along the chain.
            float side = ((i / 4) % 2 == 0) ? 1.0F : -1.0F;
            box(cut, "crust_lip", SOOT, -len * 0.30F, side > 0 ? width / 2.0F : -width / 2.0F - 0.10F, -0.087F,
                    len * 0.60F, 0.10F, 0.12F);
            // The forged ash edge is shown only outside the glow pass while recoveryBlend is above
            // zero, and it is scaled by that blend.
            box(cut, "ash_edge", FORGED, -len * 0.34F, side > 0 ? width / 2.0F + 0.01F : -width / 2.0F - 0.15F,
                    -0.09F, len * 0.68F, 0.14F, 0.09F);
        }
    }

    /**
     * Each build call adds one named humanoid child to the root. The arms and boots are built once
     * per sign, +1 for left and -1 for right.
     */
    public static LayerDefinition createOuterLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        buildHead(root);
        buildBody(root);
        buildArm(root, 1);
        buildArm(root, -1);
        buildBoot(root, 1);
        buildBoot(root, -1);
        // The size must stay 256 to match the cell arithmetic in cube().
        return LayerDefinition.m_171565_(mesh, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    /**
     * Only body and legs carry boxes here. Head, hat and arms are empty bones that exist so the
     * humanoid base finds every part, with pivots matching the outer layer: arms at (±5, 2, 0) and
     * legs at (±1.9, 12, 0).
     */
    public static LayerDefinition createInnerLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        bone(root, "head", 0, 0, 0);
        bone(root, "hat", 0, 0, 0);
        bone(root, "left_arm", 5, 2, 0);
        bone(root, "right_arm", -5, 2, 0);
        PartDefinition body = bone(root, "body", 0, 0, 0);
        box(body, "pelvis_seal", LINING, -4.25F, 8.10F, -2.40F, 8.50F, 3.95F, 4.80F);
        box(body, "belt_back", IRON, -4.40F, 8.50F, 2.20F, 8.80F, 1.65F, 0.50F);
        // s = +1 builds the left leg and -1 the right. The later rift calls differ by side, so the
        // two thighs crack differently.
        for (int s : new int[]{-1, 1}) {
            PartDefinition leg = bone(root, s > 0 ? "left_leg" : "right_leg", s * 1.9F, 12, 0);
            box(leg, "leg_seal", LINING, -2.18F, -0.10F, -2.20F, 4.36F, 8.40F, 4.40F);
            box(leg, "thigh_cast", IRON, -1.94F, 0.15F, -2.52F, 3.88F, 5.95F, 0.70F);
            box(leg, "thigh_forged_face", FORGED, -1.66F, 0.55F, -2.85F, 3.32F, 3.95F, 0.48F);
            box(leg, "thigh_lower_lip", SOOT, -1.65F, 4.05F, -2.88F, 3.30F, 0.56F, 0.48F);
            box(leg, "apron_underlap", IRON, -1.90F, -0.40F, -2.78F, 3.80F, 2.65F, 0.68F);
            box(leg, "apron_face", FORGED, -1.68F, -0.34F, -3.04F, 3.36F, 1.94F, 0.44F);
            box(leg, "apron_bottom", EDGE, -1.52F, 1.42F, -3.08F, 3.04F, 0.24F, 0.43F);
            mirrorBox(leg, "side_rail", IRON, s, 1.85F, 0.30F, -1.90F, 0.55F, 5.90F, 3.90F);
            mirrorBox(leg, "side_strap", FORGED, s, 2.22F, 1.00F, -1.65F, 0.30F, 0.80F, 3.25F);
            mirrorBox(leg, "side_lower_strap", FORGED, s, 2.22F, 4.45F, -1.65F, 0.30F, 0.80F, 3.25F);
            box(leg, "rear_thigh", IRON, -1.80F, 0.40F, 2.08F, 3.60F, 5.50F, 0.50F);
            box(leg, "rear_thigh_lame_0", FORGED, -1.68F, 0.55F, 2.43F, 3.36F, 2.68F, 0.32F);
            box(leg, "rear_thigh_lame_1", IRON, -1.68F, 3.05F, 2.53F, 3.36F, 2.55F, 0.32F);
            for (int i = 0; i < 2; ++i)
                box(leg, "rear_knee_fold_" + i, SOOT, -1.65F, 5.84F + i * 0.82F, 2.15F, 3.30F, 0.62F, 0.42F);
            box(leg, "knee_bed", SOOT, -1.95F, 5.25F, -2.74F, 3.90F, 2.80F, 0.85F);
            box(leg, "knee_wedge", FORGED, -1.60F, 5.60F, -3.50F, 3.20F, 1.48F, 1.02F);
            box(leg, "knee_taper", IRON, -1.02F, 7.00F, -3.47F, 2.04F, 0.66F, 1.00F);
            box(leg, "knee_ridge", EDGE, -1.36F, 5.57F, -3.54F, 2.72F, 0.23F, 0.56F);
            // Names come out as knee_bevel_-1 and knee_bevel_1, tilted by -16 and +16 degrees.
            for (int edge : new int[]{-1, 1})
                bevel(leg, "knee_bevel_" + edge, IRON, edge * 1.50F, 6.37F, -3.10F, 0.69F, 1.55F, 0.70F, edge * 16.0F);
            // The plane -3.055 lies 0.015 in front of apron_face, whose front is at z = -3.04, so
            // the crack sits on that surface.
            if (s > 0) {
                rift(leg, "apron_edge", 3, 0, -3.055F, 1.43F, -0.15F, 0.00F, 0.12F, 0.67F, 0.36F, 0.00F, 0.27F, 0.14F, 0.29F, 0.00F, 0.22F, -0.84F, 1.24F, 0.00F, 0.10F);
                rift(leg, "knee_split", 4, 0, -3.515F, -1.48F, 5.94F, 0.00F, 0.10F, -0.67F, 6.44F, 0.00F, 0.23F, 0.17F, 6.19F, 0.00F, 0.20F, 1.32F, 6.83F, 0.00F, 0.08F);
            } else {
                rift(leg, "thigh_split", 3, 0, -2.87F, -1.34F, 1.86F, 0.00F, 0.09F, -0.63F, 2.46F, 0.00F, 0.25F, -0.82F, 3.13F, 0.00F, 0.28F, 0.58F, 3.89F, 0.00F, 0.10F);
                rift(leg, "thigh_branch", 4, 0, -2.87F, -0.82F, 3.13F, 0.00F, 0.17F, 0.45F, 2.88F, 0.00F, 0.12F, 1.37F, 2.15F, 0.00F, 0.06F);
            }
            // Face 1 cracks on the back of each thigh. The right leg adds a branch starting at
            // (0.84, 2.62), a node of its shear.
            if (s > 0) {
                rift(leg, "rear_thigh_split", 3, 1, 2.77F, 1.31F, 0.70F, 0.00F, 0.08F, 0.38F, 2.03F, 0.00F, 0.23F, 0.57F, 3.04F, 0.00F, 0.22F, 0.58F, 3.19F, -0.10F, 0.22F, 0.73F, 3.58F, -0.10F, 0.20F, -0.83F, 5.49F, -0.10F, 0.07F);
            } else {
                rift(leg, "rear_thigh_shear", 4, 1, 2.77F, -0.92F, 1.17F, 0.00F, 0.07F, 0.84F, 2.62F, 0.00F, 0.25F, 0.60F, 3.04F, 0.00F, 0.23F, 0.57F, 3.19F, -0.10F, 0.23F, 0.06F, 3.97F, -0.10F, 0.21F, 0.98F, 5.27F, -0.10F, 0.06F);
                rift(leg, "rear_thigh_branch", 4, 1, 2.77F, 0.84F, 2.62F, 0.00F, 0.17F, -0.85F, 3.04F, 0.00F, 0.12F, -0.91F, 3.19F, -0.10F, 0.12F, -1.45F, 4.20F, -0.10F, 0.05F);
            }
        }
        return LayerDefinition.m_171565_(mesh, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    /**
     * The main head cube uses texture offset (2, 2), which is the LINING cell, and is inflated by
     * 0.035 on every side.
     */
    private static void buildHead(PartDefinition root) {
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(2, 2)
                        .m_171488_(-4.19F, -8.22F, -4.19F, 8.38F, 8.45F, 8.38F, new CubeDeformation(0.035F)),
                PartPose.f_171404_);
        // The hat is an empty bone required by the humanoid base; setVisibleFor hides it in every
        // case anyway.
        bone(root, "hat", 0, 0, 0);
        buildFurnaceVault(head);
        box(head, "face_backing", SOOT, -3.99F, -7.80F, -4.49F, 7.98F, 7.52F, 0.62F);
        buildPressureMask(head);
        box(head, "sight_recess", LINING, -3.44F, -6.10F, -4.78F, 6.88F, 0.80F, 0.45F);
        // The cold glow on this bone lies in the head subtree, so it is an eye light and stays lit
        // during cooldown.
        PartDefinition sight = bone(head, "sight_band", 0, -5.80F, -4.81F);
        glow(sight, true, -2.98F, -0.115F, -0.026F, 5.96F, 0.23F, 0.048F);
        for (int s : new int[]{-1, 1})
            mirrorBox(head, "sight_web_" + s, IRON, s, 0.83F, -6.11F, -4.96F, 0.25F, 0.85F, 0.34F);
        for (int s : new int[]{1, -1}) {
            String side = s > 0 ? "left" : "right";
            mirrorBox(head, side + "_sight_endcap", IRON, s, 3.23F, -6.25F, -4.97F, 0.54F, 1.02F, 0.63F);
            mirrorBox(head, side + "_temple_cheek", IRON, s, 4.08F, -6.87F, -3.76F, 0.59F, 6.45F, 7.15F);
            mirrorBox(head, side + "_vent_recess", LINING, s, 4.57F, -5.94F, -1.63F, 0.22F, 4.07F, 3.84F);
            mirrorBox(head, side + "_vent_front_frame", FORGED, s, 4.57F, -6.16F, -2.00F, 0.42F, 4.46F, 0.50F);
            mirrorBox(head, side + "_vent_rear_frame", FORGED, s, 4.57F, -6.16F, 2.08F, 0.42F, 4.46F, 0.50F);
            mirrorBox(head, side + "_vent_upper_frame", IRON, s, 4.54F, -6.40F, -1.60F, 0.48F, 0.60F, 3.75F);
            mirrorBox(head, side + "_vent_lower_frame", IRON, s, 4.54F, -2.11F, -1.60F, 0.48F, 0.60F, 3.75F);
            for (int i = 0; i < 3; ++i) {
                // Gill bones pivot at x = ±4.76, where configureState yaws them. The channel glows
                // sit on separate bones and do not move.
                PartDefinition gill = bone(head, side + "_gill_" + i, s * 4.76F, -5.63F + i * 1.17F, 1.86F);
                box(gill, "blade", i == 1 ? FORGED : IRON, -0.15F, -0.27F, -3.24F, 0.30F, 0.82F, 3.45F);
                box(gill, "hinge", EDGE, -0.20F, -0.19F, -0.24F, 0.40F, 0.52F, 0.52F);
                PartDefinition channel = bone(head, side + "_gill_channel_" + i, s * 4.73F, -5.05F + i * 1.17F, 0.0F);
                glow(channel, false, -0.045F, 0.0F, -1.17F, 0.09F, 0.19F, 2.80F);
            }
            mirrorBox(head, side + "_nape_join", SOOT, s, 3.88F, -6.15F, 3.10F, 0.57F, 5.47F, 1.23F);
        }
        // One face-1 crack on the back of the head, on the plane z = 4.56.
        rift(head, "nape_casting", 4, 1, 4.56F, 0.70F, -6.63F, 0.0F, 0.08F, 1.51F, -6.12F, 0.0F, 0.20F, 2.14F, -6.22F, 0.0F, 0.17F, 3.41F, -4.94F, 0.0F, 0.07F);
        for (int i = 0; i < 3; ++i) {
            // Lames narrow by 0.40 per step (7.9, 7.5, 7.1), centred by -w / 2 and stepping 2.05
            // down and 0.10 back.
            float w = 7.9F - i * 0.40F;
            box(head, "nape_lame_" + i, i == 1 ? FORGED : IRON, -w / 2.0F, -6.90F + i * 2.05F, 3.95F + i * 0.10F, w, 2.28F, 0.59F);
            box(head, "nape_keel_" + i, SOOT, -0.47F, -6.61F + i * 2.05F, 4.47F + i * 0.10F, 0.94F, 1.61F, 0.26F);
        }
    }

    private static void buildFurnaceVault(PartDefinition head) {
        PartDefinition vault = bone(head, "furnace_vault", 0, 0, 0);
        box(vault, "central_bed", IRON, -1.40F, -8.68F, -4.10F, 2.80F, 0.55F, 8.20F);
        box(vault, "central_deck", IRON, -1.18F, -9.28F, -4.125F, 2.36F, 0.64F, 8.25F);
        box(vault, "rear_return", IRON, -3.88F, -8.08F, 3.91F, 7.76F, 0.92F, 0.55F);
        box(vault, "front_casting_base", IRON, -4.20F, -8.23F, -4.30F, 8.40F, 0.35F, 0.65F);
        for (int end : new int[]{-1, 1}) {
            box(vault, "end_casting_shoulder_" + end, IRON, -3.00F, -8.57F, end < 0 ? -4.23F : 3.62F, 6.00F, 0.48F, 0.58F);
            box(vault, "end_casting_centre_" + end, IRON, -1.80F, -8.82F, end < 0 ? -4.10F : 3.62F, 3.60F, 0.65F, 0.50F);
        }
        // A forward tilt of 0.41887903 radians, which is 24 degrees. The rear descent below uses
        // -12 degrees.
        vault.m_171599_("rib_forehead_transition", cube(IRON, -0.54F, -0.375F, -0.80F, 1.08F, 0.75F, 1.60F),
                PartPose.m_171423_(0.0F, -8.74F, -4.57F, 0.41887903F, 0.0F, 0.0F));
        box(vault, "rib_main", IRON, -0.56F, -9.77F, -3.88F, 1.12F, 0.65F, 4.62F);
        box(vault, "rib_forged_edge", FORGED, -0.18F, -9.82F, -3.30F, 0.36F, 0.14F, 3.70F);
        vault.m_171599_("rib_rear_descent", cube(IRON, -0.51F, -0.275F, -1.20F, 1.02F, 0.55F, 2.40F),
                PartPose.m_171423_(0.0F, -9.30F, 1.70F, -0.20943952F, 0.0F, 0.0F));
        for (int s : new int[]{-1, 1}) {
            String side = s > 0 ? "left" : "right";
            // Plates sit at x = ±2.65 and are tilted ±17 degrees about z. Every box on a plate is
            // given in the plate's own frame.
            PartDefinition plate = vault.m_171599_(side + "_sloped_plate", CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(s * 2.65F, -8.47F, 0.0F, 0.0F, 0.0F, s * 17 * 0.017453292F));
            box(plate, "front_cast", FORGED, -1.70F, -0.31F, -4.15F, 3.40F, 0.62F, 2.05F);
            box(plate, "middle_cast", FORGED, -1.70F, -0.31F, -0.80F, 3.40F, 0.62F, 1.18F);
            for (int edge : new int[]{-1, 1}) {
                // The two dent borders leave the middle span -0.70..0.70 open for forging_mark.
                // The left plate fills it with a dent whose top is 0.10 lower; the right plate
                // fills it with full-height surface.
                box(plate, "dent_border_" + edge, FORGED, edge < 0 ? -1.70F : 0.70F, -0.31F, -2.10F, 1.00F, 0.62F, 1.30F);
                box(plate, "vent_side_bank_" + edge, FORGED, edge < 0 ? -1.70F : 0.98F, -0.31F, 0.38F, 0.72F, 0.62F, 2.08F);
            }
            PartDefinition mark = bone(plate, "forging_mark", 0, 0, 0);
            box(mark, s > 0 ? "shallow_dent" : "uncut_surface", FORGED, -0.70F, s > 0 ? -0.21F : -0.31F, -2.10F, 1.40F,
                    s > 0 ? 0.52F : 0.62F, 1.30F);
            box(plate, "rear_cast", FORGED, -1.70F, -0.31F, 2.46F, 3.40F, 0.62F, 1.69F);
            box(plate, "sealed_vent_well", LINING, -0.98F, -0.05F, 0.36F, 1.96F, 0.36F, 2.12F);
            for (int i = 0; i < 3; ++i) {
                // Each slot is its own bone so each can hold a child named ember_hot without
                // replacing the others. The slots step 0.85 along z.
                PartDefinition vent = bone(plate, "heat_slot_" + i, 0, 0, 0.38F + i * 0.85F);
                box(vent, "ember_hot", MOLTEN, -0.86F, -0.14F, 0.04F, 1.72F, 0.12F, 0.28F);
                // Two crossbars separate the three slots.
                if (i < 2) box(plate, "vent_crossbar_" + i, IRON, -0.98F, -0.31F, 0.76F + i * 0.85F, 1.96F, 0.62F, 0.47F);
            }
            box(plate, "front_forged_lip", IRON, -1.70F, -0.35F, -4.18F, 3.40F, 0.30F, 0.36F);
            box(plate, "rear_forged_lip", IRON, -1.70F, -0.35F, 3.84F, 3.40F, 0.30F, 0.34F);
        }
    }

    private static void buildPressureMask(PartDefinition head) {
        PartDefinition mask = bone(head, "pressure_mask", 0, 0, 0);
        PartDefinition brow = bone(mask, "brow_cast", 0, 0, 0);
        box(brow, "foundation", IRON, -4.10F, -8.10F, -5.03F, 8.20F, 1.47F, 1.04F);
        box(brow, "visor_hood", SOOT, -3.70F, -6.78F, -5.30F, 7.40F, 0.48F, 1.00F);
        box(brow, "central_keystone", IRON, -0.55F, -8.27F, -5.37F, 1.10F, 1.95F, 0.65F);
        box(brow, "keystone_ridge", FORGED, -0.18F, -8.12F, -5.43F, 0.36F, 1.42F, 0.21F);
        for (int s : new int[]{-1, 1}) {
            String side = s > 0 ? "left" : "right";
            bevel(brow, side + "_forged_wing", FORGED, s * 2.12F, -7.44F, -5.09F, 3.54F, 1.24F, 0.72F, -s * 10.0F);
            bevel(brow, side + "_lower_bevel", IRON, s * 2.03F, -6.91F, -5.19F, 3.55F, 0.30F, 0.54F, -s * 10.0F);
            bevel(brow, side + "_temple_return", IRON, s * 3.78F, -7.32F, -4.81F, 0.58F, 1.50F, 0.99F, s * 12.0F);
        }
        // Furnace mouth: sealed well, ember bed, lintel, ash sill and side jambs.
        PartDefinition throat = bone(mask, "furnace_throat", 0, 0, 0);
        box(throat, "sealed_well", LINING, -3.42F, -5.29F, -4.72F, 6.84F, 4.39F, 0.39F);
        // A hot light: in the glow pass it needs strength above 0.015 or the active flag, and it
        // goes dark during cooldown.
        box(throat, "ember_hot", MOLTEN, -2.46F, -4.89F, -4.81F, 4.92F, 2.92F, 0.10F);
        box(throat, "upper_lintel", IRON, -3.56F, -5.35F, -5.08F, 7.12F, 0.42F, 0.78F);
        box(throat, "ash_sill", SOOT, -3.39F, -1.72F, -4.86F, 6.78F, 0.81F, 0.56F);
        box(throat, "upper_shadow_lip", SOOT, -3.04F, -5.08F, -5.02F, 6.08F, 0.61F, 0.61F);
        for (int i = 0; i < 3; ++i)
            box(throat, "refractory_course_" + i, SOOT, -2.66F, -4.40F + i * 0.86F, -4.96F, 5.32F, 0.24F, 0.53F);
        for (int i = 0; i < 2; ++i)
            box(throat, "refractory_joint_" + i, IRON, i == 0 ? -0.97F : 0.61F, -4.28F + i * 0.86F, -4.985F, 0.30F, 0.79F, 0.52F);
        PartDefinition frame = bone(mask, "face_frame", 0, 0, 0);
        box(frame, "nasal_bridge", FORGED, -0.40F, -5.31F, -5.10F, 0.80F, 0.72F, 0.59F);
        box(frame, "nasal_dark_facet", IRON, -0.20F, -5.13F, -5.14F, 0.40F, 0.44F, 0.25F);
        for (int s : new int[]{-1, 1}) {
            String side = s > 0 ? "left" : "right";
            mirrorBox(frame, side + "_cheek_bed", SOOT, s, 3.27F, -5.38F, -4.97F, 0.99F, 3.55F, 0.82F);
            bevel(frame, side + "_cheek_cast", FORGED, s * 3.77F, -4.23F, -4.81F, 0.58F, 2.69F, 0.52F, s * 12.0F);
            mirrorBox(frame, side + "_socket_return", IRON, s, 3.71F, -3.00F, -4.71F, 0.65F, 1.17F, 0.76F);
            mirrorBox(frame, side + "_cheek_score", SOOT, s, 3.64F, -4.40F, -5.09F, 0.33F, 0.17F, 0.10F);
        }
        // This pivot (0, -1.65, -3.62) is the value configureState writes back each time before
        // setting the jaw's x rotation, which swings everything hung below it.
        PartDefinition shield = bone(mask, "pressure_shield", 0, -1.65F, -3.62F);
        PartDefinition face = shield.m_171599_("forged_mandible", CubeListBuilder.m_171558_(), PartPose.m_171419_(0, -1.480F, -1.920F));
        box(face, "cast_jaw", IRON, -3.28F, -0.82F, -0.36F, 6.56F, 2.75F, 0.77F);
        box(face, "tooth_bed", SOOT, -3.12F, -0.86F, -0.43F, 6.24F, 0.31F, 0.81F);
        box(face, "chin_edge", FORGED, -2.68F, 1.77F, -0.41F, 5.36F, 0.24F, 0.59F);
        box(face, "central_keel", FORGED, -0.19F, -0.54F, -0.49F, 0.38F, 2.29F, 0.20F);
        for (int i = 0; i < 6; ++i) {
            // Six teeth spaced 1.06 apart, from x = -2.65 to 2.65.
            PartDefinition tooth = bone(face, "lower_tooth_" + i, -2.65F + i * 1.06F, 0.0F, 0.0F);
            box(tooth, "root", FORGED, -0.29F, -1.30F, -0.41F, 0.58F, 0.58F, 0.76F);
            box(tooth, "tip", FORGED, -0.14F, -1.65F, -0.39F, 0.28F, 0.40F, 0.61F);
        }
        for (int s : new int[]{-1, 1}) {
            String side = s > 0 ? "left" : "right";
            mirrorBox(throat, side + "_jamb", IRON, s, 3.05F, -5.18F, -4.96F, 0.63F, 4.19F, 0.66F);
            bevel(face, side + "_taper", IRON, s * 3.22F, 0.49F, 0.0F, 0.66F, 2.63F, 0.76F, s * 12.0F);
            bevel(face, side + "_forged_cheek", FORGED, s * 2.67F, 0.52F, -0.41F, 0.39F, 1.85F, 0.23F, s * 12.0F);
            mirrorBox(shield, side + "_hinge_arm", IRON, s, 3.28F, -0.47F, -2.28F, 0.98F, 0.94F, 2.76F);
            mirrorBox(shield, side + "_arm_forged_rib", FORGED, s, 4.16F, -0.17F, -2.10F, 0.19F, 0.34F, 2.35F);
            mirrorBox(mask, side + "_hinge_bed", SOOT, s, 3.88F, -2.37F, -4.28F, 0.60F, 1.44F, 1.38F);
            mirrorBox(mask, side + "_hinge_boss", FORGED, s, 4.22F, -2.13F, -4.10F, 0.38F, 0.96F, 0.96F);
            mirrorBox(shield, side + "_drive_hub", IRON, s, 4.18F, -0.30F, -0.30F, 0.64F, 0.60F, 0.60F);
            buildJawGear(shield, side, s);
            mirrorBox(mask, side + "_hinge_axle", SOOT, s, 4.37F, -1.86F, -3.83F, 0.84F, 0.42F, 0.42F);
            mirrorBox(mask, side + "_hinge_cap", FORGED, s, 5.17F, -1.89F, -3.86F, 0.17F, 0.48F, 0.48F);
        }
    }

    private static void buildJawGear(PartDefinition jaw, String side, int sign) {
        // Three rim laminations, eight cog teeth in 45-degree steps and two drive pins on the hub face.
        PartDefinition gear = bone(jaw, side + "_jaw_gear", sign * 4.70F, 0.0F, 0.0F);
        mirrorBox(gear, "rim_middle", FORGED, sign, 0.0F, -0.57F, -0.76F, 0.38F, 1.14F, 1.52F);
        mirrorBox(gear, "rim_upper", FORGED, sign, 0.0F, -0.76F, -0.57F, 0.38F, 0.19F, 1.14F);
        mirrorBox(gear, "rim_lower", FORGED, sign, 0.0F, 0.57F, -0.57F, 0.38F, 0.19F, 1.14F);
        for (int i = 0; i < 8; ++i) {
            // Each cog is a bone turned i * 45 degrees about x, so one tooth box repeats around
            // the hub at 0, 45, ... 315 degrees.
            PartDefinition cog = gear.m_171599_("cog_" + i, CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(0.0F, 0.0F, 0.0F, i * 45 * 0.017453292F, 0.0F, 0.0F));
            mirrorBox(cog, "tooth", FORGED, sign, -0.025F, -0.17F, -1.06F, 0.43F, 0.34F, 0.44F);
        }
        mirrorBox(gear, "hub_face", SOOT, sign, 0.36F, -0.35F, -0.35F, 0.13F, 0.70F, 0.70F);
        // Pins at y = s * 0.48 - 0.07 with height 0.14, so each is centred on ±0.48.
        for (int s : new int[]{-1, 1})
            mirrorBox(gear, "drive_pin_" + s, FORGED, sign, 0.36F, s * 0.48F - 0.07F, -0.07F, 0.15F, 0.14F, 0.14F);
    }

    private static void buildBody(PartDefinition root) {
        PartDefinition body = bone(root, "body", 0, 0, 0);
        box(body, "torso_seal", LINING, -4.25F, -0.05F, -2.42F, 8.50F, 12.15F, 4.84F);
        box(body, "breast_cast", IRON, -4.61F, 0.28F, -3.03F, 9.22F, 9.80F, 5.87F);
        box(body, "breast_mantle", FORGED, -4.46F, 0.17F, -3.56F, 8.92F, 2.25F, 0.89F);
        box(body, "upper_lintel", IRON, -3.05F, 2.01F, -4.20F, 6.10F, 0.64F, 1.20F);
        box(body, "collar_back", IRON, -3.82F, -0.47F, 1.84F, 7.64F, 1.60F, 1.34F);
        box(body, "waist_foundation", IRON, -4.27F, 9.00F, -2.75F, 8.54F, 3.13F, 5.52F);
        // Side loop order only changes the order in which children are added; every name carries
        // the side.
        for (int s : new int[]{1, -1}) {
            String side = s > 0 ? "left" : "right";
            mirrorBox(body, side + "_collar", IRON, s, 3.42F, -0.40F, -2.57F, 0.88F, 1.44F, 4.55F);
            buildThoraxCasting(body, s);
            bevel(body, side + "_breast_haunch", IRON, s * 3.49F, 2.42F, -3.64F, 1.04F, 2.13F, 0.57F, -s * 21.0F);
            bevel(body, side + "_furnace_upper_corner", FORGED, s * 1.79F, 2.91F, -3.98F, 0.51F, 0.95F, 0.66F, -s * 37.0F);
            bevel(body, side + "_furnace_lower_corner", IRON, s * 1.81F, 8.27F, -4.02F, 0.46F, 0.88F, 0.55F, s * 37.0F);
            mirrorBox(body, side + "_side_cavity", LINING, s, 4.55F, 3.14F, -2.18F, 0.14F, 4.25F, 3.94F);
            for (int i = 0; i < 3; ++i)
                mirrorBox(body, side + "_rib_" + i, FORGED, s, 4.45F, 3.19F + i * 1.47F, -2.15F, 0.50F, 0.73F, 4.15F);
            mirrorBox(body, side + "_furnace_jamb", FORGED, s, 1.93F, 2.82F, -4.01F, 0.48F, 5.67F, 1.01F);
            // The door pivot x = ±1.72 is the rest value configureState writes when opening is
            // zero.
            PartDefinition door = bone(body, side + "_furnace_door", s * 1.72F, 5.55F, -3.99F);
            box(door, "slider", IRON, -0.49F, -2.27F, -0.25F, 0.98F, 4.54F, 0.50F);
            box(door, "forged_face", FORGED, -0.30F, -1.70F, -0.38F, 0.60F, 3.40F, 0.24F);
            for (int i = 0; i < 2; ++i)
                mirrorBox(body, side + "_door_track_" + i, SOOT, s, 1.03F, 2.94F + i * 4.96F, -4.03F, 1.44F, 0.35F, 0.40F);
            for (int i = 0; i < 2; ++i)
                mirrorBox(body, side + "_waist_clamp_" + i, FORGED, s, 3.00F, 9.35F + i * 1.33F, -3.18F, 0.87F, 0.50F, 0.63F);
            buildBellows(body, s);
        }
        // The branch starts at (-1.16, 0.62), a node of mantle_slag, so it joins the main crack.
        // Both cracks lie on the front plane z = -3.58.
        rift(body, "mantle_slag", 3, 0, -3.58F, -4.12F, 0.50F, 0.00F, 0.07F, -2.37F, 1.11F, 0.00F, 0.19F, -1.16F, 0.62F, 0.00F, 0.24F, 0.43F, 1.24F, 0.00F, 0.19F, 2.87F, 0.63F, 0.00F, 0.07F);
        rift(body, "mantle_branch", 4, 0, -3.58F, -1.16F, 0.62F, 0.00F, 0.17F, -0.46F, 1.31F, 0.00F, 0.12F, 0.15F, 1.69F, 0.00F, 0.06F);
        box(body, "furnace_dark_well", LINING, -1.92F, 2.76F, -3.59F, 3.84F, 5.92F, 0.34F);
        box(body, "furnace_header", FORGED, -1.72F, 2.55F, -4.28F, 3.44F, 0.58F, 1.05F);
        box(body, "furnace_sill", FORGED, -1.72F, 8.05F, -4.35F, 3.44F, 0.50F, 1.20F);
        box(body, "ash_tray_lip", IRON, -1.88F, 8.53F, -4.56F, 3.76F, 0.36F, 1.45F);
        box(body, "ash_tray_well", SOOT, -1.40F, 8.43F, -4.42F, 2.80F, 0.12F, 0.84F);
        // A cold glow in the body, not the head, so it is lit in the glow pass only outside
        // cooldown.
        PartDefinition furnace = bone(body, "furnace_inner", 0, 5.58F, -3.62F);
        glow(furnace, true, -1.31F, -2.13F, -0.025F, 2.62F, 4.26F, 0.05F);
        for (int i = 0; i < 3; ++i)
            box(body, "grate_" + i, SOOT, -1.45F, 3.90F + i * 1.32F, -3.86F, 2.90F, 0.38F, 0.44F);
        box(body, "grate_keystone", IRON, -0.26F, 3.31F, -3.98F, 0.52F, 4.53F, 0.34F);
        for (int i = 0; i < 3; ++i) {
            float w = 7.9F - i * 0.43F;
            box(body, "waist_lame_" + i, i == 1 ? FORGED : IRON, -w / 2.0F, 8.77F + i * 1.02F, -3.13F - i * 0.09F, w, 1.18F, 0.68F);
        }
        box(body, "waist_lock", SOOT, -0.50F, 10.00F, -3.47F, 1.00F, 1.36F, 0.28F);
        box(body, "back_spine", SOOT, -0.55F, 0.40F, 2.69F, 1.10F, 10.25F, 0.87F);
        for (int i = 0; i < 4; ++i) {
            // A link box has zero pose, so the glow added to it uses body coordinates. That is why
            // its y repeats the link's step: 1.88 + i * 2.06 against 1.43 + i * 2.06.
            PartDefinition link = box(body, "spine_link_" + i, IRON, -0.880F, 1.430F + i * 2.06F, 3.300F, 1.760F, 1.230F, 0.500F);
            glow(link, false, -0.280F, 1.88F + i * 2.06F, 3.81F, 0.560F, 0.200F, 0.040F);
        }
        box(body, "back_lower_brace", FORGED, -3.80F, 9.11F, 2.69F, 7.60F, 0.66F, 1.04F);
        rift(body, "back_brace_split", 4, 1, 3.75F, -3.36F, 9.47F, 0.00F, 0.06F, -1.68F, 9.56F, 0.00F, 0.17F, 0.12F, 9.29F, 0.00F, 0.19F, 2.89F, 9.56F, 0.00F, 0.06F);
    }

    private static void buildThoraxCasting(PartDefinition body, int s) {
        // Each casting is yawed ±12 degrees about y at x = ±3.42, and its cracks use the casting's
        // own frame.
        PartDefinition cast = body.m_171599_((s > 0 ? "left" : "right") + "_thorax_casting", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(s * 3.42F, 5.48F, -3.45F, 0.0F, s * 12 * 0.017453292F, 0.0F));
        box(cast, "forged_shell", IRON, -1.06F, -2.89F, -0.20F, 2.12F, 5.80F, 0.82F);
        mirrorBox(cast, "outer_forged_return", FORGED, s, 0.92F, -2.65F, -0.17F, 0.32F, 5.20F, 0.83F);
        if (s > 0) {
            // The left cracks chain through (-0.19, 0.10): feed is level 1, spread level 2, and
            // overflow level 5. Overflow opens only while active or at strength 0.999 or more,
            // since stage stops at 4.
            rift(cast, "left_feed", 1, 0, -0.22F, -0.70F, -2.11F, 0.00F, 0.11F, -0.15F, -1.29F, 0.00F, 0.29F, -0.55F, -0.69F, 0.00F, 0.24F, -0.19F, 0.10F, 0.00F, 0.23F);
            rift(cast, "left_spread", 2, 0, -0.22F, -0.19F, 0.10F, 0.00F, 0.23F, -0.58F, 0.92F, 0.00F, 0.31F, 0.01F, 1.73F, 0.00F, 0.18F, -0.26F, 2.67F, 0.00F, 0.07F);
            rift(cast, "ready_overflow", 5, 0, -0.22F, -0.19F, 0.10F, 0.00F, 0.19F, 0.59F, -0.71F, 0.00F, 0.15F, 0.75F, -1.56F, 0.00F, 0.06F);
        } else {
            rift(cast, "right_shear", 2, 0, -0.22F, 0.33F, -1.78F, 0.00F, 0.08F, -0.20F, -0.63F, 0.00F, 0.21F, 0.59F, 0.39F, 0.00F, 0.30F, -0.15F, 2.16F, 0.00F, 0.09F);
        }
    }

    private static void buildBellows(PartDefinition body, int s) {
        String side = s > 0 ? "left" : "right";
        // Bellows: bed, side rails, top and bottom caps and four movable folds.
        mirrorBox(body, side + "_bellows_bed", LINING, s, 1.04F, 1.24F, 2.69F, 2.92F, 7.90F, 0.69F);
        mirrorBox(body, side + "_bellows_outer_rail", IRON, s, 3.61F, 1.16F, 2.80F, 0.54F, 8.00F, 1.35F);
        mirrorBox(body, side + "_bellows_inner_rail", IRON, s, 0.91F, 1.16F, 2.80F, 0.50F, 8.00F, 1.35F);
        mirrorBox(body, side + "_bellows_top", FORGED, s, 1.00F, 0.78F, 2.78F, 3.14F, 1.16F, 1.59F);
        mirrorBox(body, side + "_bellows_bottom", FORGED, s, 1.00F, 8.21F, 2.78F, 3.14F, 1.13F, 1.59F);
        // Only the right side adds this crack on the shared back lintel.
        if (s < 0) rift(body, "back_lintel", 2, 1, 4.39F, 1.19F, 1.05F, 0.00F, 0.07F, 2.02F, 1.48F, 0.00F, 0.20F, 2.69F, 1.21F, 0.00F, 0.18F, 3.89F, 1.73F, 0.00F, 0.07F);
        if (s > 0) {
            rift(body, "rear_left_rail", 2, 1, 4.17F, -3.89F, 2.13F, 0.00F, 0.06F, -3.79F, 3.88F, 0.00F, 0.14F, -3.96F, 5.89F, 0.00F, 0.13F, -3.86F, 7.95F, 0.00F, 0.05F);
        } else {
            rift(body, "rear_right_rail", 3, 1, 4.17F, 3.97F, 2.59F, 0.00F, 0.05F, 3.85F, 4.76F, 0.00F, 0.15F, 3.98F, 6.05F, 0.00F, 0.12F, 3.78F, 8.00F, 0.00F, 0.05F);
        }
        for (int i = 0; i < 4; ++i) {
            // The fold pivot z = 3.24 is the rest value configureState writes back, and folds step
            // 1.51 down.
            PartDefinition fold = bone(body, side + "_bellows_fold_" + i, s * 2.56F, 2.06F + i * 1.51F, 3.24F);
            box(fold, "fold_foundation", SOOT, -1.08F, -0.18F, -0.34F, 2.16F, 1.26F, 0.85F);
            box(fold, "fold_edge", FORGED, -1.20F, -0.23F, 0.12F, 2.40F, 0.43F, 0.64F);
            box(fold, "fold_face", IRON, -1.06F, 0.16F, 0.13F, 2.12F, 0.76F, 0.33F);
            // fold_face ends at z = 0.13 + 0.33 = 0.46, so the face-1 plane at 0.475 lies just
            // behind it, on the back.
            if (s > 0 && i == 2) {
                rift(fold, "fold_edge", 3, 1, 0.475F, -0.94F, 0.36F, 0.00F, 0.06F, -0.11F, 0.67F, 0.00F, 0.16F, 0.87F, 0.35F, 0.00F, 0.06F);
            }
            if (s < 0 && i == 0) {
                rift(fold, "fold_breach", 4, 1, 0.475F, -0.90F, 0.76F, 0.00F, 0.05F, 0.30F, 0.39F, 0.00F, 0.17F, 0.89F, 0.64F, 0.00F, 0.08F);
            }
        }
        mirrorBox(body, side + "_exhaust_neck", SOOT, s, 1.79F, -0.52F, 2.71F, 1.72F, 1.58F, 1.64F);
        mirrorBox(body, side + "_exhaust_cap", IRON, s, 1.52F, -0.85F, 2.59F, 2.26F, 0.37F, 2.14F);
        // A hot glow on the exhaust outlet, drawn in front of its dark recess.
        PartDefinition outlet = bone(body, side + "_outlet", s * 2.65F, -0.36F, 4.41F);
        box(outlet, "recess", LINING, -0.76F, -0.20F, -0.10F, 1.52F, 0.49F, 0.10F);
        glow(outlet, false, -0.65F, -0.13F, -0.015F, 1.30F, 0.30F, 0.035F);
    }

    private static void buildArm(PartDefinition root, int s) {
        PartDefinition arm = bone(root, s > 0 ? "left_arm" : "right_arm", s * 5, 2, 0);
        mirrorBox(arm, "arm_seal", LINING, s, -1.28F, -2.08F, -2.26F, 4.56F, 12.52F, 4.52F);
        mirrorBox(arm, "shoulder_support", IRON, s, -1.46F, -1.86F, -2.44F, 5.20F, 4.07F, 4.88F);
        // Each lame shrinks and shifts per step. For i = 2, w = 5.00 and depth = 5.30, at x offset
        // s * 1.65 and y = 0.1, tilted s * 12 degrees about z.
        for (int i = 0; i < 3; ++i) {
            float w = 5.64F - i * 0.32F, depth = 5.66F - i * 0.18F;
            PartDefinition lame = arm.m_171599_("pauldron_" + i, CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(s * (1.25F + i * 0.20F), -1.9F + i * 1.0F, 0, 0, 0, s * 12 * 0.017453292F));
            box(lame, "cast", i == 1 ? IRON : FORGED, -w / 2.0F + 0.30F, -0.46F, -depth / 2.0F, w - 0.60F, 1.24F, depth);
            box(lame, "crown_facet", i == 1 ? IRON : FORGED, -w / 2.0F + 0.40F, -0.72F, -depth / 2.0F + 0.30F, w - 0.80F, 0.38F, depth - 0.60F);
            for (int edge : new int[]{-1, 1})
                bevel(lame, "outer_cast_bevel_" + edge, IRON, edge * (w / 2.0F - 0.25F), 0.07F, 0.0F, 0.70F, 1.30F, depth - 0.30F, edge * 20.0F);
            box(lame, "front_bevel", IRON, -w / 2.0F + 0.25F, 0.45F, -depth / 2.0F - 0.14F, w - 0.50F, 0.36F, 0.36F);
            box(lame, "rear_bevel", IRON, -w / 2.0F + 0.25F, 0.45F, depth / 2.0F - 0.22F, w - 0.50F, 0.36F, 0.36F);
            // Only the top lame carries the lifting eye.
            if (i == 0) {
                PartDefinition eye = bone(lame, "lifting_eye", s * 1.25F, -0.65F, -0.20F);
                box(eye, "cast_foot", IRON, -1.0F, -0.15F, -0.70F, 2.0F, 0.30F, 1.40F);
                for (int edge : new int[]{-1, 1}) box(eye, "cheek_" + edge, FORGED, edge < 0 ? -0.91F : 0.56F,
                        -0.84F, -0.55F, 0.35F, 0.84F, 1.10F);
                PartDefinition wear = bone(eye, "forging_mark", 0, 0, 0);
                // Left bridge plus chipped corner span -0.91..0.91, the same as the right side's
                // single 1.82 bridge.
                if (s > 0) {
                    box(wear, "bridge", FORGED, -0.91F, -1.04F, -0.55F, 1.42F, 0.30F, 1.10F);
                    box(wear, "chipped_corner", IRON, 0.51F, -0.92F, -0.55F, 0.40F, 0.18F, 1.10F);
                } else {
                    box(wear, "bridge", FORGED, -0.91F, -1.04F, -0.55F, 1.82F, 0.30F, 1.10F);
                }
            }
            // The plane is -depth / 2 - 0.02; for the top lame that is -2.85, just in front of the
            // lame.
            if (s > 0 && i == 0)
                rift(lame, "shoulder_cast", 3, 0, -depth / 2.0F - 0.02F, -2.39F, -0.26F, 0.0F, 0.07F, -0.94F, 0.12F, 0.0F, 0.19F, 0.24F, -0.21F, 0.0F, 0.22F, 2.29F, 0.17F, 0.0F, 0.08F);
            if (s < 0 && i == 1)
                rift(lame, "shoulder_shear", 2, 0, -depth / 2.0F - 0.02F, -2.22F, 0.54F, 0.0F, 0.07F, -0.84F, 0.18F, 0.0F, 0.20F, 0.52F, 0.61F, 0.0F, 0.15F, 2.04F, 0.24F, 0.0F, 0.06F);
        }
        mirrorBox(arm, "upper_side_cast", IRON, s, 2.84F, 1.15F, -1.85F, 0.62F, 3.15F, 3.70F);
        mirrorBox(arm, "elbow_collar", SOOT, s, -1.37F, 3.54F, -2.55F, 4.90F, 1.62F, 5.10F);
        mirrorBox(arm, "elbow_rear_cap", FORGED, s, -0.64F, 3.57F, 2.33F, 3.38F, 1.58F, 0.66F);
        mirrorBox(arm, "gauntlet_cast", IRON, s, -1.34F, 5.02F, -2.56F, 4.86F, 3.10F, 5.12F);
        mirrorBox(arm, "wrist_collar", SOOT, s, -1.30F, 7.98F, -2.66F, 4.78F, 1.05F, 5.32F);
        mirrorBox(arm, "wrist_face", IRON, s, -1.05F, 7.99F, -2.94F, 4.26F, 0.96F, 0.51F);
        mirrorBox(arm, "knuckle_body", IRON, s, -1.32F, 8.76F, -2.68F, 4.84F, 1.85F, 5.36F);
        PartDefinition shell = bone(arm, "forged_forearm", s * 1.09F, 0, 0);
        box(shell, "upper_face", FORGED, -2.01F, 5.56F, -3.23F, 4.02F, 0.64F, 0.70F);
        box(shell, "lower_face", FORGED, -2.01F, 6.64F, -3.23F, 4.02F, 1.36F, 0.70F);
        for (int edge : new int[]{-1, 1}) {
            box(shell, "dent_bank_" + edge, FORGED, edge < 0 ? -2.01F : 0.75F, 6.20F, -3.23F, 1.26F, 0.44F, 0.70F);
            bevel(shell, "forged_bevel_" + edge, IRON, edge * 1.96F, 6.62F, -2.95F, 0.42F, 2.30F, 0.60F, edge * 9.0F);
        }
        PartDefinition dent = bone(shell, "forging_mark", 0, 0, 0);
        // The right arm's dent is set 0.08 back from the shell front; the left's uncut face stays
        // flush at -3.23.
        box(dent, s < 0 ? "hammer_dent" : "uncut_face", FORGED, -0.75F, 6.20F, s < 0 ? -3.15F : -3.23F, 1.50F, 0.44F, s < 0 ? 0.62F : 0.70F);
        mirrorBox(arm, "knuckle_backing", IRON, s, -0.99F, 8.78F, -3.35F, 4.16F, 1.54F, 0.85F);
        for (int i = 0; i < 3; ++i)
            mirrorBox(arm, "knuckle_cast_" + i, FORGED, s, -0.99F + i * 1.386F, 8.78F, -3.46F, 1.28F, 1.54F, 0.70F);
        mirrorBox(arm, "knuckle_lip", SOOT, s, -1.05F, 10.14F, -3.42F, 4.28F, 0.32F, 0.62F);
        mirrorBox(arm, "hand_cuff", FORGED, s, -1.35F, 10.04F, -2.65F, 4.88F, 0.65F, 5.30F);
        mirrorBox(arm, "rear_gauntlet", FORGED, s, -0.89F, 5.66F, 2.37F, 3.97F, 3.94F, 0.61F);
        mirrorBox(arm, "outer_wrist_return", IRON, s, 3.38F, 7.82F, -2.10F, 0.19F, 2.56F, 4.20F);
        for (int i = 0; i < 2; ++i) {
            // Both wrist bones share one pivot. Their embers sit side by side at x = -0.92 and
            // 0.24, each 0.68 wide.
            PartDefinition wrist = bone(arm, "wrist_heat_" + i, s * 1.09F, 8.35F, -2.97F);
            box(wrist, "ember_hot", MOLTEN, i == 0 ? -0.92F : 0.24F, 0, -0.035F, 0.68F, 0.13F, 0.080F);
        }
        if (s > 0) {
            // striker_branch starts at (2.57, 7.62), a node of striker_spall. outer_slag lies on x
            // = 3.57, the outer face of outer_wrist_return (3.38 + 0.19).
            rift(arm, "striker_spall", 2, 0, -3.28F, 2.76F, 5.87F, 0.00F, 0.08F, 1.84F, 6.77F, 0.00F, 0.25F, 2.57F, 7.62F, 0.00F, 0.31F, 2.40F, 7.97F, 0.00F, 0.24F, 2.39F, 8.04F, 0.29F, 0.24F, 2.24F, 8.65F, 0.29F, 0.22F, 2.23F, 8.80F, -0.23F, 0.22F, 1.90F, 9.99F, -0.23F, 0.09F);
            rift(arm, "striker_branch", 3, 0, -3.28F, 2.57F, 7.62F, 0.00F, 0.20F, 2.95F, 7.94F, 0.00F, 0.07F);
            rift(arm, "outer_slag", 4, 2, 3.57F, 1.96F, 8.56F, 0.00F, 0.08F, 0.78F, 9.32F, 0.00F, 0.22F, -0.12F, 9.01F, 0.00F, 0.26F, -1.96F, 9.83F, 0.00F, 0.07F);
        } else {
            rift(arm, "knuckle_tear", 3, 0, -3.28F, 0.51F, 5.89F, 0.00F, 0.09F, -0.25F, 7.10F, 0.00F, 0.21F, 0.35F, 7.85F, 0.00F, 0.29F, 0.18F, 7.97F, 0.00F, 0.24F, 0.17F, 8.04F, 0.29F, 0.24F, -0.08F, 8.65F, 0.29F, 0.21F, -0.09F, 8.80F, -0.23F, 0.21F, -0.24F, 9.99F, -0.23F, 0.08F);
            // The rear plane 3.00 lies just behind rear_gauntlet, whose back is at 2.37 + 0.61 =
            // 2.98.
            rift(arm, "rear_vent_tear", 4, 1, 3.00F, 2.86F, 5.94F, 0.00F, 0.08F, 1.73F, 7.03F, 0.00F, 0.26F, 2.22F, 8.03F, 0.00F, 0.21F, 0.15F, 9.23F, 0.00F, 0.07F);
        }
        for (int i = 0; i < 2; ++i) {
            PartDefinition slit = bone(arm, "gauntlet_slit_" + i, s * 3.60F, 6.27F + i * 1.59F, 0);
            box(slit, "dark_channel", LINING, -0.05F, -0.16F, -1.83F, 0.10F, 0.52F, 3.66F);
            // A hot glow lies over each slit's dark channel, at x = ±3.60.
            glow(slit, false, -0.12F, 0, -1.55F, 0.24F, 0.19F, 3.10F);
        }
    }

    private static void buildBoot(PartDefinition root, int s) {
        PartDefinition leg = bone(root, s > 0 ? "left_leg" : "right_leg", s * 1.9F, 12, 0);
        box(leg, "boot_seal", LINING, -2.26F, 7.12F, -2.30F, 4.52F, 5.05F, 4.60F);
        box(leg, "shin_cast", IRON, -2.09F, 7.36F, -2.65F, 4.18F, 4.40F, 5.12F);
        for (int i = 0; i < 2; ++i) {
            box(leg, "shin_lame_" + i, FORGED, -1.84F, 7.56F + i * 1.49F, -3.00F - i * 0.14F, 3.68F, 1.68F, 0.64F);
            box(leg, "shin_seam_" + i, SOOT, -1.50F, 8.86F + i * 1.49F, -3.04F - i * 0.14F, 3.00F, 0.27F, 0.47F);
        }
        if (s > 0)
            rift(leg, "shin_spall", 4, 0, -3.04F, 1.48F, 7.77F, 0.00F, 0.08F, 0.52F, 8.39F, 0.00F, 0.22F, 0.78F, 9.04F, 0.00F, 0.26F, 0.77F, 9.15F, -0.14F, 0.26F, -0.65F, 9.65F, -0.14F, 0.19F, -0.97F, 10.12F, -0.14F, 0.07F);
        else
            rift(leg, "shin_shear", 4, 0, -3.04F, -1.49F, 7.84F, 0.00F, 0.07F, -0.35F, 8.28F, 0.00F, 0.23F, -0.64F, 9.04F, 0.00F, 0.25F, -0.65F, 9.15F, -0.14F, 0.25F, 0.42F, 9.56F, -0.14F, 0.18F, 1.42F, 9.44F, -0.14F, 0.06F);
        box(leg, "sole", SOOT, -2.29F, 11.46F, -4.42F, 4.58F, 0.86F, 7.17F);
        box(leg, "toe_cast", IRON, -2.12F, 10.50F, -4.22F, 4.24F, 1.16F, 3.77F);
        // Toe bevel tilted 0.20943952 radians, which is 12 degrees, and centred on its pivot.
        leg.m_171599_("toe_bevel", cube(FORGED, -1.975F, -0.33F, -0.75F, 3.95F, 0.66F, 1.50F),
                PartPose.m_171423_(0, 10.78F, -3.40F, 0.20943952F, 0, 0));
        box(leg, "toe_impact_bed", IRON, -2.09F, 10.92F, -4.34F, 4.18F, 0.65F, 0.46F);
        PartDefinition toeWear = bone(leg, "forging_mark", 0, 0, 0);
        // The right nose edge is 3.50 wide and ends at 1.48. The chip fills 1.48..2.02, matching
        // the left edge's full span to 2.02.
        box(toeWear, "nose_forged_edge", FORGED, -2.02F, 11.04F, -4.38F, s < 0 ? 3.50F : 4.04F, 0.43F, 0.28F);
        if (s < 0) box(toeWear, "chipped_nose_corner", IRON, 1.48F, 11.20F, -4.38F, 0.54F, 0.27F, 0.28F);
        box(leg, "rear_gaiter_lame", IRON, -1.95F, 7.38F, 2.36F, 3.90F, 2.24F, 0.32F);
        box(leg, "heel", FORGED, -1.93F, 9.52F, 2.30F, 3.86F, 2.03F, 0.60F);
        if (s > 0)
            rift(leg, "rear_shin_split", 4, 1, 2.70F, -1.43F, 7.69F, 0.00F, 0.08F, -0.68F, 8.69F, 0.00F, 0.22F, -0.84F, 9.48F, 0.00F, 0.20F, -0.83F, 9.57F, -0.22F, 0.20F, 0.64F, 10.49F, -0.22F, 0.18F, 0.30F, 11.31F, -0.22F, 0.06F);
        else
            rift(leg, "rear_shin_shear", 3, 1, 2.70F, 0.94F, 7.87F, 0.00F, 0.07F, -0.39F, 8.87F, 0.00F, 0.23F, -0.21F, 9.48F, 0.00F, 0.20F, -0.20F, 9.57F, -0.22F, 0.20F, 0.92F, 10.12F, -0.22F, 0.16F, 1.41F, 11.32F, -0.22F, 0.06F);
        bevel(leg, "ankle_buttress", IRON, s * 2.2F, 9.79F, 0.15F, 0.42F, 2.14F, 3.20F, s * 8.0F);
    }

    public void setVisibleFor(EquipmentSlot slot) {
        // Hides every part first, so any slot not handled below leaves the model hidden.
        m_8009_(false);
        switch (slot) {
            case HEAD -> f_102808_.f_104207_ = true;
            // The chest shows body and both arms; legs shows body and both legs, so the body part
            // serves either piece.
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
            default -> {}
        }
        // The hat stays hidden for every slot, including HEAD.
        f_102809_.f_104207_ = false;
        // Puts the flags back to the normal pass for the current heat state.
        setGlowPass(false);
    }

    public void configureHeat(int stage, float strength, float time, boolean active) {
        // The flag is packed as 1 or 0, with a final 0, so this entry point runs the same posing
        // path as configureState.
        configureState(new LivingForgeVisualState(stage, strength, active ? 1 : 0, 0), time);
    }

    static float jawOpeningDegrees(LivingForgeVisualState state, float time) {
        // Jaw angle from the steady pose; configureState clamps the same value to 0..28 degrees
        // before use.
        return LivingForgeAnimations.steady(state, time).jawDegrees();
    }

    public void configureState(LivingForgeVisualState state, float time) {
        // Uses the steady pose for this state and time, which the overload below reads for jaw
        // angle and recovery blend.
        configureState(state, time, LivingForgeAnimations.steady(state, time));
    }

    void configureState(LivingForgeVisualState state, float time, LivingForgeAnimations.Pose pose) {
        strength = Mth.m_14036_(state.glowStrength(), 0.0F, 1.0F);
        active = state.active();
        // Clamped to 0..4, so stage alone never reaches crack level 5.
        stage = Mth.m_14045_(state.stage(), 0, 4);
        cooldownTicks = state.cooldownTicks();
        // A cooling state forces full recovery; otherwise the pose's blend is clamped to 0..1.
        recoveryBlend = state.cooling() ? 1.0F : Mth.m_14036_(pose.recoveryBlend(), 0.0F, 1.0F);
        // While active, charge never drops below 0.70, so an active suit is at least partly open
        // even at low strength.
        float charge = active ? Math.max(0.70F, strength) : strength;
        // Charge at or below 0.23 gives t = 0, which means closed. Inactive at strength 0.5 gives
        // t = 0.27 / 0.77 ≈ 0.351.
        float t = Mth.m_14036_((charge - 0.23F) / 0.77F, 0.0F, 1.0F);
        // A smoothstep curve. t ≈ 0.351 gives about 0.283; active at strength 0.2 gives charge
        // 0.7, t ≈ 0.610 and opening ≈ 0.663.
        float opening = t * t * (3.0F - 2.0F * t);
        // A sine swing in 0..1 that runs faster while active, at rate 0.24 against 0.13.
        float breath = 0.5F + 0.5F * Mth.m_14031_(time * (active ? 0.24F : 0.13F));
        // At recoveryBlend 1 the opening is fixed at 0.85 whatever the charge, and breath below
        // drops to 0.
        opening = Mth.m_14179_(recoveryBlend, opening, 0.85F);
        breath *= 1.0F - recoveryBlend;
        if (pressureShield != null) {
            // Pivot reset to the built values before the rotation is set, so earlier changes to
            // the shield's pivot do not carry into this pose.
            pressureShield.f_104201_ = -1.65F;
            pressureShield.f_104202_ = -3.62F;
            pressureShield.f_104203_ = Mth.m_14036_(pose.jawDegrees(), 0.0F, 28.0F) * 0.017453292F;
        }
        for (int side = 0; side < 2; ++side) {
            float s = side == 0 ? 1.0F : -1.0F;
            // The door slides outward from its rest x of 1.72. At full opening and breath it
            // reaches 1.72 + 0.32 = 2.04, mirrored on the right.
            if (doors[side] != null) doors[side].f_104200_ = s * (1.72F + opening * (0.22F + breath * 0.10F));
            // Gills yaw up to 13 degrees, opening times (10 + 3 * breath), with opposite signs per
            // side.
            for (int i = 0; i < 3; ++i) if (gills[side][i] != null) gills[side][i].f_104204_ = -s * opening * (10.0F + 3.0F * breath) * 0.017453292F;
            // Folds push back from their rest z of 3.24, up to 3.49 at full opening and breath.
            for (int i = 0; i < 4; ++i) if (folds[side][i] != null) folds[side][i].f_104202_ = 3.24F + opening * (0.05F + breath * 0.20F);
        }
        // Recomputes the normal-pass visibility from the fields just written.
        setGlowPass(false);
    }

    void setGlowPass(boolean enabled) {
        // In the glow pass every part has its draw-skip flag set, which suppresses the normal
        // boxes. Lights and molten lines clear their own flags below.
        for (ModelPart p : allParts) p.f_233556_ = enabled;
        for (LightPart light : lights) {
            // Cleared so this light draws in the glow pass even though every other part is
            // skipped.
            light.part.f_233556_ = false;
            // While cooling down or fully recovering only the eye lights stay lit.
            light.part.f_104207_ = enabled && (cooldownTicks <= 0 && recoveryBlend < 0.9999F
                    ? light.cold || strength > 0.015F || active : light.eye);
        }
        for (FracturePart fracture : fractures) {
            // A crack is open while active, when its level is at most the stage, or at level 5
            // with strength at 0.999 or more.
            boolean spread = active || fracture.level <= stage || (fracture.level == 5 && strength >= 0.999F);
            // A closed crack follows recoveryBlend, so its width shrinks with recovery instead of
            // vanishing at once.
            float aperture = spread ? 1.0F : recoveryBlend;
            // Hiding the root also drops its ash edge and molten line, since a hidden part does
            // not render its children.
            fracture.root.f_104207_ = aperture > 0.0001F;
            // Y scale is the crack width in segment space, floored at 0.0001. A hidden root keeps
            // scale 1.
            fracture.root.f_233554_ = fracture.root.f_104207_ ? Math.max(0.0001F, aperture) : 1.0F;
            // The ash edge shows only outside the glow pass while recovery is under way, growing
            // with the blend.
            fracture.ash.f_104207_ = !enabled && recoveryBlend > 0.0001F;
            fracture.ash.f_233554_ = fracture.ash.f_104207_ ? Math.max(0.0001F, recoveryBlend) : 1.0F;
            // Molten lines need the glow pass, zero cooldown and an open crack.
            fracture.light.f_104207_ = enabled && cooldownTicks == 0 && spread;
            fracture.light.f_233556_ = false;
        }
    }

    int glowColor(boolean arm, boolean eyes) {
        // When inactive, anticipation equals strength.
        float anticipate = strength;
        // While active, arms glow hottest at low strength: 1.0 at strength 0 and 0.65 at strength
        // 1. Other parts rise from 0.40 to 0.90 with strength.
        if (active) anticipate = arm ? 0.65F + 0.35F * (1.0F - strength) : 0.40F + 0.50F * strength;
        // A heat floor: 0.40 for eyes, 0.22 for other parts once stage is above 0, and 0.065
        // before that.
        float heat = Math.max(eyes ? 0.40F : stage > 0 ? 0.22F : 0.065F, anticipate);
        // Inactive non-eye parts at stage 0 and strength 0 give heat 0.065 and value ≈ 0.280.
        float value = 0.23F + 0.77F * heat;
        // Non-eye glow fades to black as recoveryBlend reaches 1.
        if (!eyes) value *= 1.0F - recoveryBlend;
        // The example above gives (71, 26, 8). Eyes at heat 0.40 give value 0.538 and (137, 69,
        // 24), and they blend toward (72, 21, 16) with recoveryBlend instead of fading.
        return FastColor.ARGB32.m_13660_(255,
                Math.round(Mth.m_14179_(eyes ? recoveryBlend : 0.0F, 255.0F * value, 72.0F)),
                Math.round(Mth.m_14179_(eyes ? recoveryBlend : 0.0F, (84.0F + 111.0F * heat) * value, 21.0F)),
                Math.round(Mth.m_14179_(eyes ? recoveryBlend : 0.0F, (24.0F + 51.0F * heat) * value, 16.0F)));
    }

    public void renderGlow(PoseStack poses, MultiBufferSource buffers, boolean helmet, boolean chestplate,
                           boolean leggings, boolean boots, int stage, float strength, float time, float activeAge) {
        // One vertex consumer from the emissive type serves every part drawn in this pass.
        VertexConsumer consumer = buffers.m_6299_(GlowPass.TYPE);
        // Sets the glow flags before drawing; the finally block restores normal-pass flags even if
        // drawing throws.
        setGlowPass(true);
        try {
            // Only the helmet uses the eye color; every other part uses the plain or arm color.
            if (helmet) renderLight(f_102808_, poses, consumer, glowColor(false, true));
            // The body draws once if either chestplate or leggings is worn, with the non-arm
            // color.
            if (chestplate || leggings) renderLight(f_102810_, poses, consumer, glowColor(false, false));
            if (chestplate) {
                renderLight(f_102812_, poses, consumer, glowColor(true, false));
                renderLight(f_102811_, poses, consumer, glowColor(true, false));
            }
            if (leggings || boots) {
                renderLight(f_102814_, poses, consumer, glowColor(false, false));
                renderLight(f_102813_, poses, consumer, glowColor(false, false));
            }
        } finally {
            setGlowPass(false);
        }
    }

    private static void renderLight(ModelPart p, PoseStack poses, VertexConsumer vertices, int color) {
        // Draws the part tree with the packed color split into channels by RenderCompat and with
        // the default overlay.
        p.m_104306_(poses, vertices, 15728880, OverlayTexture.f_118083_,
                RenderCompat.red(color), RenderCompat.green(color), RenderCompat.blue(color), RenderCompat.alpha(color));
    }

    /**
     * cold and eye come from the constructor; eye is true only for cold lights inside the head.
     */
    private record LightPart(ModelPart part, boolean cold, boolean eye) {}
    /**
     * root is the crack's lining box; ash and light are its ash_edge and molten_line children;
     * level is 1 to 5.
     */
    private record FracturePart(ModelPart root, ModelPart ash, ModelPart light, int level) {}
}
