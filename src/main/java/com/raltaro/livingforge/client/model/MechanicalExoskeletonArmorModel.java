/*
 * Builds and animates a blocky mechanical-exoskeleton armor model on top of the humanoid model.
 * Two static factories describe meshes from coloured boxes: an outer one for the helmet, the torso
 * with jetpack and tool belt, the arms and the lower legs, and an inner one for the waist and the
 * upper legs. The constructor takes whichever baked root it is given and looks up the movable
 * child parts by name, storing null for any that mesh lacks. Each frame a caller passes pressure,
 * overdrive and overheat counters plus the entity age to animateMechanics, which resets those
 * parts and re-applies scale, spin and slide offsets from one shared phase. A per-thread flag, set
 * through setEmissivePass, makes renderToBuffer swap in full-bright light for a glow pass.
 */
package com.raltaro.livingforge.client.model;

import com.raltaro.livingforge.LivingForgeMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Extends HumanoidModel so the armor follows the wearer's head, body, arm and leg poses. Every box
 * added here hangs from one of those humanoid parts, so it inherits that part's pivot and
 * rotation.
 */
public final class MechanicalExoskeletonArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
	/**
	 * Both locations share one id and differ only in layer name, which gives the outer and inner
	 * meshes separate keys. Baking OUTER_LAYER from createInnerLayer would still construct,
	 * because both meshes define all seven humanoid parts, but it would show the wrong geometry.
	 */
	public static final ModelLayerLocation OUTER_LAYER = new ModelLayerLocation(
			LivingForgeMod.id("mechanical_exoskeleton"), "outer_v6");
	public static final ModelLayerLocation INNER_LAYER = new ModelLayerLocation(
			LivingForgeMod.id("mechanical_exoskeleton"), "inner_v6");

	/**
	 * Each material is a fixed U column on row MATERIAL_V of the 256 by 256 texture, and every box
	 * of one material starts its UV there, so all brass boxes sample the same patch. A box of
	 * width w and depth d unwraps to about 2(w + d) texels across, and that has to stay under the
	 * gap to the next column. For example, the body's brass collar, 9.80 by 6.40, needs 32.4 of
	 * the 36 texels between BRASS_U and COPPER_U.
	 */
	private static final int DARK_U = 0;
	private static final int GRAPHITE_U = 48;
	private static final int STEEL_U = 96;
	private static final int BRASS_U = 144;
	private static final int COPPER_U = 180;
	/**
	 * CYAN_U is the last column and leaves 36 texels before the right edge at 256. The widest cyan
	 * box, the 7.50 by 0.38 visor, unwraps to about 15.8 of them.
	 */
	private static final int CYAN_U = 220;

	/**
	 * All materials share row 0. A box's UV height is about its height plus its depth, so the
	 * 12-high, 5.80-deep torso shell uses under 18 of the 256 rows.
	 */
	private static final int MATERIAL_V = 0;

	/**
	 * Read by renderToBuffer. It starts false on every thread and keeps whatever setEmissivePass
	 * last stored there, so a glow pass on one thread leaves the lighting of renders on other
	 * threads alone.
	 */
	private static final ThreadLocal<Boolean> EMISSIVE_PASS = ThreadLocal.withInitial(() -> false);

	/**
	 * Null when the root has no body/energy_core, as with the inner mesh; animateMechanics checks
	 * for that before scaling it.
	 */
	@Nullable
	private final ModelPart energyCore;

	/**
	 * The four chest gears, held in lookup order. The order matters because rotateAlternating
	 * spins even slots one way and odd slots the other. Any slot can hold null.
	 */
	private final ModelPart[] frontGears;

	/**
	 * Seven gears whose axles run along X, on the head, arms and legs. Every slot is null on a
	 * model built from the inner mesh.
	 */
	private final ModelPart[] sideGears;

	/**
	 * The gear on each jetpack tank, left in slot 0 and right in slot 1, so the pair turns in
	 * opposite directions.
	 */
	private final ModelPart[] jetGears;

	/**
	 * Pistons are animated only as left/right pairs: if either side is null, neither one moves.
	 */
	@Nullable
	private final ModelPart leftArmPiston;

	@Nullable
	private final ModelPart rightArmPiston;

	@Nullable
	private final ModelPart leftGauntletPiston;

	@Nullable
	private final ModelPart rightGauntletPiston;

	/**
	 * Knee pistons exist only in the inner mesh. An outer-mesh model holds null here, while an
	 * inner-mesh model holds null for every other movable part.
	 */
	@Nullable
	private final ModelPart leftKneePiston;

	@Nullable
	private final ModelPart rightKneePiston;

	/**
	 * The caps are children of the exhaust pipes, so their offsets are relative to the pipe, not
	 * to the body.
	 */
	@Nullable
	private final ModelPart leftPipeCap;

	@Nullable
	private final ModelPart rightPipeCap;

	/**
	 * The nozzles hang straight off the body rather than off the tanks, so the tanks stay put
	 * while the nozzles move.
	 */
	@Nullable
	private final ModelPart leftJetNozzle;

	@Nullable
	private final ModelPart rightJetNozzle;

	/**
	 * super(root) fetches head, hat, body, both arms and both legs by name, so a root missing any
	 * of those fails there. Every optional part after that goes through childOrNull, which lets
	 * one constructor serve both meshes. The strings here must match the names in the layer
	 * builders exactly: a mismatch raises no error, it just leaves a field null and that part
	 * motionless.
	 */
	public MechanicalExoskeletonArmorModel(ModelPart root) {
		super(root);
		this.energyCore = childOrNull(body, "energy_core");
		this.frontGears = children(body,
				"upper_left_gear", "middle_right_gear", "lower_left_gear", "lower_right_gear");
		// Slot order fixes spin direction: the two temple gears turn opposite ways, as do the two
		// right-arm gears, and the knee gear turns against the ankle gear.
		this.sideGears = new ModelPart[] {
				childOrNull(head, "right_temple_gear"),
				childOrNull(head, "left_temple_gear"),
				childOrNull(rightArm, "upper_gear"),
				childOrNull(rightArm, "lower_gear"),
				childOrNull(leftArm, "middle_gear"),
				childOrNull(rightLeg, "knee_gear"),
				childOrNull(leftLeg, "ankle_gear")
		};
		// The jet gears sit one level down, under each tank, and both are named jet_gear; looking
		// each up through its own tank keeps them apart. A missing tank yields null directly
		// instead of calling childOrNull on null.
		ModelPart leftTank = childOrNull(body, "left_jet_tank");
		ModelPart rightTank = childOrNull(body, "right_jet_tank");
		this.jetGears = new ModelPart[] {
				leftTank == null ? null : childOrNull(leftTank, "jet_gear"),
				rightTank == null ? null : childOrNull(rightTank, "jet_gear")
		};
		this.leftArmPiston = childOrNull(leftArm, "arm_piston");
		this.rightArmPiston = childOrNull(rightArm, "arm_piston");
		this.leftGauntletPiston = childOrNull(leftArm, "gauntlet_piston");
		this.rightGauntletPiston = childOrNull(rightArm, "gauntlet_piston");
		this.leftKneePiston = childOrNull(leftLeg, "knee_piston");
		this.rightKneePiston = childOrNull(rightLeg, "knee_piston");
		// Same two-step lookup as the tanks: each pipe_cap is found under its own exhaust pipe.
		ModelPart leftExhaust = childOrNull(body, "left_exhaust");
		ModelPart rightExhaust = childOrNull(body, "right_exhaust");
		this.leftPipeCap = leftExhaust == null ? null : childOrNull(leftExhaust, "pipe_cap");
		this.rightPipeCap = rightExhaust == null ? null : childOrNull(rightExhaust, "pipe_cap");
		this.leftJetNozzle = childOrNull(body, "left_jet_nozzle");
		this.rightJetNozzle = childOrNull(body, "right_jet_nozzle");
	}

	/**
	 * Builds the outer mesh: the full helmet, the torso with core, gears, exhausts, jetpack,
	 * pipework, rear panel and tool belt, the padded arms, and the lower legs. Box coordinates are
	 * relative to each part's pivot. The arm and leg pivots are the usual humanoid ones, so the
	 * plating lines up with the wearer's limbs.
	 */
	public static LayerDefinition createOuterLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// The helmet shell is 9.20 wide and centred on x, against the standard 8-wide head, which
		// leaves 0.60 of clearance on each side. The front details sit at z values below -4.60, so
		// they stand out past the shell's face.
		PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
				.texOffs(DARK_U, MATERIAL_V).addBox(-4.60F, -8.60F, -4.60F, 9.20F, 8.60F, 9.20F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-4.30F, -9.05F, -4.25F, 8.60F, 0.75F, 8.50F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-3.55F, -8.95F, -4.65F, 7.10F, 0.65F, 0.75F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.35F, -6.65F, -5.02F, 8.70F, 0.70F, 0.78F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.35F, -3.95F, -5.02F, 8.70F, 0.70F, 0.78F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-4.55F, -6.10F, -4.98F, 0.75F, 2.30F, 0.78F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(3.80F, -6.10F, -4.98F, 0.75F, 2.30F, 0.78F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-3.75F, -5.85F, -5.15F, 7.50F, 1.55F, 0.38F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.72F, -6.75F, -5.22F, 0.62F, 0.62F, 0.55F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(4.10F, -6.75F, -5.22F, 0.62F, 0.62F, 0.55F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.72F, -4.02F, -5.22F, 0.62F, 0.62F, 0.55F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(4.10F, -4.02F, -5.22F, 0.62F, 0.62F, 0.55F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-4.55F, -3.20F, -4.92F, 2.50F, 2.75F, 0.85F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(2.05F, -3.20F, -4.92F, 2.50F, 2.75F, 0.85F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-2.00F, -3.25F, -5.08F, 4.00F, 2.35F, 0.90F)
				.texOffs(DARK_U, MATERIAL_V).addBox(-1.55F, -2.75F, -5.30F, 3.10F, 1.00F, 0.35F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.15F, -2.86F, -5.48F, 0.35F, 1.20F, 0.30F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.18F, -2.86F, -5.48F, 0.35F, 1.20F, 0.30F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(0.80F, -2.86F, -5.48F, 0.35F, 1.20F, 0.30F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-3.25F, -9.35F, -2.90F, 0.80F, 0.55F, 5.80F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(2.45F, -9.35F, -2.90F, 0.80F, 0.55F, 5.80F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.95F, -6.80F, -1.35F, 0.75F, 4.25F, 2.70F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(4.20F, -6.80F, -1.35F, 0.75F, 4.25F, 2.70F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-3.50F, -6.80F, 4.25F, 7.00F, 4.70F, 0.72F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-3.15F, -6.35F, 4.55F, 2.45F, 3.80F, 0.52F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(0.70F, -6.35F, 4.55F, 2.45F, 3.80F, 0.52F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.75F, -5.90F, 4.85F, 0.45F, 2.90F, 0.32F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(2.30F, -5.90F, 4.85F, 0.45F, 2.90F, 0.32F),
				PartPose.ZERO);
		// The temple gears mirror in x but differ in height and size. leftSide decides which face
		// of each gear carries the hub cap.
		addSideGear(head, "right_temple_gear", -5.15F, -3.90F, 1.75F, false);
		addSideGear(head, "left_temple_gear", 5.15F, -5.65F, 2.20F, true);
		addHelmetPipework(head);
		// The hat part is added empty because HumanoidModel expects a hat child; with no cubes it
		// draws nothing.
		root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

		// The torso shell is 9.20 wide and 5.80 deep around the standard 8 by 4 body. The front
		// plates at z -3.45 and the rivets and strips near -3.75 layer outward in that order, each
		// in front of the last.
		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(DARK_U, MATERIAL_V).addBox(-4.60F, -0.35F, -2.90F, 9.20F, 12.00F, 5.80F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-4.95F, 0.25F, -3.45F, 3.80F, 7.90F, 0.85F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(1.15F, 0.25F, -3.45F, 3.80F, 7.90F, 0.85F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.90F, -1.20F, -3.20F, 9.80F, 1.70F, 6.40F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-5.00F, 8.25F, -3.25F, 10.00F, 2.35F, 6.50F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.45F, 0.30F, -3.67F, 0.90F, 7.90F, 0.55F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.25F, 1.00F, -3.75F, 0.62F, 0.62F, 0.50F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(3.63F, 1.00F, -3.75F, 0.62F, 0.62F, 0.50F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.25F, 7.25F, -3.75F, 0.62F, 0.62F, 0.50F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(3.63F, 7.25F, -3.75F, 0.62F, 0.62F, 0.50F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.52F, 2.00F, -3.72F, 0.48F, 4.70F, 0.48F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(4.04F, 2.00F, -3.72F, 0.48F, 4.70F, 0.48F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.75F, 2.55F, -3.83F, 0.94F, 0.48F, 0.62F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(3.81F, 2.55F, -3.83F, 0.94F, 0.48F, 0.62F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.75F, 5.65F, -3.83F, 0.94F, 0.48F, 0.62F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(3.81F, 5.65F, -3.83F, 0.94F, 0.48F, 0.62F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.75F, 7.05F, -3.72F, 1.35F, 0.85F, 0.48F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(0.40F, 7.05F, -3.72F, 1.35F, 0.85F, 0.48F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.48F, 7.25F, -3.94F, 0.28F, 0.52F, 0.30F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.92F, 7.25F, -3.94F, 0.28F, 0.52F, 0.30F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(0.64F, 7.25F, -3.94F, 0.28F, 0.52F, 0.30F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(1.20F, 7.25F, -3.94F, 0.28F, 0.52F, 0.30F),
				PartPose.ZERO);
		// The core is its own part, pivoted at its centre with the box centred on that pivot. That
		// lets animateMechanics scale it about its middle and push it forward without moving the
		// frame around it.
		body.addOrReplaceChild("energy_core", CubeListBuilder.create()
				.texOffs(CYAN_U, MATERIAL_V).addBox(-1.55F, -1.55F, -0.42F, 3.10F, 3.10F, 0.84F),
				PartPose.offset(0.0F, 4.25F, -4.08F));
		// The frame's inner edges at ±1.55 match the resting core box, so at scale 1 the core
		// exactly fills the ring.
		addCoreFrame(body);
		// The chest plates take mirrored x and z rotation, so they slope symmetrically about the
		// centre line.
		addAngledChestPlate(body, "left_sloped_plate", -2.65F, -0.19F);
		addAngledChestPlate(body, "right_sloped_plate", 2.65F, 0.19F);
		// Sizes range from 0.95 to 1.90 and scale each whole gear through flatGearBuilder. The
		// fixed z of -3.88 puts every one on the chest front, ahead of the plates.
		addFrontGear(body, "upper_left_gear", -2.75F, 1.15F, 1.50F);
		addFrontGear(body, "middle_right_gear", 3.35F, 3.15F, 1.90F);
		addFrontGear(body, "lower_left_gear", -3.30F, 7.25F, 1.25F);
		addFrontGear(body, "lower_right_gear", 2.15F, 7.85F, 0.95F);
		// The exhausts at x ±5.55 stand just outside the shell's 4.60 half-width.
		addExhaust(body, "left_exhaust", -5.55F);
		addExhaust(body, "right_exhaust", 5.55F);
		addJetpack(body);
		addTorsoPipework(body);
		addRearServiceDetails(body);
		addToolBelt(body);

		// Arm geometry is mirrored between sides: a right-arm box at x with width w appears on the
		// left at -(x + w). For example, the copper rod at -3.95 with width 0.80 becomes 3.15. Any
		// edit to one arm needs the matching edit on the other.
		PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create()
				.texOffs(DARK_U, MATERIAL_V).addBox(-3.25F, -2.00F, -2.55F, 4.55F, 12.00F, 5.10F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-4.45F, -3.25F, -3.40F, 6.15F, 3.80F, 6.80F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-3.75F, 4.50F, -3.00F, 5.35F, 5.35F, 6.00F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-3.95F, -0.25F, 2.55F, 0.80F, 6.20F, 0.80F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.90F, 6.15F, -3.35F, 2.25F, 1.05F, 0.55F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.62F, -2.42F, -3.72F, 0.72F, 0.72F, 0.58F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(0.90F, -2.42F, -3.72F, 0.72F, 0.72F, 0.58F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-3.50F, 7.65F, 2.65F, 0.68F, 2.00F, 0.68F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-3.10F, 0.85F, -2.98F, 2.00F, 2.55F, 0.55F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-2.95F, 1.05F, -3.25F, 0.42F, 3.00F, 0.42F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-3.18F, 1.45F, -3.42F, 0.88F, 0.45F, 0.58F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-3.18F, 3.05F, -3.42F, 0.88F, 0.45F, 0.58F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-3.55F, 8.65F, -3.25F, 4.75F, 0.75F, 0.55F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-3.38F, 9.05F, -3.52F, 0.62F, 0.62F, 0.48F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(0.38F, 9.05F, -3.52F, 0.62F, 0.62F, 0.48F),
				PartPose.offset(-5.0F, 2.0F, 0.0F));
		// Pivot (5, 2, 0) mirrors the right arm's (-5, 2, 0), which is what makes the -(x + w)
		// rule hold between the two arms.
		PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create()
				.texOffs(DARK_U, MATERIAL_V).addBox(-1.30F, -2.00F, -2.55F, 4.55F, 12.00F, 5.10F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-1.70F, -3.25F, -3.40F, 6.15F, 3.80F, 6.80F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.60F, 4.50F, -3.00F, 5.35F, 5.35F, 6.00F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(3.15F, -0.25F, 2.55F, 0.80F, 6.20F, 0.80F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(0.65F, 6.15F, -3.35F, 2.25F, 1.05F, 0.55F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.62F, -2.42F, -3.72F, 0.72F, 0.72F, 0.58F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(3.90F, -2.42F, -3.72F, 0.72F, 0.72F, 0.58F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.82F, 7.65F, 2.65F, 0.68F, 2.00F, 0.68F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(1.10F, 0.85F, -2.98F, 2.00F, 2.55F, 0.55F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.53F, 1.05F, -3.25F, 0.42F, 3.00F, 0.42F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(2.30F, 1.45F, -3.42F, 0.88F, 0.45F, 0.58F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(2.30F, 3.05F, -3.42F, 0.88F, 0.45F, 0.58F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-1.20F, 8.65F, -3.25F, 4.75F, 0.75F, 0.55F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.00F, 9.05F, -3.52F, 0.62F, 0.62F, 0.48F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(2.76F, 9.05F, -3.52F, 0.62F, 0.62F, 0.48F),
				PartPose.offset(5.0F, 2.0F, 0.0F));

		// Both arm pistons share one child name. That works because each lives under a different
		// arm part, and the constructor looks each up through its own arm.
		addArmPiston(rightArm, "arm_piston", -3.65F);
		addArmPiston(leftArm, "arm_piston", 3.65F);
		addGauntletPiston(rightArm, "gauntlet_piston", -3.35F, false);
		addGauntletPiston(leftArm, "gauntlet_piston", 3.35F, true);
		addAngledPauldron(rightArm, "sloped_pauldron", -1.35F, -0.12F);
		addAngledPauldron(leftArm, "sloped_pauldron", 1.35F, 0.12F);
		addArmPipework(rightArm, false);
		addArmPipework(leftArm, true);
		// The right arm gets two side gears and the left arm only one. Their slot order in
		// sideGears, not their side, decides spin direction.
		addSideGear(rightArm, "upper_gear", -4.70F, -1.15F, 2.20F, false);
		addSideGear(rightArm, "lower_gear", -3.95F, 7.75F, 1.45F, false);
		addSideGear(leftArm, "middle_gear", 3.95F, 3.45F, 2.55F, true);

		// The outer leg plating starts around y 4.65 and runs down, so it covers only the lower
		// leg; the upper leg is clad by the inner mesh alone.
		PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
				.texOffs(DARK_U, MATERIAL_V).addBox(-2.55F, 4.80F, -2.70F, 5.00F, 7.15F, 5.40F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-2.95F, 7.00F, -3.55F, 5.80F, 4.90F, 6.90F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-3.20F, 4.65F, 2.35F, 0.85F, 4.60F, 0.85F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-1.50F, 8.15F, -3.90F, 3.00F, 0.75F, 0.55F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-3.15F, 10.55F, -3.70F, 0.80F, 0.80F, 0.65F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-2.20F, 5.25F, -3.05F, 4.00F, 1.15F, 0.55F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-2.72F, 5.45F, -3.38F, 0.46F, 4.10F, 0.46F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.95F, 6.00F, -3.55F, 0.92F, 0.48F, 0.62F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.95F, 8.85F, -3.55F, 0.92F, 0.48F, 0.62F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.62F, 11.15F, -3.78F, 0.58F, 0.58F, 0.50F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(1.72F, 11.15F, -3.78F, 0.58F, 0.58F, 0.50F),
				PartPose.offset(-1.9F, 12.0F, 0.0F));
		// The left leg follows the right leg's layout with x flipped, but its values are set
		// individually rather than computed from the right leg.
		PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
				.texOffs(DARK_U, MATERIAL_V).addBox(-2.45F, 4.80F, -2.70F, 5.00F, 7.15F, 5.40F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-2.85F, 7.00F, -3.55F, 5.80F, 4.90F, 6.90F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.35F, 4.65F, 2.35F, 0.85F, 4.60F, 0.85F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-1.50F, 8.15F, -3.90F, 3.00F, 0.75F, 0.55F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(2.35F, 10.55F, -3.70F, 0.80F, 0.80F, 0.65F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.80F, 5.25F, -3.05F, 4.00F, 1.15F, 0.55F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.26F, 5.45F, -3.38F, 0.46F, 4.10F, 0.46F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(2.03F, 6.00F, -3.55F, 0.92F, 0.48F, 0.62F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(2.03F, 8.85F, -3.55F, 0.92F, 0.48F, 0.62F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.30F, 11.15F, -3.78F, 0.58F, 0.58F, 0.50F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(2.04F, 11.15F, -3.78F, 0.58F, 0.58F, 0.50F),
				PartPose.offset(1.9F, 12.0F, 0.0F));

		// The knee gear and ankle gear sit on opposite legs at different heights, and leftSide
		// turns the ankle gear's cap outward.
		addSideGear(rightLeg, "knee_gear", -2.80F, 5.15F, 2.10F, false);
		addSideGear(leftLeg, "ankle_gear", 3.15F, 9.00F, 1.60F, true);
		// The shin plates take mirrored x and z rotation, like the chest plates.
		addAngledShinPlate(rightLeg, "sloped_shin_plate", -0.20F, -0.08F);
		addAngledShinPlate(leftLeg, "sloped_shin_plate", 0.20F, 0.08F);
		addLowerLegPipework(rightLeg, false);
		addLowerLegPipework(leftLeg, true);

		// 256 by 256 must match the texture's size in texels, because the UV origins given to
		// texOffs are divided by these dimensions.
		return LayerDefinition.create(mesh, 256, 256);
	}

	/**
	 * Builds the inner mesh: a waist band and copper strip on the body, full-length leg cladding,
	 * knee pistons, knee plates and upper-leg pipework. Head, hat and arms are present but empty
	 * because HumanoidModel still needs them. The arm and leg pivots match the outer mesh, so the
	 * two layers line up when both are drawn.
	 */
	public static LayerDefinition createInnerLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
		root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
		// The waist band spans y 7.55 to 11.70, the lower part of the torso, and the copper strip
		// runs down its centre front.
		root.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(DARK_U, MATERIAL_V).addBox(-4.55F, 7.55F, -2.75F, 9.10F, 4.15F, 5.50F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.50F, 7.20F, -3.10F, 1.00F, 4.80F, 0.75F),
				PartPose.ZERO);
		root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F, 0.0F));
		root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F, 0.0F));
		// The inner leg shell spans y -0.15 to 11.85, the whole leg. Steel and brass bands cover
		// the upper half, under the outer mesh's lower-leg plating.
		PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
				.texOffs(DARK_U, MATERIAL_V).addBox(-2.40F, -0.15F, -2.45F, 4.80F, 12.00F, 4.90F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-2.65F, 0.50F, -2.95F, 5.15F, 5.40F, 5.80F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.75F, 4.50F, -3.25F, 5.30F, 3.00F, 6.20F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-2.95F, 1.15F, 2.45F, 0.80F, 5.00F, 0.80F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-1.45F, 5.25F, -3.60F, 2.90F, 0.70F, 0.50F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.80F, 0.90F, -3.32F, 3.60F, 1.00F, 0.52F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-2.42F, 1.35F, -3.30F, 0.42F, 2.80F, 0.42F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.65F, 1.80F, -3.48F, 0.88F, 0.46F, 0.60F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.65F, 3.65F, -3.48F, 0.88F, 0.46F, 0.60F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-2.25F, 7.55F, -3.20F, 4.20F, 0.70F, 0.48F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.48F, 10.50F, -2.82F, 0.62F, 0.62F, 0.48F),
				PartPose.offset(-1.9F, 12.0F, 0.0F));
		PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
				.texOffs(DARK_U, MATERIAL_V).addBox(-2.40F, -0.15F, -2.45F, 4.80F, 12.00F, 4.90F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-2.50F, 0.50F, -2.95F, 5.15F, 5.40F, 5.80F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.55F, 4.50F, -3.25F, 5.30F, 3.00F, 6.20F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.15F, 1.15F, 2.45F, 0.80F, 5.00F, 0.80F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-1.45F, 5.25F, -3.60F, 2.90F, 0.70F, 0.50F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.80F, 0.90F, -3.32F, 3.60F, 1.00F, 0.52F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.00F, 1.35F, -3.30F, 0.42F, 2.80F, 0.42F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(1.77F, 1.80F, -3.48F, 0.88F, 0.46F, 0.60F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(1.77F, 3.65F, -3.48F, 0.88F, 0.46F, 0.60F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-1.95F, 7.55F, -3.20F, 4.20F, 0.70F, 0.48F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(1.86F, 10.50F, -2.82F, 0.62F, 0.62F, 0.48F),
				PartPose.offset(1.9F, 12.0F, 0.0F));
		// Knee pistons are added only here. That is why the constructor finds them on an
		// inner-mesh root and gets null on an outer-mesh root.
		addKneePiston(rightLeg, "knee_piston", -2.95F, false);
		addKneePiston(leftLeg, "knee_piston", 2.95F, true);
		addAngledKneePlate(rightLeg, "sloped_knee_plate", -0.10F, -0.12F);
		addAngledKneePlate(leftLeg, "sloped_knee_plate", 0.10F, 0.12F);
		addUpperLegPipework(rightLeg, false);
		addUpperLegPipework(leftLeg, true);
		return LayerDefinition.create(mesh, 256, 256);
	}

	/**
	 * The helmet pipework runs on both sides at x ±4.66 to ±5.12, outside the shell's 4.60
	 * half-width. Each side has a vertical pipe, a horizontal pipe forward, two brass collars and
	 * a cyan strip.
	 */
	private static void addHelmetPipework(PartDefinition head) {
		head.addOrReplaceChild("helmet_pipework", CubeListBuilder.create()
				.texOffs(COPPER_U, MATERIAL_V).addBox(-5.12F, -8.05F, 1.35F, 0.46F, 3.65F, 0.46F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(4.66F, -8.05F, 1.35F, 0.46F, 3.65F, 0.46F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-5.12F, -8.05F, -0.85F, 0.46F, 0.46F, 2.66F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(4.66F, -8.05F, -0.85F, 0.46F, 0.46F, 2.66F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-5.28F, -7.35F, 1.20F, 0.78F, 0.55F, 0.76F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(4.50F, -7.35F, 1.20F, 0.78F, 0.55F, 0.76F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-5.28F, -5.20F, 1.20F, 0.78F, 0.55F, 0.76F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(4.50F, -5.20F, 1.20F, 0.78F, 0.55F, 0.76F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-4.98F, -6.65F, 2.00F, 0.32F, 1.25F, 0.32F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(4.66F, -6.65F, 2.00F, 0.32F, 1.25F, 0.32F),
				PartPose.ZERO);
	}

	/**
	 * The front runs at z -4.08 are point-symmetric: the left one turns inward at the top and the
	 * right one at the bottom. The back runs at z 3.98 repeat that turn. The cyan pieces at z
	 * -4.56 form two small bent strips, each marked by a brass joint.
	 */
	private static void addTorsoPipework(PartDefinition body) {
		body.addOrReplaceChild("torso_pipework", CubeListBuilder.create()
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.40F, 1.50F, -4.08F, 0.42F, 5.85F, 0.42F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(3.98F, 1.50F, -4.08F, 0.42F, 5.85F, 0.42F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.40F, 1.50F, -4.08F, 1.45F, 0.42F, 0.42F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.95F, 6.93F, -4.08F, 1.45F, 0.42F, 0.42F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.62F, 2.35F, -4.22F, 0.86F, 0.50F, 0.70F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(3.76F, 5.95F, -4.22F, 0.86F, 0.50F, 0.70F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-3.05F, 3.78F, -4.56F, 1.12F, 0.34F, 0.34F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-3.05F, 2.25F, -4.56F, 0.34F, 1.87F, 0.34F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(1.93F, 4.82F, -4.56F, 1.18F, 0.34F, 0.34F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(2.77F, 4.82F, -4.56F, 0.34F, 2.05F, 0.34F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-3.20F, 3.62F, -4.70F, 0.64F, 0.66F, 0.62F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(2.61F, 4.66F, -4.70F, 0.66F, 0.66F, 0.62F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.65F, 2.20F, 3.98F, 0.48F, 4.90F, 0.48F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(4.17F, 3.05F, 3.98F, 0.48F, 4.05F, 0.48F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.65F, 6.62F, 3.98F, 2.20F, 0.48F, 0.48F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.45F, 3.05F, 3.98F, 2.20F, 0.48F, 0.48F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.82F, 4.00F, 3.83F, 0.82F, 0.58F, 0.78F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(4.00F, 5.15F, 3.83F, 0.82F, 0.58F, 0.78F),
				PartPose.ZERO);
	}

	/**
	 * The rear access panel is centred on x from z 5.48 outward, behind the jetpack frame, and is
	 * ringed by a steel frame of four bars. The copper runs beside it repeat the front's
	 * point-symmetric turn: left inward at the top, right inward at the bottom.
	 */
	private static void addRearServiceDetails(PartDefinition body) {
		body.addOrReplaceChild("rear_service_details", CubeListBuilder.create()
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-0.96F, 2.05F, 5.48F, 1.92F, 4.80F, 0.62F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.72F, 2.42F, 5.88F, 1.44F, 4.06F, 0.42F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.08F, 1.85F, 5.70F, 2.16F, 0.52F, 0.62F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.08F, 6.55F, 5.70F, 2.16F, 0.52F, 0.62F)
				.texOffs(DARK_U, MATERIAL_V).addBox(-0.55F, 3.05F, 6.18F, 1.10F, 0.34F, 0.24F)
				.texOffs(DARK_U, MATERIAL_V).addBox(-0.55F, 4.00F, 6.18F, 1.10F, 0.34F, 0.24F)
				.texOffs(DARK_U, MATERIAL_V).addBox(-0.55F, 4.95F, 6.18F, 1.10F, 0.34F, 0.24F)
				.texOffs(DARK_U, MATERIAL_V).addBox(-0.55F, 5.90F, 6.18F, 1.10F, 0.34F, 0.24F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.94F, 2.28F, 6.12F, 0.42F, 0.42F, 0.30F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(0.52F, 2.28F, 6.12F, 0.42F, 0.42F, 0.30F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.94F, 6.22F, 6.12F, 0.42F, 0.42F, 0.30F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(0.52F, 6.22F, 6.12F, 0.42F, 0.42F, 0.30F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-3.88F, 1.55F, 5.62F, 7.76F, 0.42F, 0.42F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-3.88F, 7.30F, 5.62F, 7.76F, 0.42F, 0.42F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-3.88F, 1.55F, 5.62F, 0.42F, 6.17F, 0.42F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(3.46F, 1.55F, 5.62F, 0.42F, 6.17F, 0.42F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.18F, 2.05F, 5.80F, 0.44F, 5.12F, 0.44F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(3.74F, 2.05F, 5.80F, 0.44F, 5.12F, 0.44F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.18F, 2.05F, 5.80F, 1.25F, 0.44F, 0.44F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.93F, 6.73F, 5.80F, 1.25F, 0.44F, 0.44F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-4.34F, 3.05F, 5.64F, 0.76F, 0.54F, 0.76F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(3.58F, 5.45F, 5.64F, 0.76F, 0.54F, 0.76F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-3.52F, 3.15F, 5.98F, 0.32F, 2.05F, 0.32F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(3.20F, 3.95F, 5.98F, 0.32F, 2.05F, 0.32F),
				PartPose.ZERO);

		// Each brace's boxes are centred on its pivot, so the ±0.34 z rotation tilts the brace
		// about its middle. The two braces are mirror images.
		body.addOrReplaceChild("left_rear_brace", CubeListBuilder.create()
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.20F, -2.70F, -0.20F, 0.40F, 5.40F, 0.40F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.36F, -2.82F, -0.36F, 0.72F, 0.50F, 0.72F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.36F, 2.32F, -0.36F, 0.72F, 0.50F, 0.72F),
				PartPose.offsetAndRotation(-1.75F, 4.62F, 6.02F, 0.0F, 0.0F, -0.34F));
		body.addOrReplaceChild("right_rear_brace", CubeListBuilder.create()
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.20F, -2.70F, -0.20F, 0.40F, 5.40F, 0.40F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.36F, -2.82F, -0.36F, 0.72F, 0.50F, 0.72F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.36F, 2.32F, -0.36F, 0.72F, 0.50F, 0.72F),
				PartPose.offsetAndRotation(1.75F, 4.62F, 6.02F, 0.0F, 0.0F, 0.34F));
	}

	/**
	 * The belt is its own part offset to y 10.72, and the pouch and tools are its children, so
	 * moving the belt moves all of them. The four graphite bars form a closed ring: the front and
	 * back bars span the full 10.40 width, and the side bars fill only z -3.04 to 3.04 between
	 * them, so the corners are not covered twice.
	 */
	private static void addToolBelt(PartDefinition body) {
		PartDefinition belt = body.addOrReplaceChild("tool_belt", CubeListBuilder.create()
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-5.20F, -0.52F, -3.72F, 10.40F, 1.08F, 0.68F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-5.20F, -0.52F, 3.04F, 10.40F, 1.08F, 0.68F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-5.20F, -0.52F, -3.04F, 0.68F, 1.08F, 6.08F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(4.52F, -0.52F, -3.04F, 0.68F, 1.08F, 6.08F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-5.00F, -0.70F, -3.90F, 10.00F, 0.28F, 0.34F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-5.00F, 0.46F, -3.90F, 10.00F, 0.28F, 0.34F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.05F, -0.82F, -4.13F, 2.10F, 1.62F, 0.50F)
				.texOffs(DARK_U, MATERIAL_V).addBox(-0.62F, -0.48F, -4.34F, 1.24F, 0.94F, 0.34F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.25F, -0.76F, -4.03F, 0.55F, 1.48F, 0.42F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-2.05F, -0.76F, -4.03F, 0.55F, 1.48F, 0.42F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(1.50F, -0.76F, -4.03F, 0.55F, 1.48F, 0.42F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(3.70F, -0.76F, -4.03F, 0.55F, 1.48F, 0.42F),
				PartPose.offset(0.0F, 10.72F, 0.0F));
		// Tool offsets are relative to the belt's pivot. Each tool hangs downward from its own
		// origin at y 0 and is tipped by a small z rotation.
		belt.addOrReplaceChild("tool_pouch", CubeListBuilder.create()
				.texOffs(DARK_U, MATERIAL_V).addBox(-1.15F, 0.0F, -0.48F, 2.30F, 2.35F, 0.96F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.28F, -0.18F, -0.58F, 2.56F, 0.72F, 1.16F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.25F, 0.2F, -0.72F, 0.5F, 0.7F, 0.28F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-1.02F, 1.95F, -0.68F, 0.42F, 0.42F, 0.32F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(0.6F, 1.95F, -0.68F, 0.42F, 0.42F, 0.32F),
				PartPose.offset(-3.15F, 0.48F, -3.72F));
		belt.addOrReplaceChild("wrench", CubeListBuilder.create()
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.3F, 0.0F, -0.28F, 0.6F, 1.0F, 0.56F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.19F, 0.85F, -0.22F, 0.38F, 2.65F, 0.44F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.78F, 3.15F, -0.25F, 1.56F, 0.46F, 0.50F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.78F, 3.15F, -0.25F, 0.42F, 1.05F, 0.50F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(0.36F, 3.15F, -0.25F, 0.42F, 1.05F, 0.50F),
				PartPose.offsetAndRotation(3.55F, -0.05F, -4.08F, 0.0F, 0.0F, -0.18F));
		belt.addOrReplaceChild("hammer", CubeListBuilder.create()
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.23F, 0.0F, -0.24F, 0.46F, 3.0F, 0.48F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.4F, 0.15F, -0.4F, 0.8F, 0.8F, 0.8F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-1.05F, 2.75F, -0.48F, 2.1F, 0.82F, 0.96F)
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.28F, 2.9F, -0.38F, 0.34F, 0.52F, 0.76F),
				PartPose.offsetAndRotation(-5.2F, 0.0F, -2.45F, 0.0F, 0.0F, 0.12F));
		belt.addOrReplaceChild("screwdriver", CubeListBuilder.create()
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.38F, 0.0F, -0.38F, 0.76F, 1.28F, 0.76F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.48F, 0.24F, -0.48F, 0.96F, 0.32F, 0.96F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.14F, 1.15F, -0.15F, 0.28F, 2.0F, 0.30F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.30F, 3.00F, -0.18F, 0.60F, 0.32F, 0.36F),
				PartPose.offsetAndRotation(1.72F, 0.20F, -4.08F, 0.0F, 0.0F, 0.10F));
	}

	/**
	 * leftSide chooses x values that mirror the right arm by -(x + w): outerX -4.16 with width
	 * 0.44 gives 3.72, and innerGlowX -1.18 with width 0.36 gives 0.82. The vertical copper run
	 * spans y 0.45 to 7.30, and the horizontal spur at y 6.86 covers its lower end and reaches
	 * toward the arm's middle.
	 */
	private static void addArmPipework(PartDefinition arm, boolean leftSide) {
		float outerX = leftSide ? 3.72F : -4.16F;
		float innerGlowX = leftSide ? 0.82F : -1.18F;
		float diagonalX = leftSide ? 2.15F : -2.15F;
		arm.addOrReplaceChild("arm_pipework", CubeListBuilder.create()
				.texOffs(COPPER_U, MATERIAL_V).addBox(outerX, 0.45F, 2.92F, 0.44F, 6.85F, 0.44F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(leftSide ? 2.45F : -4.16F, 6.86F, 2.92F, 1.71F, 0.44F, 0.44F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(outerX - 0.16F, 1.25F, 2.76F, 0.76F, 0.55F, 0.76F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(outerX - 0.16F, 5.35F, 2.76F, 0.76F, 0.55F, 0.76F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(innerGlowX, 4.65F, -3.50F, 0.36F, 3.45F, 0.36F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(innerGlowX - 0.14F, 5.20F, -3.64F, 0.64F, 0.50F, 0.64F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(innerGlowX - 0.14F, 7.35F, -3.64F, 0.64F, 0.50F, 0.64F),
				PartPose.ZERO);
		// The tube's boxes are centred on its pivot, so the z tilt of ±0.42, flipped by side,
		// rotates it about its middle.
		arm.addOrReplaceChild("angled_arm_tube", CubeListBuilder.create()
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.21F, -1.65F, -0.21F, 0.42F, 3.30F, 0.42F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.38F, -1.78F, -0.38F, 0.76F, 0.52F, 0.76F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.38F, 1.26F, -0.38F, 0.76F, 0.52F, 0.76F),
				PartPose.offsetAndRotation(diagonalX, 3.10F, -3.28F, 0.0F, 0.0F, leftSide ? -0.42F : 0.42F));
	}

	/**
	 * outerX puts the copper run and its collars on the outer side of each leg, and glowX puts the
	 * cyan strip on the inner side. The horizontal pipe starts at the outer run on the right leg
	 * and ends at its outer edge on the left, where 1.62 + 1.76 = 2.96 + 0.42.
	 */
	private static void addLowerLegPipework(PartDefinition leg, boolean leftSide) {
		float outerX = leftSide ? 2.96F : -3.32F;
		float glowX = leftSide ? -1.56F : 1.20F;
		leg.addOrReplaceChild("lower_leg_pipework", CubeListBuilder.create()
				.texOffs(COPPER_U, MATERIAL_V).addBox(outerX, 5.00F, -2.35F, 0.42F, 5.75F, 0.42F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(leftSide ? 1.62F : -3.32F, 5.00F, -2.35F, 1.76F, 0.42F, 0.42F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(outerX - 0.16F, 6.05F, -2.51F, 0.74F, 0.54F, 0.74F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(outerX - 0.16F, 9.25F, -2.51F, 0.74F, 0.54F, 0.74F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(glowX, 8.70F, -4.02F, 0.36F, 2.45F, 0.36F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(glowX - 0.14F, 9.15F, -4.16F, 0.64F, 0.50F, 0.64F),
				PartPose.ZERO);
	}

	/**
	 * Same layout as the lower-leg pipework, moved to the upper leg and the back face at z 2.62.
	 * Here too the left horizontal pipe ends where the outer run ends: 1.55 + 1.57 = 2.70 + 0.42.
	 */
	private static void addUpperLegPipework(PartDefinition leg, boolean leftSide) {
		float outerX = leftSide ? 2.70F : -3.12F;
		float glowX = leftSide ? -1.44F : 1.08F;
		leg.addOrReplaceChild("upper_leg_pipework", CubeListBuilder.create()
				.texOffs(COPPER_U, MATERIAL_V).addBox(outerX, 0.65F, 2.62F, 0.42F, 4.60F, 0.42F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(leftSide ? 1.55F : -3.12F, 0.65F, 2.62F, 1.57F, 0.42F, 0.42F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(outerX - 0.15F, 1.35F, 2.47F, 0.72F, 0.52F, 0.72F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(outerX - 0.15F, 4.10F, 2.47F, 0.72F, 0.52F, 0.72F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(glowX, 1.10F, -3.52F, 0.36F, 3.45F, 0.36F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(glowX - 0.14F, 2.10F, -3.66F, 0.64F, 0.50F, 0.64F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(glowX - 0.14F, 4.05F, -3.66F, 0.64F, 0.50F, 0.64F),
				PartPose.ZERO);
	}

	/**
	 * Four brass bars pivoted at the same height as the core's pivot, with copper bolts at the
	 * four corners.
	 */
	private static void addCoreFrame(PartDefinition body) {
		body.addOrReplaceChild("core_frame", CubeListBuilder.create()
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.35F, -2.20F, -0.40F, 4.70F, 0.65F, 0.80F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.35F, 1.55F, -0.40F, 4.70F, 0.65F, 0.80F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.35F, -1.55F, -0.40F, 0.65F, 3.10F, 0.80F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(1.70F, -1.55F, -0.40F, 0.65F, 3.10F, 0.80F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-2.62F, -2.45F, -0.52F, 0.55F, 0.55F, 0.50F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.07F, -2.45F, -0.52F, 0.55F, 0.55F, 0.50F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-2.62F, 1.90F, -0.52F, 0.55F, 0.55F, 0.50F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(2.07F, 1.90F, -0.52F, 0.55F, 0.55F, 0.50F),
				PartPose.offset(0.0F, 4.25F, -3.88F));
	}

	/**
	 * The boxes are centred on a pivot at (x, 1.45, -3.58), so zRotation tilts the plate about its
	 * middle. Callers pass mirrored x and zRotation.
	 */
	private static void addAngledChestPlate(PartDefinition body, String name, float x, float zRotation) {
		body.addOrReplaceChild(name, CubeListBuilder.create()
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.68F, -0.88F, -0.30F, 3.36F, 1.76F, 0.60F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-1.45F, -0.68F, -0.52F, 2.90F, 1.36F, 0.50F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.60F, -0.82F, -0.65F, 3.20F, 0.28F, 0.38F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.60F, 0.54F, -0.65F, 3.20F, 0.28F, 0.38F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-1.35F, -0.48F, -0.76F, 0.42F, 0.42F, 0.32F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(0.93F, 0.06F, -0.76F, 0.42F, 0.42F, 0.32F),
				PartPose.offsetAndRotation(x, 1.45F, -3.58F, 0.0F, 0.0F, zRotation));
	}

	/**
	 * The pivot at y -3.18 is level with the top of the arm's shoulder block. A small mirrored z
	 * roll tips each pauldron outward or inward as a pair.
	 */
	private static void addAngledPauldron(PartDefinition arm, String name, float x, float zRotation) {
		arm.addOrReplaceChild(name, CubeListBuilder.create()
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-2.75F, -0.42F, -3.15F, 5.50F, 0.84F, 6.30F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-2.42F, -0.64F, -2.78F, 4.84F, 0.54F, 5.56F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.62F, -0.78F, -2.90F, 5.24F, 0.32F, 0.52F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-2.62F, -0.78F, 2.38F, 5.24F, 0.32F, 0.52F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-2.45F, -0.92F, -2.70F, 0.50F, 0.38F, 0.50F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(1.95F, -0.92F, 2.20F, 0.50F, 0.38F, 0.50F),
				PartPose.offsetAndRotation(x, -3.18F, 0.0F, 0.0F, 0.0F, zRotation));
	}

	/**
	 * The plate is tilted by -0.16 about X and rolled by a mirrored zRotation, with its boxes
	 * centred on the pivot at y 7.15 in front of the shin.
	 */
	private static void addAngledShinPlate(PartDefinition leg, String name, float x, float zRotation) {
		leg.addOrReplaceChild(name, CubeListBuilder.create()
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.82F, -1.00F, -0.28F, 3.64F, 2.00F, 0.56F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-1.55F, -0.78F, -0.50F, 3.10F, 1.56F, 0.46F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.70F, -0.92F, -0.62F, 3.40F, 0.30F, 0.34F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-1.48F, 0.32F, -0.70F, 0.46F, 0.46F, 0.30F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(1.02F, -0.30F, -0.70F, 0.46F, 0.46F, 0.30F),
				PartPose.offsetAndRotation(x, 7.15F, -3.48F, -0.16F, 0.0F, zRotation));
	}

	/**
	 * The knee plate uses the same pattern as the shin plate, with a -0.18 tilt about X, pivoted
	 * at y 5.85 on the inner leg.
	 */
	private static void addAngledKneePlate(PartDefinition leg, String name, float x, float zRotation) {
		leg.addOrReplaceChild(name, CubeListBuilder.create()
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.72F, -0.92F, -0.30F, 3.44F, 1.84F, 0.60F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-1.46F, -0.70F, -0.54F, 2.92F, 1.40F, 0.52F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.60F, 0.54F, -0.68F, 3.20F, 0.30F, 0.38F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-1.36F, -0.50F, -0.76F, 0.44F, 0.44F, 0.32F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(0.92F, -0.50F, -0.76F, 0.44F, 0.44F, 0.32F),
				PartPose.offsetAndRotation(x, 5.85F, -3.46F, -0.18F, 0.0F, zRotation));
	}

	/**
	 * The pipe's origin is near its lower end: the pipe rises 5.75 above it and drops 1.15 below.
	 * The cap child sits at y -6, just above the top, so animating the cap's y slides it along the
	 * pipe's axis.
	 */
	private static void addExhaust(PartDefinition body, String name, float x) {
		PartDefinition pipe = body.addOrReplaceChild(name, CubeListBuilder.create()
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.72F, -5.75F, -0.72F, 1.44F, 6.90F, 1.44F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.98F, -4.80F, -0.98F, 1.96F, 0.72F, 1.96F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.98F, -1.25F, -0.98F, 1.96F, 0.72F, 1.96F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.62F, 0.10F, -0.92F, 1.24F, 1.60F, 1.84F),
				PartPose.offset(x, -0.45F, 1.30F));
		pipe.addOrReplaceChild("pipe_cap", CubeListBuilder.create()
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.12F, -0.62F, -1.12F, 2.24F, 1.24F, 2.24F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.76F, -0.92F, -0.76F, 1.52F, 0.42F, 1.52F),
				PartPose.offset(0.0F, -6.0F, 0.0F));
	}

	/**
	 * The frame bars span the back at z 3.15 and up, and two tanks and two nozzles are added as
	 * separate body children.
	 */
	private static void addJetpack(PartDefinition body) {
		body.addOrReplaceChild("jetpack_frame", CubeListBuilder.create()
				.texOffs(STEEL_U, MATERIAL_V).addBox(-3.90F, 0.35F, 3.15F, 7.80F, 0.85F, 0.85F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-3.90F, 8.25F, 3.15F, 7.80F, 0.85F, 0.85F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.48F, 1.20F, 3.20F, 0.96F, 7.05F, 0.75F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-4.25F, 1.15F, 3.28F, 0.70F, 6.90F, 0.70F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(3.55F, 1.15F, 3.28F, 0.70F, 6.90F, 0.70F),
				PartPose.ZERO);
		// The two tanks differ in gear height and size, 1.35 at y 2.10 against 1.85 at y 4.75, so
		// the back gears do not match.
		addJetTank(body, "left_jet_tank", -2.25F, 2.10F, 1.35F);
		addJetTank(body, "right_jet_tank", 2.25F, 4.75F, 1.85F);
		addJetNozzle(body, "left_jet_nozzle", -2.25F);
		addJetNozzle(body, "right_jet_nozzle", 2.25F);
	}

	/**
	 * The tank's pivot at (x, 1.05, 4.45) is its top, and its boxes run down 6.65. The gear is a
	 * child on the tank's back face, placed through addBackGear.
	 */
	private static void addJetTank(PartDefinition body, String name, float x, float gearY, float gearSize) {
		PartDefinition tank = body.addOrReplaceChild(name, CubeListBuilder.create()
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-1.15F, 0.0F, -1.05F, 2.30F, 6.65F, 2.10F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.40F, -0.45F, -1.30F, 2.80F, 0.80F, 2.60F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.40F, 2.65F, -1.30F, 2.80F, 0.72F, 2.60F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.40F, 6.30F, -1.30F, 2.80F, 0.80F, 2.60F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.25F, 0.35F, 0.95F, 0.50F, 5.85F, 0.50F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-0.62F, 1.00F, 1.12F, 1.24F, 1.10F, 0.30F),
				PartPose.offset(x, 1.05F, 4.45F));
		addBackGear(tank, "jet_gear", gearY, gearSize);
	}

	/**
	 * The pivot at y 8.15 lies at the lower edge of the tank's bottom band, and the tiers narrow
	 * downward to the cyan tip. animateMechanics pushes this pivot down and widens the nozzle in x
	 * and z.
	 */
	private static void addJetNozzle(PartDefinition body, String name, float x) {
		body.addOrReplaceChild(name, CubeListBuilder.create()
				.texOffs(STEEL_U, MATERIAL_V).addBox(-1.45F, -0.40F, -1.45F, 2.90F, 1.15F, 2.90F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-1.20F, 0.65F, -1.20F, 2.40F, 1.35F, 2.40F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.88F, 1.90F, -0.88F, 1.76F, 0.65F, 1.76F)
				.texOffs(CYAN_U, MATERIAL_V).addBox(-0.65F, 2.45F, -0.65F, 1.30F, 0.25F, 1.30F),
				PartPose.offset(x, 8.15F, 4.45F));
	}

	/**
	 * The fixed z of -3.88 keeps every front gear on the same plane in front of the chest plates.
	 */
	private static void addFrontGear(PartDefinition parent, String name, float x, float y, float size) {
		parent.addOrReplaceChild(name, flatGearBuilder(size), PartPose.offset(x, y, -3.88F));
	}

	/**
	 * x is 0 because the gear is centred on the tank it hangs from; z 1.43 puts it just behind the
	 * tank's back face at 1.05.
	 */
	private static void addBackGear(PartDefinition parent, String name, float y, float size) {
		parent.addOrReplaceChild(name, flatGearBuilder(size), PartPose.offset(0.0F, y, 1.43F));
	}

	/**
	 * Every dimension scales with size, so one builder serves all front and back gears. For size
	 * 1.50: radius 0.93, rim 0.24, tooth 0.345, spoke 0.225, hub 0.51, corner 0.7254 and
	 * cornerTooth about 0.283. Layer depths grow toward the centre (face 0.44, rim 0.68, teeth
	 * 0.76 to 0.78, spokes 0.82, hub 1.08, cap 1.32), each centred on z 0, so every layer stands
	 * proud on both faces instead of sharing a plane with the layer beneath it.
	 */
	private static CubeListBuilder flatGearBuilder(float size) {
		float radius = size * 0.62F;
		float rim = size * 0.16F;
		float tooth = size * 0.23F;
		float spoke = size * 0.15F;
		float hub = size * 0.34F;
		float corner = radius * 0.78F;
		float cornerTooth = tooth * 0.82F;

		// The side rim bars fill only the height between the top and bottom bars, 2·radius −
		// 2·rim, so the corners are not covered twice. Each axis tooth sticks 72% of its size past
		// the rim and overlaps the rim by 28%.
		return CubeListBuilder.create()
				// Gear lying in the XY plane: dark face, rim, spokes, teeth and hub.
				.texOffs(DARK_U, MATERIAL_V).addBox(-radius * 0.72F, -radius * 0.72F, -0.22F,
						radius * 1.44F, radius * 1.44F, 0.44F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-radius, -radius, -0.34F, radius * 2.0F, rim, 0.68F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-radius, radius - rim, -0.34F, radius * 2.0F, rim, 0.68F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-radius, -radius + rim, -0.34F, rim, radius * 2.0F - rim * 2.0F, 0.68F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(radius - rim, -radius + rim, -0.34F, rim, radius * 2.0F - rim * 2.0F, 0.68F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-spoke / 2.0F, -radius + rim, -0.41F,
						spoke, radius * 2.0F - rim * 2.0F, 0.82F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-radius + rim, -spoke / 2.0F, -0.41F,
						radius * 2.0F - rim * 2.0F, spoke, 0.82F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-tooth / 2.0F, -radius - tooth * 0.72F, -0.39F, tooth, tooth, 0.78F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-tooth / 2.0F, radius - tooth * 0.28F, -0.39F, tooth, tooth, 0.78F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-radius - tooth * 0.72F, -tooth / 2.0F, -0.39F, tooth, tooth, 0.78F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(radius - tooth * 0.28F, -tooth / 2.0F, -0.39F, tooth, tooth, 0.78F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-corner - cornerTooth / 2.0F, -corner - cornerTooth / 2.0F,
						-0.38F, cornerTooth, cornerTooth, 0.76F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(corner - cornerTooth / 2.0F, -corner - cornerTooth / 2.0F,
						-0.38F, cornerTooth, cornerTooth, 0.76F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-corner - cornerTooth / 2.0F, corner - cornerTooth / 2.0F,
						-0.38F, cornerTooth, cornerTooth, 0.76F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(corner - cornerTooth / 2.0F, corner - cornerTooth / 2.0F,
						-0.38F, cornerTooth, cornerTooth, 0.76F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-hub / 2.0F, -hub / 2.0F, -0.54F, hub, hub, 1.08F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-hub * 0.24F, -hub * 0.24F, -0.66F,
						hub * 0.48F, hub * 0.48F, 1.32F);
	}

	/**
	 * z is fixed at 0, so the gear is centred front-to-back on its parent; x and y place it on the
	 * part's side.
	 */
	private static void addSideGear(PartDefinition parent, String name, float x, float y, float size, boolean leftSide) {
		parent.addOrReplaceChild(name, sideGearBuilder(size, leftSide), PartPose.offset(x, y, 0.0F));
	}

	/**
	 * Same proportions as flatGearBuilder with the X and Z axes swapped, so the gear faces
	 * sideways and turns about X. The steel cap differs: it is a 0.50-thick block on one face
	 * only, x 0.42 to 0.92 for leftSide and -0.92 to -0.42 otherwise. Every leftSide caller places
	 * its gear at positive x, so the cap lands on the outward face.
	 */
	private static CubeListBuilder sideGearBuilder(float size, boolean leftSide) {
		float radius = size * 0.62F;
		float rim = size * 0.16F;
		float tooth = size * 0.23F;
		float spoke = size * 0.15F;
		float hub = size * 0.34F;
		float corner = radius * 0.78F;
		float cornerTooth = tooth * 0.82F;
		return CubeListBuilder.create()
				// Same gear as flatGearBuilder, turned to lie in the YZ plane.
				.texOffs(DARK_U, MATERIAL_V).addBox(-0.22F, -radius * 0.72F, -radius * 0.72F,
						0.44F, radius * 1.44F, radius * 1.44F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.34F, -radius, -radius, 0.68F, rim, radius * 2.0F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.34F, radius - rim, -radius, 0.68F, rim, radius * 2.0F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.34F, -radius + rim, -radius, 0.68F, radius * 2.0F - rim * 2.0F, rim)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.34F, -radius + rim, radius - rim, 0.68F, radius * 2.0F - rim * 2.0F, rim)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.41F, -radius + rim, -spoke / 2.0F,
						0.82F, radius * 2.0F - rim * 2.0F, spoke)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.41F, -spoke / 2.0F, -radius + rim,
						0.82F, spoke, radius * 2.0F - rim * 2.0F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.39F, -radius - tooth * 0.72F, -tooth / 2.0F, 0.78F, tooth, tooth)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.39F, radius - tooth * 0.28F, -tooth / 2.0F, 0.78F, tooth, tooth)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.39F, -tooth / 2.0F, -radius - tooth * 0.72F, 0.78F, tooth, tooth)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.39F, -tooth / 2.0F, radius - tooth * 0.28F, 0.78F, tooth, tooth)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.38F, -corner - cornerTooth / 2.0F, -corner - cornerTooth / 2.0F,
						0.76F, cornerTooth, cornerTooth)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.38F, corner - cornerTooth / 2.0F, -corner - cornerTooth / 2.0F,
						0.76F, cornerTooth, cornerTooth)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.38F, -corner - cornerTooth / 2.0F, corner - cornerTooth / 2.0F,
						0.76F, cornerTooth, cornerTooth)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.38F, corner - cornerTooth / 2.0F, corner - cornerTooth / 2.0F,
						0.76F, cornerTooth, cornerTooth)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.54F, -hub / 2.0F, -hub / 2.0F, 1.08F, hub, hub)
				.texOffs(STEEL_U, MATERIAL_V).addBox(leftSide ? 0.42F : -0.92F, -hub * 0.24F,
						-hub * 0.24F, 0.50F, hub * 0.48F, hub * 0.48F);
	}

	/**
	 * The rod spans y -2.5 to 2.5 around the pivot at (x, 4, -2.85) in arm space, so the y travel
	 * added in animateMechanics slides the whole piston evenly up and down.
	 */
	private static void addArmPiston(PartDefinition arm, String name, float x) {
		arm.addOrReplaceChild(name, CubeListBuilder.create()
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.4F, -2.5F, -0.4F, 0.8F, 5.0F, 0.8F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.7F, -2.8F, -0.7F, 1.4F, 0.75F, 1.4F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.7F, 2.05F, -0.7F, 1.4F, 0.75F, 1.4F),
				PartPose.offset(x, 4.0F, -2.85F));
	}

	/**
	 * linkX and the copper tab put the linkage on the side facing the body: toward +x on the right
	 * arm, whose pivot is at negative x, and toward -x on the left arm.
	 */
	private static void addGauntletPiston(PartDefinition arm, String name, float x, boolean leftSide) {
		float linkX = leftSide ? -1.45F : 0.0F;
		arm.addOrReplaceChild(name, CubeListBuilder.create()
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-0.68F, -1.65F, -0.68F, 1.36F, 1.75F, 1.36F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.31F, -0.05F, -0.31F, 0.62F, 2.55F, 0.62F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.46F, 0.45F, -0.46F, 0.92F, 1.25F, 0.92F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.76F, -1.92F, -0.76F, 1.52F, 0.58F, 1.52F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.76F, -0.15F, -0.76F, 1.52F, 0.56F, 1.52F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.70F, 1.58F, -0.70F, 1.40F, 0.52F, 1.40F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(linkX, 1.55F, -0.5F, 1.45F, 0.72F, 1.0F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(leftSide ? -1.7F : 1.2F, 1.4F, -0.66F, 0.50F, 1.02F, 1.32F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.44F, 2.35F, -0.44F, 0.88F, 0.72F, 0.88F),
				PartPose.offset(x, 7.2F, -3.05F));
	}

	/**
	 * As with the gauntlet piston, linkageX points the linkage toward the body's centre line. The
	 * pivot at (x, 4.35, -3.18) sits on the front of the upper leg.
	 */
	private static void addKneePiston(PartDefinition leg, String name, float x, boolean leftSide) {
		float linkageX = leftSide ? -1.4F : 0.0F;
		leg.addOrReplaceChild(name, CubeListBuilder.create()
				.texOffs(GRAPHITE_U, MATERIAL_V).addBox(-0.52F, -2.50F, -0.52F, 1.04F, 2.10F, 1.04F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.32F, -0.55F, -0.32F, 0.64F, 3.40F, 0.64F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(-0.46F, 0.05F, -0.46F, 0.92F, 1.55F, 0.92F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.72F, -2.80F, -0.72F, 1.44F, 0.62F, 1.44F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.72F, -0.65F, -0.72F, 1.44F, 0.62F, 1.44F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.72F, 1.52F, -0.72F, 1.44F, 0.62F, 1.44F)
				.texOffs(BRASS_U, MATERIAL_V).addBox(-0.72F, 2.70F, -0.72F, 1.44F, 0.62F, 1.44F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(linkageX, 1.78F, -0.42F, 1.40F, 0.62F, 0.84F)
				.texOffs(COPPER_U, MATERIAL_V).addBox(leftSide ? -1.62F : 1.18F, 1.62F, -0.58F, 0.44F, 0.94F, 1.16F)
				.texOffs(STEEL_U, MATERIAL_V).addBox(-0.38F, 2.95F, -0.38F, 0.76F, 0.70F, 0.76F),
				PartPose.offset(x, 4.35F, -3.18F));
	}

	/**
	 * renderToBuffer does not call this, so it has to run before each render that should show
	 * motion; the parts keep the values set here until the next call. Overdrive (overdriveTicks >
	 * 0) takes priority over overheat, which takes priority over the pressure-driven state.
	 * pressure becomes intensity by dividing by 100 and clamping to 0..1.
	 */
	public void animateMechanics(int pressure, int overdriveTicks, int overheatTicks, float ageInTicks) {
		float intensity = Mth.clamp(pressure / 100.0F, 0.0F, 1.0F);
		// Progress is 0 when overdriveTicks equals redlineDuration and rises toward 1 as
		// overdriveTicks falls. For example, a duration of 200 with 100 ticks left gives 0.5.
		// Math.max(1, ...) keeps the divisor positive; with a duration of 0, any positive
		// overdriveTicks gives a negative numerator that clamps to 0.
		float redlineProgress = Mth.clamp((float) (LivingForgeMod.redlineDuration() - overdriveTicks)
				/ Math.max(1, LivingForgeMod.redlineDuration()), 0.0F, 1.0F);
		// Overdrive at progress 0.5 gives speed 0.85 + 0.19 = 1.04, and overheat gives a fixed
		// 0.28. Otherwise pressure 50 gives 0.12 + 0.5 × 0.28 = 0.26, and pressure 150 clamps to
		// 0.40.
		float speed = overdriveTicks > 0
				? 0.85F + redlineProgress * 0.38F
				: overheatTicks > 0 ? 0.28F : 0.12F + intensity * 0.28F;
		// phase grows with ageInTicks and is shared by every moving part, so all motion stays in
		// step. pulse swings between 0 and 1.
		float phase = ageInTicks * speed;
		float pulse = 0.5F + 0.5F * Mth.sin(phase);
		// activity scales how far things move. Overdrive at progress 0.5 gives 1.09, overheat
		// gives 0.35, and pressure 50 gives 0.18 + 0.5 × 0.72 = 0.54.
		float activity = overdriveTicks > 0
				? 1.0F + redlineProgress * 0.18F
				: overheatTicks > 0 ? 0.35F : 0.18F + intensity * 0.72F;

		if (energyCore != null) {
			// resetPose returns the part to its baked pose first, so the offset subtracted below
			// starts from rest each call instead of piling up frame after frame.
			energyCore.resetPose();
			// With activity 0.54 at pulse 1, scale = 1 + (0.025 + 0.0297) ≈ 1.055; at pulse 0 it
			// is exactly 1. Only x and y are scaled, so the core swells across its face and keeps
			// its depth.
			float scale = 1.0F + (0.025F + activity * 0.055F) * pulse;
			energyCore.xScale = scale;
			energyCore.yScale = scale;
			// Lowering z moves the core forward, out of the chest, by up to activity × 0.12, about
			// 0.065 at activity 0.54.
			energyCore.z -= activity * pulse * 0.12F;
		}

		// Front and jet gears lie in the XY plane and turn about Z, while side gears face along X
		// and turn about X. Each group turns at its own multiple of phase.
		rotateAlternating(frontGears, phase * 0.31F, false);
		rotateAlternating(sideGears, phase * 0.27F, true);

		rotateAlternating(jetGears, phase * 0.38F, false);

		// Both sides must be present; on an inner-mesh model these are null and the block is
		// skipped.
		if (leftArmPiston != null && rightArmPiston != null) {
			leftArmPiston.resetPose();
			rightArmPiston.resetPose();
			// Both arm pistons get the same travel, so they slide together. The peak is 0.16 ×
			// activity, about 0.086 at activity 0.54.
			float travel = Mth.sin(phase * 1.35F) * 0.16F * activity;
			leftArmPiston.y += travel;
			rightArmPiston.y += travel;
		}
		if (leftGauntletPiston != null && rightGauntletPiston != null) {
			leftGauntletPiston.resetPose();
			rightGauntletPiston.resetPose();
			// The gauntlet pistons also move together, at a faster rate than the arm pistons (1.65
			// against 1.35 times phase) and with a smaller reach.
			float travel = Mth.sin(phase * 1.65F) * 0.11F * activity;
			leftGauntletPiston.y += travel;
			rightGauntletPiston.y += travel;
		}
		if (leftKneePiston != null && rightKneePiston != null) {
			leftKneePiston.resetPose();
			rightKneePiston.resetPose();
			// Left adds and right subtracts the same travel, so the knee pistons pump in opposite
			// directions.
			float travel = Mth.sin(phase * 1.15F) * 0.13F * activity;
			leftKneePiston.y += travel;
			rightKneePiston.y -= travel;
		}
		if (leftPipeCap != null && rightPipeCap != null) {
			leftPipeCap.resetPose();
			rightPipeCap.resetPose();
			// Model y points down, so subtracting lifts each cap off its pipe. Activity 0.54 at
			// pulse 1 gives 0.04 + 0.0972 ≈ 0.137.
			float lift = (0.04F + activity * 0.18F) * pulse;
			leftPipeCap.y -= lift;
			rightPipeCap.y -= lift;
		}
		if (leftJetNozzle != null && rightJetNozzle != null) {
			leftJetNozzle.resetPose();
			rightJetNozzle.resetPose();
			// The nozzles are always pushed down by at least activity × 0.05 and by up to activity
			// × 0.21, because adding to y lowers them. Scaling x and z widens them by at most
			// activity × 0.025 and leaves their height unscaled.
			float extension = activity * (0.05F + pulse * 0.16F);
			leftJetNozzle.y += extension;
			rightJetNozzle.y += extension;
			float nozzleScale = 1.0F + activity * pulse * 0.025F;
			leftJetNozzle.xScale = nozzleScale;
			rightJetNozzle.xScale = nozzleScale;
			leftJetNozzle.zScale = nozzleScale;
			rightJetNozzle.zScale = nozzleScale;
		}
	}

	/**
	 * Each present gear's angle is set outright after resetPose rather than added to, so the angle
	 * follows phase directly. Even slots turn by +rotation and odd slots by -rotation. A null slot
	 * is skipped but still uses up its index, so one missing gear does not flip the direction of
	 * the gears after it.
	 */
	private static void rotateAlternating(ModelPart[] gears, float rotation, boolean aroundX) {
		for (int i = 0; i < gears.length; i++) {
			ModelPart gear = gears[i];
			if (gear == null)
				continue;
			gear.resetPose();
			float direction = i % 2 == 0 ? 1.0F : -1.0F;
			if (aroundX)
				gear.xRot = rotation * direction;
			else
				gear.zRot = rotation * direction;
		}
	}

	/**
	 * Sets whether renders on the current thread use full-bright lighting.
	 */
	public static void setEmissivePass(boolean emissive) {
		// The flag stays set until changed again. A caller that turns it on has to turn it off
		// afterwards, or every later render of this model on that thread stays full-bright.
		EMISSIVE_PASS.set(emissive);
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
			int color) {
		// During an emissive pass, the packed full-bright value replaces the world light for the
		// whole model, not only its cyan boxes. Overlay and colour pass through unchanged.
		int light = EMISSIVE_PASS.get() ? 0x00F000F0 : packedLight;
		super.renderToBuffer(poseStack, buffer, light, packedOverlay, color);
	}

	/**
	 * Returns an array of the same length and order as names, with null wherever the parent has no
	 * such child.
	 */
	private static ModelPart[] children(ModelPart parent, String... names) {
		ModelPart[] result = new ModelPart[names.length];
		for (int i = 0; i < names.length; i++)
			result[i] = childOrNull(parent, names[i]);
		return result;
	}

	@Nullable
	private static ModelPart childOrNull(ModelPart parent, String name) {
		return parent.hasChild(name) ? parent.getChild(name) : null;
	}
}
