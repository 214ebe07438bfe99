/*
 * Defines a HumanoidModel subclass for a layered armour model. Two static builders describe an
 * outer and an inner layer as trees of named parts. The constructor looks up the animated children
 * by those names in whatever baked root it receives. animateMechanics turns steam pressure,
 * overdrive, overheat and walking inputs into per-frame writes on those children. A per-thread
 * flag, set through setEmissivePass, makes the overridden m_7695_ pass the constant 15728880 to
 * super in place of the caller's packedLight.
 */
package dev.mivaren.steamworks.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.client.RenderCompat;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * One class serves both layers. The parts it caches differ with the root it is built from, so each
 * cached field may be null and each array may be shorter than the number of names the constructor
 * asks for.
 */
public final class SteamworksArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    /**
     * Both locations share the id mivaren:steamworks_armor and differ only in their layer names,
     * so they stay distinct keys for the two layer definitions.
     */
    public static final ModelLayerLocation OUTER_LAYER =
            new ModelLayerLocation(new ResourceLocation("mivaren", "steamworks_armor"), "outer_v7");
    public static final ModelLayerLocation INNER_LAYER =
            new ModelLayerLocation(new ResourceLocation("mivaren", "steamworks_armor"), "inner_v3");

    /**
     * These constants are only ever the first argument of m_171514_, and the second argument is 0
     * in nearly every call. DARK, VISOR and V are all 0, so calls using any of them pass identical
     * values. VISOR_V (48) and the literal 48 in the cooling channels are the only nonzero second
     * arguments.
     */
    private static final int DARK = 0;
    private static final int GRAPHITE = 40;
    private static final int STEEL = 80;
    private static final int BRASS = 120;
    private static final int COPPER = 156;
    private static final int LEATHER = 192;
    private static final int GAUGE = 232;
    private static final int GLOW = 244;
    private static final int VISOR = 0;
    private static final int VISOR_V = 48;
    private static final int V = 0;
    /**
     * The constructor fills this in lookup order. animateMechanics picks each gear's direction
     * from the parity of its index, so the order of the addChild calls matters.
     */
    private final ModelPart[] frontGears;
    /**
     * Filled in lookup order. Even indices turn by pulse times 0.68 and odd ones by pulse times
     * -0.52, so dropping a missing name shifts the direction of every later gear.
     */
    private final ModelPart[] sideGears;
    /**
     * Holds the "mover" child of each back piston that is found. animateMechanics adds an offset
     * to it every frame.
     */
    private final ModelPart[] backPistonMovers;
    /**
     * Null when the root has no "pressure_gauge" child under f_102810_ or that child has no
     * "needle". animateMechanics then skips the needle.
     */
    @Nullable
    private final ModelPart gaugeNeedle;
    /**
     * Null unless both "tool_belt_valve" and its "wheel" exist under f_102810_.
     */
    @Nullable
    private final ModelPart beltValveWheel;
    /**
     * Paired with rightPipeCap. animateMechanics moves the caps only when both are present.
     */
    @Nullable
    private final ModelPart leftPipeCap;
    @Nullable
    private final ModelPart rightPipeCap;
    /**
     * Each thread starts with false. A value set through setEmissivePass stays in force for every
     * later m_7695_ call on that thread until it is set again, so callers must switch it back off
     * themselves.
     */
    private static final ThreadLocal<Boolean> EMISSIVE_PASS = ThreadLocal.withInitial(() -> false);

    /**
     * Resolves every animated part once, so animateMechanics does no name lookups apart from the
     * drive and belt-link lookups in its helpers. Every lookup here goes through childOrNull, so a
     * root missing any name still constructs.
     */
    public SteamworksArmorModel(ModelPart root) {
        super(root);
        // Looks up the gauge first and the needle inside it, because the needle is nested under
        // "pressure_gauge" in buildCuirass.
        ModelPart pressureGauge = childOrNull(f_102810_, "pressure_gauge");
        gaugeNeedle = pressureGauge == null ? null : childOrNull(pressureGauge, "needle");
        ModelPart toolBeltValve = childOrNull(f_102810_, "tool_belt_valve");
        beltValveWheel = toolBeltValve == null ? null : childOrNull(toolBeltValve, "wheel");
        // createOuterLayer adds the five body gears and arm_back_gear, while leg_back_gear appears
        // only in buildInnerLeg. Which of these nine names resolve, and therefore the list length
        // and each gear's index parity, depends on the layer the root was baked from.
        List<ModelPart> front = new ArrayList<>();
        addChild(front, f_102810_, "chest_gear_large");
        addChild(front, f_102810_, "chest_gear_small");
        addChild(front, f_102810_, "chest_gear_micro");
        addChild(front, f_102810_, "back_gear");
        addChild(front, f_102810_, "back_gear_small");
        addChild(front, f_102812_, "arm_back_gear");
        addChild(front, f_102811_, "arm_back_gear");
        addChild(front, f_102814_, "leg_back_gear");
        addChild(front, f_102813_, "leg_back_gear");
        frontGears = front.toArray(ModelPart[]::new);
        // arm_gear_lower is looked up under f_102812_ only, because buildArm adds it only when
        // left is true. leg_gear_upper and leg_gear_lower come from buildInnerLeg, which adds
        // exactly one of them to each leg depending on the left flag.
        List<ModelPart> side = new ArrayList<>();
        addChild(side, f_102808_, "helmet_gear");
        addChild(side, f_102808_, "helmet_gear_small");
        addChild(side, f_102812_, "arm_gear_upper");
        addChild(side, f_102811_, "arm_gear_upper");
        addChild(side, f_102812_, "arm_gear_lower");
        addChild(side, f_102813_, "leg_gear_upper");
        addChild(side, f_102814_, "leg_gear_lower");
        sideGears = side.toArray(ModelPart[]::new);
        // The back piston's animated part is its "mover" child, which sits one level below
        // "back_piston". That is why the nested lookup is needed.
        List<ModelPart> pistons = new ArrayList<>();
        addNestedChild(pistons, f_102810_, "back_piston", "mover");
        backPistonMovers = pistons.toArray(ModelPart[]::new);
        // Each cap is a child of its stack, so each stack must resolve before its cap can be
        // found.
        ModelPart leftStack = childOrNull(f_102810_, "left_stack");
        ModelPart rightStack = childOrNull(f_102810_, "right_stack");
        leftPipeCap = leftStack == null ? null : childOrNull(leftStack, "pipe_cap");
        rightPipeCap = rightStack == null ? null : childOrNull(rightStack, "pipe_cap");
    }

    /**
     * Builds the outer layer under the root from m_171576_: the helmet, the cuirass, two arms and
     * two legs. The same builders serve both sides, driven by a left flag and name. Each part is
     * added by name through m_171599_, and those names are exactly what the constructor and
     * animation code look up.
     */
    public static LayerDefinition createOuterLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        buildHelmet(root);
        buildCuirass(root);
        buildArm(root, "right_arm", false);
        buildArm(root, "left_arm", true);
        buildLeg(root, "right_leg", false);
        buildLeg(root, "left_leg", true);
        // Both layers pass 256 and 256 to m_171565_, so the two layers share those values.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * The inner layer creates the same seven top-level names as the outer one: head, hat, body,
     * both arms and both legs. Head, hat and both arms get builders with nothing chained, so of
     * the names the constructor looks up, only the leg children resolve from this layer.
     */
    public static LayerDefinition createInnerLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // The three body entries lie between 7.4 and 11.8 on the second coordinate, so the inner
        // body covers only a band near the bottom of the range the outer cuirass spans (-0.20 to
        // 11.70).
        root.m_171599_("body",
                CubeListBuilder.m_171558_()
                        .m_171514_(LEATHER, 0)
                        .m_171481_(-4.35F, 7.4F, -2.55F, 8.7F, 4.4F, 5.1F)
                        .m_171514_(0, 0)
                        .m_171481_(-4.62F, 8.0F, -2.85F, 9.24F, 1.55F, 5.7F)
                        .m_171514_(120, 0)
                        .m_171481_(-1.0F, 7.75F, -3.12F, 2.0F, 2.0F, 0.55F),
                PartPose.f_171404_);
        // The arms are posed at (-5, 2, 0) and (5, 2, 0), the same points buildArm uses, but
        // nothing is chained onto them.
        root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        // The leg builder is called with matching name and flag: right_leg takes false and
        // left_leg takes true.
        buildInnerLeg(root, "right_leg", false);
        buildInnerLeg(root, "left_leg", true);
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * Chains nine entries onto the head and then attaches the mask, rivets, gears, pipe, glow
     * tubes, crown and rear bank as named children. Every child name under the head is distinct.
     */
    private static void buildHelmet(PartDefinition root) {
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(DARK, 0).m_171481_(-4.55F, -8.55F, -4.55F, 9.10F, 8.55F, 9.10F)
                .m_171514_(GRAPHITE, 0).m_171481_(-4.25F, -8.92F, -4.25F, 8.50F, 0.78F, 8.50F)
                .m_171514_(STEEL, 0).m_171481_(-4.75F, -7.25F, -4.92F, 9.50F, 1.05F, 0.85F)
                .m_171514_(BRASS, 0).m_171481_(-4.45F, -6.48F, -5.08F, 8.90F, 0.55F, 0.60F)
                .m_171514_(LEATHER, 0).m_171481_(-4.72F, -7.92F, -1.00F, 9.44F, 1.15F, 2.00F)
                .m_171514_(COPPER, 0).m_171481_(-5.00F, -6.60F, -1.45F, 0.80F, 4.70F, 2.90F)
                .m_171514_(COPPER, 0).m_171481_(4.20F, -6.60F, -1.45F, 0.80F, 4.70F, 2.90F)
                .m_171514_(GRAPHITE, 0).m_171481_(-3.30F, -6.70F, 4.25F, 6.60F, 4.90F, 0.70F)
                .m_171514_(STEEL, 0).m_171481_(-2.65F, -6.05F, 4.58F, 5.30F, 3.60F, 0.45F),
                PartPose.f_171404_);
        // Adds the visor, nose guard, respirator, both filters and lower plate as separate
        // children of the head.
        addMaskFace(head);
        // The four face rivets sit at x ±4.15 and y -6.8 or -4.15, all at the same depth of -5.30.
        addRivet(head, "face_rivet_0", -4.15F, -6.8F, -5.30F);
        addRivet(head, "face_rivet_1", 4.15F, -6.8F, -5.30F);
        addRivet(head, "face_rivet_2", -4.15F, -4.15F, -5.30F);
        addRivet(head, "face_rivet_3", 4.15F, -4.15F, -5.30F);
        // The two helmet gears sit on opposite x sides (5.02 and -5.02) and have different radii
        // (1.42 and 0.82). The constructor puts both into sideGears.
        addSideGear(head, "helmet_gear", 5.02F, -4.9F, 0.65F, 1.42F);
        addSideGear(head, "helmet_gear_small", -5.02F, -2.65F, 1.55F, 0.82F);
        // The pipe's three entries are centred on its pose origin, so moving it only needs the
        // pose at (-4.85, -4.30, 2.10) to change.
        head.m_171599_("helmet_pipe", CubeListBuilder.m_171558_()
                        .m_171514_(COPPER, 0).m_171481_(-0.32F, -2.20F, -0.32F, 0.64F, 4.40F, 0.64F)
                        .m_171514_(BRASS, 0).m_171481_(-0.48F, -1.45F, -0.48F, 0.96F, 0.55F, 0.96F)
                        .m_171514_(BRASS, 0).m_171481_(-0.48F, 0.95F, -0.48F, 0.96F, 0.55F, 0.96F),
                PartPose.m_171419_(-4.85F, -4.30F, 2.10F));
        addHelmetGlowTubes(head);
        addPressureCrown(head);
        addRearCoolingBank(head);
        // The hat is created with nothing chained, the same as in the inner layer.
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
    }

    private static void addMaskFace(PartDefinition head) {
        addMaskVisor(head);
        head.m_171599_("mask_nose_guard", CubeListBuilder.m_171558_()
                .m_171514_(STEEL, 0).m_171481_(-0.58F, -4.05F, -5.55F, 1.16F, 0.72F, 0.74F)
                .m_171514_(GRAPHITE, 0).m_171481_(-0.38F, -3.92F, -5.74F, 0.76F, 0.48F, 0.30F),
                PartPose.f_171404_);

        // The respirator is kept in a variable because the five ribs are added as its children
        // rather than the head's.
        PartDefinition respirator = head.m_171599_("mask_respirator", CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(-2.05F, -3.62F, -5.34F, 4.10F, 3.20F, 0.92F)
                .m_171514_(STEEL, 0).m_171481_(-1.65F, -3.85F, -5.57F, 3.30F, 0.60F, 0.70F)
                .m_171514_(BRASS, 0).m_171481_(-2.10F, -3.30F, -5.72F, 0.47F, 2.72F, 0.70F)
                .m_171514_(BRASS, 0).m_171481_(1.63F, -3.30F, -5.72F, 0.47F, 2.72F, 0.70F)
                .m_171514_(BRASS, 0).m_171481_(-1.88F, -0.98F, -5.72F, 3.76F, 0.48F, 0.70F)
                .m_171514_(GRAPHITE, 0).m_171481_(-1.47F, -3.00F, -5.83F, 2.94F, 1.90F, 0.30F),
                PartPose.f_171404_);
        // Rib x values run -1.10 + i·0.55, giving -1.10, -0.55, 0, 0.55 and 1.10. Only the middle
        // rib (i == 2) uses COPPER; the other four use STEEL.
        for (int i = 0; i < 5; i++) {
            float x = -1.10F + i * 0.55F;
            respirator.m_171599_("rib_" + i, CubeListBuilder.m_171558_()
                    .m_171514_(i == 2 ? COPPER : STEEL, 0).m_171481_(-0.17F, -1.00F, -0.20F, 0.34F, 2.00F, 0.40F),
                    PartPose.m_171419_(x, -2.04F, -5.92F));
        }

        // The filters sit at x -3.35 and 3.35. Each builds its own three vents, so the vent names
        // repeat only under different parents.
        addMaskFilter(head, "left_filter", -3.35F);
        addMaskFilter(head, "right_filter", 3.35F);
        head.m_171599_("mask_lower_plate", CubeListBuilder.m_171558_()
                .m_171514_(GRAPHITE, 0).m_171481_(-1.62F, -0.58F, -5.38F, 3.24F, 0.67F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(-1.27F, -0.75F, -5.62F, 0.43F, 0.42F, 0.34F)
                .m_171514_(BRASS, 0).m_171481_(0.84F, -0.75F, -5.62F, 0.43F, 0.42F, 0.34F),
                PartPose.f_171404_);
    }

    /**
     * Every visor entry and child is placed relative to the pose (0, -5.15, -4.64). Moving the
     * visor therefore moves the rails, posts, mounts and latch with it.
     */
    private static void addMaskVisor(PartDefinition head) {
        PartDefinition visor = head.m_171599_("mask_visor", CubeListBuilder.m_171558_()
                .m_171514_(BRASS, 0).m_171481_(-4.03F, -1.12F, -0.26F, 8.06F, 2.24F, 0.58F)
                .m_171514_(VISOR, 0).m_171481_(-3.72F, -0.82F, -0.49F, 7.44F, 1.64F, 0.34F)
                .m_171514_(VISOR, VISOR_V).m_171481_(-3.48F, -0.62F, -0.72F, 6.96F, 1.24F, 0.30F),
                PartPose.m_171419_(0.0F, -5.15F, -4.64F));
        visor.m_171599_("upper_rail", CubeListBuilder.m_171558_()
                .m_171514_(BRASS, 0).m_171481_(-3.98F, -0.22F, -0.25F, 7.96F, 0.44F, 0.50F)
                .m_171514_(STEEL, 0).m_171481_(-3.56F, -0.31F, -0.06F, 7.12F, 0.18F, 0.30F),
                PartPose.m_171419_(0.0F, -0.96F, -0.75F));
        visor.m_171599_("lower_rail", CubeListBuilder.m_171558_()
                .m_171514_(BRASS, 0).m_171481_(-3.98F, -0.20F, -0.25F, 7.96F, 0.40F, 0.50F),
                PartPose.m_171419_(0.0F, 0.94F, -0.75F));
        // side takes only -1 and 1. Negative side gets the "left_" names and x = -3.77; positive
        // side gets the "right_" names and x = 3.77. The post and mount share a pose, so each pair
        // stays aligned.
        for (int side = -1; side <= 1; side += 2) {
            visor.m_171599_(side < 0 ? "left_post" : "right_post", CubeListBuilder.m_171558_()
                    .m_171514_(BRASS, 0).m_171481_(-0.30F, -0.88F, -0.30F, 0.60F, 1.76F, 0.60F)
                    .m_171514_(COPPER, 0).m_171481_(-0.38F, -0.26F, -0.38F, 0.76F, 0.52F, 0.76F),
                    PartPose.m_171419_(side * 3.77F, 0.0F, -0.67F));
            visor.m_171599_(side < 0 ? "left_mount" : "right_mount", CubeListBuilder.m_171558_()
                    .m_171514_(STEEL, 0).m_171481_(-0.38F, -0.65F, -0.05F, 0.76F, 1.30F, 0.95F),
                    PartPose.m_171419_(side * 3.77F, 0.0F, -0.67F));
        }
        visor.m_171599_("brow_latch", CubeListBuilder.m_171558_()
                .m_171514_(BRASS, 0).m_171481_(-0.65F, -0.38F, -0.23F, 1.30F, 0.76F, 0.46F)
                .m_171514_(STEEL, 0).m_171481_(-0.31F, -0.48F, -0.36F, 0.62F, 0.32F, 0.42F),
                PartPose.m_171419_(0.0F, -1.25F, -0.94F));
    }

    /**
     * The caller passes only x; y -1.93 and depth -5.03 are fixed, so both filters sit at the same
     * height and depth.
     */
    private static void addMaskFilter(PartDefinition head, String name, float x) {
        PartDefinition filter = head.m_171599_(name, CubeListBuilder.m_171558_()
                .m_171514_(STEEL, 0).m_171481_(-0.96F, -1.21F, -0.35F, 1.92F, 2.42F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(-1.06F, -1.31F, -0.53F, 2.12F, 0.40F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(-1.06F, 0.91F, -0.53F, 2.12F, 0.40F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(-1.06F, -1.02F, -0.53F, 0.38F, 2.04F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(0.68F, -1.02F, -0.53F, 0.38F, 2.04F, 0.72F)
                .m_171514_(VISOR, 0).m_171481_(-0.58F, -0.78F, -0.60F, 1.16F, 1.56F, 0.22F),
                PartPose.m_171419_(x, -1.93F, -5.03F));
        // The vents are spaced 0.48 apart on the second coordinate, at -0.48, 0 and 0.48, all at
        // depth -0.72.
        for (int i = 0; i < 3; i++) {
            filter.m_171599_("vent_" + i, CubeListBuilder.m_171558_()
                    .m_171514_(GRAPHITE, 0).m_171481_(-0.44F, -0.11F, -0.13F, 0.88F, 0.22F, 0.26F),
                    PartPose.m_171419_(0.0F, -0.48F + i * 0.48F, -0.72F));
        }
    }

    /**
     * Builds the body root with seventeen chained entries, then adds rivets, the gauge, five
     * gears, pipes, glow tubes, back details, belt, back piston, two steam stacks and a crossbar
     * as named children. The constructor later looks up several of these names.
     */
    private static void buildCuirass(PartDefinition root) {
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(-4.55F, -0.20F, -2.85F, 9.10F, 11.90F, 5.70F)
                .m_171514_(GRAPHITE, 0).m_171481_(-4.90F, 0.35F, -3.20F, 9.80F, 1.25F, 6.40F)
                .m_171514_(STEEL, 0).m_171481_(-4.70F, 1.25F, -3.50F, 4.25F, 6.90F, 0.75F)
                .m_171514_(STEEL, 0).m_171481_(0.45F, 1.25F, -3.50F, 4.25F, 6.90F, 0.75F)
                .m_171514_(BRASS, 0).m_171481_(-4.30F, 1.70F, -3.82F, 3.55F, 0.65F, 0.45F)
                .m_171514_(BRASS, 0).m_171481_(0.75F, 1.70F, -3.82F, 3.55F, 0.65F, 0.45F)
                .m_171514_(BRASS, 0).m_171481_(-4.30F, 7.25F, -3.82F, 3.55F, 0.65F, 0.45F)
                .m_171514_(BRASS, 0).m_171481_(0.75F, 7.25F, -3.82F, 3.55F, 0.65F, 0.45F)
                .m_171514_(LEATHER, 0).m_171481_(-3.85F, 0.70F, -3.78F, 1.05F, 8.40F, 0.48F)
                .m_171514_(LEATHER, 0).m_171481_(2.80F, 0.70F, -3.78F, 1.05F, 8.40F, 0.48F)
                .m_171514_(GRAPHITE, 0).m_171481_(-3.45F, 8.15F, -3.35F, 6.90F, 1.75F, 0.72F)
                .m_171514_(LEATHER, 0).m_171481_(-4.90F, 9.45F, -2.95F, 9.80F, 1.65F, 6.10F)
                .m_171514_(BRASS, 0).m_171481_(-1.10F, 9.25F, -3.30F, 2.20F, 2.00F, 0.65F)
                .m_171514_(V, 0).m_171481_(-0.55F, 9.65F, -3.57F, 1.10F, 1.20F, 0.32F)
                .m_171514_(GRAPHITE, 0).m_171481_(-3.85F, 0.75F, 2.65F, 7.70F, 8.20F, 0.85F)
                .m_171514_(STEEL, 0).m_171481_(-2.90F, 1.45F, 3.15F, 5.80F, 6.60F, 0.55F)
                .m_171514_(COPPER, 0).m_171481_(-0.42F, 1.00F, 3.55F, 0.84F, 8.30F, 0.60F),
                PartPose.f_171404_);
        // x alternates with parity and y switches at i = 2: i=0 gives (-4.15, 1.80), i=1 gives
        // (4.15, 1.80), i=2 gives (-4.15, 7.65) and i=3 gives (4.15, 7.65).
        for (int i = 0; i < 4; i++) {
            float x = i % 2 == 0 ? -4.15F : 4.15F;
            float y = i < 2 ? 1.80F : 7.65F;
            addRivet(body, "chest_rivet_" + i, x, y, -3.88F);
        }
        // The gauge must be created with its needle child, because the constructor looks up
        // "pressure_gauge" and then "needle".
        addPressureGauge(body);
        // These five names are also the first five lookups in the constructor's front list, in the
        // same order. "back_gear" and "back_gear_small" sit at positive depth (4.18, 4.28), while
        // the three chest gears sit near -4.
        addFrontGear(body, "chest_gear_large", 2.85F, 5.00F, -4.05F, 1.55F);
        addFrontGear(body, "chest_gear_small", -2.85F, 7.35F, -4.00F, 1.05F);
        addFrontGear(body, "chest_gear_micro", -3.35F, 3.05F, -4.00F, 0.72F);
        addFrontGear(body, "back_gear", 2.25F, 6.35F, 4.18F, 1.12F);
        addFrontGear(body, "back_gear_small", 2.75F, 3.15F, 4.28F, 0.70F);

        addChestPipes(body);
        addBodyGlowTubes(body);
        addBackDetails(body);
        addToolBelt(body);
        // Uses the seven-argument overload, so the y rotation is 0. Scale 0.58 shrinks every
        // dimension of the piston and its mover; for example, a 3.10 width becomes 1.798.
        addDualPiston(body, "back_piston", -2.25F, 5.35F, 4.28F, 0.58F, 0.03F);
        // The stacks are mirrored at x ±5.0. Their "pipe_cap" children are what animateMechanics
        // moves.
        addSteamStack(body, "left_stack", -5.0F);
        addSteamStack(body, "right_stack", 5.0F);
        body.m_171599_("back_crossbar", CubeListBuilder.m_171558_()
                .m_171514_(BRASS, 0).m_171481_(-3.70F, -0.38F, -0.38F, 7.40F, 0.76F, 0.76F)
                .m_171514_(COPPER, 0).m_171481_(-3.25F, -0.60F, -0.60F, 0.75F, 1.20F, 1.20F)
                .m_171514_(COPPER, 0).m_171481_(2.50F, -0.60F, -0.60F, 0.75F, 1.20F, 1.20F),
                PartPose.m_171419_(0.0F, 5.10F, 3.95F));
    }

    /**
     * The left flag picks mirrored offsets. tubeCenter is ±0.95, and the gauntlet entries, rivets,
     * drives and wrist tube are all placed relative to it. The arm pose is (±5, 2, 0), matching
     * the arms of the inner layer.
     */
    private static void buildArm(PartDefinition root, String name, boolean left) {
        // x and bracer are not plain negations of each other. Right gives -3.25, and -3.25 + 4.60
        // = 1.35, so the right arm's first entry spans -3.25 to 1.35, the exact mirror of the left
        // arm's -1.35 to 3.25.
        float x = left ? -1.35F : -3.25F;
        float bracer = left ? 3.00F : -3.75F;
        float tubeCenter = left ? 0.95F : -0.95F;
        PartDefinition arm = root.m_171599_(name, CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(x, -2.00F, -2.45F, 4.60F, 12.00F, 4.90F)
                .m_171514_(STEEL, 0).m_171481_(left ? -1.75F : -4.40F, -3.10F, -3.15F, 6.15F, 3.45F, 6.30F)
                .m_171514_(BRASS, 0).m_171481_(left ? -1.45F : -4.10F, -3.50F, -2.65F, 5.55F, 0.65F, 5.30F)
                .m_171514_(GRAPHITE, 0).m_171481_(tubeCenter - 2.68F, 4.25F, -2.85F, 1.35F, 5.35F, 5.70F)
                .m_171514_(GRAPHITE, 0).m_171481_(tubeCenter + 1.33F, 4.25F, -2.85F, 1.35F, 5.35F, 5.70F)
                .m_171514_(LEATHER, 0).m_171481_(left ? -1.70F : -3.85F, 1.40F, -2.72F, 5.55F, 0.85F, 5.44F)
                .m_171514_(LEATHER, 0).m_171481_(tubeCenter - 2.70F, 6.65F, -3.05F, 1.25F, 0.90F, 6.10F)
                .m_171514_(LEATHER, 0).m_171481_(tubeCenter + 1.45F, 6.65F, -3.05F, 1.25F, 0.90F, 6.10F)
                .m_171514_(STEEL, 0).m_171481_(tubeCenter - 2.23F, 9.42F, -3.15F, 4.46F, 0.58F, 0.65F)
                .m_171514_(COPPER, 0).m_171481_(bracer, -0.20F, 2.25F, 0.72F, 7.40F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(left ? 2.85F : -3.90F, -0.55F, 2.05F, 1.05F, 0.65F, 1.10F)
                .m_171514_(BRASS, 0).m_171481_(left ? 2.85F : -3.90F, 6.95F, 2.05F, 1.05F, 0.65F, 1.10F),
                PartPose.m_171419_(left ? 5.0F : -5.0F, 2.0F, 0.0F));
        // The rivets sit 1.92 either side of tubeCenter. On the left arm (tubeCenter 0.95) that
        // gives x -0.97 and 2.87.
        addRivet(arm, "gauntlet_rivet_0", tubeCenter - 1.92F, 8.92F, -2.98F);
        addRivet(arm, "gauntlet_rivet_1", tubeCenter + 1.92F, 8.92F, -2.98F);
        // The front drive faces forward at depth -2.70. The rear one sits at 2.70 with
        // rotatedHalfTurn set, so the same geometry is turned to face backward. animateArmDrive
        // finds both drives by these names.
        addRecessedPiston(arm, "front_arm_drive", tubeCenter, 4.10F, -2.70F, false);
        addRecessedPiston(arm, "rear_arm_drive", tubeCenter, 4.10F, 2.70F, true);
        // Gear position and radius differ per side: the left gear is at (3.58, 1.15) with radius
        // 0.90, and the right at (-3.58, 2.20) with radius 1.08.
        addSideGear(arm, "arm_gear_upper", left ? 3.58F : -3.58F, left ? 1.15F : 2.20F, 0.45F, left ? 0.90F : 1.08F);
        // Only the left arm gets a lower gear. This matches the constructor, which looks for
        // arm_gear_lower under one part only.
        if (left) {
            addSideGear(arm, "arm_gear_lower", 3.62F, 7.35F, 0.55F, 0.72F);
        }
        addArmGlowTubes(arm, left);
        addArmBackDetails(arm, left);
        // Added after the other arm details. The name is the same on both arms, and the
        // constructor looks it up under each arm part separately.
        addFrontGear(arm, "arm_back_gear", left ? 0.85F : -0.65F, left ? 1.15F : 1.80F, 3.65F, left ? 0.72F : 0.88F);
    }

    /**
     * The outer leg holds only entries between 9.30 and 11.95 on the second coordinate, plus a
     * glow tube and a rear link. It has no drives or gears, so the leg lookups in animation find
     * nothing on this layer.
     */
    private static void buildLeg(PartDefinition root, String name, boolean left) {
        PartDefinition leg = root.m_171599_(name, CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(left ? -2.95F : -3.25F, 9.30F, -3.00F, 6.10F, 2.65F, 6.00F)
                .m_171514_(STEEL, 0).m_171481_(left ? -3.05F : -3.35F, 10.15F, -4.10F, 6.30F, 1.75F, 2.00F)
                .m_171514_(BRASS, 0).m_171481_(left ? -2.85F : -3.15F, 10.55F, 2.55F, 5.90F, 1.10F, 0.70F),
                PartPose.m_171419_(left ? 1.9F : -1.9F, 12.0F, 0.0F));
        addBootGlowTube(leg, left);
        leg.m_171599_("rear_boot_link", CubeListBuilder.m_171558_()
                .m_171514_(COPPER, 0).m_171481_(-1.45F, -0.24F, -0.25F, 2.90F, 0.48F, 0.50F)
                .m_171514_(BRASS, 0).m_171481_(-1.62F, -0.36F, -0.36F, 0.62F, 0.72F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(1.00F, -0.36F, -0.36F, 0.62F, 0.72F, 0.72F),
                PartPose.m_171419_(left ? 0.15F : -0.15F, 10.75F, 3.10F));
    }

    /**
     * The inner leg carries the animated parts for the legs: the front and rear drives, one side
     * gear and leg_back_gear. tubeCenter is ±0.15, which shifts every entry by that amount.
     */
    private static void buildInnerLeg(PartDefinition root, String name, boolean left) {
        float tubeCenter = left ? 0.15F : -0.15F;
        PartDefinition leg = root.m_171599_(name, CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(tubeCenter - 2.50F, -0.15F, -2.26F, 5.00F, 10.40F, 4.52F)
                .m_171514_(STEEL, 0).m_171481_(tubeCenter - 2.85F, 0.40F, -2.85F, 5.70F, 3.90F, 5.70F)
                .m_171514_(LEATHER, 0).m_171481_(tubeCenter - 3.00F, 3.25F, -2.96F, 6.00F, 0.80F, 5.92F)
                .m_171514_(GRAPHITE, 0).m_171481_(tubeCenter - 2.90F, 4.30F, -2.85F, 1.54F, 5.25F, 5.70F)
                .m_171514_(GRAPHITE, 0).m_171481_(tubeCenter + 1.36F, 4.30F, -2.85F, 1.54F, 5.25F, 5.70F)
                .m_171514_(STEEL, 0).m_171481_(tubeCenter - 2.48F, 4.15F, -3.13F, 1.00F, 1.55F, 0.65F)
                .m_171514_(STEEL, 0).m_171481_(tubeCenter + 1.48F, 4.15F, -3.13F, 1.00F, 1.55F, 0.65F)
                .m_171514_(BRASS, 0).m_171481_(tubeCenter - 2.55F, 4.00F, -3.10F, 5.10F, 0.45F, 0.65F)
                .m_171514_(STEEL, 0).m_171481_(tubeCenter - 2.65F, 9.50F, -2.90F, 5.30F, 0.65F, 5.80F)
                .m_171514_(COPPER, 0).m_171481_(tubeCenter + (left ? 2.10F : -2.65F), 0.80F, 2.48F, 0.55F, 7.95F, 0.55F),
                PartPose.m_171419_(left ? 1.9F : -1.9F, 12.0F, 0.0F));
        // Same construction as the arm drives: the front drive is unrotated at depth -2.65 and the
        // rear one is half-turned at 2.65. animateLegDrive finds them as front_leg_drive and
        // rear_leg_drive.
        addRecessedPiston(leg, "front_leg_drive", tubeCenter, 4.50F, -2.65F, false);
        addRecessedPiston(leg, "rear_leg_drive", tubeCenter, 4.50F, 2.65F, true);
        // Exactly one gear per leg. The right leg gets leg_gear_upper and the left gets
        // leg_gear_lower, matching the constructor's lookups.
        if (!left) {
            addSideGear(leg, "leg_gear_upper", -3.28F, 2.75F, 0.35F, 1.00F);
        } else {
            addSideGear(leg, "leg_gear_lower", 3.28F, 8.85F, 0.55F, 0.86F);
        }
        addLegGlowTubes(leg, left);
        addLegPressureFeed(leg, left);
        addLegBackDetails(leg, left);
        addFrontGear(leg, "leg_back_gear", left ? -0.85F : 0.70F, left ? 2.20F : 1.45F, 3.58F, left ? 0.72F : 0.82F);
    }

    /**
     * Used for both arms and legs despite its parameter name. The parent part takes five chained
     * entries posed at (x, y, z); when rotatedHalfTurn is true, 3.1415927 is passed as the fifth
     * pose value. Two cylinders and a "mover" are added beneath it, and setDriveCompression later
     * looks up that mover by name without a null check.
     */
    private static void addRecessedPiston(PartDefinition leg, String name, float x, float y, float z,
                                          boolean rotatedHalfTurn) {
        PartDefinition piston = leg.m_171599_(name, CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(-1.36F, 0.0F, 0.22F, 2.72F, 5.10F, 0.20F)
                .m_171514_(STEEL, 0).m_171481_(-1.50F, 0.0F, -0.46F, 0.28F, 5.10F, 0.88F)
                .m_171514_(STEEL, 0).m_171481_(1.22F, 0.0F, -0.46F, 0.28F, 5.10F, 0.88F)
                .m_171514_(BRASS, 0).m_171481_(-1.50F, 0.0F, -0.46F, 3.00F, 0.32F, 0.88F)
                .m_171514_(BRASS, 0).m_171481_(-1.50F, 4.78F, -0.46F, 3.00F, 0.32F, 0.88F),
                PartPose.m_171423_(x, y, z, 0.0F, rotatedHalfTurn ? 3.1415927F : 0.0F, 0.0F));
        // The cylinder names come out as "cylinder_-1" and "cylinder_1", at x -0.67 and 0.67. The
        // copper strip's x uses side·0.32 - 0.10, giving -0.42 and 0.22.
        for (int side = -1; side <= 1; side += 2) {
            float cylinderX = side * 0.67F;
            piston.m_171599_("cylinder_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(GRAPHITE, 0).m_171481_(-0.43F, 0.35F, -0.39F, 0.18F, 2.00F, 0.78F)
                    .m_171514_(GRAPHITE, 0).m_171481_(0.25F, 0.35F, -0.39F, 0.18F, 2.00F, 0.78F)
                    .m_171514_(GRAPHITE, 0).m_171481_(-0.25F, 0.35F, -0.39F, 0.50F, 2.00F, 0.16F)
                    .m_171514_(GRAPHITE, 0).m_171481_(-0.25F, 0.35F, 0.23F, 0.50F, 2.00F, 0.16F)
                    .m_171514_(BRASS, 0).m_171481_(-0.50F, 0.32F, -0.44F, 1.00F, 0.30F, 0.88F)
                    .m_171514_(BRASS, 0).m_171481_(-0.50F, 2.08F, -0.44F, 0.25F, 0.32F, 0.88F)
                    .m_171514_(BRASS, 0).m_171481_(0.25F, 2.08F, -0.44F, 0.25F, 0.32F, 0.88F)
                    .m_171514_(BRASS, 0).m_171481_(-0.25F, 2.08F, -0.44F, 0.50F, 0.32F, 0.21F)
                    .m_171514_(BRASS, 0).m_171481_(-0.25F, 2.08F, 0.23F, 0.50F, 0.32F, 0.21F)
                    .m_171514_(COPPER, 0).m_171481_(side * 0.32F - 0.10F, 0.85F, -0.47F, 0.20F, 1.00F, 0.14F)
                    .m_171514_(GLOW, 0).m_171481_(-0.075F, 0.85F, -0.43F, 0.15F, 1.00F, 0.09F),
                    PartPose.m_171419_(cylinderX, 0.0F, 0.0F));
        }
        // The mover is posed at PartPose.f_171404_ and has no children. setDriveCompression
        // overwrites its f_104201_ each frame.
        piston.m_171599_("mover", CubeListBuilder.m_171558_()
                .m_171514_(STEEL, 0).m_171481_(-0.88F, 1.50F, -0.20F, 0.42F, 2.78F, 0.40F)
                .m_171514_(STEEL, 0).m_171481_(0.46F, 1.50F, -0.20F, 0.42F, 2.78F, 0.40F)
                .m_171514_(COPPER, 0).m_171481_(-1.05F, 4.05F, -0.29F, 2.10F, 0.50F, 0.58F)
                .m_171514_(BRASS, 0).m_171481_(-0.99F, 3.92F, -0.38F, 0.64F, 0.75F, 0.76F)
                .m_171514_(BRASS, 0).m_171481_(0.35F, 3.92F, -0.38F, 0.64F, 0.75F, 0.76F)
                .m_171514_(V, 0).m_171481_(-0.81F, 4.12F, -0.45F, 0.28F, 0.28F, 0.16F)
                .m_171514_(V, 0).m_171481_(0.53F, 4.12F, -0.45F, 0.28F, 0.28F, 0.16F),
                PartPose.f_171404_);
    }

    /**
     * The gauge sits at (-1.25, 4.25, -4.05). Its chained entries are centred on that origin, and
     * the needle is a separate child so it can be animated alone.
     */
    private static void addPressureGauge(PartDefinition body) {
        PartDefinition gauge = body.m_171599_("pressure_gauge", CubeListBuilder.m_171558_()
                .m_171514_(BRASS, 0).m_171481_(-1.45F, -1.15F, -0.40F, 2.90F, 2.30F, 0.80F)
                .m_171514_(BRASS, 0).m_171481_(-1.15F, -1.45F, -0.40F, 2.30F, 2.90F, 0.80F)
                .m_171514_(V, 0).m_171481_(-1.15F, -1.15F, -0.65F, 2.30F, 2.30F, 0.35F)
                .m_171514_(GAUGE, 0).m_171481_(-0.95F, -0.95F, -0.88F, 1.90F, 1.90F, 0.28F)
                .m_171514_(BRASS, 0).m_171481_(-0.18F, -0.18F, -1.18F, 0.36F, 0.36F, 0.35F),
                PartPose.m_171419_(-1.25F, 4.25F, -4.05F));
        // The needle is posed at (0, 0.08, -1.18), the same depth as the gauge's front entry.
        // animateMechanics writes its f_104205_.
        gauge.m_171599_("needle", CubeListBuilder.m_171558_()
                        .m_171514_(COPPER, 0).m_171481_(-0.12F, -0.92F, -0.15F, 0.24F, 1.05F, 0.25F),
                PartPose.m_171419_(0.0F, 0.08F, -1.18F));
    }

    /**
     * The two pipes are built differently: left_chest_pipe has its long extent on the second
     * coordinate (4.60), while right_chest_pipe has it on the first (3.60).
     */
    private static void addChestPipes(PartDefinition body) {
        body.m_171599_("left_chest_pipe", CubeListBuilder.m_171558_()
                .m_171514_(COPPER, 0).m_171481_(-0.34F, -2.30F, -0.34F, 0.68F, 4.60F, 0.68F)
                .m_171514_(BRASS, 0).m_171481_(-0.50F, -1.65F, -0.50F, 1.00F, 0.55F, 1.00F)
                .m_171514_(BRASS, 0).m_171481_(-0.50F, 1.10F, -0.50F, 1.00F, 0.55F, 1.00F),
                PartPose.m_171419_(-4.55F, 5.20F, -3.45F));
        body.m_171599_("right_chest_pipe", CubeListBuilder.m_171558_()
                        .m_171514_(COPPER, 0).m_171481_(-1.80F, -0.30F, -0.30F, 3.60F, 0.60F, 0.60F)
                        .m_171514_(BRASS, 0).m_171481_(-1.25F, -0.48F, -0.48F, 0.55F, 0.96F, 0.96F)
                        .m_171514_(BRASS, 0).m_171481_(0.70F, -0.48F, -0.48F, 0.55F, 0.96F, 0.96F),
                PartPose.m_171419_(2.40F, 8.20F, -3.52F));
    }

    /**
     * One part holds both tubes. With the pose at x -4.95, the second tube's entry at 9.72 (width
     * 0.36) is centred at -4.95 + 9.72 + 0.18 = 4.95, mirroring the first tube centred at -4.95.
     */
    private static void addHelmetGlowTubes(PartDefinition head) {
        head.m_171599_("helmet_glow_tubes", CubeListBuilder.m_171558_()
                .m_171514_(GLOW, 0).m_171481_(-0.18F, -1.65F, -0.18F, 0.36F, 3.30F, 0.36F)
                .m_171514_(GLOW, 0).m_171481_(9.72F, -0.35F, -0.18F, 0.36F, 2.00F, 0.36F)
                .m_171514_(BRASS, 0).m_171481_(-0.32F, -1.90F, -0.32F, 0.64F, 0.50F, 0.64F)
                .m_171514_(BRASS, 0).m_171481_(-0.32F, 1.40F, -0.32F, 0.64F, 0.50F, 0.64F)
                .m_171514_(BRASS, 0).m_171481_(9.58F, -0.60F, -0.32F, 0.64F, 0.50F, 0.64F)
                .m_171514_(BRASS, 0).m_171481_(9.58F, 1.40F, -0.32F, 0.64F, 0.50F, 0.64F),
                PartPose.m_171419_(-4.95F, -4.65F, 2.80F));
    }

    /**
     * The crown entries lie between -9.62 and -8.74 on the second coordinate, above the head
     * entries that start at -8.92. Clamps and rivets are added to the crown rather than to the
     * head.
     */
    private static void addPressureCrown(PartDefinition head) {
        PartDefinition crown = head.m_171599_("pressure_crown", CubeListBuilder.m_171558_()
                .m_171514_(GRAPHITE, 0).m_171481_(-4.28F, -9.16F, -4.25F, 8.56F, 0.42F, 8.50F)
                .m_171514_(STEEL, 0).m_171481_(-3.72F, -9.38F, -3.50F, 3.12F, 0.38F, 6.88F)
                .m_171514_(STEEL, 0).m_171481_(0.60F, -9.38F, -3.50F, 3.12F, 0.38F, 6.88F)
                .m_171514_(V, 0).m_171481_(-4.30F, -9.32F, -4.00F, 0.58F, 0.44F, 8.00F)
                .m_171514_(V, 0).m_171481_(3.72F, -9.32F, -4.00F, 0.58F, 0.44F, 8.00F)
                .m_171514_(GRAPHITE, 0).m_171481_(-4.20F, -9.12F, 2.65F, 8.40F, 0.52F, 1.62F)
                .m_171514_(BRASS, 0).m_171481_(-4.02F, -9.36F, -4.36F, 8.04F, 0.36F, 0.48F)
                .m_171514_(COPPER, 0).m_171481_(-0.46F, -9.62F, -3.60F, 0.92F, 0.56F, 7.35F),
                PartPose.f_171404_);
        // The clamps are spaced 2.90 apart in depth, at -2.80, 0.10 and 3.00, all at y -9.58.
        for (int i = 0; i < 3; i++) {
            crown.m_171599_("spine_clamp_" + i, CubeListBuilder.m_171558_()
                            .m_171514_(BRASS, 0).m_171481_(-0.77F, -0.22F, -0.25F, 1.54F, 0.44F, 0.50F)
                            .m_171514_(V, 0).m_171481_(-0.18F, -0.28F, -0.28F, 0.36F, 0.20F, 0.56F),
                    PartPose.m_171419_(0.0F, -9.58F, -2.80F + i * 2.90F));
        }
        // Six rivets in total. Concatenating the int side gives names such as "crown_rivet_-1_0"
        // and "crown_rivet_1_2". The x value is ±3.18, and depth runs -2.68, -0.02 and 2.64.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 3; i++) {
                crown.m_171599_("crown_rivet_" + side + "_" + i, CubeListBuilder.m_171558_()
                                .m_171514_(BRASS, 0).m_171481_(-0.19F, -0.12F, -0.19F, 0.38F, 0.24F, 0.38F),
                        PartPose.m_171419_(side * 3.18F, -9.47F, -2.68F + i * 2.66F));
            }
        }
    }

    /**
     * Adds one rear bank plus, for each side, a vent, a channel and a louver directly to the head.
     * Only the louvers get children: three slats each.
     */
    private static void addRearCoolingBank(PartDefinition head) {
        head.m_171599_("rear_cooling_bank", CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(-3.18F, -6.52F, 5.00F, 6.36F, 4.42F, 0.42F)
                .m_171514_(GRAPHITE, 0).m_171481_(-0.56F, -6.34F, 5.39F, 1.12F, 4.02F, 0.31F)
                .m_171514_(COPPER, 0).m_171481_(-0.40F, -8.98F, 4.13F, 0.80F, 2.50F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(-3.25F, -6.73F, 5.14F, 6.50F, 0.38F, 0.46F)
                .m_171514_(BRASS, 0).m_171481_(-3.25F, -2.34F, 5.14F, 6.50F, 0.38F, 0.46F),
                PartPose.f_171404_);
        // The vents are placed at x ±1.63, at y -7.65 and depth 4.83.
        for (int side = -1; side <= 1; side += 2) {
            head.m_171599_(side < 0 ? "left_upper_rear_vent" : "right_upper_rear_vent", CubeListBuilder.m_171558_()
                            .m_171514_(GRAPHITE, 0).m_171481_(-1.08F, -0.75F, -0.14F, 2.16F, 1.50F, 0.28F)
                            .m_171514_(V, 0).m_171481_(-0.86F, -0.42F, 0.11F, 1.72F, 0.24F, 0.20F)
                            .m_171514_(V, 0).m_171481_(-0.86F, 0.17F, 0.11F, 1.72F, 0.24F, 0.20F),
                    PartPose.m_171419_(side * 1.63F, -7.65F, 4.83F));
        }
        // The channels sit at x ±1.68 and pass the literal 48 as the second m_171514_ argument for
        // their inner entry, the same value as VISOR_V.
        for (int side = -1; side <= 1; side += 2) {
            float x = side * 1.68F;
            head.m_171599_(side < 0 ? "left_cooling_channel" : "right_cooling_channel", CubeListBuilder.m_171558_()
                            .m_171514_(V, 0).m_171481_(-0.72F, -1.89F, -0.17F, 1.44F, 3.78F, 0.34F)
                            .m_171514_(V, 48).m_171481_(-0.24F, -1.52F, 0.22F, 0.48F, 3.04F, 0.20F)
                            .m_171514_(BRASS, 0).m_171481_(-0.78F, -2.02F, -0.20F, 1.56F, 0.38F, 0.45F)
                            .m_171514_(BRASS, 0).m_171481_(-0.78F, 1.64F, -0.20F, 1.56F, 0.38F, 0.45F)
                            .m_171514_(BRASS, 0).m_171481_(-0.77F, -1.72F, -0.20F, 0.28F, 3.44F, 0.42F)
                            .m_171514_(BRASS, 0).m_171481_(0.49F, -1.72F, -0.20F, 0.28F, 3.44F, 0.42F),
                    PartPose.m_171419_(x, -4.30F, 5.56F));

            // The louvers are at x ±4.02. Each is held in a variable so its slats can be nested
            // under it.
            PartDefinition louver = head.m_171599_(side < 0 ? "left_rear_louver" : "right_rear_louver",
                    CubeListBuilder.m_171558_()
                            .m_171514_(COPPER, 0).m_171481_(-0.42F, -1.46F, -0.35F, 0.84F, 2.92F, 0.70F)
                            .m_171514_(BRASS, 0).m_171481_(-0.54F, -1.57F, -0.40F, 1.08F, 0.37F, 0.80F)
                            .m_171514_(BRASS, 0).m_171481_(-0.54F, 1.20F, -0.40F, 1.08F, 0.37F, 0.80F),
                    PartPose.m_171419_(side * 4.02F, -5.82F, 4.62F));
            // The slats are spaced 0.84 apart, at -0.84, 0 and 0.84, all at depth 0.43 relative to
            // their louver.
            for (int i = 0; i < 3; i++) {
                louver.m_171599_("slat_" + i, CubeListBuilder.m_171558_()
                        .m_171514_(GRAPHITE, 0).m_171481_(-0.55F, -0.16F, -0.23F, 1.10F, 0.32F, 0.46F),
                        PartPose.m_171419_(0.0F, -0.84F + i * 0.84F, 0.43F));
            }
        }
    }

    /**
     * Adds three separate glow parts to the body: a front manifold, a right branch and a back
     * manifold. Each pairs GLOW entries with BRASS or COPPER entries.
     */
    private static void addBodyGlowTubes(PartDefinition body) {
        body.m_171599_("front_glow_manifold", CubeListBuilder.m_171558_()
                .m_171514_(GLOW, 0).m_171481_(-0.20F, -2.25F, -0.18F, 0.40F, 4.50F, 0.36F)
                .m_171514_(GLOW, 0).m_171481_(0.00F, 1.88F, -0.18F, 2.20F, 0.36F, 0.36F)
                .m_171514_(BRASS, 0).m_171481_(-0.38F, -2.55F, -0.34F, 0.76F, 0.62F, 0.68F)
                .m_171514_(BRASS, 0).m_171481_(-0.38F, 1.92F, -0.34F, 0.76F, 0.62F, 0.68F)
                .m_171514_(BRASS, 0).m_171481_(1.85F, 1.68F, -0.34F, 0.62F, 0.76F, 0.68F),
                PartPose.m_171419_(-4.18F, 5.05F, -4.02F));
        body.m_171599_("right_glow_branch", CubeListBuilder.m_171558_()
                .m_171514_(GLOW, 0).m_171481_(-1.45F, -0.18F, -0.18F, 2.90F, 0.36F, 0.36F)
                .m_171514_(GLOW, 0).m_171481_(1.10F, -1.85F, -0.18F, 0.36F, 1.85F, 0.36F)
                .m_171514_(BRASS, 0).m_171481_(-1.70F, -0.36F, -0.34F, 0.62F, 0.72F, 0.68F)
                .m_171514_(BRASS, 0).m_171481_(1.00F, -2.12F, -0.34F, 0.72F, 0.62F, 0.68F),
                PartPose.m_171419_(2.55F, 8.25F, -4.00F));
        // The two back GLOW tubes differ in length (5.30 and 4.40) and start height (-2.65 and
        // -1.75), so they are not mirror images.
        body.m_171599_("back_glow_manifold", CubeListBuilder.m_171558_()
                .m_171514_(GLOW, 0).m_171481_(-1.55F, -2.65F, -0.20F, 0.42F, 5.30F, 0.40F)
                .m_171514_(GLOW, 0).m_171481_(1.13F, -1.75F, -0.20F, 0.42F, 4.40F, 0.40F)
                .m_171514_(COPPER, 0).m_171481_(-1.35F, 2.25F, -0.32F, 2.70F, 0.64F, 0.64F)
                .m_171514_(BRASS, 0).m_171481_(-1.82F, -2.90F, -0.36F, 0.96F, 0.56F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(0.86F, -2.00F, -0.36F, 0.96F, 0.56F, 0.72F),
                PartPose.m_171419_(0.0F, 4.75F, 4.18F));
    }

    /**
     * All nineteen entries are relative to the pose (0, 4.70, 4.15). The eight small BRASS entries
     * near the end form two mirrored sets of four at fixed offsets.
     */
    private static void addBackDetails(PartDefinition body) {
        body.m_171599_("rear_boiler_details", CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(-2.35F, -3.20F, -0.34F, 4.70F, 6.40F, 0.68F)
                .m_171514_(STEEL, 0).m_171481_(-2.00F, -2.85F, -0.58F, 4.00F, 5.70F, 0.42F)
                .m_171514_(GRAPHITE, 0).m_171481_(-3.65F, -2.45F, -0.42F, 1.05F, 4.90F, 0.84F)
                .m_171514_(GRAPHITE, 0).m_171481_(2.60F, -2.45F, -0.42F, 1.05F, 4.90F, 0.84F)
                .m_171514_(COPPER, 0).m_171481_(-3.88F, -1.80F, -0.58F, 0.48F, 3.60F, 1.16F)
                .m_171514_(COPPER, 0).m_171481_(3.40F, -1.15F, -0.58F, 0.48F, 2.95F, 1.16F)
                .m_171514_(BRASS, 0).m_171481_(-3.75F, -2.80F, -0.62F, 7.50F, 0.58F, 1.24F)
                .m_171514_(BRASS, 0).m_171481_(-3.75F, 2.25F, -0.62F, 7.50F, 0.58F, 1.24F)
                .m_171514_(COPPER, 0).m_171481_(-1.65F, 3.05F, -0.46F, 5.25F, 0.52F, 0.92F)
                .m_171514_(BRASS, 0).m_171481_(-1.95F, 2.82F, -0.68F, 0.72F, 0.98F, 1.36F)
                .m_171514_(BRASS, 0).m_171481_(3.25F, 2.82F, -0.68F, 0.72F, 0.98F, 1.36F)
                .m_171514_(BRASS, 0).m_171481_(-3.48F, -2.16F, -0.76F, 0.42F, 0.42F, 0.34F)
                .m_171514_(BRASS, 0).m_171481_(3.06F, -2.16F, -0.76F, 0.42F, 0.42F, 0.34F)
                .m_171514_(BRASS, 0).m_171481_(-3.48F, 1.72F, -0.76F, 0.42F, 0.42F, 0.34F)
                .m_171514_(BRASS, 0).m_171481_(3.06F, 1.72F, -0.76F, 0.42F, 0.42F, 0.34F)
                .m_171514_(BRASS, 0).m_171481_(-1.86F, -2.68F, -0.88F, 0.38F, 0.38F, 0.30F)
                .m_171514_(BRASS, 0).m_171481_(1.48F, -2.68F, -0.88F, 0.38F, 0.38F, 0.30F)
                .m_171514_(BRASS, 0).m_171481_(-1.86F, 2.30F, -0.88F, 0.38F, 0.38F, 0.30F)
                .m_171514_(BRASS, 0).m_171481_(1.48F, 2.30F, -0.88F, 0.38F, 0.38F, 0.30F),
                PartPose.m_171419_(0.0F, 4.70F, 4.15F));

        // The braces share x and y. Their depth is 4.78 for side -1 and 4.76 for side 1, and the
        // last pose value, -side·0.53, tilts each one the opposite way.
        for (int side = -1; side <= 1; side += 2) {
            body.m_171599_(side < 0 ? "rear_brace_left" : "rear_brace_right", CubeListBuilder.m_171558_()
                            .m_171514_(LEATHER, 0).m_171481_(-0.28F, -3.25F, -0.22F, 0.56F, 6.50F, 0.44F)
                            .m_171514_(BRASS, 0).m_171481_(-0.43F, -2.75F, -0.34F, 0.86F, 0.55F, 0.68F)
                            .m_171514_(BRASS, 0).m_171481_(-0.43F, 2.20F, -0.34F, 0.86F, 0.55F, 0.68F),
                    PartPose.m_171423_(0.0F, 4.80F, side < 0 ? 4.78F : 4.76F, 0.0F, 0.0F, -side * 0.53F));
        }
        // The loop's three GLOW entries have different heights (0.40, 1.70 and 1.05), and the
        // whole loop is offset to x 0.25.
        body.m_171599_("rear_glow_loop", CubeListBuilder.m_171558_()
                .m_171514_(GLOW, 0).m_171481_(-1.75F, -0.20F, -0.20F, 3.50F, 0.40F, 0.40F)
                .m_171514_(GLOW, 0).m_171481_(-1.75F, -1.70F, -0.20F, 0.40F, 1.70F, 0.40F)
                .m_171514_(GLOW, 0).m_171481_(1.35F, -1.05F, -0.20F, 0.40F, 1.05F, 0.40F)
                .m_171514_(BRASS, 0).m_171481_(-2.02F, -1.95F, -0.38F, 0.94F, 0.58F, 0.76F)
                .m_171514_(BRASS, 0).m_171481_(1.08F, -1.32F, -0.38F, 0.94F, 0.58F, 0.76F),
                PartPose.m_171419_(0.25F, 8.35F, 4.82F));
    }

    /**
     * Adds the belt's rails, pouch, clips, tools and rear roll, then the pliers and the pressure
     * manifold. Only two names created here and in its helpers are read back at runtime: the
     * valve's "wheel" and the two "*_belt_link" parts.
     */
    private static void addToolBelt(PartDefinition body) {
        body.m_171599_("tool_belt_rails", CubeListBuilder.m_171558_()
                        .m_171514_(BRASS, 0).m_171481_(-4.75F, 9.33F, -3.29F, 9.50F, 0.34F, 0.48F)
                        .m_171514_(BRASS, 0).m_171481_(-4.75F, 10.92F, -3.29F, 9.50F, 0.28F, 0.48F)
                        .m_171514_(COPPER, 0).m_171481_(-4.65F, 9.40F, 3.08F, 9.30F, 0.32F, 0.44F)
                        .m_171514_(BRASS, 0).m_171481_(-4.65F, 10.88F, 3.08F, 9.30F, 0.30F, 0.44F)
                        .m_171514_(BRASS, 0).m_171481_(-5.08F, 9.25F, -1.98F, 0.48F, 2.06F, 1.00F)
                        .m_171514_(BRASS, 0).m_171481_(4.60F, 9.25F, -1.98F, 0.48F, 2.06F, 1.00F)
                        .m_171514_(V, 0).m_171481_(-4.38F, 9.70F, -3.65F, 0.42F, 0.42F, 0.28F)
                        .m_171514_(V, 0).m_171481_(3.96F, 9.70F, -3.65F, 0.42F, 0.42F, 0.28F),
                PartPose.f_171404_);
        // Although the variable is named leftPouch, the part is registered as "tool_belt_pouch".
        // Its two rivets are children at x ±0.78.
        PartDefinition leftPouch = body.m_171599_("tool_belt_pouch", CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(-1.23F, -0.08F, -0.12F, 2.46F, 1.98F, 0.76F)
                .m_171514_(LEATHER, 0).m_171481_(-1.07F, 0.12F, -0.40F, 2.14F, 1.53F, 0.54F)
                .m_171514_(GRAPHITE, 0).m_171481_(-1.29F, -0.28F, -0.50F, 2.58F, 0.63F, 0.75F)
                .m_171514_(BRASS, 0).m_171481_(-0.27F, 0.19F, -0.71F, 0.54F, 0.73F, 0.32F)
                .m_171514_(STEEL, 0).m_171481_(-1.24F, 1.50F, -0.28F, 2.48F, 0.31F, 0.64F),
                PartPose.m_171419_(-2.60F, 10.65F, -3.45F));
        leftPouch.m_171599_("left_rivet", CubeListBuilder.m_171558_()
                        .m_171514_(BRASS, 0).m_171481_(-0.17F, -0.17F, -0.18F, 0.34F, 0.34F, 0.36F),
                PartPose.m_171419_(-0.78F, 0.65F, -0.70F));
        leftPouch.m_171599_("right_rivet", CubeListBuilder.m_171558_()
                        .m_171514_(BRASS, 0).m_171481_(-0.17F, -0.17F, -0.18F, 0.34F, 0.34F, 0.36F),
                PartPose.m_171419_(0.78F, 0.65F, -0.70F));

        body.m_171599_("tool_belt_front_clips", CubeListBuilder.m_171558_()
                        .m_171514_(LEATHER, 0).m_171481_(1.46F, 9.64F, -3.65F, 0.54F, 2.48F, 0.40F)
                        .m_171514_(LEATHER, 0).m_171481_(3.42F, 9.64F, -3.65F, 0.54F, 2.48F, 0.40F)
                        .m_171514_(BRASS, 0).m_171481_(1.32F, 10.32F, -4.03F, 0.80F, 0.40F, 0.50F)
                        .m_171514_(BRASS, 0).m_171481_(3.28F, 10.32F, -4.03F, 0.80F, 0.40F, 0.50F)
                        .m_171514_(BRASS, 0).m_171481_(1.32F, 11.69F, -4.03F, 0.80F, 0.36F, 0.50F)
                        .m_171514_(BRASS, 0).m_171481_(3.28F, 11.69F, -4.03F, 0.80F, 0.36F, 0.50F),
                PartPose.f_171404_);

        // The wrench is held so its two jaws become its children. The jaws are placed relative to
        // the wrench pose (1.73, 11.15, -4.07).
        PartDefinition wrench = body.m_171599_("tool_belt_wrench", CubeListBuilder.m_171558_()
                        .m_171514_(STEEL, 0).m_171481_(-0.25F, -0.66F, -0.24F, 0.50F, 2.60F, 0.48F)
                        .m_171514_(BRASS, 0).m_171481_(-0.39F, 1.47F, -0.30F, 0.78F, 0.48F, 0.60F)
                        .m_171514_(V, 0).m_171481_(-0.12F, 1.60F, -0.40F, 0.24F, 0.22F, 0.16F),
                PartPose.m_171419_(1.73F, 11.15F, -4.07F));
        // The jaws are named "jaw_-1" and "jaw_1", at x ∓0.38. Their last pose value is side·0.25,
        // so the two tilt in opposite directions.
        for (int side = -1; side <= 1; side += 2) {
            wrench.m_171599_("jaw_" + side, CubeListBuilder.m_171558_()
                            .m_171514_(STEEL, 0).m_171481_(-0.18F, -0.87F, -0.30F, 0.36F, 1.00F, 0.60F)
                            .m_171514_(BRASS, 0).m_171481_(-0.19F, -0.87F, -0.32F, 0.38F, 0.20F, 0.64F),
                    PartPose.m_171423_(side * 0.38F, -0.61F, 0.0F, 0.0F, 0.0F, side * 0.25F));
        }

        // The screwdriver sits at x 3.69, the same x band as the second pair of front clips (3.28
        // to 4.08).
        body.m_171599_("tool_belt_screwdriver", CubeListBuilder.m_171558_()
                        .m_171514_(LEATHER, 0).m_171481_(-0.32F, -0.83F, -0.31F, 0.64F, 1.36F, 0.62F)
                        .m_171514_(COPPER, 0).m_171481_(-0.38F, -0.64F, -0.35F, 0.76F, 0.22F, 0.70F)
                        .m_171514_(BRASS, 0).m_171481_(-0.38F, 0.28F, -0.35F, 0.76F, 0.25F, 0.70F)
                        .m_171514_(STEEL, 0).m_171481_(-0.13F, 0.53F, -0.13F, 0.26F, 1.27F, 0.26F)
                        .m_171514_(STEEL, 0).m_171481_(-0.22F, 1.73F, -0.20F, 0.44F, 0.19F, 0.40F),
                PartPose.m_171419_(3.69F, 11.08F, -4.07F));
        // The rear roll and hammer use the body's own origin (PartPose.f_171404_), so their
        // entries carry absolute depths near 3.4 to 4.3.
        body.m_171599_("tool_belt_rear_roll", CubeListBuilder.m_171558_()
                        .m_171514_(LEATHER, 0).m_171481_(-2.50F, 9.75F, 3.40F, 5.00F, 2.07F, 0.75F)
                        .m_171514_(GRAPHITE, 0).m_171481_(-2.65F, 9.56F, 3.50F, 5.30F, 0.52F, 0.78F)
                        .m_171514_(BRASS, 0).m_171481_(-2.55F, 11.55F, 3.53F, 5.10F, 0.30F, 0.73F)
                        .m_171514_(COPPER, 0).m_171481_(-1.50F, 9.62F, 4.12F, 0.36F, 2.12F, 0.31F)
                        .m_171514_(COPPER, 0).m_171481_(1.14F, 9.62F, 4.12F, 0.36F, 2.12F, 0.31F)
                        .m_171514_(BRASS, 0).m_171481_(-1.59F, 10.46F, 4.28F, 0.54F, 0.35F, 0.24F)
                        .m_171514_(BRASS, 0).m_171481_(1.05F, 10.46F, 4.28F, 0.54F, 0.35F, 0.24F),
                PartPose.f_171404_);
        body.m_171599_("tool_belt_hammer", CubeListBuilder.m_171558_()
                        .m_171514_(LEATHER, 0).m_171481_(-0.17F, 9.55F, 4.20F, 0.34F, 3.10F, 0.42F)
                        .m_171514_(STEEL, 0).m_171481_(-0.95F, 9.28F, 4.13F, 1.90F, 0.62F, 0.56F)
                        .m_171514_(COPPER, 0).m_171481_(-0.32F, 9.24F, 4.07F, 0.64F, 0.70F, 0.67F)
                        .m_171514_(BRASS, 0).m_171481_(-0.31F, 12.25F, 4.12F, 0.62F, 0.45F, 0.58F),
                PartPose.f_171404_);

        addBeltPliers(body);
        addBeltPressureManifold(body);
    }


    /**
     * The pliers pivot is posed at (-1.87, 10.26, 4.46). The handles and jaws are its children, so
     * they move with it.
     */
    private static void addBeltPliers(PartDefinition body) {
        PartDefinition pliers = body.m_171599_("tool_belt_pliers", CubeListBuilder.m_171558_()
                        .m_171514_(COPPER, 0).m_171481_(-0.29F, -0.29F, -0.29F, 0.58F, 0.58F, 0.58F)
                        .m_171514_(V, 0).m_171481_(-0.13F, -0.13F, 0.26F, 0.26F, 0.26F, 0.17F),
                PartPose.m_171419_(-1.87F, 10.26F, 4.46F));
        // The handles sit at y 0.08 with last pose value -side·0.17. The jaws sit at y -0.08 with
        // side·0.20. This gives each side a handle and a jaw angled opposite ways.
        for (int side = -1; side <= 1; side += 2) {
            pliers.m_171599_("handle_" + side, CubeListBuilder.m_171558_()
                            .m_171514_(STEEL, 0).m_171481_(-0.13F, -0.12F, -0.17F, 0.26F, 1.68F, 0.34F)
                            .m_171514_(LEATHER, 0).m_171481_(-0.20F, 0.72F, -0.22F, 0.40F, 0.86F, 0.44F),
                    PartPose.m_171423_(side * 0.20F, 0.08F, 0.0F, 0.0F, 0.0F, -side * 0.17F));
            pliers.m_171599_("jaw_" + side, CubeListBuilder.m_171558_()
                            .m_171514_(STEEL, 0).m_171481_(-0.17F, -1.38F, -0.20F, 0.34F, 1.32F, 0.40F)
                            .m_171514_(BRASS, 0).m_171481_(-0.17F, -1.39F, -0.21F, 0.34F, 0.25F, 0.42F),
                    PartPose.m_171423_(side * 0.20F, -0.08F, 0.0F, 0.0F, 0.0F, side * 0.20F));
        }
    }

    /**
     * Creates the valve with its "wheel" child, which the constructor caches as beltValveWheel. It
     * then adds the feed bar and, per side, a hose and a link.
     */
    private static void addBeltPressureManifold(PartDefinition body) {
        PartDefinition valve = body.m_171599_("tool_belt_valve", CubeListBuilder.m_171558_()
                        .m_171514_(V, 0).m_171481_(-0.48F, -0.78F, -0.79F, 0.96F, 1.56F, 1.58F)
                        .m_171514_(BRASS, 0).m_171481_(-0.70F, -0.60F, -0.66F, 1.40F, 1.20F, 1.32F)
                        .m_171514_(COPPER, 0).m_171481_(0.55F, -0.38F, -0.48F, 0.34F, 0.76F, 0.96F),
                PartPose.m_171419_(4.78F, 10.18F, 1.62F));
        // The wheel is offset 1.02 on the first coordinate from the valve pose. animateMechanics
        // writes its f_104203_ every frame.
        valve.m_171599_("wheel", CubeListBuilder.m_171558_()
                        .m_171514_(BRASS, 0).m_171481_(-0.15F, -0.86F, -0.18F, 0.30F, 1.72F, 0.36F)
                        .m_171514_(BRASS, 0).m_171481_(-0.15F, -0.18F, -0.86F, 0.30F, 0.36F, 1.72F)
                        .m_171514_(COPPER, 0).m_171481_(-0.28F, -0.31F, -0.31F, 0.56F, 0.62F, 0.62F)
                        .m_171514_(V, 0).m_171481_(0.18F, -0.15F, -0.15F, 0.22F, 0.30F, 0.30F),
                PartPose.m_171419_(1.02F, 0.0F, 0.0F));

        // The three GLOW entries run end to end: -4.58 to -1.58, -1.58 to 1.42, and 1.42 to 4.58
        // (width 3.16).
        body.m_171599_("tool_belt_pressure_feed", CubeListBuilder.m_171558_()
                        .m_171514_(COPPER, 0).m_171481_(-4.76F, 10.03F, 3.42F, 9.52F, 0.38F, 0.38F)
                        .m_171514_(GLOW, 0).m_171481_(-4.58F, 10.08F, 3.81F, 3.00F, 0.28F, 0.18F)
                        .m_171514_(GLOW, 0).m_171481_(-1.58F, 10.08F, 3.81F, 3.00F, 0.28F, 0.18F)
                        .m_171514_(GLOW, 0).m_171481_(1.42F, 10.08F, 3.81F, 3.16F, 0.28F, 0.18F)
                        .m_171514_(BRASS, 0).m_171481_(-4.94F, 9.90F, 3.28F, 0.66F, 0.66F, 0.72F)
                        .m_171514_(BRASS, 0).m_171481_(4.28F, 9.90F, 3.28F, 0.66F, 0.66F, 0.72F),
                PartPose.f_171404_);

        // The hoses sit at x ±4.82. The GLOW strip starts at -0.31 on the negative side and 0.23
        // on the positive side.
        for (int side = -1; side <= 1; side += 2) {
            body.m_171599_(side < 0 ? "left_belt_hose" : "right_belt_hose", CubeListBuilder.m_171558_()
                            .m_171514_(COPPER, 0).m_171481_(-0.26F, -0.16F, -0.26F, 0.52F, 0.72F, 0.52F)
                            .m_171514_(GLOW, 0).m_171481_(side < 0 ? -0.31F : 0.23F, 0.04F, -0.14F, 0.08F, 0.42F, 0.28F)
                            .m_171514_(BRASS, 0).m_171481_(-0.41F, -0.14F, -0.41F, 0.82F, 0.42F, 0.82F)
                            .m_171514_(BRASS, 0).m_171481_(-0.43F, 0.36F, -0.43F, 0.86F, 0.43F, 0.86F),
                    PartPose.m_171419_(side * 4.82F, 10.63F, 2.18F));
            // Each link is posed at y 10.62 and depth 2.18. animateBeltLink subtracts exactly
            // these two constants to measure its offsets from this pose, so changing this pose
            // without those constants breaks the link angle.
            body.m_171599_(side < 0 ? "left_belt_link" : "right_belt_link", CubeListBuilder.m_171558_()
                            .m_171514_(COPPER, 0).m_171481_(-0.19F, 0.00F, -0.19F, 0.38F, 1.00F, 0.38F)
                            .m_171514_(GLOW, 0).m_171481_(side < 0 ? -0.24F : 0.16F, 0.05F, -0.10F, 0.08F, 0.90F, 0.20F),
                    PartPose.m_171419_(side * 4.82F, 10.62F, 2.18F));
        }
    }

    /**
     * Placed at x ±3.32 on the inner leg. The GLOW strip's x is 0.20 on the left and -0.28 on the
     * right.
     */
    private static void addLegPressureFeed(PartDefinition leg, boolean left) {
        float x = left ? 3.32F : -3.32F;
        leg.m_171599_("thigh_pressure_feed", CubeListBuilder.m_171558_()
                        .m_171514_(COPPER, 0).m_171481_(-0.22F, 0.18F, -0.24F, 0.44F, 3.48F, 0.48F)
                        .m_171514_(GLOW, 0).m_171481_(left ? 0.20F : -0.28F, 0.52F, -0.13F, 0.08F, 2.75F, 0.26F)
                        .m_171514_(COPPER, 0).m_171481_(-0.22F, 3.23F, 0.00F, 0.44F, 0.44F, 1.12F)
                        .m_171514_(BRASS, 0).m_171481_(-0.38F, 0.05F, -0.40F, 0.76F, 0.46F, 0.80F)
                        .m_171514_(BRASS, 0).m_171481_(-0.38F, 3.25F, -0.40F, 0.76F, 0.50F, 0.80F),
                PartPose.m_171419_(x, 0.06F, 2.18F));
    }

    /**
     * The vertical tube sits at x 3.42 on the left and -3.78 on the right. The horizontal run
     * starts at -2.25 on the left and 0 otherwise, with width 2.25, so it extends toward negative
     * x on the left arm and positive x on the right.
     */
    private static void addArmGlowTubes(PartDefinition arm, boolean left) {
        float x = left ? 3.42F : -3.78F;
        arm.m_171599_("arm_glow_tubes", CubeListBuilder.m_171558_()
                .m_171514_(GLOW, 0).m_171481_(-0.18F, -2.65F, -0.18F, 0.36F, 5.30F, 0.36F)
                .m_171514_(GLOW, 0).m_171481_(left ? -2.25F : 0.0F, 2.30F, -0.18F, 2.25F, 0.36F, 0.36F)
                .m_171514_(BRASS, 0).m_171481_(-0.36F, -2.90F, -0.36F, 0.72F, 0.56F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(-0.36F, 2.38F, -0.36F, 0.72F, 0.56F, 0.72F),
                PartPose.m_171419_(x, 3.45F, 1.15F));
        // The wrist tube is centred on tubeCenter's value (±0.95) at y 9.72, in front of the
        // gauntlet.
        arm.m_171599_("wrist_glow_tube", CubeListBuilder.m_171558_()
                        .m_171514_(GLOW, 0).m_171481_(-1.15F, -0.18F, -0.18F, 2.30F, 0.36F, 0.36F)
                        .m_171514_(BRASS, 0).m_171481_(-1.40F, -0.35F, -0.35F, 0.58F, 0.70F, 0.70F)
                        .m_171514_(BRASS, 0).m_171481_(0.82F, -0.35F, -0.35F, 0.58F, 0.70F, 0.70F),
                PartPose.m_171419_(left ? 0.95F : -0.95F, 9.72F, -3.22F));
    }

    /**
     * x repeats tubeCenter's ±0.95, so every rear plate is placed relative to the same centre as
     * the front entries. The COPPER and GLOW offsets switch per side.
     */
    private static void addArmBackDetails(PartDefinition arm, boolean left) {
        float x = left ? 0.95F : -0.95F;
        arm.m_171599_("rear_arm_plates", CubeListBuilder.m_171558_()
                .m_171514_(STEEL, 0).m_171481_(x - 1.85F, -1.85F, 2.42F, 3.70F, 3.75F, 0.72F)
                .m_171514_(GRAPHITE, 0).m_171481_(x - 2.42F, 2.35F, 2.58F, 0.97F, 7.00F, 0.62F)
                .m_171514_(GRAPHITE, 0).m_171481_(x + 1.45F, 2.35F, 2.58F, 0.97F, 7.00F, 0.62F)
                .m_171514_(BRASS, 0).m_171481_(x - 2.00F, -2.15F, 2.55F, 4.00F, 0.62F, 0.90F)
                .m_171514_(BRASS, 0).m_171481_(x - 1.82F, 1.62F, 2.66F, 3.64F, 0.55F, 0.76F)
                .m_171514_(BRASS, 0).m_171481_(x - 1.82F, 9.37F, 2.66F, 3.64F, 0.55F, 0.76F)
                .m_171514_(COPPER, 0).m_171481_(x + (left ? 1.42F : -1.75F), 2.55F, 3.04F, 0.34F, 5.90F, 0.42F)
                .m_171514_(GLOW, 0).m_171481_(x + (left ? 1.00F : -1.34F), 2.80F, 3.22F, 0.30F, 5.35F, 0.28F)
                .m_171514_(BRASS, 0).m_171481_(x - 1.55F, -1.42F, 3.20F, 0.42F, 0.42F, 0.30F)
                .m_171514_(BRASS, 0).m_171481_(x + 1.13F, -1.42F, 3.20F, 0.42F, 0.42F, 0.30F)
                .m_171514_(BRASS, 0).m_171481_(x - 2.20F, 8.12F, 2.90F, 0.42F, 0.42F, 0.30F)
                .m_171514_(BRASS, 0).m_171481_(x + 1.78F, 8.12F, 2.90F, 0.42F, 0.42F, 0.30F),
                PartPose.f_171404_);
        // The bridge sits at x ±0.95 and y 9.74, a little below the rear plates' lowest BRASS band
        // at 9.37.
        arm.m_171599_("rear_arm_pipe_bridge", CubeListBuilder.m_171558_()
                        .m_171514_(GLOW, 0).m_171481_(-1.25F, -0.16F, -0.16F, 2.50F, 0.32F, 0.32F)
                        .m_171514_(BRASS, 0).m_171481_(-1.50F, -0.34F, -0.34F, 0.58F, 0.68F, 0.68F)
                        .m_171514_(BRASS, 0).m_171481_(0.92F, -0.34F, -0.34F, 0.58F, 0.68F, 0.68F),
                PartPose.m_171419_(x, 9.74F, 3.38F));
    }

    /**
     * Same layout as addArmGlowTubes but shorter. The horizontal run is 1.80, starting at -1.80 on
     * the left and 0 on the right.
     */
    private static void addLegGlowTubes(PartDefinition leg, boolean left) {
        float x = left ? 3.18F : -3.48F;
        leg.m_171599_("leg_glow_tubes", CubeListBuilder.m_171558_()
                .m_171514_(GLOW, 0).m_171481_(-0.18F, -2.15F, -0.18F, 0.36F, 4.30F, 0.36F)
                .m_171514_(GLOW, 0).m_171481_(left ? -1.80F : 0.0F, 1.78F, -0.18F, 1.80F, 0.36F, 0.36F)
                .m_171514_(BRASS, 0).m_171481_(-0.36F, -2.42F, -0.36F, 0.72F, 0.58F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(-0.36F, 1.86F, -0.36F, 0.72F, 0.58F, 0.72F),
                PartPose.m_171419_(x, 2.65F, 1.45F));
    }

    /**
     * The outer leg's only glow part, placed at x 2.62 on the left and -2.92 on the right, at y
     * 9.20.
     */
    private static void addBootGlowTube(PartDefinition leg, boolean left) {
        leg.m_171599_("boot_glow_tube", CubeListBuilder.m_171558_()
                        .m_171514_(GLOW, 0).m_171481_(-0.18F, -1.50F, -0.18F, 0.36F, 3.00F, 0.36F)
                        .m_171514_(BRASS, 0).m_171481_(-0.36F, -1.75F, -0.36F, 0.72F, 0.55F, 0.72F)
                        .m_171514_(BRASS, 0).m_171481_(-0.36F, 1.20F, -0.36F, 0.72F, 0.55F, 0.72F),
                PartPose.m_171419_(left ? 2.62F : -2.92F, 9.20F, -3.18F));
    }

    /**
     * center is the same ±0.15 as tubeCenter in buildInnerLeg, so the rear plates line up with the
     * front entries.
     */
    private static void addLegBackDetails(PartDefinition leg, boolean left) {
        float center = left ? 0.15F : -0.15F;
        leg.m_171599_("rear_leg_plates", CubeListBuilder.m_171558_()
                .m_171514_(STEEL, 0).m_171481_(center - 2.20F, 0.15F, 2.38F, 4.40F, 4.20F, 0.72F)
                .m_171514_(BRASS, 0).m_171481_(center - 2.38F, -0.12F, 2.50F, 4.76F, 0.58F, 0.90F)
                .m_171514_(BRASS, 0).m_171481_(center - 2.25F, 4.02F, 2.64F, 4.50F, 0.58F, 0.76F)
                .m_171514_(BRASS, 0).m_171481_(center - 2.15F, 9.62F, 2.70F, 4.30F, 0.55F, 0.72F)
                .m_171514_(COPPER, 0).m_171481_(center + (left ? 1.72F : -2.02F), 0.65F, 3.00F, 0.30F, 3.00F, 0.42F)
                .m_171514_(GLOW, 0).m_171481_(center + (left ? 1.30F : -1.60F), 0.82F, 3.18F, 0.30F, 2.65F, 0.28F)
                .m_171514_(BRASS, 0).m_171481_(center - 1.92F, 0.68F, 3.18F, 0.42F, 0.42F, 0.30F)
                .m_171514_(BRASS, 0).m_171481_(center + 1.50F, 0.68F, 3.18F, 0.42F, 0.42F, 0.30F)
                .m_171514_(BRASS, 0).m_171481_(center - 2.25F, 8.62F, 2.92F, 0.42F, 0.42F, 0.30F)
                .m_171514_(BRASS, 0).m_171481_(center + 1.83F, 8.62F, 2.92F, 0.42F, 0.42F, 0.30F),
                PartPose.f_171404_);
        // The bridge sits at y 9.72, just above the BRASS band at 9.62.
        leg.m_171599_("rear_leg_pipe_bridge", CubeListBuilder.m_171558_()
                        .m_171514_(GLOW, 0).m_171481_(-1.35F, -0.18F, -0.18F, 2.70F, 0.36F, 0.36F)
                        .m_171514_(BRASS, 0).m_171481_(-1.62F, -0.36F, -0.36F, 0.62F, 0.72F, 0.72F)
                        .m_171514_(BRASS, 0).m_171481_(1.00F, -0.36F, -0.36F, 0.62F, 0.72F, 0.72F),
                PartPose.m_171419_(center, 9.72F, 3.18F));
    }

    /**
     * The stack's entries reach from 0 to -4.60 on the second coordinate, and the cap is posed at
     * -4.55. animateMechanics moves the cap relative to that spot.
     */
    private static void addSteamStack(PartDefinition body, String name, float x) {
        PartDefinition stack = body.m_171599_(name, CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(-0.85F, -4.60F, -0.85F, 1.70F, 4.60F, 1.70F)
                .m_171514_(COPPER, 0).m_171481_(-1.05F, -1.50F, -1.05F, 2.10F, 0.70F, 2.10F)
                .m_171514_(BRASS, 0).m_171481_(-1.05F, -3.65F, -1.05F, 2.10F, 0.60F, 2.10F),
                PartPose.m_171419_(x, 1.00F, 2.20F));
        stack.m_171599_("pipe_cap", CubeListBuilder.m_171558_()
                .m_171514_(GRAPHITE, 0).m_171481_(-1.25F, -0.55F, -1.25F, 2.50F, 0.75F, 2.50F)
                .m_171514_(BRASS, 0).m_171481_(-0.90F, -0.85F, -0.90F, 1.80F, 0.35F, 1.80F),
                PartPose.m_171419_(0.0F, -4.55F, 0.0F));
    }

    /**
     * Convenience form that passes a y rotation of 0. buildCuirass uses only this form.
     */
    private static void addDualPiston(PartDefinition parent, String name, float x, float y, float z,
                                      float scale, float zRotation) {
        addDualPiston(parent, name, x, y, z, scale, 0.0F, zRotation);
    }

    /**
     * Every chained coordinate and size is multiplied by scale, so one parameter resizes the whole
     * piston. The "mover" child uses the same scaling and is the part the constructor caches.
     */
    private static void addDualPiston(PartDefinition parent, String name, float x, float y, float z,
                                      float scale, float yRotation, float zRotation) {
        PartDefinition piston = parent.m_171599_(name, CubeListBuilder.m_171558_()
                .m_171514_(V, 0).m_171481_(-1.55F * scale, -2.45F * scale, -0.46F * scale, 3.10F * scale, 0.50F * scale, 0.92F * scale)
                .m_171514_(GRAPHITE, 0).m_171481_(-1.25F * scale, -2.10F * scale, -0.38F * scale, 0.90F * scale, 2.70F * scale, 0.76F * scale)
                .m_171514_(GRAPHITE, 0).m_171481_(0.35F * scale, -2.10F * scale, -0.38F * scale, 0.90F * scale, 2.70F * scale, 0.76F * scale)
                .m_171514_(BRASS, 0).m_171481_(-1.40F * scale, -2.28F * scale, -0.52F * scale, 1.20F * scale, 0.50F * scale, 1.04F * scale)
                .m_171514_(BRASS, 0).m_171481_(0.20F * scale, -2.28F * scale, -0.52F * scale, 1.20F * scale, 0.50F * scale, 1.04F * scale)
                .m_171514_(BRASS, 0).m_171481_(-1.40F * scale, 0.28F * scale, -0.52F * scale, 1.20F * scale, 0.50F * scale, 1.04F * scale)
                .m_171514_(BRASS, 0).m_171481_(0.20F * scale, 0.28F * scale, -0.52F * scale, 1.20F * scale, 0.50F * scale, 1.04F * scale)
                .m_171514_(GLOW, 0).m_171481_(-0.96F * scale, -1.62F * scale, -0.50F * scale, 0.32F * scale, 1.42F * scale, 0.18F * scale)
                .m_171514_(GLOW, 0).m_171481_(0.64F * scale, -1.62F * scale, -0.50F * scale, 0.32F * scale, 1.42F * scale, 0.18F * scale),
                PartPose.m_171423_(x, y, z, 0.0F, yRotation, zRotation));
        // The mover is posed at PartPose.f_171404_. animateMechanics adds offsets to its f_104201_
        // after calling m_233569_.
        piston.m_171599_("mover", CubeListBuilder.m_171558_()
                .m_171514_(STEEL, 0).m_171481_(-1.00F * scale, 0.35F * scale, -0.25F * scale, 0.40F * scale, 2.25F * scale, 0.50F * scale)
                .m_171514_(STEEL, 0).m_171481_(0.60F * scale, 0.35F * scale, -0.25F * scale, 0.40F * scale, 2.25F * scale, 0.50F * scale)
                .m_171514_(COPPER, 0).m_171481_(-1.35F * scale, 2.35F * scale, -0.42F * scale, 2.70F * scale, 0.58F * scale, 0.84F * scale)
                .m_171514_(BRASS, 0).m_171481_(-1.18F * scale, 2.18F * scale, -0.52F * scale, 0.72F * scale, 0.90F * scale, 1.04F * scale)
                .m_171514_(BRASS, 0).m_171481_(0.46F * scale, 2.18F * scale, -0.52F * scale, 0.72F * scale, 0.90F * scale, 1.04F * scale),
                PartPose.f_171404_);
    }

    /**
     * The core is three entries scaled by radius: a 2r by 0.68r entry, a 0.68r by 2r entry and a
     * 1.36r square, each with a fixed third extent near 0.6. Four teeth and a hub are added as
     * children; the hub size does not depend on radius.
     */
    private static void addFrontGear(PartDefinition parent, String name, float x, float y, float z, float radius) {
        PartDefinition gear = parent.m_171599_(name, CubeListBuilder.m_171558_()
                        .m_171514_(BRASS, 0).m_171481_(-radius, -radius * 0.34F, -0.32F, radius * 2.0F, radius * 0.68F, 0.64F)
                        .m_171514_(BRASS, 0).m_171481_(-radius * 0.34F, -radius, -0.32F, radius * 0.68F, radius * 2.0F, 0.64F)
                        .m_171514_(COPPER, 0).m_171481_(-radius * 0.68F, -radius * 0.68F, -0.28F, radius * 1.36F, radius * 1.36F, 0.56F),
                PartPose.m_171419_(x, y, z));
        // Tooth size has a floor of 0.32. For chest_gear_large (radius 1.55), toothSize =
        // max(0.32, 0.527) = 0.527 and toothRadius = 1.736. For radius 0.72, 0.72·0.34 = 0.2448,
        // so the floor of 0.32 applies.
        float toothSize = Math.max(0.32F, radius * 0.34F);
        float toothRadius = radius * 1.12F;
        for (int i = 0; i < 4; i++) {
            // The angles are π/4 plus multiples of π/2: about 0.785, 2.356, 3.927 and 5.498. Each
            // tooth is placed at m_14089_ and m_14031_ of its angle times toothRadius, and the
            // angle is also its last pose value.
            float angle = i * 1.5707964F + 0.7853982F;
            gear.m_171599_("tooth_" + i, CubeListBuilder.m_171558_()
                            .m_171514_(BRASS, 0).m_171481_(-toothSize / 2.0F, -toothSize / 2.0F, -0.36F, toothSize, toothSize, 0.72F),
                    PartPose.m_171423_(Mth.m_14089_(angle) * toothRadius, Mth.m_14031_(angle) * toothRadius,
                            0.0F, 0.0F, 0.0F, angle));
        }
        gear.m_171599_("hub", CubeListBuilder.m_171558_()
                        .m_171514_(V, 0).m_171481_(-0.34F, -0.34F, -0.52F, 0.68F, 0.68F, 1.04F),
                PartPose.f_171404_);
    }

    /**
     * Mirrors addFrontGear with the first and third extents swapped, so the thin 0.64 dimension
     * lies on the first coordinate. The teeth are posed with the three-value form, without
     * rotation, and their angle places them on the second and third coordinates.
     */
    private static void addSideGear(PartDefinition parent, String name, float x, float y, float z, float radius) {
        PartDefinition gear = parent.m_171599_(name, CubeListBuilder.m_171558_()
                        .m_171514_(BRASS, 0).m_171481_(-0.32F, -radius, -radius * 0.34F, 0.64F, radius * 2.0F, radius * 0.68F)
                        .m_171514_(BRASS, 0).m_171481_(-0.32F, -radius * 0.34F, -radius, 0.64F, radius * 0.68F, radius * 2.0F)
                        .m_171514_(COPPER, 0).m_171481_(-0.28F, -radius * 0.68F, -radius * 0.68F, 0.56F, radius * 1.36F, radius * 1.36F),
                PartPose.m_171419_(x, y, z));
        float toothSize = Math.max(0.32F, radius * 0.34F);
        float toothRadius = radius * 1.12F;
        for (int i = 0; i < 4; i++) {
            float angle = i * 1.5707964F + 0.7853982F;
            gear.m_171599_("tooth_" + i, CubeListBuilder.m_171558_()
                            .m_171514_(BRASS, 0).m_171481_(-0.36F, -toothSize / 2.0F, -toothSize / 2.0F, 0.72F, toothSize, toothSize),
                    PartPose.m_171419_(0.0F, Mth.m_14089_(angle) * toothRadius, Mth.m_14031_(angle) * toothRadius));
        }
        gear.m_171599_("hub", CubeListBuilder.m_171558_()
                        .m_171514_(V, 0).m_171481_(-0.52F, -0.34F, -0.34F, 1.04F, 0.68F, 0.68F),
                PartPose.f_171404_);
    }

    /**
     * A fixed-size entry, 0.56 by 0.56 by 0.44, centred near the given point.
     */
    private static void addRivet(PartDefinition parent, String name, float x, float y, float z) {
        parent.m_171599_(name, CubeListBuilder.m_171558_()
                        .m_171514_(BRASS, 0).m_171481_(-0.28F, -0.28F, -0.22F, 0.56F, 0.56F, 0.44F),
                PartPose.m_171419_(x, y, z));
    }

    /**
     * Recomputes every animated value from its inputs on each call, with no state kept between
     * calls. The checks go surge, then overheat, then plain pressure, so a positive overdriveTicks
     * overrides overheat everywhere except the valve wheel's and back pistons' vent terms.
     */
    public void animateMechanics(int steamPressure, int overdriveTicks, int overheatTicks,
                                 float ageInTicks, float limbSwing, float limbSwingAmount,
                                 boolean walking) {
        // steamPressure is divided by 100 before m_14036_ with bounds 0 and 1. For example, 50
        // gives 0.5.
        float pressure = Mth.m_14036_(steamPressure / 100.0F, 0.0F, 1.0F);
        // Not bounded: 360 ticks gives 1.0, 180 gives 0.5, and any value above 360 gives more than
        // 1.
        float overheat = overheatTicks / 360.0F;
        float surge = overdriveTicks > 0 ? 1.0F : 0.0F;
        // ventOpen is nonzero only when overheatTicks is above 338. At 360, ventAge is 0 and
        // ventOpen is 1. At 349, ventAge is 11 and ventOpen is 0.5. At 338 or below it is 0.
        float ventAge = 360 - overheatTicks;
        float ventOpen = overheatTicks > 0 ? Math.max(0.0F, 1.0F - ventAge / 22.0F) : 0.0F;
        // Sets how strongly the back pistons and pipe caps move. Surge gives 1. Overheat 1 gives
        // 0.16 + 0.39 = 0.55. With neither, pressure 0.5 gives 0.16 + 0.17 = 0.33.
        float machinery = surge > 0.0F ? 1.0F : overheat > 0.0F
                ? 0.16F + overheat * 0.39F : 0.16F + pressure * 0.34F;
        // pulse is age times a rate rather than an accumulated phase, so it grows without bound.
        // At ageInTicks 100 it is 9 when idle, 22 during overheat and 52 during surge.
        float pulse = ageInTicks * (surge > 0.0F ? 0.52F : overheat > 0.0F ? 0.22F : 0.09F);

        if (gaugeNeedle != null) {
            gaugeNeedle.m_233569_();
            // During surge the needle input is 1. During overheat it is overheat scaled by 0.92
            // plus an m_14031_ term of amplitude 0.08. Otherwise it is the bounded pressure. The
            // chosen value is passed to m_14179_ with -0.90 and 0.90.
            float indicatedSteam = surge > 0.0F ? 1.0F : overheat > 0.0F
                    ? overheat * (0.92F + Mth.m_14031_(ageInTicks * 0.55F) * 0.08F) : pressure;
            gaugeNeedle.f_104205_ = Mth.m_14179_(indicatedSteam, -0.90F, 0.90F);
        }
        if (beltValveWheel != null) {
            beltValveWheel.m_233569_();
            // The pressure term is always included. With pressure 0.8 and neither surge nor
            // overheat, the value is 1.0. Surge adds pulse·0.24, and overheat adds a
            // ventOpen-weighted m_14031_ term, so the wheel moves only while ventOpen is positive.
            beltValveWheel.f_104203_ = pressure * 1.25F + (surge > 0.0F ? pulse * 0.24F : 0.0F)
                    + (overheat > 0.0F ? ventOpen * Mth.m_14031_(ageInTicks * 0.80F) * 0.18F : 0.0F);
        }
        for (int i = 0; i < frontGears.length; i++) {
            ModelPart gear = frontGears[i];
            gear.m_233569_();
            // Even indices get 0.75 and odd ones -0.58. At pulse 9, even gears get 6.75 and odd
            // gears -5.22.
            float direction = i % 2 == 0 ? 0.75F : -0.58F;
            gear.f_104205_ = pulse * direction;
        }
        for (int i = 0; i < sideGears.length; i++) {
            ModelPart gear = sideGears[i];
            gear.m_233569_();
            // At pulse 9, even side gears get 6.12 and odd ones -4.68.
            gear.f_104203_ = pulse * (i % 2 == 0 ? 0.68F : -0.52F);
        }

        // locomotion and rightStepAngle are 0 when walking is false. That zeroes every drive
        // compression and gives the belt links a leg angle of 0.
        float locomotion = walking
                ? Mth.m_14036_(limbSwingAmount * 1.80F, 0.0F, 1.0F) : 0.0F;
        float rightStepAngle = walking
                ? Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount : 0.0F;
        float step = -rightStepAngle;
        // The two legs use phases that differ by 3.1415927, so the compression pattern alternates
        // between them.
        animateLegDrive(f_102813_, limbSwing * 0.6662F, locomotion);
        animateLegDrive(f_102814_, limbSwing * 0.6662F + 3.1415927F, locomotion);
        // Vanilla swings each arm opposite its adjacent leg; the compression follows suit.
        animateArmDrive(f_102811_, limbSwing * 0.6662F + 3.1415927F, locomotion);
        animateArmDrive(f_102812_, limbSwing * 0.6662F, locomotion);
        // The right link receives rightStepAngle and the left receives its negation, so the links
        // take equal and opposite angles.
        animateBeltLink(f_102810_, "right_belt_link", rightStepAngle);
        animateBeltLink(f_102810_, "left_belt_link", step);

        // m_233569_ is called first, so the two adjustments to f_104201_ start from the same point
        // each frame instead of adding up across calls. With ventOpen 1 and a zero m_14031_ term,
        // the mover's f_104201_ ends 0.38 lower.
        for (int i = 0; i < backPistonMovers.length; i++) {
            ModelPart mover = backPistonMovers[i];
            mover.m_233569_();
            mover.f_104201_ += Mth.m_14031_(pulse * 1.18F + 0.65F) * 0.28F * machinery;
            mover.f_104201_ -= ventOpen * 0.38F;
        }
        // Both caps must be present; with only one, neither moves.
        if (leftPipeCap != null && rightPipeCap != null) {
            leftPipeCap.m_233569_();
            rightPipeCap.m_233569_();
            // rattle is added to the left cap and subtracted from the right, so the caps move in
            // opposite directions. Both are then lowered by the same amount: 0.30 during surge,
            // otherwise ventOpen·0.80 (0.4 when ventOpen is 0.5).
            float rattle = Mth.m_14031_(pulse * 2.20F) * 0.06F * machinery;
            leftPipeCap.f_104201_ += rattle - (surge > 0.0F ? 0.30F : ventOpen * 0.80F);
            rightPipeCap.f_104201_ -= rattle + (surge > 0.0F ? 0.30F : ventOpen * 0.80F);
        }
    }

    /**
     * The two drive compressions always sum to locomotion. A leg without these drives, such as one
     * from the outer layer, is skipped by the null check in setDriveCompression.
     */
    private static void animateLegDrive(ModelPart leg, float limbPhase, float locomotion) {
        // A smoothstepped cosine splits the stroke between the front and rear drives.
        float load = smoothStepLoad(limbPhase);
        setDriveCompression(leg, "front_leg_drive", load * locomotion);
        setDriveCompression(leg, "rear_leg_drive", (1.0F - load) * locomotion);
    }

    /**
     * Same split as animateLegDrive. The arm drives exist only on outer-layer arms, so for an
     * inner-layer root both calls find nothing.
     */
    private static void animateArmDrive(ModelPart arm, float limbPhase, float locomotion) {
        float load = smoothStepLoad(limbPhase);
        setDriveCompression(arm, "front_arm_drive", load * locomotion);
        setDriveCompression(arm, "rear_arm_drive", (1.0F - load) * locomotion);
    }

    /**
     * Maps r = m_14089_(limbPhase) to 0.5 + 0.5r. r = 1 gives 1, r = 0 gives 0.5 and r = -1 gives
     * 0. Smoothstepping then gives 0.5·0.5·2 = 0.5 at the midpoint and 0.25·0.25·2.5 = 0.15625 at
     * 0.25.
     */
    private static float smoothStepLoad(float limbPhase) {
        float load = 0.5F + 0.5F * Mth.m_14089_(limbPhase);
        return load * load * (3.0F - 2.0F * load);
    }

    /**
     * The drive is looked up safely, but its "mover" is fetched with m_171324_ directly, which
     * relies on addRecessedPiston always adding one. The value is assigned, not added, so
     * compression 1 gives -0.98 and 0 gives 0.
     */
    private static void setDriveCompression(ModelPart limb, String driveName, float compression) {
        ModelPart drive = childOrNull(limb, driveName);
        if (drive != null) {
            ModelPart mover = drive.m_171324_("mover");
            mover.m_233569_();
            mover.f_104201_ = -0.98F * compression;
        }
    }

    /**
     * Places the link between its own pose and a point computed from legAngle, then writes that
     * offset's angle (via m_14136_) to f_104203_ and its length (via m_14116_) to f_233554_.
     */
    private static void animateBeltLink(ModelPart body, String name, float legAngle) {
        ModelPart link = childOrNull(body, name);
        if (link == null) {
            return;
        }

        link.m_233569_();
        // Write c for m_14089_(legAngle) and s for m_14031_(legAngle). With c = 1 and s = 0, y =
        // 12.24 and z = 2.18, so dy = 1.62 and dz = 0. The 10.62 and 2.18 subtracted below are the
        // link's pose values from addBeltPressureManifold.
        float y = 12.24F + 0.24F * (Mth.m_14089_(legAngle) - 1.0F) - 2.18F * Mth.m_14031_(legAngle);
        float z = 0.24F * Mth.m_14031_(legAngle) + 2.18F * Mth.m_14089_(legAngle);
        float dy = y - 10.62F;
        float dz = z - 2.18F;
        link.f_104203_ = (float) Mth.m_14136_(dz, dy);
        link.f_233554_ = Mth.m_14116_(dy * dy + dz * dz);
    }

    /**
     * Sets the flag only for the calling thread, and nothing in this class resets it.
     */
    public static void setEmissivePass(boolean emissivePass) {
        EMISSIVE_PASS.set(emissivePass);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                      float red, float green, float blue, float alpha) {
        // The four channels go through RenderCompat.pack and are read back with RenderCompat.red,
        // green, blue and alpha before being passed to super. Only the light argument depends on
        // EMISSIVE_PASS, and it applies to the whole model, not just the GLOW entries.
        int color = RenderCompat.pack(red, green, blue, alpha);
        super.m_7695_(poseStack, buffer, EMISSIVE_PASS.get()
                        ? 15728880 : packedLight,
                packedOverlay, RenderCompat.red(color), RenderCompat.green(color),
                RenderCompat.blue(color), RenderCompat.alpha(color));
    }

    /**
     * Silently skips names that do not resolve. This is why the gear arrays can come out shorter
     * than the number of addChild calls.
     */
    private static void addChild(List<ModelPart> output, ModelPart parent, String name) {
        ModelPart child = childOrNull(parent, name);
        if (child != null) {
            output.add(child);
        }
    }

    /**
     * Both levels must resolve; if either is missing, nothing is added.
     */
    private static void addNestedChild(List<ModelPart> output, ModelPart parent,
                                       String parentName, String childName) {
        ModelPart nested = childOrNull(parent, parentName);
        if (nested != null) {
            addChild(output, nested, childName);
        }
    }

    /**
     * Calls m_171324_ only after m_233562_ has returned true for the same name, and otherwise
     * returns null. Every lookup in this class goes through here except the "mover" fetch in
     * setDriveCompression.
     */
    @Nullable
    private static ModelPart childOrNull(ModelPart parent, String name) {
        return parent.m_233562_(name) ? parent.m_171324_(name) : null;
    }

}
