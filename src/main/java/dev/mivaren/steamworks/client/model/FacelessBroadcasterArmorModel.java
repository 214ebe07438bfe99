/*
 * Builds and animates a humanoid armor model with two layer meshes. The outer mesh carries a
 * monitor face, sliding side monitors, speakers, relay cables, neon strips and a five-section
 * cloak; the inner mesh holds a body band and leg plating. The static create methods assemble each
 * mesh from helpers that nest named child parts. The constructor then looks the animated children
 * up by name in whatever root it receives, storing null wherever a name is absent. Each frame
 * animateBroadcaster runs animateDevices, which flips paired red and white or red and cyan parts
 * and moves monitors, fan and speakers, and then animateCloak, a spring simulation kept per
 * wearer; m_7695_ swaps the light value while the thread-local emissive flag is on.
 */
package dev.mivaren.steamworks.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.client.RenderCompat;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One class serves both layers: lookups for names a layer doesn't define come back null, and every
 * animation step checks for null before touching a part.
 */
public final class FacelessBroadcasterArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    /**
     * Both layer ids share one resource location and differ only in the layer name string.
     */
    public static final ModelLayerLocation OUTER_LAYER =
            new ModelLayerLocation(new ResourceLocation("mivaren", "faceless_broadcaster_armor"), "outer_v19");
    public static final ModelLayerLocation INNER_LAYER =
            new ModelLayerLocation(new ResourceLocation("mivaren", "faceless_broadcaster_armor"), "inner_v18");

    /**
     * Offset values handed to m_171514_ ahead of each run of cubes; every run in this file pairs
     * one of the first-column values with VOID (0) or with LIGHT_V or RED_SCREEN_V (both 48).
     */
    private static final int VOID = 0;
    private static final int PLATE = 40;
    private static final int STEEL = 80;
    private static final int CLOTH = 120;
    private static final int SIGNAL = 160;
    private static final int SCREEN = 200;
    private static final int RED_SCREEN_V = 48;
    /**
     * CABLE has the same value as PLATE, but CABLE is always paired with LIGHT_V and PLATE with
     * VOID, so their offset pairs never coincide.
     */
    private static final int CABLE = 40;
    private static final int LIGHT_V = 48;
    /**
     * Cloak section count read by buildCloak, by the constructor's chain walk and by the
     * CloakPhysics arrays, which hold one extra slot for the cloak root, so changing it keeps all
     * three in step.
     */
    private static final int CLOAK_SECTIONS = 5;

    /**
     * Per-thread flag read by m_7695_; it starts false on every thread and keeps whatever
     * setEmissivePass last stored on that thread.
     */
    private static final ThreadLocal<Boolean> EMISSIVE_PASS = ThreadLocal.withInitial(() -> false);

    /**
     * Cloak root found under the inherited part f_102810_; when it is null every section entry is
     * also null and animateBroadcaster skips animateCloak.
     */
    @Nullable private final ModelPart cloak;
    /**
     * Entry i holds section_i, and each section is nested inside the one before it, so the
     * constructor walks the chain instead of looking the sections up side by side.
     */
    private final ModelPart[] cloakSections;
    /**
     * Spring state kept per wearer and created lazily in animateCloak; because the keys are weak,
     * an entity's entry can be dropped once nothing else references that entity.
     */
    private final Map<LivingEntity, CloakPhysics> cloakPhysics =
            new WeakHashMap<>();
    /**
     * Thin strip under crt_face; the constructor clears its flag, and animateDevices sets it only
     * during combat while broadcasting is off and the monitors are not extended.
     */
    @Nullable private final ModelPart screenGlitch;
    @Nullable private final ModelPart rearFan;
    /**
     * Index 0 holds the side -1 monitor and index 1 the side 1 monitor; animateDevices derives
     * each one's sign from that order.
     */
    @Nullable private final ModelPart[] headMonitors;
    @Nullable private final ModelPart[] armSideMonitors;
    @Nullable private final ModelPart beltMonitor;
    /**
     * Parallel with redScreens: index 0 is the face, 1 and 2 the head monitors, 3 and 4 the arm
     * monitors and 5 the belt monitor. animateDevices indexes both arrays with redScreens.length,
     * so the two must stay the same length.
     */
    private final ModelPart[] whiteScreens;
    private final ModelPart[] redScreens;
    /**
     * cyanNeon[i] and redNeon[i] come from the same host part and are always toggled as a pair.
     */
    private final ModelPart[] cyanNeon;
    private final ModelPart[] redNeon;
    /**
     * Diaphragm children of the speakers under speaker_chest, kept in the order m_171331_ yields
     * them; that order sets each diaphragm's phase offset in animateDevices.
     */
    private final ModelPart[] speakerDiaphragms;

    /**
     * Resolves every animated part once, so the per-frame code needs no name lookups; each lookup
     * goes through childOrNull, so a missing branch only leaves nulls behind.
     */
    public FacelessBroadcasterArmorModel(ModelPart root) {
        super(root);
        cloak = childOrNull(f_102810_, "cloak");
        cloakSections = new ModelPart[CLOAK_SECTIONS];
        // Walks down the nested chain: once one section is missing, every later lookup gets a null
        // parent and so stores null too.
        ModelPart sectionParent = cloak;
        for (int section = 0; section < CLOAK_SECTIONS; ++section) {
            sectionParent = childOrNull(sectionParent, "section_" + section);
            cloakSections[section] = sectionParent;
        }
        // crt_face may be absent; the glitch lookup is then skipped, and the face screen lookups
        // below get a null parent.
        ModelPart face = childOrNull(f_102808_, "crt_face");
        screenGlitch = face == null ? null : childOrNull(face, "glitch");
        // Starts with f_104207_ cleared; animateDevices rewrites it on every call.
        if (screenGlitch != null) screenGlitch.f_104207_ = false;
        rearFan = childOrNull(f_102808_, "rear_fan");
        // addSlidingSideMonitor names each part "side_monitor_" plus the side, which is why the
        // negative one reads side_monitor_-1.
        headMonitors = new ModelPart[] {
                childOrNull(f_102808_, "side_monitor_-1"),
                childOrNull(f_102808_, "side_monitor_1")
        };
        // Each arm monitor sits under that arm's shell child, as buildArm builds it, so the shell
        // inside the inherited parts f_102811_ and f_102812_ is looked up first.
        armSideMonitors = new ModelPart[] {
                childOrNull(childOrNull(f_102811_, "shell"), "arm_side_monitor"),
                childOrNull(childOrNull(f_102812_, "shell"), "arm_side_monitor")
        };
        beltMonitor = childOrNull(f_102810_, "belt_monitor");
        whiteScreens = new ModelPart[] {
                childOrNull(face, "white_screen"),
                childOrNull(headMonitors[0], "white_screen"),
                childOrNull(headMonitors[1], "white_screen"),
                childOrNull(armSideMonitors[0], "white_screen"),
                childOrNull(armSideMonitors[1], "white_screen"),
                childOrNull(beltMonitor, "white_screen")
        };
        redScreens = new ModelPart[] {
                childOrNull(face, "red_screen"),
                childOrNull(headMonitors[0], "red_screen"),
                childOrNull(headMonitors[1], "red_screen"),
                childOrNull(armSideMonitors[0], "red_screen"),
                childOrNull(armSideMonitors[1], "red_screen"),
                childOrNull(beltMonitor, "red_screen")
        };
        // Red screens start with the flag cleared; the white screens are left as they are until
        // animateDevices first runs.
        for (ModelPart redScreen : redScreens) if (redScreen != null) redScreen.f_104207_ = false;
        // Picks every part that owns both a cyan_neon and a red_neon child from the stream that
        // root.m_171331_ returns. That covers each addSwitchingNeon call site plus the roof and
        // rear vents, which add the pair by hand; an inner-layer root still yields the two knees.
        List<ModelPart> neonHosts = root.m_171331_()
                .filter(part -> part.m_233562_("cyan_neon")
                        && part.m_233562_("red_neon"))
                .toList();
        // Both arrays take their size from the same filtered list, so index i refers to one host
        // in each.
        cyanNeon = new ModelPart[neonHosts.size()];
        redNeon = new ModelPart[neonHosts.size()];
        for (int index = 0; index < neonHosts.size(); ++index) {
            cyanNeon[index] = childOrNull(neonHosts.get(index), "cyan_neon");
            redNeon[index] = childOrNull(neonHosts.get(index), "red_neon");
            // Red neon starts cleared, matching the red screens above.
            if (redNeon[index] != null) redNeon[index].f_104207_ = false;
        }
        ModelPart speakerChest = childOrNull(f_102810_, "speaker_chest");
        // Without a speaker_chest child the array is empty, and the diaphragm loop in
        // animateDevices does nothing.
        speakerDiaphragms = speakerChest == null ? new ModelPart[0]
                : speakerChest.m_171331_()
                        .filter(part -> part.m_233562_("diaphragm"))
                        .map(part -> part.m_171324_("diaphragm"))
                        .toArray(ModelPart[]::new);
    }

    /**
     * Outer layer: full head, body and arms, plus the boot branch of buildLeg; side -1 goes to the
     * right limbs and 1 to the left, and every helper multiplies its x offsets by that sign to
     * mirror them.
     */
    public static LayerDefinition createOuterLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        buildHead(root);
        buildBody(root);
        buildArm(root, "right_arm", -1);
        buildArm(root, "left_arm", 1);
        buildLeg(root, "right_leg", -1, false);
        buildLeg(root, "left_leg", 1, false);
        // Both create methods pass the same 256 by 256 pair to m_171565_, so the offset constants
        // above mean the same thing in either layer.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * Inner layer keeps the humanoid part names but leaves most parts bare: head, hat and the arms
     * have no cubes, the body gets one band and the legs take the inner branch of buildLeg.
     */
    public static LayerDefinition createInnerLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Bare parts are still added so that both layers expose the same set of top-level names.
        root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-4.28F, 9.0F, -2.38F, 8.56F, 3.15F, 4.76F),
                PartPose.f_171404_);
        // Arms sit at 5.4 from center here, while buildArm puts its wrapper at 5.0 and shifts the
        // shell a further 1 to the side.
        root.m_171599_("right_arm", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-5.4F, 2.0F, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(5.4F, 2.0F, 0.0F));
        buildLeg(root, "right_leg", -1, true);
        buildLeg(root, "left_leg", 1, true);
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * The face, roof, sliding monitors and rear all hang from head; hat is added last with no
     * cubes.
     */
    private static void buildHead(PartDefinition root) {
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-4.68F, -8.50F, -4.55F, 9.36F, 7.90F, 8.55F)
                .m_171514_(VOID, VOID)
                .m_171481_(-4.68F, -0.70F, -4.55F, 9.36F, 1.20F, 8.55F)
                .m_171514_(PLATE, VOID)
                .m_171481_(-4.82F, -8.63F, -4.54F, 9.64F, 0.55F, 8.58F)
                .m_171514_(PLATE, VOID)
                .m_171481_(-4.99F, -0.70F, -4.70F, 9.98F, 1.05F, 8.75F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-5.01F, -7.58F, -1.75F, 0.46F, 5.35F, 2.25F)
                .m_171514_(STEEL, VOID)
                .m_171481_(4.55F, -7.58F, -1.75F, 0.46F, 5.35F, 2.25F),
                PartPose.f_171404_);

        // The three stacked face boxes each get narrower and start further toward -z (-0.32,
        // -0.58, -0.77), forming a stepped bezel.
        PartDefinition face = head.m_171599_("crt_face", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-4.89F, -3.38F, -0.32F, 9.78F, 6.76F, 0.90F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-4.59F, -3.10F, -0.58F, 9.18F, 6.20F, 0.62F)
                .m_171514_(VOID, VOID)
                .m_171481_(-4.25F, -2.78F, -0.77F, 8.50F, 5.56F, 0.38F),
                PartPose.m_171419_(0.0F, -4.17F, -4.63F));
        // Screen origin z of -0.99 sits in front of the innermost face box at -0.77, and
        // addSwitchingScreen pushes the red copy's front a further 0.04 to -1.03.
        addSwitchingScreen(face, -3.97F, -2.48F, -0.99F, 7.94F, 4.96F, 0.30F);
        // Offset 1.10 toward -z from the face, which puts the strip in front of both screen
        // variants; animateDevices moves it through f_104201_.
        face.m_171599_("glitch", CubeListBuilder.m_171558_()
                .m_171514_(CABLE, LIGHT_V)
                .m_171481_(-3.88F, -0.10F, -0.07F, 7.76F, 0.20F, 0.14F),
                PartPose.m_171419_(0.0F, 0.0F, -1.10F));
        face.m_171599_("brow", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-5.0F, -0.30F, -0.51F, 10.0F, 0.60F, 1.02F)
                .m_171514_(PLATE, VOID)
                .m_171481_(-4.5F, -0.47F, -0.25F, 4.2F, 0.24F, 0.50F),
                PartPose.m_171419_(0.0F, -3.32F, -0.35F));
        face.m_171599_("chin", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-4.93F, -0.36F, -0.50F, 9.86F, 0.72F, 1.00F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-0.88F, 0.26F, -0.40F, 1.76F, 0.30F, 0.56F),
                PartPose.m_171419_(0.0F, 3.18F, -0.35F));
        // side is -1 or 1 and multiplies every x value, so one loop body builds mirrored left and
        // right cheeks and struts; the strut's second and third rotation values flip sign with it.
        for (int side : new int[] { -1, 1 }) {
            face.m_171599_("cheek_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(VOID, VOID)
                    .m_171481_(-0.36F, -2.94F, -0.51F, 0.72F, 5.88F, 1.28F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.49F, -1.40F, -0.57F, 0.98F, 2.80F, 0.40F),
                    PartPose.m_171419_(side * 4.89F, 0.0F, 0.0F));
            head.m_171599_("screen_strut_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.34F, -2.50F, -0.38F, 0.68F, 5.00F, 0.76F)
                    .m_171514_(PLATE, VOID)
                    .m_171481_(-0.48F, -0.46F, -0.50F, 0.96F, 0.92F, 1.00F),
                    PartPose.m_171423_(side * 5.36F, -4.15F, -2.35F, -0.06F, side * 0.12F, side * 0.04F));
        }

        buildRoofHelmet(head);
        // Each sliding monitor is added with its side sign, which gives the side_monitor_-1 and
        // side_monitor_1 names the constructor expects.
        for (int side : new int[] { -1, 1 }) addSlidingSideMonitor(head, side);
        buildRearHelmet(head);
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
    }

    /**
     * Roof housing is raised 0.54 along y, and all roof children are placed relative to it.
     */
    private static void buildRoofHelmet(PartDefinition head) {
        PartDefinition roof = head.m_171599_("roof_housing", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-4.76F, -9.27F, -4.45F, 9.52F, 0.49F, 8.28F)
                .m_171514_(PLATE, VOID)
                .m_171481_(-4.96F, -9.49F, -5.12F, 9.92F, 0.46F, 1.18F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-4.50F, -9.58F, -5.29F, 9.00F, 0.19F, 0.39F)
                .m_171514_(VOID, VOID)
                .m_171481_(-3.87F, -9.39F, -3.51F, 7.74F, 0.15F, 6.36F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-4.76F, -9.52F, 2.84F, 9.52F, 0.30F, 1.07F),
                PartPose.m_171419_(0.0F, 0.54F, 0.0F));
        for (int side : new int[] { -1, 1 }) {
            float x = side * 4.12F;
            roof.m_171599_("side_armor_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID)
                    .m_171481_(-0.69F, -9.63F, -3.85F, 1.38F, 0.34F, 6.62F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.49F, -9.79F, -4.47F, 0.98F, 0.28F, 1.74F)
                    .m_171514_(VOID, VOID)
                    .m_171481_(-0.39F, -9.72F, 2.24F, 0.78F, 0.28F, 1.37F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.17F, -9.92F, -3.99F, 0.34F, 0.18F, 0.34F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.17F, -9.78F, 1.66F, 0.34F, 0.18F, 0.34F),
                    PartPose.m_171419_(x, 0.0F, 0.0F));
            // Antennas sit at side times 3.58, the same x that the antenna neon strips use further
            // down.
            roof.m_171599_("antenna_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(VOID, VOID)
                    .m_171481_(-0.62F, -9.72F, 2.36F, 1.24F, 0.51F, 0.94F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.47F, -11.48F, 2.46F, 0.94F, 2.03F, 0.69F)
                    .m_171514_(VOID, VOID)
                    .m_171481_(-0.30F, -11.31F, 2.39F, 0.60F, 1.70F, 0.18F)
                    .m_171514_(PLATE, VOID)
                    .m_171481_(-0.52F, -11.58F, 2.41F, 1.04F, 0.21F, 0.80F)
                    .m_171514_(VOID, VOID)
                    .m_171481_(-0.70F, -9.71F, 2.60F, 0.24F, 0.60F, 0.50F)
                    .m_171514_(VOID, VOID)
                    .m_171481_(0.46F, -9.71F, 2.60F, 0.24F, 0.60F, 0.50F),
                    PartPose.m_171419_(side * 3.58F, 0.0F, 0.0F));
        }
        roof.m_171599_("transceiver", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-1.96F, -9.89F, -1.50F, 3.92F, 0.55F, 2.83F)
                .m_171514_(PLATE, VOID)
                .m_171481_(-1.68F, -10.10F, -1.34F, 3.36F, 0.30F, 2.49F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-1.81F, -9.92F, -1.68F, 3.62F, 0.13F, 0.25F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-1.81F, -9.69F, -1.68F, 3.62F, 0.13F, 0.25F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-1.81F, -9.46F, -1.68F, 3.62F, 0.12F, 0.25F)
                .m_171514_(VOID, VOID)
                .m_171481_(-2.20F, -9.76F, -1.25F, 0.30F, 0.41F, 2.12F)
                .m_171514_(VOID, VOID)
                .m_171481_(1.90F, -9.76F, -1.25F, 0.30F, 0.41F, 2.12F),
                PartPose.f_171404_);
        // The cyan and red builders start with identical boxes, so the two neon variants overlap
        // exactly and differ only in their offset pairs.
        CubeListBuilder cyan = CubeListBuilder.m_171558_()
                .m_171514_(CABLE, LIGHT_V).m_171481_(-3.29F, -9.54F, -3.03F, 6.58F, 0.14F, 0.17F)
                .m_171514_(CABLE, LIGHT_V).m_171481_(-3.29F, -9.54F, 2.25F, 6.58F, 0.14F, 0.17F)
                .m_171514_(CABLE, LIGHT_V).m_171481_(-3.29F, -9.54F, -3.03F, 0.17F, 0.14F, 5.45F)
                .m_171514_(CABLE, LIGHT_V).m_171481_(3.12F, -9.54F, -3.03F, 0.17F, 0.14F, 5.45F)
                .m_171514_(CABLE, LIGHT_V).m_171481_(-1.42F, -9.76F, -1.72F, 2.84F, 0.07F, 0.09F)
                .m_171514_(CABLE, LIGHT_V).m_171481_(-1.42F, -9.53F, -1.72F, 2.84F, 0.07F, 0.09F);
        CubeListBuilder red = CubeListBuilder.m_171558_()
                .m_171514_(SCREEN, RED_SCREEN_V).m_171481_(-3.29F, -9.54F, -3.03F, 6.58F, 0.14F, 0.17F)
                .m_171514_(SCREEN, RED_SCREEN_V).m_171481_(-3.29F, -9.54F, 2.25F, 6.58F, 0.14F, 0.17F)
                .m_171514_(SCREEN, RED_SCREEN_V).m_171481_(-3.29F, -9.54F, -3.03F, 0.17F, 0.14F, 5.45F)
                .m_171514_(SCREEN, RED_SCREEN_V).m_171481_(3.12F, -9.54F, -3.03F, 0.17F, 0.14F, 5.45F)
                .m_171514_(SCREEN, RED_SCREEN_V).m_171481_(-1.42F, -9.76F, -1.72F, 2.84F, 0.07F, 0.09F)
                .m_171514_(SCREEN, RED_SCREEN_V).m_171481_(-1.42F, -9.53F, -1.72F, 2.84F, 0.07F, 0.09F);
        // Appends one antenna strip per side to both builders at the antenna's x, shifted by 0.10
        // to center the 0.20-wide strip; for side 1 it spans 3.48 to 3.68. Both builders must be
        // complete before the parts below are added.
        for (int side : new int[] { -1, 1 }) {
            float x = side * 3.58F;
            cyan.m_171514_(CABLE, LIGHT_V).m_171481_(x - 0.10F, -11.29F, 2.32F, 0.20F, 1.59F, 0.12F);
            red.m_171514_(SCREEN, RED_SCREEN_V).m_171481_(x - 0.10F, -11.29F, 2.32F, 0.20F, 1.59F, 0.12F);
        }
        // Adding both names under roof makes roof one of the neon hosts the constructor finds.
        roof.m_171599_("cyan_neon", cyan, PartPose.f_171404_);
        roof.m_171599_("red_neon", red, PartPose.f_171404_);
    }

    private static void buildRearHelmet(PartDefinition head) {
        head.m_171599_("rear_chassis", CubeListBuilder.m_171558_()
                .m_171514_(PLATE, VOID)
                .m_171481_(-4.35F, -7.75F, 3.91F, 8.70F, 6.10F, 0.25F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-4.35F, -7.83F, 4.15F, 8.70F, 0.34F, 0.18F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-4.35F, -1.96F, 4.15F, 8.70F, 0.34F, 0.18F)
                .m_171514_(VOID, VOID)
                .m_171481_(-2.20F, -6.53F, 4.17F, 4.40F, 4.15F, 0.14F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-2.59F, -6.83F, 4.31F, 5.18F, 0.38F, 0.32F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-2.59F, -2.46F, 4.31F, 5.18F, 0.38F, 0.32F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-2.59F, -6.53F, 4.31F, 0.39F, 4.15F, 0.32F)
                .m_171514_(STEEL, VOID)
                .m_171481_(2.20F, -6.53F, 4.31F, 0.39F, 4.15F, 0.32F),
                PartPose.f_171404_);
        // Fan hub pivot sits at (0, -4.45, 4.36) on the rear chassis; animateDevices turns
        // rear_fan through f_104205_, carrying the blades with it.
        PartDefinition fan = head.m_171599_("rear_fan", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-0.55F, -0.55F, 0.11F, 1.10F, 1.10F, 0.22F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-0.33F, -0.33F, 0.32F, 0.66F, 0.66F, 0.14F),
                PartPose.m_171419_(0.0F, -4.45F, 4.36F));
        // Four blades get rotation values of 0, π/2, π and 3π/2 in the third argument, a quarter
        // turn apart.
        for (int blade = 0; blade < 4; ++blade) {
            fan.m_171599_("blade_" + blade, CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID)
                    .m_171481_(0.16F, -1.47F, 0.00F, 0.68F, 1.07F, 0.22F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(0.16F, -1.47F, 0.22F, 1.08F, 0.34F, 0.13F),
                    PartPose.m_171430_(0.0F, 0.0F, blade * (float) Math.PI * 0.5F));
        }
        for (int side : new int[] { -1, 1 }) {
            PartDefinition rearVent = head.m_171599_("rear_vent_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(VOID, VOID)
                    .m_171481_(-0.72F, -1.93F, 0.00F, 1.44F, 3.86F, 0.25F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.78F, -2.00F, 0.24F, 1.56F, 0.22F, 0.18F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.78F, 1.78F, 0.24F, 1.56F, 0.22F, 0.18F),
                    PartPose.m_171419_(side * 3.29F, -4.43F, 4.17F));
            // The vent's neon pair is added by hand rather than through addSwitchingNeon because
            // it uses two strips, at x -0.43 and 0.19.
            rearVent.m_171599_("cyan_neon", CubeListBuilder.m_171558_()
                    .m_171514_(CABLE, LIGHT_V).m_171481_(-0.43F, -1.66F, 0.25F, 0.24F, 3.30F, 0.14F)
                    .m_171514_(CABLE, LIGHT_V).m_171481_(0.19F, -1.66F, 0.25F, 0.24F, 3.30F, 0.14F),
                    PartPose.f_171404_);
            rearVent.m_171599_("red_neon", CubeListBuilder.m_171558_()
                    .m_171514_(SCREEN, RED_SCREEN_V).m_171481_(-0.43F, -1.66F, 0.25F, 0.24F, 3.30F, 0.14F)
                    .m_171514_(SCREEN, RED_SCREEN_V).m_171481_(0.19F, -1.66F, 0.25F, 0.24F, 3.30F, 0.14F),
                    PartPose.f_171404_);

            // Neck cable is tilted by -0.33 on the first rotation value and by side times 0.21 on
            // the third, mirroring it between the two sides.
            PartDefinition neckCable = head.m_171599_("rear_neck_cable_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(VOID, VOID)
                    .m_171481_(-0.36F, 0.0F, -0.34F, 0.72F, 2.62F, 0.68F),
                    PartPose.m_171423_(side * 3.35F, -1.55F, 4.25F, -0.33F, 0.0F, side * 0.21F));
            addSwitchingNeon(neckCable, CABLE, LIGHT_V, -0.12F, 0.16F, 0.33F, 0.24F, 2.30F, 0.10F);
            // Ribs sit at y 0.43, 0.99, 1.55 and 2.11, inside the cable's 2.62 length.
            for (int band = 0; band < 4; ++band) {
                neckCable.m_171599_("rib_" + band, CubeListBuilder.m_171558_()
                        .m_171514_(STEEL, VOID)
                        .m_171481_(-0.43F, -0.08F, -0.40F, 0.86F, 0.16F, 0.80F),
                        PartPose.m_171419_(0.0F, 0.43F + band * 0.56F, 0.0F));
            }
            // The float y becomes part of the child name, giving each bolt a distinct sibling name
            // such as rear_bolt_1_-6.65.
            for (float y : new float[] { -6.65F, -2.22F }) {
                head.m_171599_("rear_bolt_" + side + "_" + y, CubeListBuilder.m_171558_()
                        .m_171514_(STEEL, VOID)
                        .m_171481_(-0.15F, -0.15F, 0.0F, 0.30F, 0.30F, 0.18F),
                        PartPose.m_171419_(side * 2.40F, y, 4.63F));
            }
        }
    }

    /**
     * Body shell plus chest and waist plates; the helpers called at the end add the named children
     * that the constructor looks up.
     */
    private static void buildBody(PartDefinition root) {
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-4.30F, -0.25F, -2.48F, 8.60F, 12.40F, 4.96F)
                .m_171514_(PLATE, VOID)
                .m_171481_(-4.93F, 0.30F, -2.98F, 9.86F, 5.92F, 5.96F)
                .m_171514_(PLATE, VOID)
                .m_171481_(-4.48F, 10.06F, -2.88F, 8.96F, 1.57F, 5.76F),
                PartPose.f_171404_);
        body.m_171599_("neck_yoke", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-3.95F, -0.15F, -2.90F, 7.90F, 1.47F, 5.80F)
                .m_171514_(PLATE, VOID)
                .m_171481_(-1.10F, 0.0F, -3.18F, 2.20F, 1.25F, 0.45F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-0.68F, 0.22F, -3.30F, 1.36F, 0.23F, 0.26F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-0.68F, 0.84F, -3.30F, 1.36F, 0.23F, 0.26F),
                PartPose.f_171404_);
        for (int side : new int[] { -1, 1 }) {
            body.m_171599_("collar_clasp_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID)
                    .m_171481_(-0.52F, -0.70F, -0.34F, 1.04F, 1.40F, 0.68F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.34F, -0.51F, -0.47F, 0.68F, 0.42F, 0.25F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.16F, 0.22F, -0.49F, 0.32F, 0.32F, 0.26F),
                    PartPose.m_171423_(side * 3.65F, 0.72F, -3.00F, 0.0F, 0.0F, side * 0.12F));
            body.m_171599_("rib_guard_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID)
                    .m_171481_(-0.42F, -1.53F, -0.35F, 0.84F, 3.06F, 0.70F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.18F, 0.84F, -0.44F, 0.36F, 0.44F, 0.25F),
                    PartPose.m_171423_(side * 4.15F, 7.70F, -2.80F, 0.0F, 0.0F, side * 0.16F));
            body.m_171599_("belt_latch_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(VOID, VOID)
                    .m_171481_(-0.65F, -0.65F, -0.30F, 1.30F, 1.30F, 0.60F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.22F, -0.48F, -0.44F, 0.44F, 0.96F, 0.28F),
                    PartPose.m_171419_(side * 3.38F, 10.80F, -3.01F));
            // On each side the three feed segments share endpoints (a ends where b starts, and b
            // where c starts), so together they trace one bent run down the abdomen.
            addRelayCable(body, "abdomen_feed_" + side + "_a",
                    side * 3.60F, 6.22F, -3.18F, side * 3.18F, 7.48F, -3.25F);
            addRelayCable(body, "abdomen_feed_" + side + "_b",
                    side * 3.18F, 7.48F, -3.25F, side * 1.34F, 8.08F, -3.13F);
            addRelayCable(body, "abdomen_feed_" + side + "_c",
                    side * 1.34F, 8.08F, -3.13F, side * 1.04F, 9.36F, -3.03F);
        }
        // Segments step 1.13 down the front, at y 6.82, 7.95 and 9.08.
        for (int i = 0; i < 3; ++i) {
            body.m_171599_("abdomen_segment_" + i, CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID)
                    .m_171481_(-0.86F, -0.42F, -0.28F, 1.72F, 0.84F, 0.56F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.64F, -0.37F, -0.38F, 1.28F, 0.24F, 0.20F),
                    PartPose.m_171419_(0.0F, 6.82F + i * 1.13F, -2.87F));
        }
        // These four helpers add speaker_chest, belt_monitor and cloak, the children the
        // constructor reads through f_102810_, plus the rear spine.
        buildSpeakerChest(body);
        addBeltMonitor(body);
        buildCloak(body);
        buildBack(body);
    }

    private static void addBeltMonitor(PartDefinition body) {
        // Placed low on the front at (0, 10.53, -3.05); animateDevices tilts the whole part
        // through f_104203_ as extension grows.
        PartDefinition monitor = body.m_171599_("belt_monitor", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-1.38F, -1.13F, -0.32F, 2.76F, 2.26F, 0.64F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-1.24F, -0.99F, -0.43F, 2.48F, 1.98F, 0.20F)
                .m_171514_(VOID, VOID)
                .m_171481_(-1.08F, -0.83F, -0.54F, 2.16F, 1.66F, 0.18F),
                PartPose.m_171419_(0.0F, 10.53F, -3.05F));
        addSwitchingScreen(monitor, -0.92F, -0.67F, -0.65F, 1.84F, 1.33F, 0.16F);
        // Status light uses the SIGNAL/VOID pair for its cyan variant rather than CABLE/LIGHT_V.
        addSwitchingNeon(monitor, SIGNAL, VOID, 0.87F, 0.93F, -0.56F, 0.18F, 0.10F, 0.12F);
        for (int side : new int[] { -1, 1 }) {
            monitor.m_171599_("mount_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID)
                    .m_171481_(-0.21F, -0.34F, 0.25F, 0.42F, 0.68F, 0.55F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.27F, -0.12F, -0.41F, 0.54F, 0.24F, 0.18F),
                    PartPose.m_171419_(side * 1.39F, 0.0F, 0.0F));
        }
    }

    /**
     * Built at x equal to side times 4.30, the same base that animateDevices starts from, so an
     * extension of 0 leaves the monitor where it was built.
     */
    private static void addSlidingSideMonitor(PartDefinition parent, int side) {
        String name = "side_monitor_" + side;
        float width = 7.40F;
        float height = 6.00F;
        float x = side * 4.30F;
        float y = -4.10F;
        float z = -3.65F;
        PartDefinition monitor = parent.m_171599_(name, CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-width * 0.5F, -height * 0.5F, -0.57F, width, height, 1.14F)
                .m_171514_(PLATE, VOID)
                .m_171481_(-width * 0.5F - 0.13F, -height * 0.5F - 0.13F, -0.80F, width + 0.26F, height + 0.26F, 0.35F)
                .m_171514_(VOID, VOID)
                .m_171481_(-width * 0.5F + 0.23F, -height * 0.5F + 0.22F, -0.91F, width - 0.46F, height - 0.73F, 0.23F),
                PartPose.m_171423_(x, y, z, 0.0F, side * 0.2617994F, 0.0F));
        // Screen is inset 0.39 from each side edge; with width 7.40 it runs from -3.31 and spans
        // 6.62.
        addSwitchingScreen(monitor, -width * 0.5F + 0.39F, -height * 0.5F + 0.37F, -1.03F,
                width - 0.78F, height - 1.03F, 0.18F);

        // The rail runs toward the side the monitor slides to: for side 1 it starts at -5.20 and
        // ends at 0.60, and for side -1 it spans -0.60 to 5.20.
        float railStart = side > 0 ? -3.40F - 1.80F : -0.60F;
        PartDefinition slideRail = monitor.m_171599_("slide_rail", CubeListBuilder.m_171558_()
                .m_171514_(STEEL, VOID)
                .m_171481_(railStart, -0.27F, 0.34F, 5.80F, 0.54F, 0.52F),
                PartPose.f_171404_);
        addSwitchingNeon(slideRail, CABLE, LIGHT_V, railStart + 0.20F, -0.09F, 0.25F,
                5.40F, 0.18F, 0.18F);

        monitor.m_171599_("upper_bezel", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-width * 0.5F - 0.18F, -height * 0.5F - 0.17F, -0.99F,
                        width + 0.36F, 0.30F, 0.39F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-width * 0.5F + 0.20F, -height * 0.5F - 0.23F, -0.91F,
                        width - 0.40F, 0.09F, 0.20F),
                PartPose.f_171404_);
        PartDefinition lowerControls = monitor.m_171599_("lower_controls", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-width * 0.5F - 0.17F, height * 0.5F - 0.43F, -1.02F,
                        width + 0.34F, 0.61F, 0.42F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-3.39F, 2.77F, -1.10F, 0.54F, 0.11F, 0.15F),
                PartPose.f_171404_);
        // Status light on the lower controls; it adds another neon pair, so the lower controls
        // become a neon host of their own.
        addSwitchingNeon(lowerControls, SIGNAL, VOID, 3.20F, 2.79F, -1.10F, 0.22F, 0.17F, 0.16F);
        // Brackets sit at edge times 3.72, just outside the half-width of 3.70.
        for (int edge : new int[] { -1, 1 }) {
            monitor.m_171599_("side_bracket_" + edge, CubeListBuilder.m_171558_()
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.18F, -height * 0.5F + 0.21F, -0.88F, 0.36F, height - 0.42F, 0.59F)
                    .m_171514_(VOID, VOID)
                    .m_171481_(-0.24F, -0.23F, -0.98F, 0.48F, 0.46F, 0.37F),
                    PartPose.m_171419_(edge * (width * 0.5F + 0.02F), 0.0F, 0.0F));
        }
    }

    /**
     * Adds a white and a red copy of one box as siblings. The red one starts 0.04 further toward
     * -z but keeps the same back face: for the face screen the white box spans z -0.99 to -0.69
     * and the red box -1.03 to -0.69.
     */
    private static void addSwitchingScreen(PartDefinition parent,
            float x, float y, float z, float width, float height, float depth) {
        parent.m_171599_("white_screen", CubeListBuilder.m_171558_()
                .m_171514_(SCREEN, VOID).m_171481_(x, y, z, width, height, depth),
                PartPose.f_171404_);
        parent.m_171599_("red_screen", CubeListBuilder.m_171558_()
                .m_171514_(SCREEN, RED_SCREEN_V)
                .m_171481_(x, y, z - 0.04F, width, height, depth + 0.04F),
                PartPose.f_171404_);
    }

    /**
     * Both variants share the same geometry; the caller picks the cyan offset pair, while the red
     * one always uses SCREEN and RED_SCREEN_V.
     */
    private static void addSwitchingNeon(PartDefinition parent,
            int cyanU, int cyanV, float x, float y, float z,
            float width, float height, float depth) {
        parent.m_171599_("cyan_neon", CubeListBuilder.m_171558_()
                .m_171514_(cyanU, cyanV).m_171481_(x, y, z, width, height, depth),
                PartPose.f_171404_);
        parent.m_171599_("red_neon", CubeListBuilder.m_171558_()
                .m_171514_(SCREEN, RED_SCREEN_V).m_171481_(x, y, z, width, height, depth),
                PartPose.f_171404_);
    }

    /**
     * Places a cable between endpoints a and b: the body is centered at their midpoint and is
     * length plus 0.20 long, overshooting each end by 0.10. For abdomen_feed_1_a, a is (3.60,
     * 6.22, -3.18) and b is (3.18, 7.48, -3.25), giving dx -0.42, dy 1.26, dz -0.07 and a midpoint
     * of (3.39, 6.85, -3.215).
     */
    private static void addRelayCable(PartDefinition parent, String name,
            float ax, float ay, float az, float bx, float by, float bz) {
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        // planar is built from dx and dy only, and length from planar and dz, so length covers all
        // three offsets.
        float planar = Mth.m_14116_(dx * dx + dy * dy);
        float length = Mth.m_14116_(planar * planar + dz * dz);
        // The cable's long extent is its second (y) dimension. The first rotation value comes from
        // m_14136_ of dz and planar, the third from m_14136_ of dx and dy, negated.
        PartDefinition cable = parent.m_171599_(name, CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-0.22F, -length * 0.5F - 0.10F, -0.22F,
                        0.44F, length + 0.20F, 0.44F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-0.27F, -0.15F, -0.27F, 0.54F, 0.30F, 0.54F),
                PartPose.m_171423_((ax + bx) * 0.5F, (ay + by) * 0.5F, (az + bz) * 0.5F,
                        (float) Mth.m_14136_(dz, planar), 0.0F, -(float) Mth.m_14136_(dx, dy)));
        // Each coupling is an empty child holding one neon pair, so every relay cable adds two
        // neon hosts. The pieces span z -0.31 to -0.27 and 0.27 to 0.31, just outside the
        // 0.54-deep collar cube.
        for (int sign : new int[] { -1, 1 }) {
            PartDefinition insert = cable.m_171599_("coupling_" + sign, CubeListBuilder.m_171558_(),
                    PartPose.f_171404_);
            addSwitchingNeon(insert, CABLE, LIGHT_V,
                    -0.13F, -0.11F, sign < 0 ? -0.31F : 0.27F,
                    0.26F, 0.22F, 0.04F);
        }
    }

    private static void buildSpeakerChest(PartDefinition body) {
        // Faceplate spanning x -5.12 to 5.12 on the chest front, framed by steel strips above and
        // below and plate strips at the sides.
        PartDefinition panel = body.m_171599_("speaker_chest", CubeListBuilder.m_171558_()
                .m_171514_(PLATE, VOID).m_171481_(-5.12F, 1.48F, -3.51F, 10.24F, 4.72F, 0.58F)
                .m_171514_(VOID, VOID).m_171481_(-4.85F, 1.73F, -3.61F, 9.70F, 4.22F, 0.16F)
                .m_171514_(STEEL, VOID).m_171481_(-5.12F, 1.48F, -3.71F, 10.24F, 0.24F, 0.23F)
                .m_171514_(STEEL, VOID).m_171481_(-5.12F, 5.96F, -3.71F, 10.24F, 0.24F, 0.23F)
                .m_171514_(PLATE, VOID).m_171481_(-5.12F, 1.72F, -3.72F, 0.25F, 4.24F, 0.22F)
                .m_171514_(PLATE, VOID).m_171481_(4.87F, 1.72F, -3.72F, 0.25F, 4.24F, 0.22F),
                PartPose.f_171404_);
        for (int side : new int[] { -1, 1 }) {
            // The float y joins the name as with the rear bolts, keeping the four rivet names
            // distinct.
            for (float y : new float[] { 1.60F, 6.08F }) {
                panel.m_171599_("rivet_" + side + "_" + y, CubeListBuilder.m_171558_()
                        .m_171514_(STEEL, VOID).m_171481_(-0.12F, -0.12F, -0.05F, 0.24F, 0.24F, 0.10F),
                        PartPose.m_171419_(side * 4.85F, y, -3.78F));
            }
            // Two bass speakers (radius 1.68, style 0) at x -3.35 and 3.35, both at y 3.84.
            addSpeaker(panel, "bass_" + side, side * 3.35F, 3.84F, 1.68F, 0);
        }
        // Six small drivers (radius 0.62, style 2) in a 2 by 3 grid: x -1.12, 0 or 1.12 and y 2.86
        // or 4.82, set between the two bass speakers.
        for (int row = 0; row < 2; ++row) {
            for (int column = 0; column < 3; ++column) {
                addSpeaker(panel, "driver_" + row + "_" + column,
                        (column - 1) * 1.12F, 2.86F + row * 1.96F, 0.62F, 2);
            }
        }
    }

    /**
     * Builds one speaker from an empty anchor on the panel front: a diaphragm child carrying the
     * cone surround, a ring of rim pieces on the anchor, and a style-specific extra. radius scales
     * every size, and style selects the cone factor, offset pairs and extra.
     */
    private static void addSpeaker(PartDefinition panel, String name,
            float x, float y, float radius, int style) {
        PartDefinition speaker = panel.m_171599_(name, CubeListBuilder.m_171558_(),
                PartPose.m_171419_(x, y, -3.61F));
        // Bass speakers use 0.51 and the small drivers 0.37, so the central cone is 1.68 × 0.51 ×
        // 2 = 1.7136 wide for a bass and 0.62 × 0.37 × 2 = 0.4588 wide for a driver.
        float coneRadius = style == 0 ? 0.51F : style == 1 ? 0.43F : 0.37F;
        // The diaphragm is a separate child so animateDevices can move it through f_104202_
        // without moving the rim; the -0.65 here only holds until the first animateDevices call
        // rewrites that field.
        PartDefinition diaphragm = speaker.m_171599_("diaphragm", CubeListBuilder.m_171558_()
                .m_171514_(style == 2 ? STEEL : PLATE, VOID)
                .m_171481_(-radius * coneRadius, -radius * coneRadius, -0.08F,
                        radius * coneRadius * 2.0F, radius * coneRadius * 2.0F, 0.10F)
                .m_171514_(style == 1 ? STEEL : VOID, VOID)
                .m_171481_(-radius * 0.22F, -radius * 0.22F, -0.10F,
                        radius * 0.44F, radius * 0.44F, 0.06F)
                .m_171514_(VOID, VOID)
                .m_171481_(-radius * 0.09F, -radius * 0.09F, -0.11F,
                        radius * 0.18F, radius * 0.18F, 0.06F),
                PartPose.m_171419_(0.0F, 0.0F, -0.65F));
        // Larger speakers get finer rings: the bass radius of 1.68 gives 12 segments and the
        // driver radius of 0.62 gives 8.
        int segments = radius > 0.90F ? 12 : 8;
        for (int index = 0; index < segments; ++index) {
            float angle = index * (float) Math.PI * 2.0F / segments;
            float surroundRadius = radius * 0.57F;
            // Each surround piece is the chord-style length 2·r·m_14031_(π/segments) scaled by
            // 1.06; for a driver, r is 0.62 × 0.57 = 0.3534. The pieces are turned by angle plus
            // π/2 so their long side runs around the ring.
            float length = 2.0F * surroundRadius * Mth.m_14031_(
                    (float) Math.PI / segments) * 1.06F;
            diaphragm.m_171599_("cone_" + index, CubeListBuilder.m_171558_()
                    .m_171514_(VOID, VOID)
                    .m_171481_(-length * 0.5F, -radius * 0.20F, -0.08F,
                            length, radius * 0.40F, 0.16F),
                    PartPose.m_171423_(
                            Mth.m_14089_(angle) * surroundRadius,
                            Mth.m_14031_(angle) * surroundRadius,
                            0.0F, -0.30F, 0.0F, angle + (float) Math.PI * 0.5F));
        }
        // Rim ring at 0.78 of the radius, using the same chord-style length but scaled by 0.96,
        // with a back piece 0.88 deep and a front lip at z -1.00.
        float rimRadius = radius * 0.78F;
        float segmentLength = 2.0F * rimRadius * Mth.m_14031_(
                (float) Math.PI / segments) * 0.96F;
        float rimWidth = style == 0 ? 0.18F : style == 1 ? 0.12F : 0.15F;
        for (int index = 0; index < segments; ++index) {
            float angle = index * (float) Math.PI * 2.0F / segments;
            speaker.m_171599_("rim_" + index, CubeListBuilder.m_171558_()
                    .m_171514_(style == 2 ? VOID : PLATE, VOID)
                    .m_171481_(-segmentLength * 0.5F, -rimWidth * 0.5F,
                            -0.88F, segmentLength, rimWidth, 0.88F)
                    .m_171514_(style == 1 && index % 2 == 1 ? PLATE : STEEL, VOID)
                    .m_171481_(-segmentLength * 0.5F, -rimWidth * 0.5F,
                            -1.00F, segmentLength, rimWidth, 0.12F),
                    PartPose.m_171423_(
                            Mth.m_14089_(angle) * rimRadius,
                            Mth.m_14031_(angle) * rimRadius,
                            0.0F, 0.0F, 0.0F, angle + (float) Math.PI * 0.5F));
        }
        // Bass speakers add an inner ring of eight steel pieces on the diaphragm at 0.47 of the
        // radius, so the ring moves with the cone.
        if (style == 0) {
            float innerRadius = radius * 0.47F;
            float innerSegment = 2.0F * innerRadius * Mth.m_14031_(
                    (float) Math.PI / 8.0F) * 0.92F;
            for (int index = 0; index < 8; ++index) {
                float angle = index * (float) Math.PI * 2.0F / 8.0F;
                diaphragm.m_171599_("inner_ring_" + index, CubeListBuilder.m_171558_()
                        .m_171514_(STEEL, VOID)
                        .m_171481_(-innerSegment * 0.5F, -0.055F, -0.08F,
                                innerSegment, 0.11F, 0.06F),
                        PartPose.m_171423_(
                                Mth.m_14089_(angle) * innerRadius,
                                Mth.m_14031_(angle) * innerRadius,
                                0.0F, 0.0F, 0.0F, angle + (float) Math.PI * 0.5F));
            }
        } else if (style == 1) {
            speaker.m_171599_("guard", CubeListBuilder.m_171558_()
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-radius * 0.58F, -0.055F, -1.00F, radius * 1.16F, 0.11F, 0.12F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.055F, -radius * 0.58F, -1.00F, 0.11F, radius * 1.16F, 0.12F),
                    PartPose.f_171404_);
        } else {
            // Drivers get four studs at quarter turns, placed at 0.93 of the radius, just outside
            // the rim ring at 0.78.
            for (int index = 0; index < 4; ++index) {
                float angle = index * (float) Math.PI * 0.5F;
                speaker.m_171599_("stud_" + index, CubeListBuilder.m_171558_()
                        .m_171514_(STEEL, VOID)
                        .m_171481_(-0.075F, -0.075F, -1.00F, 0.15F, 0.15F, 0.12F),
                        PartPose.m_171419_(
                                Mth.m_14089_(angle) * radius * 0.93F,
                                Mth.m_14031_(angle) * radius * 0.93F,
                                0.0F));
            }
        }
    }

    /**
     * Cloak bar hangs behind the shoulders at (0, 2.75, 3.52) in body space, and the sections
     * chain down from it.
     */
    private static void buildCloak(PartDefinition body) {
        PartDefinition cloak = body.m_171599_("cloak", CubeListBuilder.m_171558_()
                .m_171514_(PLATE, VOID)
                .m_171481_(-5.30F, -0.35F, -0.42F, 10.60F, 0.70F, 0.84F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-5.10F, -0.40F, 0.33F, 10.20F, 0.18F, 0.18F),
                PartPose.m_171419_(0.0F, 2.75F, 3.52F));
        PartDefinition parent = cloak;
        for (int section = 0; section < CLOAK_SECTIONS; ++section) {
            // Each section is 0.35 wider than the one above: widths 10.35, 10.70, 11.05, 11.40 and
            // 11.75.
            float width = 10.35F + section * 0.35F;
            CubeListBuilder fabric = CubeListBuilder.m_171558_()
                    .m_171514_(CLOTH, VOID)
                    .m_171481_(-width * 0.5F, -0.40F, -0.29F, width, 4.70F, 0.58F)
                    .m_171514_(CLOTH, VOID)
                    .m_171481_(-width * 0.28F, 0.04F, 0.29F, 0.47F, 4.20F, 0.16F)
                    .m_171514_(CLOTH, VOID)
                    .m_171481_(width * 0.28F - 0.47F, 0.04F, 0.29F, 0.47F, 4.20F, 0.16F)
                    .m_171514_(VOID, VOID)
                    .m_171481_(-width * 0.5F, 0.0F, 0.29F, 0.16F, 4.30F, 0.10F)
                    .m_171514_(VOID, VOID)
                    .m_171481_(width * 0.5F - 0.16F, 0.0F, 0.29F, 0.16F, 4.30F, 0.10F);
            // Only the last section gets the plate hem strip along its lower edge.
            if (section == CLOAK_SECTIONS - 1) {
                fabric.m_171514_(PLATE, VOID).m_171481_(-width * 0.5F, 3.95F, -0.33F, width, 0.35F, 0.73F);
            }
            // Each section becomes the parent of the next; section 0 sits at the bar's origin and
            // every later one 3.68 below and 0.04 behind its parent, inside the 4.70-tall panel
            // above it.
            parent = parent.m_171599_("section_" + section, fabric,
                    PartPose.m_171419_(0.0F, section == 0 ? 0.0F : 3.68F, section == 0 ? 0.0F : 0.04F));
        }
    }

    private static void buildBack(PartDefinition body) {
        PartDefinition spine = body.m_171599_("rear_spine", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID).m_171481_(-1.22F, 0.24F, 2.98F, 2.44F, 3.62F, 0.64F)
                .m_171514_(PLATE, VOID).m_171481_(-1.0F, 0.44F, 3.60F, 2.0F, 3.18F, 0.62F)
                .m_171514_(STEEL, VOID).m_171481_(-1.17F, 0.41F, 4.10F, 0.32F, 3.22F, 0.25F)
                .m_171514_(STEEL, VOID).m_171481_(0.85F, 0.41F, 4.10F, 0.32F, 3.22F, 0.25F),
                PartPose.f_171404_);
        // Spine neon strip adds another neon host on the back.
        addSwitchingNeon(spine, CABLE, LIGHT_V, -0.44F, 0.76F, 4.23F, 0.88F, 0.16F, 0.12F);
        for (int index = 0; index < 4; ++index) {
            spine.m_171599_("vent_" + index, CubeListBuilder.m_171558_()
                    .m_171514_(VOID, VOID).m_171481_(-0.67F, -0.14F, -0.12F, 1.34F, 0.28F, 0.24F),
                    PartPose.m_171419_(0.0F, 1.32F + index * 0.55F, 4.25F));
        }
        for (int side : new int[] { -1, 1 }) {
            // Cloak anchors sit at side times 4.01 near the top of the back, beside the ends of
            // the cloak bar.
            body.m_171599_("cloak_anchor_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID).m_171481_(-0.62F, -0.92F, -0.26F, 1.24F, 1.84F, 0.52F)
                    .m_171514_(STEEL, VOID).m_171481_(-0.43F, -0.65F, 0.25F, 0.86F, 0.32F, 0.24F)
                    .m_171514_(STEEL, VOID).m_171481_(-0.17F, 0.24F, 0.25F, 0.34F, 0.34F, 0.24F),
                    PartPose.m_171419_(side * 4.01F, 1.68F, 3.13F));
            // The two back feed segments share the point (side × 3.10, 2.28, 3.94), forming one
            // bent run toward the spine.
            addRelayCable(body, "back_feed_" + side + "_a",
                    side * 3.90F, 0.68F, 3.40F, side * 3.10F, 2.28F, 3.94F);
            addRelayCable(body, "back_feed_" + side + "_b",
                    side * 3.10F, 2.28F, 3.94F, side * 1.16F, 1.94F, 4.00F);
        }
    }

    /**
     * Builds one sleeve under an empty shoulder wrapper; side mirrors x and flips the sign of the
     * pauldron tilt and of the monitor rotation.
     */
    private static void buildArm(PartDefinition root, String name, int side) {
        PartDefinition armRoot = root.m_171599_(name, CubeListBuilder.m_171558_(),
                PartPose.m_171419_(side * 5.0F, 2.0F, 0.0F));
        // This wrapper is only a translation to the shoulder; the sleeve follows
        // the arm pose of its parent part.
        PartDefinition arm = armRoot.m_171599_("shell", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID)
                .m_171481_(-2.32F, -2.20F, -2.32F, 4.64F, 12.50F, 4.64F)
                .m_171514_(PLATE, VOID)
                .m_171481_(-2.42F, 4.82F, -2.46F, 4.84F, 4.50F, 4.92F),
                PartPose.m_171419_(side, 0.0F, 0.0F));
        // Pauldron is raised 0.86 and rolled by -side × 0.10 on the third rotation value, so each
        // shoulder tilts outward on its own side.
        PartDefinition shoulder = arm.m_171599_("outer_pauldron", CubeListBuilder.m_171558_()
                .m_171514_(PLATE, VOID)
                .m_171481_(-2.63F, -1.73F, -2.72F, 5.26F, 3.46F, 5.44F)
                .m_171514_(VOID, VOID)
                .m_171481_(-2.14F, -1.23F, -2.90F, 4.28F, 2.50F, 0.34F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-2.44F, -1.52F, -3.01F, 0.37F, 3.02F, 0.27F)
                .m_171514_(STEEL, VOID)
                .m_171481_(2.07F, -1.52F, -3.01F, 0.37F, 3.02F, 0.27F)
                .m_171514_(STEEL, VOID)
                .m_171481_(-2.07F, 1.18F, -3.01F, 4.14F, 0.32F, 0.27F),
                PartPose.m_171423_(side * 0.06F, -0.86F, 0.0F, 0.0F, 0.0F, -side * 0.10F));
        for (int edge : new int[] { -1, 1 }) {
            shoulder.m_171599_("corner_" + edge, CubeListBuilder.m_171558_()
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.35F, -0.24F, -0.21F, 0.70F, 0.48F, 0.42F),
                    PartPose.m_171419_(edge * 1.93F, -1.54F, -2.92F));
        }
        for (int band = 0; band < 2; ++band) {
            arm.m_171599_("bicep_band_" + band, CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID)
                    .m_171481_(-2.40F, -0.37F, -2.42F, 4.80F, 0.74F, 4.84F)
                    .m_171514_(VOID, VOID)
                    .m_171481_(-1.88F, -0.24F, -2.56F, 3.76F, 0.48F, 0.27F),
                    PartPose.m_171419_(0.0F, 1.87F + band * 1.65F, 0.0F));
        }
        arm.m_171599_("rear_sleeve", CubeListBuilder.m_171558_()
                .m_171514_(PLATE, VOID).m_171481_(-2.38F, -1.94F, 2.31F, 4.76F, 2.82F, 0.35F)
                .m_171514_(STEEL, VOID).m_171481_(-1.92F, -1.53F, 2.64F, 3.84F, 0.25F, 0.16F)
                .m_171514_(PLATE, VOID).m_171481_(-1.70F, 3.16F, 2.32F, 3.40F, 2.02F, 0.40F)
                .m_171514_(VOID, VOID).m_171481_(-1.35F, 3.46F, 2.71F, 2.70F, 1.40F, 0.18F)
                .m_171514_(PLATE, VOID).m_171481_(-1.92F, 6.10F, 2.45F, 3.84F, 2.74F, 0.30F),
                PartPose.f_171404_);
        arm.m_171599_("forward_shield", CubeListBuilder.m_171558_()
                .m_171514_(PLATE, VOID).m_171481_(-1.66F, -1.72F, -0.24F, 3.32F, 3.44F, 0.48F)
                .m_171514_(VOID, VOID).m_171481_(-1.26F, -1.39F, -0.34F, 2.52F, 2.78F, 0.20F)
                .m_171514_(STEEL, VOID).m_171481_(-1.51F, 1.35F, -0.40F, 3.02F, 0.25F, 0.24F),
                PartPose.m_171419_(0.0F, 6.83F, -2.56F));
        // The front channel runs at side × 1.88 and the back channel at -side × 1.72, so the two
        // cables sit on opposite x sides of the sleeve.
        addRelayCable(arm, "arm_channel_front",
                side * 1.88F, 4.70F, -2.63F, side * 1.88F, 8.76F, -2.63F);
        addRelayCable(arm, "arm_channel_back",
                -side * 1.72F, 5.40F, 2.85F, -side * 1.72F, 8.72F, 2.85F);
        addArmSideMonitor(arm, side);
        arm.m_171599_("wrist_lock", CubeListBuilder.m_171558_()
                .m_171514_(STEEL, VOID).m_171481_(-2.43F, -0.23F, -2.50F, 4.86F, 0.46F, 5.00F)
                .m_171514_(PLATE, VOID).m_171481_(-1.91F, 0.23F, -2.56F, 3.82F, 1.00F, 0.44F),
                PartPose.m_171419_(0.0F, 9.00F, 0.0F));
        // Three knuckles at x -1.10, 0 and 1.10 across the front of the wrist.
        for (int finger = -1; finger <= 1; ++finger) {
            arm.m_171599_("knuckle_" + finger, CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID)
                    .m_171481_(-0.40F, -0.31F, -0.29F, 0.80F, 0.62F, 0.58F),
                    PartPose.m_171419_(finger * 1.10F, 9.76F, -2.63F));
        }
    }

    private static void addArmSideMonitor(PartDefinition arm, int side) {
        // The mount stays fixed; only the monitor itself is rotated when extended.
        arm.m_171599_("arm_side_monitor_mount", CubeListBuilder.m_171558_()
                .m_171514_(PLATE, VOID).m_171481_(-0.36F, -1.58F, -1.00F, 0.72F, 3.16F, 2.00F)
                .m_171514_(STEEL, VOID).m_171481_(-0.44F, -0.22F, -1.13F, 0.88F, 0.44F, 2.26F),
                PartPose.m_171419_(side * 2.43F, 6.55F, 0.0F));
        // Built with -side × 1.30 on the second rotation value, the same value animateDevices sets
        // at zero extension; its name arm_side_monitor is what the constructor looks up under
        // shell.
        PartDefinition monitor = arm.m_171599_("arm_side_monitor", CubeListBuilder.m_171558_()
                .m_171514_(VOID, VOID).m_171481_(-1.50F, -2.10F, -0.36F, 3.00F, 4.20F, 0.72F)
                .m_171514_(STEEL, VOID).m_171481_(-1.36F, -1.94F, -0.46F, 2.72F, 3.88F, 0.18F)
                .m_171514_(VOID, VOID).m_171481_(-1.15F, -1.72F, -0.57F, 2.30F, 3.24F, 0.19F)
                .m_171514_(PLATE, VOID).m_171481_(-1.00F, 1.62F, -0.60F, 2.00F, 0.18F, 0.19F),
                PartPose.m_171423_(side * 2.66F, 6.55F, 0.0F, 0.0F, -side * 1.30F, 0.0F));
        // Monitor screen and status light make this part a switching-screen holder and a neon
        // host.
        addSwitchingScreen(monitor, -0.94F, -1.48F, -0.69F, 1.88F, 2.76F, 0.16F);
        addSwitchingNeon(monitor, SIGNAL, VOID, 0.78F, 1.67F, -0.70F, 0.18F, 0.12F, 0.13F);
        for (int edge : new int[] { -1, 1 }) {
            monitor.m_171599_("side_clamp_" + edge, CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID)
                    .m_171481_(-0.17F, -1.64F, -0.41F, 0.34F, 3.28F, 0.58F)
                    .m_171514_(STEEL, VOID)
                    .m_171481_(-0.22F, -0.16F, -0.63F, 0.44F, 0.32F, 0.23F),
                    PartPose.m_171419_(edge * 1.38F, 0.0F, 0.0F));
        }
    }

    /**
     * Legs share a pivot at side × 1.90, 12 down. The inner flag selects liner plating with knee
     * neon and a rear cable for the inner layer, or a boot with sole treads for the outer one.
     */
    private static void buildLeg(PartDefinition root, String name, int side, boolean inner) {
        PartDefinition leg = root.m_171599_(name, CubeListBuilder.m_171558_(),
                PartPose.m_171419_(side * 1.90F, 12.0F, 0.0F));
        if (inner) {
            leg.m_171599_("leg_liner", CubeListBuilder.m_171558_()
                    .m_171514_(VOID, VOID).m_171481_(-2.29F, -0.27F, -2.29F, 4.58F, 9.38F, 4.58F),
                    PartPose.f_171404_);
            leg.m_171599_("thigh_plate", CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID).m_171481_(-1.70F, -1.65F, -0.29F, 3.40F, 3.30F, 0.58F)
                    .m_171514_(STEEL, VOID).m_171481_(-1.45F, -1.42F, -0.40F, 0.28F, 2.84F, 0.23F)
                    .m_171514_(STEEL, VOID).m_171481_(1.17F, -1.42F, -0.40F, 0.28F, 2.84F, 0.23F),
                    PartPose.m_171423_(side * 0.09F, 2.15F, -2.48F, 0.0F, 0.0F, -side * 0.045F));
            leg.m_171599_("outer_hip_guard", CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID).m_171481_(-0.30F, -1.75F, -1.80F, 0.60F, 3.50F, 3.60F)
                    .m_171514_(STEEL, VOID).m_171481_(-0.37F, 1.25F, -1.35F, 0.74F, 0.30F, 2.70F),
                    PartPose.m_171423_(side * 2.32F, 2.10F, 0.0F, 0.0F, 0.0F, -side * 0.055F));
            PartDefinition knee = leg.m_171599_("knee", CubeListBuilder.m_171558_()
                    .m_171514_(VOID, VOID).m_171481_(-2.36F, -0.57F, -2.38F, 4.72F, 1.14F, 4.76F)
                    .m_171514_(STEEL, VOID).m_171481_(-1.70F, -1.09F, -2.84F, 3.40F, 2.18F, 0.55F)
                    .m_171514_(PLATE, VOID).m_171481_(-1.42F, -0.80F, -3.03F, 2.84F, 1.60F, 0.30F)
                    .m_171514_(VOID, VOID).m_171481_(-1.11F, -0.46F, -3.14F, 2.22F, 0.92F, 0.18F),
                    PartPose.m_171419_(0.0F, 5.26F, 0.0F));
            // The knee light is mirrored by choosing its origin: side -1 spans x -1.49 to -1.27,
            // and side 1 spans 1.27 to 1.49.
            addSwitchingNeon(knee, CABLE, LIGHT_V, side < 0 ? -1.49F : 1.27F, -0.25F, -3.11F,
                    0.22F, 0.50F, 0.18F);
            leg.m_171599_("shin", CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID).m_171481_(-1.72F, 6.62F, -2.65F, 3.44F, 2.08F, 0.46F)
                    .m_171514_(VOID, VOID).m_171481_(-1.40F, 6.88F, -2.78F, 2.80F, 1.52F, 0.22F)
                    .m_171514_(STEEL, VOID).m_171481_(-1.36F, 8.37F, -2.82F, 2.72F, 0.25F, 0.30F),
                    PartPose.f_171404_);
            leg.m_171599_("rear_leg_plates", CubeListBuilder.m_171558_()
                    .m_171514_(PLATE, VOID).m_171481_(-1.86F, 0.90F, 2.25F, 3.72F, 2.75F, 0.40F)
                    .m_171514_(STEEL, VOID).m_171481_(-1.32F, 1.25F, 2.62F, 2.64F, 0.25F, 0.18F)
                    .m_171514_(PLATE, VOID).m_171481_(-1.62F, 6.43F, 2.27F, 3.24F, 2.24F, 0.38F),
                    PartPose.f_171404_);
            addRelayCable(leg, "rear_signal_feed",
                    side * 1.43F, 3.76F, 2.53F, side * 1.43F, 6.70F, 2.73F);
        } else {
            // Most boot cubes shift by side × 0.25 so each boot leans outward, while the rear
            // steel strip stays centered.
            leg.m_171599_("boot", CubeListBuilder.m_171558_()
                    .m_171514_(VOID, VOID).m_171481_(-2.36F, 8.69F, -2.39F, 4.72F, 3.64F, 4.78F)
                    .m_171514_(PLATE, VOID).m_171481_(-2.00F + side * 0.25F, 9.04F, -2.65F, 4.00F, 2.52F, 5.30F)
                    .m_171514_(VOID, VOID).m_171481_(-2.12F + side * 0.25F, 11.48F, -3.25F, 4.24F, 0.90F, 5.98F)
                    .m_171514_(PLATE, VOID).m_171481_(-1.98F + side * 0.25F, 10.37F, -3.14F, 3.96F, 1.13F, 1.11F)
                    .m_171514_(STEEL, VOID).m_171481_(-1.68F + side * 0.25F, 10.34F, -3.28F, 3.36F, 0.27F, 0.35F)
                    .m_171514_(STEEL, VOID).m_171481_(-1.54F, 9.38F, 2.62F, 3.08F, 0.32F, 0.20F),
                    PartPose.f_171404_);
            // Treads sit under the sole at z -2.36, -0.54 and 1.28, each carrying the same outward
            // shift as the boot.
            for (int tread = 0; tread < 3; ++tread) {
                leg.m_171599_("sole_tread_" + tread, CubeListBuilder.m_171558_()
                        .m_171514_(PLATE, VOID)
                        .m_171481_(-2.14F + side * 0.25F, -0.19F, -0.15F, 4.28F, 0.38F, 0.30F),
                        PartPose.m_171419_(0.0F, 12.13F, -2.36F + tread * 1.82F));
            }
        }
    }

    /**
     * Per-frame entry point: device state is applied first, then the cloak simulation, which runs
     * only when this model has a cloak part.
     */
    public void animateBroadcaster(LivingEntity wearer, float ageInTicks, float walkAmount,
            boolean combat, boolean broadcastActive, float monitorExtension) {
        animateDevices(ageInTicks, combat, broadcastActive, monitorExtension);
        if (cloak != null) animateCloak(wearer, ageInTicks, walkAmount);
    }

    /**
     * Drives everything apart from the cloak from the four inputs alone, so for a given input it
     * sets the same values each call. broadcastActive picks which variant of each pair has its
     * f_104207_ flag set, and monitorExtension, limited by m_14036_ to 0..1, drives the fan,
     * speakers and monitor poses.
     */
    void animateDevices(float ageInTicks, boolean combat, boolean broadcastActive, float monitorExtension) {
        for (int index = 0; index < redScreens.length; ++index) {
            if (redScreens[index] != null)
                redScreens[index].f_104207_ = broadcastActive;
            if (whiteScreens[index] != null)
                whiteScreens[index].f_104207_ = !broadcastActive;
        }
        // Only the matched pairs are flipped; a host missing one of its two children never passes
        // the constructor's filter.
        for (int index = 0; index < redNeon.length; ++index) {
            if (redNeon[index] != null) redNeon[index].f_104207_ = broadcastActive;
            if (cyanNeon[index] != null) cyanNeon[index].f_104207_ = !broadcastActive;
        }
        // speakerActivity and extension below come from the same call on monitorExtension, so
        // extending the monitors also speeds up the fan and speakers.
        float speakerActivity = Mth.m_14036_(monitorExtension, 0.0F, 1.0F);
        if (rearFan != null)
            rearFan.f_104205_ = ageInTicks * (0.08F + speakerActivity * 0.14F);
        for (int index = 0; index < speakerDiaphragms.length; ++index) {
            ModelPart diaphragm = speakerDiaphragms[index];
            if (diaphragm == null) continue;
            // Each diaphragm's phase lags by index × 0.57, so neighbouring speakers pulse out of
            // step; the rate rises from 0.28 to 0.71 with activity.
            float beat = 0.50F + 0.50F * Mth.m_14031_(
                    ageInTicks * (0.28F + speakerActivity * 0.43F) - index * 0.57F);
            // With beat at 1 the value reaches -0.75 at activity 0 and -0.89 at activity 1; with
            // beat at 0 it stays at -0.50.
            diaphragm.f_104202_ = -0.50F - (0.25F + speakerActivity * 0.14F) * beat;
        }
        if (screenGlitch != null) {
            // The glitch strip's flag is set only during combat with broadcasting off and
            // monitorExtension at or below 0; any extension above 0 clears it.
            screenGlitch.f_104207_ = combat && !broadcastActive && monitorExtension <= 0.0F;
            // Moved every call, even while the flag is cleared, by m_14031_ of age × 0.56 scaled
            // by 1.62.
            screenGlitch.f_104201_ = Mth.m_14031_(ageInTicks * 0.56F) * 1.62F;
        }
        float extension = Mth.m_14036_(monitorExtension, 0.0F, 1.0F);
        for (int index = 0; index < headMonitors.length; ++index) {
            ModelPart monitor = headMonitors[index];
            if (monitor == null) continue;
            int side = index == 0 ? -1 : 1;
            // Slides each head monitor outward from its built x of 4.30: extension 0.5 gives side
            // × 5.80 and extension 1 gives side × 7.30.
            monitor.f_104200_ = side * (4.30F + extension * 3.00F);
        }
        for (int index = 0; index < armSideMonitors.length; ++index) {
            ModelPart monitor = armSideMonitors[index];
            if (monitor == null) continue;
            int side = index == 0 ? -1 : 1;
            // Eases each arm monitor's rotation from -side × 1.30 at extension 0 to -side × 1.08
            // at extension 1.
            monitor.f_104204_ = -side * (1.30F - extension * 0.22F);
        }
        // The belt monitor tips from 0 to -0.12 on f_104203_ as extension goes from 0 to 1.
        if (beltMonitor != null) beltMonitor.f_104203_ = -extension * 0.12F;
    }

    /**
     * Simulates the cloak as six springs (the root and each section) for bend and for sway,
     * tracking targets built from the wearer's speed, speed change, turning, airborne fall and
     * crouching. State lives in the wearer's CloakPhysics entry and advances by the age elapsed
     * since that entry last ran.
     */
    private void animateCloak(LivingEntity wearer, float ageInTicks, float walkAmount) {
        CloakPhysics physics = cloakPhysics.computeIfAbsent(wearer, ignored -> new CloakPhysics());
        Vec3 velocity = wearer.m_20184_();
        float speed = (float) velocity.m_165924_();
        float yaw = wearer.m_146908_();
        float yawRadians = yaw * (float) (Math.PI / 180.0F);
        // lateralSpeed mixes the x and z velocity using the wearer's yaw in radians; it feeds only
        // the sway target.
        float lateralSpeed = (float) (Mth.m_14089_(yawRadians) * velocity.f_82479_
                + Mth.m_14031_(yawRadians) * velocity.f_82481_);
        float elapsed = ageInTicks - physics.lastAge;
        // Resets on the first call (lastAge is NaN), when age runs backwards, or after a gap of
        // more than 5, so a stale state never springs from old angles; an elapsed time of 2 is not
        // a reset but is limited to 1.5.
        boolean reset = !Float.isFinite(physics.lastAge) || elapsed < 0.0F || elapsed > 5.0F;
        float dt = reset ? 0.0F : Mth.m_14036_(elapsed, 0.0F, 1.5F);
        // Speed change per unit of age, with the divisor kept at least 0.2 so a tiny dt can't
        // inflate it, bounded to -0.22..0.22; only positive values are used below.
        float acceleration = dt > 0.0F
                ? Mth.m_14036_((speed - physics.lastSpeed) / Math.max(dt, 0.2F), -0.22F, 0.22F)
                : 0.0F;
        // Yaw change passed through m_14177_ and divided by the same floored dt, bounded to
        // -24..24.
        float turnRate = dt > 0.0F
                ? Mth.m_14036_(Mth.m_14177_(yaw - physics.lastYaw) / Math.max(dt, 0.2F), -24.0F, 24.0F)
                : 0.0F;
        // airLift is nonzero only when m_20096_ is false; a downward y velocity of -0.5 gives
        // 0.06, and any downward speed beyond about -0.83 reaches the 0.10 bound.
        float airLift = wearer.m_20096_()
                ? 0.0F : Mth.m_14036_((float) -velocity.f_82480_ * 0.12F, 0.0F, 0.10F);
        float crouch = wearer.m_6047_() ? 0.10F : 0.0F;
        float motion = Mth.m_14036_(walkAmount, 0.0F, 1.35F);
        // Example with walkAmount 1, speed 0.2, acceleration 0.1, on the ground and not crouching:
        // 0.015 + 0.21 + 0.04 + 0.04 = 0.305, inside the 0..0.53 bounds.
        float rootTarget = Mth.m_14036_(0.015F + motion * 0.21F + speed * 0.20F
                + Math.max(0.0F, acceleration) * 0.40F + airLift + crouch, 0.0F, 0.53F);
        // Lateral motion and turning both push the sway target the opposite way: lateralSpeed 0.1
        // and turnRate 10 give -0.03 - 0.04 = -0.07, bounded to ±0.20.
        float swayTarget = Mth.m_14036_(-lateralSpeed * 0.30F - turnRate * 0.004F, -0.20F, 0.20F);

        // Runs CLOAK_SECTIONS + 1 times: index 0 is the cloak bar and index i the section at
        // cloakSections[i - 1].
        for (int index = 0; index <= CLOAK_SECTIONS; ++index) {
            // Lower sections respond more strongly to speed and acceleration but far less than the
            // root; with speed 0.2 and no acceleration, section 1 aims at 0.012 + 0.2 × 0.055 =
            // 0.023.
            float bendTarget = index == 0
                    ? rootTarget
                    : 0.012F + speed * (0.04F + index * 0.015F)
                            + Math.max(0.0F, acceleration) * (0.10F + index * 0.04F)
                            + airLift * 0.12F;
            // Sections twist by a growing share of the sway target, from 0.155 at index 1 to 0.255
            // at index 5.
            float twistTarget = index == 0 ? swayTarget : swayTarget * (0.13F + index * 0.025F);
            // On reset each spring jumps straight to its target with zero velocity, so the cloak
            // doesn't swing in from stale angles.
            if (reset) {
                physics.bend[index] = bendTarget;
                physics.sway[index] = twistTarget;
                physics.bendVelocity[index] = 0.0F;
                physics.swayVelocity[index] = 0.0F;
                continue;
            }
            // A repeated age (dt 0) skips integration, but the last values below are still stored
            // and the current angles reapplied.
            if (dt <= 0.0F) continue;
            // Springs weaken down the chain: bend stiffness falls from 0.43 at the root to 0.43 /
            // 2.1 at index 5, and sway stiffness from 0.32 to 0.32 / 1.9.
            spring(physics.bend, physics.bendVelocity, index, bendTarget,
                    0.43F / (1.0F + index * 0.22F), 0.72F, dt, -0.08F, 0.60F);
            spring(physics.sway, physics.swayVelocity, index, twistTarget,
                    0.32F / (1.0F + index * 0.18F), 0.68F, dt, -0.22F, 0.22F);
        }
        // Stored after the loop so the next call measures elapsed age, speed change and yaw change
        // from this frame.
        physics.lastAge = ageInTicks;
        physics.lastSpeed = speed;
        physics.lastYaw = yaw;

        // Roll (f_104205_) is always sway × 0.18, so a sway of -0.07 adds a roll of -0.0126.
        cloak.f_104203_ = physics.bend[0];
        cloak.f_104204_ = physics.sway[0];
        cloak.f_104205_ = physics.sway[0] * 0.18F;
        for (int section = 0; section < cloakSections.length; ++section) {
            ModelPart part = cloakSections[section];
            if (part == null) continue;
            part.f_104203_ = physics.bend[section + 1];
            part.f_104204_ = physics.sway[section + 1];
            part.f_104205_ = physics.sway[section + 1] * 0.18F;
        }
    }

    /**
     * One semi-implicit spring step: the velocity gains the error times stiffness times dt, is
     * damped by damping raised to dt, and then moves the angle, which is held within the bounds.
     * For angle 0, target 0.305, stiffness 0.43, damping 0.72 and dt 1: velocity 0.1312 becomes
     * 0.0944, and the angle becomes 0.0944.
     */
    private static void spring(float[] angle, float[] angularVelocity, int index, float target,
            float stiffness, float damping, float dt, float minimum, float maximum) {
        angularVelocity[index] += (target - angle[index]) * stiffness * dt;
        // Raising damping to the power dt keeps the decay per unit of age the same at any frame
        // rate: dt 0.5 applies √0.72 ≈ 0.849 each frame, and two such frames give 0.72.
        angularVelocity[index] *= (float) Math.pow(damping, dt);
        angle[index] = Mth.m_14036_(angle[index] + angularVelocity[index] * dt, minimum, maximum);
    }

    /**
     * Per-wearer spring state; each array holds the root at index 0 plus one slot per section.
     */
    private static final class CloakPhysics {
        /**
         * NaN start makes the first animateCloak call for a wearer take the reset path.
         */
        private float lastAge = Float.NaN;
        private float lastSpeed;
        private float lastYaw;
        private final float[] bend = new float[CLOAK_SECTIONS + 1];
        private final float[] bendVelocity = new float[CLOAK_SECTIONS + 1];
        private final float[] sway = new float[CLOAK_SECTIONS + 1];
        private final float[] swayVelocity = new float[CLOAK_SECTIONS + 1];
    }

    /**
     * Looks a child up with m_171324_ only when parent is non-null and m_233562_ reports the name,
     * so chained lookups can pass a null result straight into the next call.
     */
    @Nullable
    private static ModelPart childOrNull(@Nullable ModelPart parent, String name) {
        return parent != null && parent.m_233562_(name)
                ? parent.m_171324_(name) : null;
    }

    /**
     * Stores the flag for the calling thread only, and it stays set until changed, so a caller
     * that turns it on for one render must turn it off again afterwards.
     */
    public static void setEmissivePass(boolean emissive) {
        EMISSIVE_PASS.set(emissive);
    }

    /**
     * Passes everything on to the superclass, except that packedLight is replaced by a fixed
     * packed value while this thread's emissive flag is on.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer,
            int packedLight, int packedOverlay, float portRed, float portGreen,
            float portBlue, float portAlpha) {
        // The color components are packed with RenderCompat.pack and read back through its
        // accessors before being passed on.
        int color = RenderCompat.pack(portRed, portGreen, portBlue, portAlpha);
        super.m_7695_(poseStack, buffer,
                EMISSIVE_PASS.get() ? 15728880 : packedLight,
                packedOverlay, RenderCompat.red(color),
                RenderCompat.green(color), RenderCompat.blue(color),
                RenderCompat.alpha(color));
    }
}
