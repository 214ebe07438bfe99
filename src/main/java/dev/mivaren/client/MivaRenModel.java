/*
 * Builds and animates a layered armour model on top of the humanoid model. Two static factories
 * assemble an outer mesh (head, body, arms and boots) and an inner mesh (waist and legs) from
 * named sub-parts, each textured from one 64-pixel cell of a 256-pixel sheet. The constructor
 * looks those names back up into fields. Each frame, animateCore reads the wearer's field and
 * hover state, eases a per-entity MotionState kept in a static map, and writes offsets and
 * rotations into the looked-up parts. renderGlow then draws the hidden glow parts with the
 * emissive texture, using the blends stored by the latest animateCore call. Any part that the
 * lookup cannot find stays null, and every pose and glow path skips it.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.mechanic.GravityHoverManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class MivaRenModel extends HumanoidModel<LivingEntity> {
    /**
     * Both layer locations share one id and differ only in the second argument, so each mesh needs
     * its own string here.
     */
    public static final ModelLayerLocation OUTER_LAYER = new ModelLayerLocation(MivaRen.id("graviton_armor"), "outer_v12");
    public static final ModelLayerLocation INNER_LAYER = new ModelLayerLocation(MivaRen.id("graviton_armor"), "inner_v9");

    /**
     * The sheet is 256 square and split into 64-pixel cells. This gives the four-by-two grid of
     * Material origins, and box rejects any cube that would spill out of its cell.
     */
    private static final int TEXTURE_SIZE = 256;
    private static final int MATERIAL_SPAN = 64;
    /**
     * LINER is used only for the big base shells, SEAM for mid-layer bands and PANEL for the small
     * plates placed on top.
     */
    private static final CubeDeformation LINER = new CubeDeformation(0.08F);
    private static final CubeDeformation SEAM = new CubeDeformation(0.012F);
    private static final CubeDeformation PANEL = new CubeDeformation(0.022F);
    private static final ResourceLocation EMISSIVE_TEXTURE =
            MivaRen.id("textures/models/armor/graviton_emissive.png");

    /**
     * Each constant is the top-left texture coordinate of one 64 by 64 cell. The first row sits at
     * v 0 and the second at v 64, with u stepping 0, 64, 128, 192 across each row.
     */
    private enum Material {
        GRAPHITE(0, 0), SHADOW(64, 0), STEEL(128, 0), EDGE(192, 0),
        DARK_VIOLET(0, 64), VIOLET(64, 64), CYAN(128, 64), GLOW(192, 64);

        private final int u;
        private final int v;

        Material(int u, int v) {
            this.u = u;
            this.v = v;
        }
    }

    /**
     * Animation memory for one wearer that survives between frames. The blends are eased in 0..1
     * by approach, which never overshoots. Ring and aim angles are kept in -π..π by wrapRadians.
     * lastTime starts as NaN so the first delta is zero, and lastSeenWorldTime drives pruning.
     */
    private static final class MotionState {
        private final float[] ringAngle = new float[3];
        private float coreAngle;
        private float fieldBlend;
        private float clampBlend;
        private float slamBlend;
        private float hoverBlend;
        private float aimYaw;
        private float aimPitch;
        private float lastTime = Float.NaN;
        private long lastSeenWorldTime;
    }

    /**
     * Keyed by entity UUID and shared by every model instance. updateMotion clears it whenever the
     * wearer's level object changes and prunes stale entries once it grows past 64.
     */
    private static final Map<UUID, MotionState> MOTION = new HashMap<>();
    /**
     * Holds the level object seen on the previous update; it is compared by identity, not
     * equality.
     */
    private static Object motionLevel;

    private final ModelPart coreMass;
    private final ModelPart coreGlow;
    private final ModelPart eyeGlow;
    private final ModelPart gyroGimbal;
    private final ModelPart gyroCore;
    /**
     * Index 0, 1 and 2 are the outer, middle and inner orbits. animateCore writes each one's angle
     * to a different rotation field.
     */
    private final ModelPart[] gyroRings = new ModelPart[3];
    private final ModelPart[] eyeSegments = new ModelPart[3];
    /**
     * Index 0 is the right side and 1 the left, matching s = -1 for index 0 in applyParallaxPose
     * and in the builders.
     */
    private final ModelPart[] fieldBrackets = new ModelPart[2];
    private final ModelPart[] faceShutters = new ModelPart[2];
    private final ModelPart[] shoulderVanes = new ModelPart[2];
    /**
     * Indexed as [arm][slide]: arm 0 is filled from f_102811_ and arm 1 from f_102812_; slide 0 is
     * the outer plate and slide 1 the inner one.
     */
    private final ModelPart[][] forearmSlides = new ModelPart[2][2];
    private final ModelPart[] calfVanes = new ModelPart[2];
    private final ModelPart[] bracketHinges = new ModelPart[2];
    private final ModelPart[] bracketGlow = new ModelPart[2];
    /**
     * Order is top-left, top-right, bottom-left, bottom-right. applyChamberPose derives each
     * clamp's x and y direction from this index alone.
     */
    private final ModelPart[] chamberClamps = new ModelPart[4];
    private final ModelPart[] spineSegments = new ModelPart[5];
    private final ModelPart[] spineGlow = new ModelPart[5];
    private final ModelPart[] heelStabilizers = new ModelPart[2];
    private final ModelPart[] heelGlow = new ModelPart[2];
    private float animationTime;
    /**
     * These three hold copies of the blends from the last animateCore call, so renderGlow can
     * scale its alphas without recomputing motion.
     */
    private float hoverAmount;
    private float fieldAmount;
    private float slamAmount;

    /**
     * Returns null instead of failing when the parent is null or the name check fails. This lets
     * lookups chain, as in gyro to gimbal to core, and leaves a field null when a part is absent.
     */
    private static ModelPart child(ModelPart parent, String name) {
        return parent != null && parent.m_233562_(name) ? parent.m_171324_(name) : null;
    }

    private static CubeListBuilder box(
            CubeListBuilder builder,
            Material material,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            CubeDeformation growth
    ) {
        // These are the unwrapped UV footprint of a box: two widths plus two depths across, and
        // height plus depth down. Example: the head shell at 8.36 x 8.12 x 8.36 needs 2 * 16.72 =
        // 33.44 by 16.48, which fits inside 64.
        float unwrappedWidth = 2.0F * (width + depth);
        float unwrappedHeight = height + depth;
        if (unwrappedWidth > MATERIAL_SPAN || unwrappedHeight > MATERIAL_SPAN) {
            // Fail during client model construction when a cube's unwrapped UVs leave its material region.
            throw new IllegalArgumentException("Graviton cube exceeds material UV region: "
                    + width + "x" + height + "x" + depth);
        }
        // The texture origin is set to the material's cell before each cube is added, so cubes in
        // one builder can each use a different material.
        return builder.m_171514_(material.u, material.v)
                .m_171488_(x, y, z, width, height, depth, growth);
    }

    /**
     * The outer mesh has geometry on the head, body, both arms and both legs; both meshes use the
     * same 256-pixel texture size.
     */
    public static LayerDefinition createOuterLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        buildOuterHead(root);
        buildOuterBody(root);
        buildOuterArms(root);
        buildOuterBoots(root);
        return LayerDefinition.m_171565_(mesh, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    /**
     * Only the waist and the legs carry cubes. Head, hat and arms are added empty so the inner
     * mesh still defines the same top-level names, with the arms on the same pivots as the outer
     * mesh.
     */
    public static LayerDefinition createInnerLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        emptyHead(root);
        buildLeggingsBody(root);
        emptyArms(root);
        buildLeggingsLegs(root);
        return LayerDefinition.m_171565_(mesh, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    private static void buildOuterHead(PartDefinition root) {
        CubeListBuilder shell = CubeListBuilder.m_171558_();
        // The base shell is the only LINER cube on the head; every other head cube is a PANEL
        // plate placed on or outside it.
        box(shell, Material.SHADOW, -4.18F, -8.1F, -4.18F, 8.36F, 8.12F, 8.36F, LINER);
        box(shell, Material.GRAPHITE, -2.30F, -8.62F, -3.85F, 4.60F, 0.62F, 7.90F, PANEL);
        box(shell, Material.GRAPHITE, -3.70F, -7.76F, 3.98F, 7.40F, 6.90F, 0.42F, PANEL);
        box(shell, Material.GRAPHITE, -1.04F, -8.26F, -4.64F, 2.08F, 1.38F, 0.48F, PANEL);
        box(shell, Material.STEEL, -0.48F, -8.30F, -4.76F, 0.96F, 0.68F, 0.22F, PANEL);
        box(shell, Material.SHADOW, -0.14F, -8.68F, -2.72F, 0.28F, 0.14F, 5.52F, PANEL);
        PartDefinition head = root.m_171599_("head", shell, PartPose.f_171404_);
        // The hat is added with no cubes, so the name exists but nothing of it is drawn.
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        CubeListBuilder visor = CubeListBuilder.m_171558_();
        box(visor, Material.SHADOW, -1.12F, -7.22F, -4.58F, 2.24F, 5.98F, 0.34F, PANEL);
        box(visor, Material.DARK_VIOLET, -0.74F, -6.16F, -4.70F, 0.18F, 3.88F, 0.24F, PANEL);
        box(visor, Material.DARK_VIOLET, 0.56F, -6.16F, -4.70F, 0.18F, 3.88F, 0.24F, PANEL);
        head.m_171599_("visor", visor, PartPose.f_171404_);

        // eye_glow has no cubes of its own and only acts as the pivot for the three lenses, which
        // renderGlow draws one at a time.
        PartDefinition eye = head.m_171599_("eye_glow", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        String[] lenses = {"left_lens", "center_lens", "right_lens"};
        for (int i = 0; i < lenses.length; i++) {
            CubeListBuilder glow = CubeListBuilder.m_171558_();
            // The centre lens (i = 1) is wider at 0.68. The lenses are stacked vertically at y
            // -5.36, -4.30 and -3.24, each 0.84 tall.
            float width = i == 1 ? 0.68F : 0.38F;
            box(glow, Material.GLOW, -width / 2.0F, -0.42F, -0.06F, width, 0.84F, 0.30F, PANEL);
            eye.m_171599_(lenses[i], glow, PartPose.m_171419_(0.0F, -5.36F + i * 1.06F, -4.76F));
        }

        // The right side comes first with s = -1, which flips x offsets and z tilts. Cubes built
        // with box are not mirrored, so any asymmetric strip must pick its x per side by hand.
        for (boolean right : new boolean[]{true, false}) {
            float s = right ? -1.0F : 1.0F;
            String side = right ? "right" : "left";
            CubeListBuilder brow = CubeListBuilder.m_171558_();
            box(brow, Material.STEEL, -1.73F, -0.42F, -0.48F, 3.46F, 0.84F, 5.30F, PANEL);
            head.m_171599_("brow_" + side, brow,
                    PartPose.m_171423_(s * 2.50F, -7.84F, -4.42F, 0.0F, 0.0F, s * 0.13F));

            CubeListBuilder cheek = CubeListBuilder.m_171558_();
            box(cheek, Material.GRAPHITE, -1.32F, -2.10F, -0.30F, 2.64F, 4.20F, 1.08F, PANEL);
            // The steel strip is shifted by hand per side because cheek cubes go through box, not
            // pairedBox, and so are not mirrored.
            box(cheek, Material.STEEL, right ? -1.40F : 0.54F, -1.74F, -0.42F, 0.86F, 3.48F, 0.38F, PANEL);
            box(cheek, Material.DARK_VIOLET, -0.48F, 1.26F, -0.46F, 0.96F, 0.18F, 0.16F, PANEL);
            for (int vent = 0; vent < 3; vent++) {
                box(cheek, Material.SHADOW, -0.44F, -0.74F + vent * 0.50F, -0.42F, 0.88F, 0.16F, 0.20F, PANEL);
            }
            head.m_171599_("face_shutter_" + side, cheek,
                    PartPose.m_171423_(s * 2.46F, -4.12F, -4.84F, 0.0F, 0.0F, -s * 0.22F));

            // The jaw hangs directly off the head, outside the moving bracket branch.
            CubeListBuilder jaw = CubeListBuilder.m_171558_();
            box(jaw, Material.GRAPHITE, -1.56F, -0.34F, -0.34F, 3.12F, 0.68F, 1.04F, PANEL);
            head.m_171599_("jaw_" + side, jaw,
                    PartPose.m_171423_(s * 1.85F, -1.16F, -4.56F, 0.0F, 0.0F, -s * 0.22F));

            // Each bracket pivots 0.18 further out than the static temple_mount added next, at the
            // same height and depth.
            addParallaxTemple(head, "field_bracket_" + side, right);

            CubeListBuilder axle = CubeListBuilder.m_171558_();
            box(axle, Material.STEEL, -0.44F, -0.48F, -0.70F, 0.88F, 0.96F, 1.40F, PANEL);
            head.m_171599_("temple_mount_" + side, axle, PartPose.m_171419_(s * 4.24F, -4.22F, 0.30F));
        }

        CubeListBuilder rear = CubeListBuilder.m_171558_();
        box(rear, Material.STEEL, -0.64F, -7.16F, 4.40F, 1.28F, 5.40F, 0.34F, PANEL);
        box(rear, Material.DARK_VIOLET, -0.20F, -5.64F, 4.73F, 0.40F, 2.20F, 0.12F, PANEL);
        box(rear, Material.GRAPHITE, -2.14F, -1.88F, 4.26F, 4.28F, 0.68F, 0.60F, PANEL);
        head.m_171599_("rear_lock", rear, PartPose.f_171404_);
    }

    /**
     * Builds a field bracket as a three-level chain: bracket, then hinge_core, then
     * bracket_signal. The constructor and renderGlow walk this same chain by name, so the nesting
     * and the names must stay in step.
     */
    private static void addParallaxTemple(PartDefinition head, String name, boolean right) {
        float s = right ? -1.0F : 1.0F;

        CubeListBuilder vane = CubeListBuilder.m_171558_();
        box(vane, Material.GRAPHITE, -0.34F, -2.52F, -2.90F, 0.68F, 5.04F, 5.80F, PANEL);
        box(vane, Material.STEEL, right ? -0.54F : 0.30F, -2.52F, -2.90F, 0.24F, 0.62F, 5.80F, PANEL);
        box(vane, Material.STEEL, right ? -0.54F : 0.30F, 1.90F, -1.80F, 0.24F, 0.62F, 4.70F, PANEL);
        for (float z : new float[]{-2.12F, 1.88F}) {
            box(vane, Material.EDGE, right ? -0.66F : 0.40F, -2.30F, z, 0.26F, 0.32F, 0.36F, PANEL);
        }

        // The whole bracket is tilted -0.16 about x at its pivot; applyParallaxPose later adds
        // offsets on top of this baked pose.
        PartDefinition bracket = head.m_171599_(name, vane,
                PartPose.m_171423_(s * 4.42F, -4.22F, 0.30F, -0.16F, 0.0F, 0.0F));

        CubeListBuilder track = CubeListBuilder.m_171558_();
        box(track, Material.SHADOW, right ? -0.58F : 0.36F, -1.64F, -2.20F,
                0.22F, 3.28F, 4.56F, PANEL);
        box(track, Material.VIOLET, right ? -0.66F : 0.52F, -0.12F, -1.76F,
                0.14F, 0.24F, 3.80F, PANEL);
        box(track, Material.STEEL, right ? -0.78F : 0.50F, -0.56F, -0.70F,
                0.28F, 1.12F, 1.40F, PANEL);

        // The hinge core carries the two fork plates and the signal glow.
        PartDefinition mechanism = bracket.m_171599_("hinge_core", track, PartPose.f_171404_);
        // Two fork plates sit 1.20 in front of and behind the hinge centre, with opposite tilts of
        // ±0.44 so they splay apart.
        for (int index = 0; index < 2; index++) {
            CubeListBuilder diagonal = CubeListBuilder.m_171558_();
            box(diagonal, Material.STEEL, right ? -0.72F : 0.50F, -1.76F, -0.17F,
                    0.22F, 3.52F, 0.34F, PANEL);
            mechanism.m_171599_("fork_" + index, diagonal,
                    PartPose.m_171423_(0.0F, 0.0F, index == 0 ? -1.20F : 1.20F,
                            index == 0 ? -0.44F : 0.44F, 0.0F, 0.0F));
        }

        // The signal is a glow part. The constructor hides it, and it is drawn only by renderGlow
        // while the field blend is above 0.01.
        CubeListBuilder signal = CubeListBuilder.m_171558_();
        box(signal, Material.GLOW, right ? -0.84F : 0.70F, -0.12F, -0.40F, 0.14F, 0.24F, 0.80F, PANEL);
        mechanism.m_171599_("bracket_signal", signal, PartPose.f_171404_);
    }

    /**
     * The body gets the torso shell, mirrored breast, rib and feed plates, the rotated mass
     * chamber with its four clamps and core, and then the back gyro and spine.
     */
    private static void buildOuterBody(PartDefinition root) {
        CubeListBuilder torso = CubeListBuilder.m_171558_();
        box(torso, Material.SHADOW, -4.12F, 0.00F, -2.18F, 8.24F, 11.92F, 4.36F, LINER);
        box(torso, Material.GRAPHITE, -3.92F, 7.10F, -2.48F, 7.84F, 4.74F, 4.96F, SEAM);
        box(torso, Material.GRAPHITE, -3.98F, 0.30F, 2.08F, 7.96F, 6.80F, 0.56F, PANEL);
        PartDefinition body = root.m_171599_("body", torso, PartPose.f_171404_);

        for (boolean right : new boolean[]{true, false}) {
            float s = right ? -1.0F : 1.0F;
            String side = right ? "right" : "left";
            CubeListBuilder breast = CubeListBuilder.m_171558_();
            box(breast, Material.STEEL, -1.72F, -0.66F, -0.36F, 3.44F, 1.32F, 1.10F, PANEL);
            box(breast, Material.GRAPHITE, -1.64F, 0.54F, -0.24F, 3.28F, 0.62F, 0.92F, PANEL);
            box(breast, Material.SHADOW, -1.22F, -0.24F, -0.48F, 2.44F, 0.18F, 0.20F, PANEL);
            body.m_171599_("breast_" + side, breast,
                    PartPose.m_171423_(s * 2.22F, 1.76F, -2.78F, 0.0F, 0.0F, -s * 0.32F));

            CubeListBuilder rib = CubeListBuilder.m_171558_();
            box(rib, Material.GRAPHITE, -0.38F, -2.08F, -1.80F, 0.76F, 4.16F, 3.60F, PANEL);
            box(rib, Material.STEEL, right ? -0.50F : 0.24F, -1.78F, -1.44F, 0.26F, 3.56F, 2.88F, PANEL);
            body.m_171599_("rib_" + side, rib, PartPose.m_171423_(s * 4.02F, 5.60F, 0.0F, 0.0F, 0.0F, s * 0.08F));

            CubeListBuilder feed = CubeListBuilder.m_171558_();
            box(feed, Material.GRAPHITE, -1.13F, -0.26F, -0.14F, 2.26F, 0.52F, 0.78F, PANEL);
            box(feed, Material.STEEL, -1.08F, -0.10F, -0.25F, 2.16F, 0.20F, 0.24F, PANEL);
            // Edge caps at x -0.83 and 0.65 are mirrored per side by pairedBox, unlike the other
            // feed cubes.
            for (float x : new float[]{-0.83F, 0.65F}) {
                pairedBox(feed, right, Material.EDGE, x, -0.30F, -0.30F, 0.18F, 0.60F, 0.86F, PANEL);
            }
            body.m_171599_("chamber_feed_" + side, feed,
                    PartPose.m_171423_(s * 2.76F, 2.96F, -2.73F, 0.0F, 0.0F, -s * 0.44F));
        }

        // Square chamber frame, turned 45 degrees.
        CubeListBuilder chamber = CubeListBuilder.m_171558_();
        // A back plate and four bars form a square ring centred on the part pivot; the bars
        // overlap the plate's edges by 0.12.
        box(chamber, Material.SHADOW, -2.06F, -2.06F, -0.04F, 4.12F, 4.12F, 0.48F, PANEL);
        box(chamber, Material.GRAPHITE, -1.94F, -1.94F, -1.12F, 0.40F, 3.88F, 1.24F, PANEL);
        box(chamber, Material.GRAPHITE, 1.54F, -1.94F, -1.12F, 0.40F, 3.88F, 1.24F, PANEL);
        box(chamber, Material.GRAPHITE, -1.54F, -1.94F, -1.12F, 3.08F, 0.40F, 1.24F, PANEL);
        box(chamber, Material.GRAPHITE, -1.54F, 1.54F, -1.12F, 3.08F, 0.40F, 1.24F, PANEL);
        body.m_171599_("mass_chamber", chamber,
                PartPose.m_171423_(0.0F, 5.18F, -2.52F, 0.0F, 0.0F, (float) (Math.PI / 4.0)));

        // Four separately posed clamps around the chamber.
        addParallaxClamp(body, "clamp_top_left", -1.48F, 3.70F, -(float) (Math.PI / 4.0));
        // Adjacent clamps get opposite ±π/4 rotations, and the top pair (y 3.70) and bottom pair
        // (y 6.66) average to y 5.18, the chamber centre. The constructor finds them by name, not
        // by call order.
        addParallaxClamp(body, "clamp_top_right", 1.48F, 3.70F, (float) (Math.PI / 4.0));
        addParallaxClamp(body, "clamp_bottom_left", -1.48F, 6.66F, (float) (Math.PI / 4.0));
        addParallaxClamp(body, "clamp_bottom_right", 1.48F, 6.66F, -(float) (Math.PI / 4.0));

        // The core and its glow share the chamber's centre and π/4 turn. The glow is pushed
        // furthest forward, to z -3.23, so it sits in front of the core face.
        CubeListBuilder core = CubeListBuilder.m_171558_();
        box(core, Material.STEEL, -0.84F, -0.84F, -0.22F, 1.68F, 1.68F, 0.84F, PANEL);
        box(core, Material.DARK_VIOLET, -0.58F, -0.58F, -0.36F, 1.16F, 1.16F, 0.24F, PANEL);
        body.m_171599_("gravity_core", core, PartPose.m_171423_(0.0F, 5.18F, -2.83F, 0.0F, 0.0F, (float) (Math.PI / 4.0)));
        CubeListBuilder glow = CubeListBuilder.m_171558_();
        box(glow, Material.GLOW, -0.30F, -0.30F, -0.07F, 0.60F, 0.60F, 0.14F, PANEL);
        body.m_171599_("core_glow", glow, PartPose.m_171423_(0.0F, 5.18F, -3.23F, 0.0F, 0.0F, (float) (Math.PI / 4.0)));

        CubeListBuilder abdomen = CubeListBuilder.m_171558_();
        box(abdomen, Material.STEEL, -1.86F, 8.42F, -2.76F, 3.72F, 0.54F, 0.42F, PANEL);
        box(abdomen, Material.GRAPHITE, -1.42F, 9.10F, -2.84F, 2.84F, 1.40F, 0.52F, PANEL);
        box(abdomen, Material.STEEL, -0.14F, 9.44F, -3.08F, 0.28F, 0.70F, 0.30F, PANEL);
        // Four vent slits are laid out on a two-by-two grid.
        for (float x : new float[]{-1.04F, 0.36F}) {
            for (float y : new float[]{9.30F, 9.94F}) {
                box(abdomen, Material.SHADOW, x, y, -3.02F, 0.68F, 0.16F, 0.24F, PANEL);
            }
        }
        body.m_171599_("abdomen", abdomen, PartPose.f_171404_);

        addBackGyro(body);
        addSpine(body);
    }

    private static void addParallaxClamp(PartDefinition body, String name, float x, float y, float rotation) {
        CubeListBuilder rail = CubeListBuilder.m_171558_();
        box(rail, Material.STEEL, -1.70F, -0.25F, -0.24F, 3.40F, 0.50F, 0.48F, PANEL);
        box(rail, Material.DARK_VIOLET, -1.30F, -0.08F, -0.36F, 2.60F, 0.16F, 0.16F, PANEL);
        box(rail, Material.GRAPHITE, -0.42F, -0.42F, -0.10F, 0.84F, 0.84F, 1.50F, PANEL);
        body.m_171599_(name, rail, PartPose.m_171423_(x, y, -3.68F, 0.0F, 0.0F, rotation));
    }

    /**
     * The gyro hangs off the body at the back (z 5.26). The fork is static, while the empty gimbal
     * carries the three rings and the core, so turning the gimbal carries all of them together.
     */
    private static void addBackGyro(PartDefinition body) {
        CubeListBuilder fork = CubeListBuilder.m_171558_();
        box(fork, Material.GRAPHITE, -3.32F, -2.50F, -2.66F, 0.64F, 5.00F, 3.36F, PANEL);
        box(fork, Material.GRAPHITE, 2.68F, -2.50F, -2.66F, 0.64F, 5.00F, 3.36F, PANEL);
        box(fork, Material.STEEL, -3.10F, -0.40F, -2.24F, 6.20F, 0.80F, 0.44F, PANEL);
        for (float x : new float[]{-3.46F, 3.06F}) {
            box(fork, Material.STEEL, x, -0.56F, -0.36F, 0.40F, 1.12F, 0.72F, PANEL);
        }
        PartDefinition gyro = body.m_171599_("gravity_gyro", fork, PartPose.m_171419_(0.0F, 3.68F, 5.26F));
        PartDefinition gimbal = gyro.m_171599_("gimbal", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // Radii shrink 2.80, 2.10, 1.40 with thinner sections inward. The plane index (0, 1, 2)
        // tells GravitonRingGeometry which orbit axis to use and matches the axis animateCore
        // spins.
        addGyroRing(gimbal, "outer_orbit", 0, 2.80F, 8, 0.50F);
        addGyroRing(gimbal, "middle_orbit", 1, 2.10F, 8, 0.42F);
        addGyroRing(gimbal, "inner_orbit", 2, 1.40F, 8, 0.36F);
        CubeListBuilder core = CubeListBuilder.m_171558_();
        box(core, Material.GRAPHITE, -0.66F, -0.66F, -0.66F, 1.32F, 1.32F, 1.32F, PANEL);
        box(core, Material.VIOLET, -0.42F, -0.42F, 0.62F, 0.84F, 0.84F, 0.18F, PANEL);
        gimbal.m_171599_("gyro_core", core, PartPose.f_171404_);
    }

    /**
     * Spreads segments evenly around a circle: with 8 segments the step is 2π/8, so segment i sits
     * at i * 45 degrees. Its position and rotation come from GravitonRingGeometry for the given
     * plane.
     */
    private static void addGyroRing(PartDefinition parent, String name, int plane, float radius, int segments, float thickness) {
        PartDefinition ring = parent.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        float segmentLength = GravitonRingGeometry.segmentLength(radius, segments);
        for (int index = 0; index < segments; index++) {
            float angle = 6.2831855F * index / segments;
            // Plane 2 uses upright segments (long in y); planes 0 and 1 use segments long in x.
            CubeListBuilder segment = plane == 2
                    ? gyroVerticalSegment(segmentLength, thickness, index)
                    : gyroHorizontalSegment(segmentLength, thickness, index);
            ring.m_171599_("segment_" + index, segment,
                    PartPose.m_171423_(GravitonRingGeometry.x(plane, radius, angle),
                            GravitonRingGeometry.y(plane, radius, angle),
                            GravitonRingGeometry.z(plane, radius, angle),
                            GravitonRingGeometry.xRot(plane, angle),
                            GravitonRingGeometry.yRot(plane, angle),
                            GravitonRingGeometry.zRot(plane, angle)));
        }
    }

    private static CubeListBuilder gyroHorizontalSegment(float length, float thickness, int index) {
        CubeListBuilder result = CubeListBuilder.m_171558_();
        box(result, Material.STEEL, -length * 0.50F, -thickness * 0.50F, -thickness * 0.50F,
                length, thickness, thickness, PANEL);
        // Every fourth segment gets an accent, so with 8 segments only 0 and 4 have one, and they
        // sit opposite each other.
        if (index % 4 == 0) {
            box(result, Material.DARK_VIOLET, -length * 0.15F, -thickness * 0.64F, -thickness * 0.58F,
                    length * 0.30F, thickness * 0.22F, thickness * 1.16F, PANEL);
        }
        return result;
    }

    /**
     * This is the same layout as the horizontal segment with the long axis moved to y, so accents
     * keep their proportions on the vertical ring.
     */
    private static CubeListBuilder gyroVerticalSegment(float length, float thickness, int index) {
        CubeListBuilder result = CubeListBuilder.m_171558_();
        box(result, Material.STEEL, -thickness * 0.50F, -length * 0.50F, -thickness * 0.50F,
                thickness, length, thickness, PANEL);
        if (index % 4 == 0) {
            box(result, Material.DARK_VIOLET, -thickness * 0.58F, -length * 0.15F, -thickness * 0.64F,
                    thickness * 1.16F, length * 0.30F, thickness * 0.22F, PANEL);
        }
        return result;
    }

    private static void addSpine(PartDefinition body) {
        // Spine housing with five vertebrae, each backed by its own glow strip.
        CubeListBuilder housing = CubeListBuilder.m_171558_();
        box(housing, Material.SHADOW, -1.40F, 6.94F, 2.42F, 2.80F, 4.34F, 0.66F, PANEL);
        box(housing, Material.GRAPHITE, -1.82F, 7.18F, 2.66F, 0.40F, 3.82F, 0.90F, PANEL);
        box(housing, Material.GRAPHITE, 1.42F, 7.18F, 2.66F, 0.40F, 3.82F, 0.90F, PANEL);
        body.m_171599_("spine_housing", housing, PartPose.f_171404_);

        for (int index = 0; index < 5; index++) {
            // Vertebrae step 0.92 from y 7.35, so index 4 sits at 11.03. Each glow strip shares
            // its vertebra's y and sits 0.26 further out on z, so applyStabilizerPose can slide
            // both by the same amount.
            float y = 7.35F + index * 0.92F;
            CubeListBuilder segment = CubeListBuilder.m_171558_();
            box(segment, Material.STEEL, -0.74F, -0.26F, -0.84F, 1.48F, 0.52F, 1.04F, PANEL);
            body.m_171599_("spine_segment_" + index, segment, PartPose.m_171419_(0.0F, y, 3.46F));
            CubeListBuilder glow = CubeListBuilder.m_171558_();
            box(glow, Material.GLOW, -0.42F, -0.12F, -0.06F, 0.84F, 0.24F, 0.12F, PANEL);
            body.m_171599_("spine_glow_" + index, glow, PartPose.m_171419_(0.0F, y, 3.72F));
        }
    }

    /**
     * The right side keeps x as given, and the left side mirrors the box across x = 0 by starting
     * at -x - w. Example: x -3.16, w 4.24 spans -3.16..1.08 on the right and -1.08..3.16 on the
     * left.
     */
    private static void pairedBox(
            CubeListBuilder builder,
            boolean right,
            Material material,
            float x,
            float y,
            float z,
            float w,
            float h,
            float d,
            CubeDeformation growth
    ) {
        box(builder, material, right ? x : -x - w, y, z, w, h, d, growth);
    }

    private static void buildOuterArms(PartDefinition root) {
        for (boolean right : new boolean[]{true, false}) {
            float s = right ? -1.0F : 1.0F;
            CubeListBuilder sleeve = CubeListBuilder.m_171558_();
            // This sleeve shell is the only LINER cube of each arm; the SEAM band and the plates
            // sit over its lower and middle sections.
            pairedBox(sleeve, right, Material.SHADOW, -3.16F, -2.08F, -2.12F, 4.24F, 12.36F, 4.24F, LINER);
            pairedBox(sleeve, right, Material.GRAPHITE, -3.24F, 4.20F, -2.30F, 4.44F, 6.04F, 4.60F, SEAM);
            pairedBox(sleeve, right, Material.SHADOW, -3.30F, 8.88F, -2.40F, 4.54F, 1.40F, 4.80F, PANEL);
            pairedBox(sleeve, right, Material.VIOLET, -1.22F, 5.20F, -2.42F, 0.26F, 2.72F, 0.18F, PANEL);
            pairedBox(sleeve, right, Material.GRAPHITE, -3.56F, 4.76F, 0.42F, 0.46F, 3.46F, 1.84F, PANEL);
            pairedBox(sleeve, right, Material.STEEL, -2.88F, 5.10F, 2.24F, 1.22F, 3.64F, 0.38F, PANEL);

            pairedBox(sleeve, right, Material.GRAPHITE, -3.06F, 0.50F, 2.04F, 3.20F, 2.48F, 0.46F, PANEL);

            pairedBox(sleeve, right, Material.GRAPHITE, -3.24F, 2.64F, -2.26F, 4.44F, 1.14F, 4.52F, PANEL);
            pairedBox(sleeve, right, Material.STEEL, -3.46F, 2.82F, -0.60F, 0.40F, 0.78F, 1.20F, PANEL);

            // Arms pivot at x ±5 and y 2; emptyArms uses the same pivots for the inner mesh.
            PartDefinition arm = root.m_171599_(right ? "right_arm" : "left_arm", sleeve,
                    PartPose.m_171419_(s * 5.0F, 2.0F, 0.0F));

            CubeListBuilder feed = CubeListBuilder.m_171558_();
            pairedBox(feed, right, Material.STEEL, -3.57F, 3.20F, -0.18F, 0.50F, 5.04F, 0.38F, PANEL);
            for (float y : new float[]{4.14F, 7.54F}) {
                pairedBox(feed, right, Material.GRAPHITE, -3.76F, y, -0.44F, 0.68F, 0.42F, 0.90F, PANEL);
            }
            arm.m_171599_("forearm_feed", feed, PartPose.f_171404_);

            // The outer and inner slides are separate parts with a zero pose, so applyForearmPose
            // can move them in opposite directions.
            CubeListBuilder outerSlide = CubeListBuilder.m_171558_();
            pairedBox(outerSlide, right, Material.STEEL, -3.30F, 4.38F, -2.74F, 1.28F, 4.40F, 0.66F, PANEL);
            for (float y : new float[]{5.20F, 7.62F}) {
                pairedBox(outerSlide, right, Material.SHADOW, -3.08F, y, -2.86F, 0.88F, 0.18F, 0.20F, PANEL);
            }
            arm.m_171599_("outer_slide", outerSlide, PartPose.f_171404_);

            CubeListBuilder innerSlide = CubeListBuilder.m_171558_();
            pairedBox(innerSlide, right, Material.STEEL, -0.20F, 5.18F, -2.74F, 1.30F, 3.60F, 0.66F, PANEL);
            arm.m_171599_("inner_slide", innerSlide, PartPose.f_171404_);

            addLayeredPauldron(arm, right);
        }
    }

    /**
     * The field_pauldron brace is the parent of every cap, side plate and front plate built below.
     * It is the part the constructor stores as a shoulder vane, so everything here follows its
     * animated offsets.
     */
    private static void addLayeredPauldron(PartDefinition arm, boolean right) {
        float s = right ? -1.0F : 1.0F;

        CubeListBuilder mount = CubeListBuilder.m_171558_();
        pairedBox(mount, right, Material.GRAPHITE, -3.68F, -1.30F, -0.70F, 0.82F, 3.40F, 1.50F, PANEL);
        pairedBox(mount, right, Material.EDGE, -3.83F, 0.72F, -0.20F, 0.30F, 0.50F, 0.50F, PANEL);
        arm.m_171599_("shoulder_mount", mount, PartPose.f_171404_);

        CubeListBuilder brace = CubeListBuilder.m_171558_();
        pairedBox(brace, right, Material.SHADOW, -3.46F, -2.00F, -1.52F, 0.74F, 3.15F, 3.04F, PANEL);
        PartDefinition shoulder = arm.m_171599_("field_pauldron", brace,
                PartPose.m_171430_(0.0F, 0.0F, s * 0.12F));

        // Front and rear caps tilt in opposite directions.
        for (int index = 0; index < 2; index++) {
            CubeListBuilder cap = CubeListBuilder.m_171558_();
            box(cap, Material.STEEL, -2.30F, -0.35F, -1.25F, 4.60F, 0.70F, 2.50F, PANEL);
            shoulder.m_171599_("cap_" + index, cap,
                    PartPose.m_171423_(
                            s * 1.20F, -2.36F, index == 0 ? -1.10F : 1.10F,
                            index == 0 ? 0.18F : -0.18F, 0.0F, 0.0F));
        }

        CubeListBuilder sideUpper = CubeListBuilder.m_171558_();
        box(sideUpper, Material.STEEL, -0.30F, -0.82F, -2.20F, 0.60F, 1.64F, 4.40F, PANEL);
        shoulder.m_171599_("side_upper", sideUpper,
                PartPose.m_171423_(s * 3.60F, -1.32F, 0.0F, 0.0F, 0.0F, -s * 0.12F));
        CubeListBuilder sideLower = CubeListBuilder.m_171558_();
        box(sideLower, Material.GRAPHITE, -0.28F, -0.63F, -1.82F, 0.56F, 1.26F, 3.64F, PANEL);
        shoulder.m_171599_("side_lower", sideLower,
                PartPose.m_171423_(s * 3.38F, -0.03F, 0.10F, 0.0F, 0.0F, s * 0.10F));

        CubeListBuilder upper = CubeListBuilder.m_171558_();
        box(upper, Material.STEEL, -2.17F, -0.55F, -0.34F, 4.34F, 1.10F, 1.20F, PANEL);
        shoulder.m_171599_("front_upper", upper,
                PartPose.m_171423_(s * 1.20F, -1.55F, -2.70F, 0.0F, 0.0F, s * 0.14F));
        CubeListBuilder lower = CubeListBuilder.m_171558_();
        box(lower, Material.GRAPHITE, -1.91F, -0.62F, -0.30F, 3.82F, 1.24F, 1.18F, PANEL);
        box(lower, Material.SHADOW, -1.10F, 0.10F, -0.42F, 2.20F, 0.18F, 0.22F, PANEL);
        shoulder.m_171599_("front_lower", lower,
                PartPose.m_171423_(s * 1.20F, -0.40F, -2.58F, 0.0F, 0.0F, s * 0.10F));
    }

    /**
     * Boot cubes start at y 4.90 inside a leg part pivoted at y 12, so they cover only the lower
     * half of the leg.
     */
    private static void buildOuterBoots(PartDefinition root) {
        for (boolean right : new boolean[]{true, false}) {
            CubeListBuilder boot = CubeListBuilder.m_171558_();
            pairedBox(boot, right, Material.SHADOW, -2.48F, 4.90F, -2.10F, 4.20F, 7.22F, 4.20F, LINER);
            pairedBox(boot, right, Material.GRAPHITE, -2.48F, 5.10F, -2.32F, 4.20F, 6.90F, 4.64F, SEAM);
            pairedBox(boot, right, Material.GRAPHITE, -2.62F, 10.68F, -3.34F, 4.34F, 0.96F, 1.30F, PANEL);
            pairedBox(boot, right, Material.SHADOW, -2.62F, 11.60F, -3.62F, 4.34F, 0.48F, 6.68F, PANEL);
            pairedBox(boot, right, Material.STEEL, -2.80F, 5.40F, -1.40F, 0.48F, 5.44F, 2.44F, PANEL);
            pairedBox(boot, right, Material.SHADOW, -2.63F, 5.68F, 1.02F, 0.22F, 4.90F, 1.40F, PANEL);
            for (float y : new float[]{5.40F, 10.38F}) {
                pairedBox(boot, right, Material.STEEL, -2.80F, y, 0.78F, 0.48F, 0.46F, 1.58F, PANEL);
            }

            pairedBox(boot, right, Material.STEEL, -2.34F, 6.14F, -2.98F, 2.28F, 4.26F, 0.72F, PANEL);
            pairedBox(boot, right, Material.GRAPHITE, 0.22F, 7.24F, -2.80F, 1.28F, 3.16F, 0.48F, PANEL);
            pairedBox(boot, right, Material.STEEL, -2.26F, 6.32F, 2.22F, 1.28F, 3.64F, 0.42F, PANEL);
            pairedBox(boot, right, Material.GRAPHITE, -2.52F, 10.02F, 2.30F, 4.12F, 0.56F, 0.38F, PANEL);
            for (float y : new float[]{7.02F, 8.22F}) {
                pairedBox(boot, right, Material.SHADOW, -1.98F, y, -3.10F, 1.44F, 0.18F, 0.22F, PANEL);
            }

            // Leg pivots at x ±1.90 and y 12 match buildLeggingsLegs, so boot and legging parts
            // line up.
            PartDefinition leg = root.m_171599_(right ? "right_leg" : "left_leg", boot,
                    PartPose.m_171419_(right ? -1.90F : 1.90F, 12.0F, 0.0F));
            CubeListBuilder toe = CubeListBuilder.m_171558_();
            box(toe, Material.STEEL, -2.06F, -0.25F, -1.00F, 4.12F, 0.50F, 2.00F, PANEL);
            box(toe, Material.SHADOW, -1.20F, -0.33F, -0.25F, 2.40F, 0.14F, 0.20F, PANEL);
            // The toe ramp is tilted 0.46 about x and offset ±0.45 toward each leg's outer side.
            leg.m_171599_("toe_ramp", toe, PartPose.m_171423_(right ? -0.45F : 0.45F, 10.64F, -2.70F, 0.46F, 0.0F, 0.0F));

            CubeListBuilder fin = CubeListBuilder.m_171558_();
            box(fin, Material.STEEL, -0.24F, 0.00F, -0.46F, 0.48F, 4.72F, 0.92F, PANEL);
            // The vane's origin is placed on the arc matching its initial tilt.
            leg.m_171599_("calf_vane", fin, PartPose.m_171423_(
                    right ? -2.94F : 2.94F, 8.14F - 2.36F * Mth.m_14089_(0.18F),
                    2.46F + 2.36F * Mth.m_14031_(0.18F),
                    -0.18F, 0.0F, 0.0F));

            // The calf axle is static; only the calf_vane beside it is rotated by
            // applyStabilizerPose.
            CubeListBuilder axle = CubeListBuilder.m_171558_();
            pairedBox(axle, right, Material.GRAPHITE, -3.16F, 5.52F, 1.94F, 0.92F, 0.72F, 1.40F, PANEL);
            leg.m_171599_("calf_axle", axle, PartPose.f_171404_);
            addHeel(leg, right);
        }
    }

    /**
     * The heel plate and its glow are separate parts at the same x, so applyStabilizerPose can
     * slide both together. The mount stays fixed.
     */
    private static void addHeel(PartDefinition leg, boolean right) {
        float x = right ? -0.40F : 0.40F;

        // Mount, stabiliser plate and glow strip.
        CubeListBuilder mount = CubeListBuilder.m_171558_();
        box(mount, Material.GRAPHITE, -0.74F, -0.40F, -0.90F, 1.48F, 0.80F, 1.80F, PANEL);
        leg.m_171599_("heel_mount", mount, PartPose.m_171419_(x, 11.10F, 2.58F));

        CubeListBuilder heel = CubeListBuilder.m_171558_();
        box(heel, Material.STEEL, -1.46F, -0.32F, -0.52F, 2.92F, 0.64F, 1.04F, PANEL);
        leg.m_171599_("heel_stabilizer", heel, PartPose.m_171419_(x, 11.36F, 3.00F));
        CubeListBuilder glow = CubeListBuilder.m_171558_();
        box(glow, Material.GLOW, -0.94F, -0.10F, -0.07F, 1.88F, 0.20F, 0.14F, PANEL);
        leg.m_171599_("heel_glow", glow, PartPose.m_171419_(x, 11.52F, 3.56F));
    }

    /**
     * Head and hat exist only so the inner mesh has every top-level name; they hold no cubes.
     */
    private static void emptyHead(PartDefinition root) {
        root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
    }

    private static void emptyArms(PartDefinition root) {
        root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
    }

    /**
     * The waist band covers only the lower body (from y 8.02), with split steel belt plates
     * leaving a gap for the centre buckle.
     */
    private static void buildLeggingsBody(PartDefinition root) {
        CubeListBuilder waist = CubeListBuilder.m_171558_();
        box(waist, Material.SHADOW, -4.08F, 8.02F, -2.16F, 8.16F, 3.90F, 4.32F, LINER);
        box(waist, Material.GRAPHITE, -4.18F, 10.40F, -2.42F, 8.36F, 1.40F, 4.84F, SEAM);
        box(waist, Material.STEEL, -4.36F, 10.62F, -2.66F, 3.34F, 0.78F, 5.32F, PANEL);
        box(waist, Material.STEEL, 1.02F, 10.62F, -2.66F, 3.34F, 0.78F, 5.32F, PANEL);
        box(waist, Material.SHADOW, -0.84F, 10.40F, -2.70F, 1.68F, 1.26F, 0.36F, PANEL);
        root.m_171599_("body", waist, PartPose.f_171404_);
    }

    /**
     * Legging cubes run the full leg from y -0.10, with knee plates and the thigh blade added as
     * child parts on top.
     */
    private static void buildLeggingsLegs(PartDefinition root) {
        for (boolean right : new boolean[]{true, false}) {
            CubeListBuilder leg = CubeListBuilder.m_171558_();
            pairedBox(leg, right, Material.SHADOW, -2.18F, -0.10F, -2.10F, 4.20F, 12.20F, 4.20F, LINER);
            pairedBox(leg, right, Material.GRAPHITE, -2.48F, -0.02F, -2.28F, 4.20F, 5.06F, 4.56F, SEAM);
            pairedBox(leg, right, Material.STEEL, -2.48F, 0.56F, -2.70F, 1.42F, 3.96F, 0.56F, PANEL);
            pairedBox(leg, right, Material.GRAPHITE, -0.64F, 1.20F, -2.42F, 0.26F, 2.72F, 0.16F, PANEL);
            pairedBox(leg, right, Material.GRAPHITE, -2.62F, 4.66F, -2.84F, 4.34F, 1.58F, 0.70F, PANEL);
            pairedBox(leg, right, Material.SHADOW, -2.20F, 2.32F, -2.82F, 0.86F, 0.18F, 0.22F, PANEL);

            PartDefinition thigh = root.m_171599_(right ? "right_leg" : "left_leg", leg,
                    PartPose.m_171419_(right ? -1.90F : 1.90F, 12.0F, 0.0F));

            // Upper and lower knee plates tilted toward each other.
            CubeListBuilder kneeUpper = CubeListBuilder.m_171558_();
            box(kneeUpper, Material.STEEL, -1.55F, -0.52F, -0.26F, 3.10F, 1.04F, 0.68F, PANEL);
            box(kneeUpper, Material.SHADOW, -0.58F, -0.18F, -0.37F, 1.16F, 0.18F, 0.20F, PANEL);
            // The upper plate tilts -0.35 and the lower one 0.35, so their edges meet at the knee.
            thigh.m_171599_("knee_upper", kneeUpper,
                    PartPose.m_171423_(right ? -0.52F : 0.52F, 4.88F, -3.04F, -0.35F, 0.0F, 0.0F));
            CubeListBuilder kneeLower = CubeListBuilder.m_171558_();
            box(kneeLower, Material.GRAPHITE, -1.30F, -0.48F, -0.26F, 2.60F, 0.96F, 0.68F, PANEL);
            thigh.m_171599_("knee_lower", kneeLower,
                    PartPose.m_171423_(right ? -0.52F : 0.52F, 5.77F, -3.07F, 0.35F, 0.0F, 0.0F));

            CubeListBuilder blade = CubeListBuilder.m_171558_();
            box(blade, Material.STEEL, -0.28F, -1.94F, -1.80F, 0.56F, 3.88F, 3.60F, PANEL);
            box(blade, Material.GRAPHITE, -0.34F, -1.54F, -1.20F, 0.68F, 3.08F, 2.40F, PANEL);
            box(blade, Material.EDGE, right ? -0.46F : 0.26F, -0.20F, -0.64F, 0.20F, 0.40F, 1.28F, PANEL);
            // Each blade is tilted ±0.10 about z and sits 2.62 out on the leg's outer side.
            thigh.m_171599_("thigh_blade", blade,
                    PartPose.m_171423_(right ? -2.62F : 2.62F, 2.04F, 0.0F, 0.0F, 0.0F, right ? -0.10F : 0.10F));
        }
    }

    /**
     * Hides everything through m_8009_(false), then turns on only the parts listed for the slot;
     * any other slot leaves everything hidden. f_102809_ is cleared last so no branch can leave it
     * on. Glow parts keep their own hidden flags.
     */
    public void setVisibleFor(EquipmentSlot slot) {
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
        f_102809_.f_104207_ = false;
    }

    /**
     * The per-frame entry point. It reads the wearer's field snapshot and hover target
     * (non-players get neither), eases this wearer's MotionState, and stores the blends for
     * renderGlow. It then poses core, eyes, brackets, gyro, chamber, forearms and stabilisers in
     * that order. charge only matters at 100 or more, where it lets two rings settle while no
     * field is active.
     */
    public void animateCore(LivingEntity wearer, int charge, int cooldown, float time) {
        this.animationTime = time;
        BlackHoleClientEffect.FieldSnapshot field = wearer instanceof Player player
                ? BlackHoleClientEffect.fieldFor(player.m_20148_()) : null;
        // The target is full while hover is active; otherwise it is charge progress, e.g. 10 of 20
        // charge ticks gives 0.5.
        float hoverTarget = wearer instanceof Player player
                ? (GravityHoverManager.isActive(player) ? 1.0F
                        : (float) GravityHoverManager.chargeTicks(player) / GravityHoverManager.chargeDurationTicks())
                : 0.0F;
        MotionState motion = updateMotion(wearer, field, charge, hoverTarget, time);
        hoverAmount = motion.hoverBlend;
        fieldAmount = motion.fieldBlend;
        slamAmount = motion.slamBlend;
        float slam = motion.slamBlend;
        applyCorePose(slam, motion.coreAngle);
        // Only the centre lens (index 1) is shifted, by 0.04 on f_104202_, and only while a field
        // snapshot exists.
        for (int index = 0; index < eyeSegments.length; index++) {
            ModelPart segment = eyeSegments[index];
            if (segment != null) {
                segment.m_233569_();
                if (index == 1 && field != null) {
                    segment.f_104202_ -= 0.04F;
                }
            }
        }
        applyParallaxPose(motion.fieldBlend, motion.slamBlend);
        // The gimbal turns toward the active field's position.
        if (gyroGimbal != null) {
            gyroGimbal.m_233569_();
            // The aim angles are damped further here (0.72 and 0.58) on top of the clamps applied
            // in updateMotion.
            gyroGimbal.f_104204_ = motion.aimYaw * 0.72F;
            gyroGimbal.f_104203_ = motion.aimPitch * 0.58F;
        }
        // Each ring writes its angle to a different rotation field, so the three orbits spin about
        // three different axes inside the gimbal.
        for (int index = 0; index < gyroRings.length; index++) {
            ModelPart ring = gyroRings[index];
            if (ring != null) {
                ring.m_233569_();
                if (index == 0) ring.f_104205_ = motion.ringAngle[index];
                if (index == 1) ring.f_104204_ = motion.ringAngle[index];
                if (index == 2) ring.f_104203_ = motion.ringAngle[index];
            }
        }
        applyChamberPose(motion.clampBlend, slam);
        applyForearmPose(motion.fieldBlend, slam);
        applyStabilizerPose(motion.hoverBlend, time);
    }

    /**
     * A bump travels along the five vertebrae. Example: hover 1 at time 10 gives sweep 10 * 0.28
     * mod 5 = 2.8. Vertebra 3 (distance 0.2) moves 0.8 * 0.34 = 0.272, vertebra 2 (distance 0.8)
     * moves 0.068, and vertebra 0 (distance 2.2) stays put. At hover 0 nothing moves.
     */
    void applyStabilizerPose(float hover, float time) {
        float sweep = positiveModulo(time * (0.12F + hover * 0.16F), spineSegments.length);
        for (int index = 0; index < spineSegments.length; index++) {
            float distance = circularDistance(index, sweep, spineSegments.length);
            float wave = Mth.m_14036_(1.0F - distance, 0.0F, 1.0F);
            float extension = wave * hover * 0.34F;
            ModelPart segment = spineSegments[index];
            if (segment != null) {
                segment.m_233569_();
                segment.f_104202_ += extension;
            }
            ModelPart glow = spineGlow[index];
            if (glow != null) {
                glow.m_233569_();
                glow.f_104202_ += extension;
            }
        }
        for (int index = 0; index < heelStabilizers.length; index++) {
            ModelPart heel = heelStabilizers[index];
            ModelPart glow = heelGlow[index];
            // Each plate slides back on its mount with a small bob, both scaled by the hover blend.
            float extension = hover * 0.46F;
            // Adding index * π puts the two heels half a cycle apart, so one rises while the other
            // falls.
            float bob = hover * 0.035F * Mth.m_14031_(time * 0.22F + index * (float) Math.PI);
            if (heel != null) {
                heel.m_233569_();
                heel.f_104202_ += extension;
                heel.f_104201_ += bob;
            }
            if (glow != null) {
                glow.m_233569_();
                glow.f_104202_ += extension;
                glow.f_104201_ += bob;
            }
            ModelPart vane = calfVanes[index];
            if (vane != null) {
                vane.m_233569_();
                vane.f_104203_ += GravitonMechanismMotion.vaneRotation(hover);
            }
        }
    }

    /**
     * Slam-only variant that leaves the rotor angle at zero.
     */
    void applyCorePose(float slam) {
        applyCorePose(slam, 0.0F);
    }

    /**
     * The core and its glow move and turn together, so the glow stays over the core face; the gyro
     * core moves a smaller 0.12 per unit of slam and does not turn.
     */
    void applyCorePose(float slam, float rotorAngle) {
        if (coreMass != null) {
            coreMass.m_233569_();
            coreMass.f_104202_ += slam * 0.22F;
            coreMass.f_104205_ += rotorAngle;
        }
        if (coreGlow != null) {
            coreGlow.m_233569_();
            coreGlow.f_104202_ += slam * 0.22F;
            coreGlow.f_104205_ += rotorAngle;
        }
        if (gyroCore != null) {
            gyroCore.m_233569_();
            gyroCore.f_104202_ += slam * 0.12F;
        }
    }

    /**
     * Travel comes from GravitonMechanismMotion. Arm 0 uses side -1, so on each arm the outer
     * plate moves one way and the inner plate the other, and the two arms mirror each other.
     */
    void applyForearmPose(float field, float slam) {
        float travel = GravitonMechanismMotion.forearmTravel(field, slam);
        for (int arm = 0; arm < forearmSlides.length; arm++) {
            float side = arm == 0 ? -1.0F : 1.0F;
            for (int index = 0; index < forearmSlides[arm].length; index++) {
                ModelPart plate = forearmSlides[arm][index];
                if (plate != null) {
                    plate.m_233569_();
                    // Outer and inner slides move the same distance in opposite directions.
                    plate.f_104200_ += side * (index == 0 ? 1.0F : -1.0F) * travel;
                }
            }
        }
    }

    /**
     * Each clamp moves diagonally away from the chamber centre, and slam pulls them back in.
     * Example: opening 1 and slam 0.5 give travel 0.20 - 0.07 = 0.13; opening 0.5 and slam 1 would
     * give -0.04, which is clamped to 0.
     */
    void applyChamberPose(float opening, float slam) {
        float travel = Math.max(0.0F, opening * 0.20F - slam * 0.14F);
        for (int i = 0; i < chamberClamps.length; i++) {
            ModelPart clamp = chamberClamps[i];
            if (clamp == null) continue;
            clamp.m_233569_();
            clamp.f_104200_ += (i == 0 || i == 2 ? -1.0F : 1.0F) * travel;
            clamp.f_104201_ += (i < 2 ? -1.0F : 1.0F) * travel;
            clamp.f_104202_ -= opening * 0.08F;
        }
    }

    /**
     * Travel is capped at 0.34. Example: field 1, slam 0 gives 0.34; field 1, slam 1 gives 0.12;
     * field 0.5, slam 1 gives 0. Face shutters move 0.38 of that, while the hinge and shoulder
     * vanes follow the raw field blend.
     */
    void applyParallaxPose(float field, float slam) {
        float travel = Mth.m_14036_(field * 0.34F - slam * 0.22F, 0.0F, 0.34F);
        for (int i = 0; i < 2; i++) {
            float s = i == 0 ? -1.0F : 1.0F;
            if (fieldBrackets[i] != null) {
                fieldBrackets[i].m_233569_();
                fieldBrackets[i].f_104200_ += s * travel;
                fieldBrackets[i].f_104202_ += field * 0.16F;
            }
            if (bracketHinges[i] != null) {
                bracketHinges[i].m_233569_();
                bracketHinges[i].f_104202_ += field * 0.16F - slam * 0.08F;
            }
            if (faceShutters[i] != null) {
                faceShutters[i].m_233569_();
                faceShutters[i].f_104200_ += s * travel * 0.38F;
            }
            if (shoulderVanes[i] != null) {
                shoulderVanes[i].m_233569_();
                shoulderVanes[i].f_104200_ += s * field * 0.18F;
                shoulderVanes[i].f_104201_ -= field * 0.32F;
                shoulderVanes[i].f_104205_ += s * field * 0.06F;
            }
        }
    }

    /**
     * Finds or creates this wearer's state and derives a frame delta from time. It eases every
     * blend toward targets taken from the field phase and hover, turns the rotor, steers the
     * gimbal toward the field position and spins the rings. The returned object is the live map
     * entry, not a copy.
     */
    private static MotionState updateMotion(
            LivingEntity wearer, BlackHoleClientEffect.FieldSnapshot field,
            int charge, float hoverTarget, float time
    ) {
        if (motionLevel != wearer.m_9236_()) {
            MOTION.clear();
            motionLevel = wearer.m_9236_();
        }
        MotionState motion = MOTION.computeIfAbsent(wearer.m_20148_(), ignored -> new MotionState());
        // A first call (NaN) gives delta 0. A jump backwards or by more than 4 is also treated as
        // 0, so a pause or a time reset cannot snap the blends.
        float delta = Float.isNaN(motion.lastTime) ? 0.0F : time - motion.lastTime;
        if (delta < 0.0F || delta > 4.0F) {
            delta = 0.0F;
        }
        motion.lastTime = time;
        long worldTime = wearer.m_9236_().m_46467_();
        motion.lastSeenWorldTime = worldTime;
        // Pruning runs only when the map holds more than 64 entries and world time is a multiple
        // of 200. It drops states unseen for more than 1200, or stamped ahead of the current world
        // time.
        if (MOTION.size() > 64 && worldTime % 200L == 0L) {
            Iterator<MotionState> iterator = MOTION.values().iterator();
            while (iterator.hasNext()) {
                MotionState candidate = iterator.next();
                if (worldTime < candidate.lastSeenWorldTime || worldTime - candidate.lastSeenWorldTime > 1200L) {
                    iterator.remove();
                }
            }
        }

        boolean active = field != null;
        // The field blend rises over 6 time units and falls over 9. Example: delta 0.5 moves it
        // 0.083 per call while a field is active.
        motion.fieldBlend = approach(motion.fieldBlend, active ? 1.0F : 0.0F,
                delta / (active ? 6.0F : 9.0F));
        motion.clampBlend = approach(motion.clampBlend, active ? 1.0F : 0.0F,
                delta / (active ? 7.0F : 9.0F));
        motion.hoverBlend = approach(motion.hoverBlend, hoverTarget, delta / 8.0F);
        float slamTarget = 0.0F;
        // Slam peaks only in phase 2, at age 65. Age 60 or 70 gives 0.5, and ages 55 or below or
        // 75 or above give 0. The blend rises three times faster than it falls.
        if (active && field.phase() == 2) {
            float distance = Math.abs(field.age() - 65);
            slamTarget = 1.0F - Mth.m_14036_(distance / 10.0F, 0.0F, 1.0F);
        }
        motion.slamBlend = approach(motion.slamBlend, slamTarget,
                delta / (slamTarget > motion.slamBlend ? 3.0F : 10.0F));
        motion.coreAngle = GravitonMechanismMotion.advanceRotor(
                motion.coreAngle, delta, motion.fieldBlend, motion.hoverBlend, motion.slamBlend);

        Vec3 target = active ? field.position() : null;
        float wantedYaw = 0.0F;
        float wantedPitch = 0.0F;
        if (target != null) {
            // The aim origin is the wearer's position raised to 70 percent of its height.
            Vec3 origin = wearer.m_20182_().m_82520_(0.0, wearer.m_20206_() * 0.70, 0.0);
            Vec3 offset = target.m_82546_(origin);
            double horizontal = Math.sqrt(offset.f_82479_ * offset.f_82479_
                    + offset.f_82481_ * offset.f_82481_);
            // Yaw toward the target is made relative to f_20883_, converted to radians and clamped
            // to ±0.68. Pitch is clamped to ±0.48, with positive offset y giving negative pitch.
            float worldYaw = (float) Math.toDegrees(Math.atan2(-offset.f_82479_, offset.f_82481_));
            wantedYaw = Mth.m_14036_(
                    Mth.m_14177_(worldYaw - wearer.f_20883_) * (float) (Math.PI / 180.0),
                    -0.68F, 0.68F);
            wantedPitch = Mth.m_14036_((float) -Math.atan2(offset.f_82480_, horizontal), -0.48F, 0.48F);
        }
        motion.aimYaw = approachAngle(motion.aimYaw, wantedYaw, delta * 0.075F);
        motion.aimPitch = approachAngle(motion.aimPitch, wantedPitch, delta * 0.060F);

        // While charged and idle, rings 1 and 2 ease back to 0. Ring 0 keeps falling through to
        // the idle speed because ready only applies to index above 0.
        boolean ready = !active && charge >= 100;
        for (int index = 0; index < motion.ringAngle.length; index++) {
            if (ready && index > 0) {
                motion.ringAngle[index] = approachAngle(motion.ringAngle[index], 0.0F, delta * 0.022F);
                continue;
            }

            float speed;
            if (active && field.phase() == 0) {
                speed = speedFor(index, 0.026F, -0.021F, 0.017F);
            } else if (active && field.phase() == 2) {
                speed = speedFor(index, 0.035F, -0.030F, 0.025F);
            } else if (active) {
                speed = speedFor(index, 0.006F, -0.005F, 0.004F);
            } else {
                // Slow idle spin with a different speed for each ring.
                speed = speedFor(index, 0.0039F, -0.0033F, 0.0026F);
            }
            motion.ringAngle[index] = wrapRadians(motion.ringAngle[index] + speed * delta);
        }
        return motion;
    }

    /**
     * Returns the speed for ring 0, 1 or 2. Every call passes a negative middle value, so the
     * middle ring always spins opposite to the other two.
     */
    private static float speedFor(int index, float xy, float zy, float xz) {
        return index == 0 ? xy
                : index == 1 ? zy : xz;
    }

    /**
     * Java % keeps the dividend's sign, so one added period maps a negative remainder into range:
     * -1.5 with period 5 gives 3.5.
     */
    private static float positiveModulo(float value, float period) {
        float result = value % period;
        return result < 0.0F ? result + period : result;
    }

    /**
     * Gives the distance around a loop, valid while both values lie in 0..period: 0 and 4.6 on a
     * loop of 5 are 0.4 apart.
     */
    private static float circularDistance(float value, float centre, float period) {
        float direct = Math.abs(value - centre);
        return Math.min(direct, period - direct);
    }

    /**
     * Steps by at most amount and never overshoots: 0.9 toward 1 by 0.2 gives 1. An amount of 0
     * returns current unchanged.
     */
    private static float approach(float current, float target, float amount) {
        if (current < target) return Math.min(target, current + amount);
        return Math.max(target, current - amount);
    }

    /**
     * Steps the shorter way round. From 3.0 toward -3.0 the wrapped difference is about +0.28, so
     * the angle crosses π instead of sweeping back through 0, and it snaps once within one step.
     */
    private static float approachAngle(float current, float target, float amount) {
        float difference = wrapRadians(target - current);
        if (Math.abs(difference) <= amount) return target;
        return wrapRadians(current + Math.copySign(amount, difference));
    }

    /**
     * Uses loops rather than one subtraction, so values several turns out still land in -π..π.
     */
    private static float wrapRadians(float value) {
        while (value > 3.1415927F) value -= 6.2831855F;
        while (value < -3.1415927F) value += 6.2831855F;
        return value;
    }

    /**
     * Draws only glow parts, through the emissive texture's buffer, for the pieces whose flags are
     * set. Each group pushes the transforms of its parent chain first, so glows follow the
     * animated parts. hovering controls the spine and heel brightness directly, while hoverAmount,
     * fieldAmount and slamAmount come from the last animateCore call.
     */
    public void renderGlow(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            boolean renderHelmet,
            boolean renderChest,
            boolean renderBoots,
            boolean hovering,
            float time
    ) {
        this.animationTime = time;
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_234338_(EMISSIVE_TEXTURE));

        if (renderHelmet) {
            // The visor alpha pulses 212 ± 16, so between 196 and 228.
            int visorAlpha = Mth.m_14045_(Math.round(212.0F + Mth.m_14031_(time * 0.12F) * 16.0F), 0, 255);
            poseStack.m_85836_();
            f_102808_.m_104299_(poseStack);
            if (eyeGlow != null) {
                poseStack.m_85836_();
                eyeGlow.m_104299_(poseStack);
                for (int index = 0; index < eyeSegments.length; index++) {
                    ModelPart segment = eyeSegments[index];
                    if (segment != null) {
                        // The centre lens brightens with slam: at slam 1 its peak is 228 + 27 =
                        // 255, the clamp limit.
                        int alpha = index == 1
                                ? Mth.m_14045_(Math.round(visorAlpha + slamAmount * 27.0F), 0, 255)
                                : visorAlpha;
                        renderGlowPart(segment, poseStack, consumer, alpha);
                    }
                }
                poseStack.m_85849_();
            }
            // Signals are skipped entirely below a field blend of 0.01. At field 1 and slam 1 the
            // alpha reaches 35 + 190 + 25 = 250.
            if (fieldAmount > 0.01F) {
                int signalAlpha = Mth.m_14045_(Math.round(
                        35.0F + fieldAmount * 190.0F + slamAmount * 25.0F), 0, 255);
                for (int index = 0; index < fieldBrackets.length; index++) {
                    ModelPart bracket = fieldBrackets[index];
                    ModelPart hinge = bracketHinges[index];
                    ModelPart signal = bracketGlow[index];
                    // The signal sits two levels below the bracket, so both transforms are needed
                    // to place it, and a side missing any link is skipped.
                    if (bracket == null || hinge == null || signal == null) continue;
                    poseStack.m_85836_();
                    bracket.m_104299_(poseStack);
                    hinge.m_104299_(poseStack);
                    renderGlowPart(signal, poseStack, consumer, signalAlpha);
                    poseStack.m_85849_();
                }
            }
            poseStack.m_85849_();
        }

        if (renderChest) {
            poseStack.m_85836_();
            f_102810_.m_104299_(poseStack);
            if (coreGlow != null) {
                // Core glow alpha ranges from 180 with no hover up to 235 at full hover.
                int alpha = Mth.m_14045_(Math.round(180.0F + 55.0F * hoverAmount), 0, 255);
                renderGlowPart(coreGlow, poseStack, consumer, alpha);
            }
            // This is the same sweep formula as applyStabilizerPose, so the lit strip tracks the
            // vertebra that is extended furthest.
            float sweep = positiveModulo(time * (0.12F + hoverAmount * 0.16F), spineGlow.length);
            for (int index = 0; index < spineGlow.length; index++) {
                ModelPart part = spineGlow[index];
                if (part == null) continue;
                float distance = circularDistance(index, sweep, spineGlow.length);
                // When not hovering, only strips within 1.15 of the sweep are drawn, fading with
                // distance. Example: distance 0.5 gives intensity 0.565 and alpha 180. When
                // hovering, all five are drawn at 0.70 intensity, which gives alpha 200.
                if (!hovering && distance > 1.15F) continue;
                float intensity = hovering ? 0.70F
                        : Mth.m_14036_(1.0F - distance / 1.15F, 0.0F, 1.0F);
                int alpha = Mth.m_14045_(Math.round(95.0F + intensity * 150.0F), 0, 255);
                renderGlowPart(part, poseStack, consumer, alpha);
            }
            poseStack.m_85849_();
        }
        if (renderBoots) {
            // Heel glow 0 pairs with f_102813_ and glow 1 with f_102814_, the same pairing the
            // constructor uses.
            renderLegGlow(poseStack, consumer, f_102813_, heelGlow[0], hovering);
            renderLegGlow(poseStack, consumer, f_102814_, heelGlow[1], hovering);
        }
    }

    /**
     * Applies the leg's transform before drawing its glow: alpha 240 while hovering, 135
     * otherwise. A missing glow part draws nothing.
     */
    private static void renderLegGlow(
            PoseStack poseStack,
            VertexConsumer consumer,
            ModelPart leg,
            ModelPart glow,
            boolean hovering
    ) {
        if (glow == null) return;
        poseStack.m_85836_();
        leg.m_104299_(poseStack);
        renderGlowPart(glow, poseStack, consumer, hovering ? 240 : 135);
        poseStack.m_85849_();
    }

    /**
     * Draws one part at full-brightness light with no overlay. The colour is white with the given
     * alpha, packed to ARGB and split back into channels through RenderCompat.
     */
    private static void renderGlowPart(
            ModelPart part,
            PoseStack poseStack,
            VertexConsumer consumer,
            int alpha
    ) {
        // Glow parts stay hidden except while drawn here at full brightness.
        part.f_104207_ = true;
        part.m_104306_(
                poseStack,
                consumer,
                15728880,
                OverlayTexture.f_118083_,
                RenderCompat.red(FastColor.ARGB32.m_13660_(alpha, 255, 255, 255)),
                RenderCompat.green(FastColor.ARGB32.m_13660_(alpha, 255, 255, 255)),
                RenderCompat.blue(FastColor.ARGB32.m_13660_(alpha, 255, 255, 255)),
                RenderCompat.alpha(FastColor.ARGB32.m_13660_(alpha, 255, 255, 255))
        );
        part.f_104207_ = false;
    }

    /**
     * Called only from the constructor, with false. eye_glow is switched as a whole, and the
     * individual lens parts are not set here.
     */
    private void setGlowPartsVisible(boolean visible) {
        if (eyeGlow != null) eyeGlow.f_104207_ = visible;
        if (coreGlow != null) coreGlow.f_104207_ = visible;
        for (ModelPart part : bracketGlow) if (part != null) part.f_104207_ = visible;
        for (ModelPart part : spineGlow) if (part != null) part.f_104207_ = visible;
        for (ModelPart part : heelGlow) if (part != null) part.f_104207_ = visible;
    }

    /**
     * Resolves every animated part by the names the layer builders use. Every lookup goes through
     * child and every later use checks for null, so the same class can wrap a mesh in which some
     * of these names are absent.
     */
    public MivaRenModel(ModelPart root) {
        super(root);
        coreMass = child(f_102810_, "gravity_core");
        coreGlow = child(f_102810_, "core_glow");
        eyeGlow = child(f_102808_, "eye_glow");
        ModelPart gyro = child(f_102810_, "gravity_gyro");
        gyroGimbal = child(gyro, "gimbal");
        gyroCore = child(gyroGimbal, "gyro_core");
        gyroRings[0] = child(gyroGimbal, "outer_orbit");
        gyroRings[1] = child(gyroGimbal, "middle_orbit");
        gyroRings[2] = child(gyroGimbal, "inner_orbit");
        if (eyeGlow != null) {
            eyeSegments[0] = child(eyeGlow, "left_lens");
            eyeSegments[1] = child(eyeGlow, "center_lens");
            eyeSegments[2] = child(eyeGlow, "right_lens");
        }
        // Index 0 takes the right-hand parts and index 1 the left-hand ones, matching the side
        // sign used in applyParallaxPose.
        fieldBrackets[0] = child(f_102808_, "field_bracket_right");
        fieldBrackets[1] = child(f_102808_, "field_bracket_left");
        faceShutters[0] = child(f_102808_, "face_shutter_right");
        faceShutters[1] = child(f_102808_, "face_shutter_left");
        shoulderVanes[0] = child(f_102811_, "field_pauldron");
        shoulderVanes[1] = child(f_102812_, "field_pauldron");
        forearmSlides[0][0] = child(f_102811_, "outer_slide");
        forearmSlides[0][1] = child(f_102811_, "inner_slide");
        forearmSlides[1][0] = child(f_102812_, "outer_slide");
        forearmSlides[1][1] = child(f_102812_, "inner_slide");
        calfVanes[0] = child(f_102813_, "calf_vane");
        calfVanes[1] = child(f_102814_, "calf_vane");
        // Hinge and signal lookups chain through the brackets, so a missing bracket leaves that
        // side's hinge and signal null too.
        bracketHinges[0] = child(fieldBrackets[0], "hinge_core");
        bracketHinges[1] = child(fieldBrackets[1], "hinge_core");
        bracketGlow[0] = child(bracketHinges[0], "bracket_signal");
        bracketGlow[1] = child(bracketHinges[1], "bracket_signal");
        // The order of these names fixes the clamp index, which applyChamberPose turns into
        // movement directions.
        String[] clampNames = {"clamp_top_left", "clamp_top_right", "clamp_bottom_left", "clamp_bottom_right"};
        for (int i = 0; i < chamberClamps.length; i++) chamberClamps[i] = child(f_102810_, clampNames[i]);
        for (int i = 0; i < spineSegments.length; i++) {
            spineSegments[i] = child(f_102810_, "spine_segment_" + i);
            spineGlow[i] = child(f_102810_, "spine_glow_" + i);
        }
        heelStabilizers[0] = child(f_102813_, "heel_stabilizer");
        heelStabilizers[1] = child(f_102814_, "heel_stabilizer");
        heelGlow[0] = child(f_102813_, "heel_glow");
        heelGlow[1] = child(f_102814_, "heel_glow");
        // Hidden glow flags are kept until renderGlowPart switches one on briefly to draw it.
        setGlowPartsVisible(false);
    }
}
