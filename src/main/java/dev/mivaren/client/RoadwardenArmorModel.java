/*
 * Builds a layered armor mesh on top of HumanoidModel out of many small named boxes, each textured
 * from one of sixteen 64-pixel cells in a 256-pixel texture chosen by its material index. The
 * static builders produce outer, inner, rest and first-person variants through a chain of layer()
 * overloads. The outer variant holds the helmet, the torso with its cape and stowed shield, the
 * arms and the boots; the inner variant holds the waist padding and the leg plates. In rest
 * variants the arm and leg boxes are split across elbow and knee pivot chains. At render time
 * setVisibleFor picks the parts shown for a slot, and applyVisualPose swings the cape hem and
 * hands the shield part to RoadwardenPose.
 */
package dev.mivaren.client;

import dev.mivaren.MivaRen;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class RoadwardenArmorModel extends HumanoidModel<LivingEntity> {
	/**
	 * Both locations share the roadwarden id and differ only in layer name, outer versus inner.
	 */
	public static final ModelLayerLocation OUTER_LAYER = new ModelLayerLocation(MivaRen.id("roadwarden"), "outer");
	public static final ModelLayerLocation INNER_LAYER = new ModelLayerLocation(MivaRen.id("roadwarden"), "inner");
	/**
	 * Used for both texture dimensions; at 256, four 64-pixel cells fit across and four down,
	 * which yields exactly the sixteen material indices below.
	 */
	private static final int TEXTURE_SIZE = 256;

	/**
	 * box() turns a material index into a texture cell: the column is index % 4 and the row is
	 * index / 4. For example BRASS (5) is column 1, row 1, so its UV origin is (66, 66), and
	 * CANVAS (15) is (194, 194). Indices must stay within 0..15, or the origin falls past the
	 * 256-pixel edge.
	 */
	private static final int LINER = 0;
	private static final int VOID = 1;
	private static final int STEEL = 2;
	private static final int EDGE = 3;
	private static final int IRON = 4;
	private static final int BRASS = 5;
	private static final int LEATHER = 6;
	private static final int CLOTH = 7;
	private static final int CLOTH_LIGHT = 8;
	private static final int MAIL = 9;
	private static final int MID_STEEL = 10;
	private static final int BRASS_LIGHT = 11;
	private static final int CLOTH_DARK = 12;
	private static final int IVORY = 13;
	private static final int BLUE_STEEL = 14;
	private static final int CANVAS = 15;

	public RoadwardenArmorModel(ModelPart root) {
		super(root);
	}

	public void applyVisualPose(LivingEntity wearer, float partialTick) {
		// The m_233562_ check guards the by-name lookups that follow; only torso() builds
		// travelling_cape and stowed_shield, and it runs only for the outer layer.
		if (!this.f_102810_.m_233562_("travelling_cape")) {
			return;
		}
		ModelPart cape = this.f_102810_.m_171324_("travelling_cape");
		// m_233569_ runs on the cape and the hem before the new value is written, and f_104203_ is
		// assigned outright rather than added to, so the swing does not build up from frame to
		// frame.
		cape.m_233569_();
		ModelPart hem = cape.m_171324_("loose_hem");
		hem.m_233569_();
		// walking is the magnitude of the value read from f_267362_ at partialTick, capped at 1,
		// so the hem value stays between 0 and 0.25. Example: a reading of -0.6 gives 0.6 and a
		// hem value of 0.15, while a reading of 3 is capped to 1 and gives 0.25.
		float walking = Math.min(1.0F, Math.abs(wearer.f_267362_.m_267711_(partialTick)));
		hem.f_104203_ = walking * 0.25F;
		// stowed_shield comes from RoadwardenShieldModel.attachTo in torso(), so this call is
		// reached only after the cape check has already confirmed the outer-layer parts.
		RoadwardenPose.shield(this, this.f_102810_.m_171324_("stowed_shield"), wearer, partialTick);
	}

	/**
	 * The UV origin is the material cell plus a 2-pixel inset, and the pose is the rest pose.
	 * Example: MAIL (9) is column 1, row 2, which gives origin (66, 130). Mirrored copies get _l
	 * and _r suffixes and loop boxes get indices, so each child name stays distinct.
	 */
	private static void box(PartDefinition p, String name, int material, float x, float y, float z, float w, float h, float d) {
		p.m_171599_(name,
			CubeListBuilder.m_171558_().m_171514_(material % 4 * 64 + 2, material / 4 * 64 + 2).m_171481_(x, y, z, w, h, d),
			PartPose.f_171404_);
	}

	/**
	 * The mirrored copy starts at -x - w, so it spans [-x - w, -x]. Example: temple_shell at x
	 * 4.13 with width 0.43 spans 4.13..4.56, and its right copy spans -4.56..-4.13.
	 */
	private static void pair(PartDefinition p, String name, int material, float x, float y, float z, float w, float h, float d) {
		box(p, name + "_l", material, x, y, z, w, h, d);
		box(p, name + "_r", material, -x - w, y, z, w, h, d);
	}

	/**
	 * When side > 0, x is kept; any other side mirrors the box the same way pair() builds its
	 * right copy. Callers pass 1 for left limbs and -1 for right ones, so upper_arm_plate at 1.92
	 * lands on the outer face of each arm.
	 */
	private static void sideBox(PartDefinition p, int side, String name, int material, float x, float y, float z, float w, float h, float d) {
		box(p, name, material, side > 0 ? x : -x - w, y, z, w, h, d);
	}

	/**
	 * Adds a part with no cubes that only carries an offset; boxes added to it are placed relative
	 * to x, y, z, which makes it usable as a pivot.
	 */
	private static PartDefinition child(PartDefinition p, String name, float x, float y, float z) {
		return p.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, z));
	}

	/**
	 * The public variants map onto the three flags as follows: outer is (false, false, false),
	 * inner is (true, false, false), rest is (inner, true, false) and first person is (false,
	 * false, true). The two shorter overloads fill in false for the flags they omit.
	 */
	public static LayerDefinition createOuterLayer() {
		return layer(false);
	}

	public static LayerDefinition createInnerLayer() {
		return layer(true);
	}

	private static LayerDefinition layer(boolean inner) {
		return layer(inner, false);
	}

	public static LayerDefinition createRestLayer(boolean inner) {
		return layer(inner, true);
	}

	private static LayerDefinition layer(boolean inner, boolean rest) {
		return layer(inner, rest, false);
	}

	public static LayerDefinition createFirstPersonLayer() {
		return layer(false, false, true);
	}

	private static LayerDefinition layer(boolean inner, boolean rest, boolean firstPerson) {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.m_171576_();
		// HumanoidModel's constructor looks up head, hat, body and the four limbs by name, so all
		// seven are created in every variant, even where a variant leaves them empty. The limb
		// offsets are the pivots: arms at x ±5, y 2, and legs at x ±1.9, y 12.
		PartDefinition head = child(root, "head", 0.0F, 0.0F, 0.0F);
		child(root, "hat", 0.0F, 0.0F, 0.0F);
		PartDefinition body = child(root, "body", 0.0F, 0.0F, 0.0F);
		PartDefinition rightArm = child(root, "right_arm", -5.0F, 2.0F, 0.0F);
		PartDefinition leftArm = child(root, "left_arm", 5.0F, 2.0F, 0.0F);
		PartDefinition rightLeg = child(root, "right_leg", -1.9F, 12.0F, 0.0F);
		PartDefinition leftLeg = child(root, "left_leg", 1.9F, 12.0F, 0.0F);

		// The inner branch ignores firstPerson. Leg plates live only in the inner mesh and boots
		// only in the outer one.
		if (inner) {
			box(body, "waist_padding", LINER, -4.20F, 9.35F, -2.23F, 8.4F, 2.9F, 4.46F);
			leg(rightLeg, -1, rest);
			leg(leftLeg, 1, rest);
		} else {
			helmet(head);
			torso(body);
			arm(rightArm, -1, rest, firstPerson);
			arm(leftArm, 1, rest, firstPerson);
			// In rest mode each boot hangs on a knee at y 4.60 whose shin child shifts back by
			// -4.60, the same chain leg() builds. The boot boxes keep leg coordinates, and a
			// rotation on knee turns them about y 4.60.
			boot(rest ? child(child(rightLeg, "knee", 0.0F, 4.60F, 0.0F), "shin", 0.0F, -4.60F, 0.0F) : rightLeg, -1);
			boot(rest ? child(child(leftLeg, "knee", 0.0F, 4.60F, 0.0F), "shin", 0.0F, -4.60F, 0.0F) : leftLeg, 1);
		}
		// Both dimensions are TEXTURE_SIZE, matching the 4 by 4 grid of 64-pixel cells that box()
		// indexes.
		return LayerDefinition.m_171565_(mesh, TEXTURE_SIZE, TEXTURE_SIZE);
	}

	/**
	 * Every single box() here spans a range centred on x = 0, while side details go through
	 * pair(). The blade pieces step outward and to more negative y; for example, blade_tip spans x
	 * 6.81..7.48, mirrored at -7.48..-6.81.
	 */
	private static void helmet(PartDefinition h) {
		box(h, "closed_shell", IRON, -4.30F, -8.43F, -4.30F, 8.6F, 8.56F, 8.6F);
		box(h, "crown", STEEL, -4.37F, -8.53F, -4.37F, 8.74F, 2.2F, 8.74F);
		box(h, "vault_lower", STEEL, -3.45F, -8.8F, -4.14F, 6.9F, 0.36F, 8.28F);
		box(h, "vault_upper", STEEL, -2.32F, -9.04F, -3.83F, 4.64F, 0.34F, 7.66F);
		box(h, "vault_ridge", MID_STEEL, -1.10F, -9.26F, -3.86F, 2.2F, 0.32F, 7.78F);
		box(h, "vault_ridge_highlight", EDGE, -0.83F, -9.33F, -3.39F, 1.66F, 0.12F, 6.98F);
		box(h, "vault_front_join", MID_STEEL, -1.04F, -9.05F, -4.28F, 2.08F, 0.55F, 0.59F);
		box(h, "vault_nape_join", MID_STEEL, -1.07F, -9.02F, 3.71F, 2.14F, 0.46F, 0.58F);
		box(h, "vault_nape_band", MID_STEEL, -0.76F, -8.50F, 4.22F, 1.52F, 2.23F, 0.33F);

		box(h, "forehead", STEEL, -4.34F, -7.57F, -4.66F, 8.68F, 1.64F, 0.65F);
		box(h, "forehead_center", MID_STEEL, -1.23F, -8.58F, -4.77F, 2.46F, 2.49F, 1.18F);
		box(h, "forehead_key", BRASS, -0.28F, -7.82F, -4.87F, 0.56F, 0.68F, 0.23F);
		pair(h, "temple_shell", STEEL, 4.13F, -6.41F, -4.34F, 0.43F, 5.95F, 8.70F);

		box(h, "visor_brow", STEEL, -3.95F, -6.25F, -5.04F, 7.9F, 0.56F, 0.44F);
		box(h, "ocular_slit", VOID, -3.65F, -5.68F, -5.02F, 7.3F, 0.42F, 0.28F);
		box(h, "visor_lower_lip", MID_STEEL, -3.85F, -5.25F, -5.02F, 7.7F, 0.34F, 0.38F);
		box(h, "nasal_bridge", STEEL, -0.34F, -4.96F, -4.91F, 0.68F, 1.4F, 0.49F);
		box(h, "nasal_edge", EDGE, -0.12F, -4.83F, -5.01F, 0.24F, 1.12F, 0.17F);

		box(h, "unified_face", STEEL, -4.30F, -5.18F, -4.70F, 8.60F, 4.48F, 0.62F);
		box(h, "visor_lower_seam", MID_STEEL, -0.08F, -3.48F, -4.80F, 0.16F, 1.36F, 0.15F);
		pair(h, "cheek_return", MID_STEEL, 3.54F, -4.80F, -4.91F, 0.83F, 3.71F, 0.67F);
		// Two rows of three mirrored ports make twelve boxes, at x 1.48, 2.07 and 2.66 and at y
		// -3.30 and -2.81.
		for (int row = 0; row < 2; ++row) {
			for (int i = 0; i < 3; ++i) {
				float x = 1.48F + i * 0.59F;
				pair(h, "breathing_port_" + row + "_" + i, VOID, x, -3.30F + row * 0.49F, -4.78F, 0.27F, 0.21F, 0.13F);
			}
		}

		box(h, "chin", STEEL, -3.52F, -1.39F, -4.96F, 7.04F, 0.78F, 0.69F);
		box(h, "chin_lower_step", MID_STEEL, -2.80F, -0.68F, -4.77F, 5.60F, 0.52F, 0.68F);
		pair(h, "jaw_rivet", BRASS, 3.82F, -1.79F, -5.05F, 0.26F, 0.26F, 0.20F);
		pair(h, "temple_lower_band", MID_STEEL, 4.34F, -1.51F, -3.99F, 0.31F, 0.70F, 8.34F);
		pair(h, "temple_seam", MID_STEEL, 4.43F, -6.36F, 1.38F, 0.25F, 4.94F, 0.63F);
		pair(h, "temple_rivet", BRASS, 4.55F, -2.70F, 2.92F, 0.19F, 0.27F, 0.27F);

		pair(h, "blade_saddle", IRON, 4.18F, -7.65F, -1.26F, 1.26F, 3.70F, 3.39F);
		pair(h, "blade_saddle_face", BRASS, 4.53F, -7.28F, -1.41F, 0.69F, 2.60F, 0.31F);
		pair(h, "blade_root", MID_STEEL, 4.58F, -8.25F, -0.85F, 2.18F, 2.83F, 1.85F);
		pair(h, "blade_lower", STEEL, 4.92F, -10.10F, -0.78F, 2.28F, 3.2F, 1.58F);
		pair(h, "blade_middle", STEEL, 5.80F, -11.45F, -0.63F, 1.70F, 2.15F, 1.28F);
		pair(h, "blade_tip", MID_STEEL, 6.81F, -12.83F, -0.45F, 0.67F, 1.74F, 0.97F);
		pair(h, "blade_heel", MID_STEEL, 6.42F, -8.24F, -0.73F, 1.15F, 0.71F, 1.51F);
		pair(h, "blade_lower_flute", MID_STEEL, 5.21F, -9.67F, -0.86F, 0.74F, 2.28F, 0.22F);
		pair(h, "blade_middle_flute", MID_STEEL, 6.06F, -11.03F, -0.71F, 0.65F, 1.52F, 0.22F);
		pair(h, "blade_lower_inlay", BRASS, 5.31F, -9.47F, -0.95F, 0.23F, 1.83F, 0.20F);
		pair(h, "blade_middle_inlay", BRASS, 6.16F, -10.89F, -0.80F, 0.23F, 1.18F, 0.20F);
		pair(h, "blade_tip_edge", EDGE, 7.24F, -12.78F, -0.51F, 0.30F, 1.68F, 0.17F);
		pair(h, "blade_middle_edge", EDGE, 7.24F, -11.06F, -0.69F, 0.30F, 1.30F, 0.17F);
		pair(h, "blade_back_lower", MID_STEEL, 5.30F, -9.87F, 0.76F, 0.58F, 2.69F, 0.20F);
		pair(h, "blade_back_middle", MID_STEEL, 6.20F, -11.16F, 0.62F, 0.45F, 1.56F, 0.20F);

		box(h, "nape_upper", STEEL, -4.13F, -6.35F, 4.28F, 8.26F, 2.37F, 0.4F);
		box(h, "nape_lower", MID_STEEL, -3.77F, -3.91F, 4.29F, 7.54F, 2.79F, 0.42F);
		pair(h, "rear_reinforcement", EDGE, 2.51F, -7.82F, 4.42F, 0.35F, 6.64F, 0.23F);
		pair(h, "rear_rivet", BRASS, 3.19F, -2.14F, 4.67F, 0.25F, 0.25F, 0.17F);
		box(h, "neck_cloth", CLOTH_DARK, -3.85F, -0.20F, -3.70F, 7.70F, 0.46F, 7.4F);
	}

	private static void torso(PartDefinition b) {
		box(b, "hauberk", MAIL, -4.32F, -0.16F, -2.32F, 8.64F, 10.70F, 4.64F);
		box(b, "cuirass_back", MID_STEEL, -4.36F, 0.71F, 2.17F, 8.72F, 6.94F, 0.68F);
		box(b, "breast_foundation", IRON, -4.42F, 1.02F, -3.01F, 8.84F, 6.07F, 0.94F);
		pair(b, "breast_upper", STEEL, 1.17F, 1.37F, -3.51F, 3.25F, 2.89F, 1.21F);
		pair(b, "breast_lower", STEEL, 1.17F, 4.18F, -3.48F, 2.89F, 1.52F, 1.14F);
		pair(b, "breast_lower_step", MID_STEEL, 1.17F, 5.64F, -3.37F, 2.22F, 0.92F, 1.01F);
		pair(b, "breast_edge", EDGE, 1.36F, 1.30F, -3.65F, 2.89F, 0.28F, 0.37F);
		pair(b, "breast_flute_upper", MID_STEEL, 3.08F, 2.16F, -3.75F, 0.78F, 1.28F, 0.38F);
		pair(b, "breast_flute_middle", MID_STEEL, 2.50F, 3.36F, -3.77F, 0.85F, 1.46F, 0.40F);
		pair(b, "breast_flute_lower", MID_STEEL, 1.93F, 4.73F, -3.70F, 0.84F, 1.15F, 0.39F);
		pair(b, "breast_flute_rim", EDGE, 3.57F, 2.19F, -3.84F, 0.23F, 1.14F, 0.19F);
		pair(b, "breast_flute_rim_middle", EDGE, 3.05F, 3.49F, -3.86F, 0.23F, 1.16F, 0.19F);
		pair(b, "breast_rivet", BRASS, 3.70F, 1.94F, -3.66F, 0.28F, 0.28F, 0.28F);
		pair(b, "cuirass_side", BLUE_STEEL, 3.79F, 3.80F, -2.61F, 0.72F, 3.70F, 5.22F);

		box(b, "surcoat_center", CLOTH, -1.15F, 0.79F, -3.32F, 2.3F, 8.67F, 0.5F);
		pair(b, "surcoat_piping", CLOTH_LIGHT, 0.89F, 1.10F, -3.39F, 0.21F, 8.29F, 0.20F);
		box(b, "chest_way_spine", IVORY, -0.15F, 3.52F, -3.46F, 0.30F, 1.55F, 0.22F);
		pair(b, "chest_way_inner", IVORY, 0.15F, 3.43F, -3.46F, 0.37F, 0.22F, 0.22F);
		pair(b, "chest_way_riser", IVORY, 0.42F, 2.91F, -3.46F, 0.22F, 0.68F, 0.22F);
		pair(b, "chest_way_outer", IVORY, 0.56F, 2.79F, -3.46F, 0.27F, 0.19F, 0.22F);
		pair(b, "chest_way_tip", IVORY, 0.74F, 2.42F, -3.46F, 0.18F, 0.53F, 0.22F);

		box(b, "scarf_base", CLOTH_DARK, -4.31F, -0.32F, -2.95F, 8.62F, 1.63F, 5.9F);
		box(b, "scarf_fold", CLOTH, -4.40F, 0.13F, -3.17F, 8.80F, 0.64F, 0.68F);
		box(b, "gorget", IRON, -3.44F, -0.55F, -3.08F, 6.88F, 0.74F, 0.83F);
		box(b, "gorget_edge", MID_STEEL, -3.14F, -0.63F, -3.18F, 6.28F, 0.25F, 0.85F);
		pair(b, "mantle_clasp_bed", IRON, 3.24F, 0.86F, -3.45F, 0.91F, 1.26F, 0.39F);
		pair(b, "mantle_clasp", BRASS, 3.46F, 1.03F, -3.65F, 0.46F, 0.89F, 0.34F);

		// Three stacked bands, each 0.85 lower and 0.18 wider per side than the one before: half
		// widths 3.57, 3.75 and 3.93 at y 6.93, 7.78 and 8.63, with the middle band in STEEL. Each
		// edge pair runs from x 1.28 out to its band's half width, e.g. 1.28..3.93 for i = 2,
		// leaving the middle 2.56 without an edge.
		for (int i = 0; i < 3; ++i) {
			float half = 3.57F + i * 0.18F;
			box(b, "fauld_" + i, i == 1 ? STEEL : MID_STEEL, -half, 6.93F + i * 0.85F, -2.96F, half * 2.0F, 0.78F, 5.92F);
			pair(b, "fauld_edge_" + i, EDGE, 1.28F, 7.53F + i * 0.85F, -3.05F, half - 1.28F, 0.20F, 0.3F);
		}

		box(b, "belt", LEATHER, -4.44F, 9.54F, -3.00F, 8.88F, 0.77F, 6.0F);
		box(b, "buckle_frame", BRASS, -0.74F, 9.41F, -3.30F, 1.48F, 1.05F, 0.40F);
		box(b, "buckle_inset", IRON, -0.48F, 9.62F, -3.42F, 0.96F, 0.63F, 0.21F);
		box(b, "buckle_pin", BRASS_LIGHT, -0.09F, 9.61F, -3.51F, 0.18F, 0.64F, 0.17F);
		pair(b, "belt_keeper", BRASS, 3.46F, 9.43F, -3.13F, 0.25F, 0.99F, 0.28F);
		pair(b, "belt_pouch", LEATHER, 3.97F, 9.89F, -1.30F, 1.03F, 2.12F, 2.57F);
		pair(b, "pouch_flap", CANVAS, 3.90F, 9.81F, -1.40F, 1.17F, 0.58F, 2.75F);
		pair(b, "pouch_buckle", BRASS, 4.25F, 10.36F, -1.54F, 0.43F, 0.51F, 0.25F);
		pair(b, "back_belt_keeper", BRASS, 2.91F, 9.44F, 2.89F, 0.25F, 1.00F, 0.28F);

		cape(b);
		pair(b, "shield_carrier_strap", LEATHER, 2.41F, 1.18F, 4.42F, 0.58F, 5.44F, 0.24F);
		pair(b, "shield_carrier_hook", IRON, 1.20F, 6.19F, 4.49F, 0.57F, 1.45F, 1.08F);
		// Placed at (0, 6.35, 6.45) with no rotation, under the name applyVisualPose later
		// fetches.
		RoadwardenShieldModel.attachTo(b, "stowed_shield", PartPose.m_171423_(0.0F, 6.35F, 6.45F, 0.0F, 0.0F, 0.0F));
	}

	private static void cape(PartDefinition b) {
		// The cape is its own child of body, so its boxes move together, and applyVisualPose finds
		// it by name.
		PartDefinition c = child(b, "travelling_cape", 0.0F, 0.0F, 0.0F);
		box(c, "shoulder_fall", CLOTH, -4.71F, -0.24F, 2.52F, 9.42F, 2.02F, 1.29F);
		pair(c, "cloak_mount", IRON, 2.68F, 0.02F, 3.69F, 1.18F, 1.64F, 0.42F);
		pair(c, "cloak_mount_face", STEEL, 2.85F, 0.15F, 4.02F, 0.85F, 1.30F, 0.25F);
		pair(c, "cloak_mount_rivet", BRASS, 3.10F, 0.38F, 4.23F, 0.29F, 0.29F, 0.18F);
		pair(c, "cloak_yoke_outer", MID_STEEL, 1.72F, 1.13F, 3.94F, 1.77F, 0.39F, 0.30F);
		pair(c, "cloak_yoke_inner", MID_STEEL, 0.56F, 1.45F, 4.04F, 1.26F, 0.39F, 0.29F);
		box(c, "cloak_yoke_center", BRASS, -0.61F, 1.59F, 4.13F, 1.22F, 0.66F, 0.22F);

		box(c, "main_upper", CLOTH, -3.64F, 1.48F, 3.13F, 7.28F, 7.31F, 0.9F);
		box(c, "main_lower", CLOTH, -3.66F, 8.70F, 3.66F, 7.32F, 6.70F, 0.7F);
		pair(c, "outside_fold", CLOTH_DARK, 3.58F, 1.53F, 3.02F, 1.11F, 13.87F, 1.06F);
		pair(c, "inside_fold", CLOTH_LIGHT, 2.08F, 1.65F, 3.94F, 0.39F, 13.75F, 0.52F);
		// The hem pivot at y 15.4 is the bottom of main_lower (8.70 + 6.70). With hem_body at z
		// -0.04, the hem's absolute z is 3.66, the same as main_lower's, so the hem hangs flush
		// and swings about that seam.
		PartDefinition hem = child(c, "loose_hem", 0.0F, 15.4F, 3.7F);
		box(hem, "hem_body", CLOTH, -3.66F, 0.0F, -0.04F, 7.32F, 1.26F, 0.7F);
		pair(hem, "inside_fold", CLOTH_LIGHT, 2.08F, 0.0F, 0.24F, 0.39F, 0.67F, 0.52F);
		pair(hem, "outside_fold", CLOTH_DARK, 3.58F, 0.0F, -0.68F, 1.11F, 0.45F, 1.06F);
		pair(hem, "split_hem_inner", CLOTH, 0.36F, 1.19F, 0.07F, 0.98F, 0.52F, 0.68F);
		pair(hem, "split_hem_middle", CLOTH, 1.28F, 1.19F, 0.07F, 1.34F, 1.10F, 0.68F);
		pair(hem, "split_hem_outer", CLOTH, 2.56F, 1.19F, 0.07F, 1.11F, 0.72F, 0.68F);
		pair(hem, "hem_piping_inner", CLOTH_LIGHT, 0.36F, 1.64F, 0.03F, 0.98F, 0.15F, 0.79F);
		pair(hem, "hem_piping_middle", CLOTH_LIGHT, 1.28F, 2.22F, 0.03F, 1.34F, 0.15F, 0.79F);
		pair(hem, "hem_piping_outer", CLOTH_LIGHT, 2.56F, 1.84F, 0.03F, 1.11F, 0.15F, 0.79F);
		pair(hem, "outer_hem", CLOTH_LIGHT, 3.55F, 0.22F, 0.23F, 1.17F, 0.29F, 0.26F);

		box(c, "sword_tip", IVORY, -0.14F, 4.69F, 4.01F, 0.28F, 0.62F, 0.16F);
		box(c, "sword_blade", IVORY, -0.28F, 5.26F, 4.01F, 0.56F, 3.45F, 0.16F);
		box(c, "sword_blade_lower", IVORY, -0.28F, 8.68F, 4.32F, 0.56F, 0.55F, 0.16F);
		box(c, "sword_guard", IVORY, -1.17F, 9.04F, 4.32F, 2.34F, 0.35F, 0.16F);
		box(c, "sword_grip", IVORY, -0.19F, 9.33F, 4.32F, 0.38F, 1.10F, 0.16F);
		box(c, "sword_pommel", IVORY, -0.34F, 10.36F, 4.32F, 0.68F, 0.39F, 0.16F);
		pair(c, "badge_wing_lower", IVORY, 1.15F, 6.12F, 4.04F, 0.29F, 1.63F, 0.15F);
		pair(c, "badge_wing_upper", IVORY, 1.43F, 5.31F, 4.04F, 0.24F, 1.10F, 0.15F);
	}

	private static void arm(PartDefinition root, int side, boolean rest, boolean firstPerson) {
		// The armor child is offset on x by side, so by 1 on the left arm and -1 on the right, and
		// every box below sits in that shifted frame. firstPerson only changes the sleeve material
		// to IRON. In rest mode the sleeve shrinks from 12.52 to 6.46 so it ends at y 4.20 (-2.26
		// + 6.46), the elbow pivot.
		PartDefinition a = child(root, "armor", side, 0.0F, 0.0F);
		box(a, "mail_sleeve", firstPerson ? IRON : MAIL, -2.28F, -2.26F, -2.28F, 4.56F, rest ? 6.46F : 12.52F, 4.56F);
		box(a, "pauldron_underlay", IRON, -2.55F, -2.80F, -2.75F, 5.1F, 3.88F, 5.50F);
		box(a, "pauldron_crown", MID_STEEL, -2.74F, -3.32F, -2.93F, 5.48F, 1.48F, 5.86F);
		box(a, "pauldron_middle", STEEL, -2.98F, -1.92F, -3.12F, 5.96F, 1.37F, 6.24F);
		box(a, "pauldron_lower", MID_STEEL, -2.85F, -0.64F, -3.00F, 5.7F, 1.15F, 6.0F);
		box(a, "pauldron_front_edge", EDGE, -2.86F, 0.25F, -3.15F, 5.72F, 0.27F, 0.37F);
		pair(a, "pauldron_rivet", BRASS, 2.07F, -1.52F, -3.23F, 0.27F, 0.27F, 0.22F);
		sideBox(a, side, "upper_arm_plate", BLUE_STEEL, 1.92F, 0.78F, -2.20F, 0.67F, 2.90F, 4.40F);
		sideBox(a, side, "shoulder_guard", IRON, 2.01F, -4.98F, -2.45F, 0.88F, 3.25F, 4.9F);
		sideBox(a, side, "shoulder_guard_top", MID_STEEL, 2.06F, -5.04F, -2.42F, 0.89F, 0.37F, 4.84F);
		sideBox(a, side, "shoulder_guard_step", MID_STEEL, 2.69F, -3.78F, -2.36F, 0.71F, 3.08F, 4.72F);
		sideBox(a, side, "shoulder_guard_front", STEEL, 2.13F, -4.74F, -2.54F, 0.65F, 1.54F, 0.22F);
		sideBox(a, side, "shoulder_guard_edge", EDGE, 2.71F, -4.96F, -2.53F, 0.28F, 1.79F, 0.24F);
		sideBox(a, side, "shoulder_guard_rivet", BRASS, 3.31F, -2.59F, -0.24F, 0.23F, 0.48F, 0.48F);
		box(a, "mantle_underfold", CLOTH_DARK, -2.51F, -3.56F, -2.47F, 5.02F, 0.29F, 4.94F);
		box(a, "elbow_strap", LEATHER, -2.34F, 3.76F, -2.34F, 4.68F, 0.65F, 4.68F);
		if (rest) {
			// From here on, a is the forearm in rest mode, so the elbow cop through the fingers
			// follow an elbow rotation. mail_forearm covers 4.20..10.26, exactly where the full
			// sleeve ends (-2.26 + 12.52).
			a = child(child(a, "elbow", 0.0F, 4.20F, 0.0F), "forearm", 0.0F, -4.20F, 0.0F);
			box(a, "mail_forearm", MAIL, -2.28F, 4.20F, -2.28F, 4.56F, 6.06F, 4.56F);
		}
		box(a, "elbow_cop", MID_STEEL, -2.48F, 4.17F, -2.66F, 4.96F, 1.48F, 5.32F);
		box(a, "elbow_front", STEEL, -1.81F, 4.35F, -2.87F, 3.62F, 1.12F, 0.37F);
		box(a, "vambrace", STEEL, -2.42F, 5.57F, -2.62F, 4.84F, 3.30F, 5.24F);
		box(a, "vambrace_keel", MID_STEEL, -0.54F, 5.67F, -2.86F, 1.08F, 2.96F, 0.40F);
		box(a, "vambrace_keel_edge", EDGE, -0.16F, 5.79F, -2.97F, 0.32F, 2.70F, 0.23F);
		pair(a, "vambrace_rivet", BRASS, 1.62F, 6.23F, -2.78F, 0.23F, 0.23F, 0.21F);
		box(a, "cuff", IRON, -2.54F, 8.67F, -2.72F, 5.08F, 0.68F, 5.44F);
		box(a, "cuff_trim", MID_STEEL, -2.49F, 9.11F, -2.78F, 4.98F, 0.26F, 0.33F);
		box(a, "glove", LEATHER, -2.30F, 9.26F, -2.32F, 4.60F, 1.19F, 4.64F);
		box(a, "knuckles", STEEL, -1.95F, 9.41F, -2.55F, 3.90F, 0.68F, 0.40F);
		// Fingers start at x -1.68, -0.77, 0.14 and 1.05 and are each 0.63 wide, so the row spans
		// -1.68..1.68 and stays centred.
		for (int i = 0; i < 4; ++i) {
			box(a, "finger_" + i, EDGE, -1.68F + i * 0.91F, 9.58F, -2.69F, 0.63F, 0.32F, 0.25F);
		}
	}

	private static void leg(PartDefinition l, int side, boolean rest) {
		// In rest mode the chausse is cut to 4.70 so it ends at the knee pivot (-0.10 + 4.70 =
		// 4.60); mail_shin then covers 4.60..9.36, the end of the full 9.46 chausse.
		box(l, "mail_chausse", MAIL, -2.10F, -0.10F, -2.21F, 4.2F, rest ? 4.70F : 9.46F, 4.42F);
		box(l, "thigh", MID_STEEL, -1.89F, 0.31F, -2.45F, 3.78F, 3.59F, 0.70F);
		box(l, "surcoat", CLOTH, -1.80F, -1.38F, -2.87F, 3.60F, 5.00F, 0.48F);
		sideBox(l, side, "surcoat_lower_inner", CLOTH, -1.80F, 3.53F, -2.89F, 1.52F, 0.59F, 0.50F);
		sideBox(l, side, "surcoat_lower_outer", CLOTH, -0.28F, 3.53F, -2.89F, 1.25F, 1.10F, 0.50F);
		sideBox(l, side, "surcoat_border", IVORY, -1.75F, -1.26F, -2.96F, 0.24F, 5.02F, 0.23F);
		sideBox(l, side, "surcoat_hem_inner", CLOTH_LIGHT, -1.80F, 3.95F, -2.96F, 1.52F, 0.17F, 0.23F);
		sideBox(l, side, "surcoat_hem_outer", CLOTH_LIGHT, -0.28F, 4.46F, -2.96F, 1.25F, 0.17F, 0.23F);
		sideBox(l, side, "tasset_upper", STEEL, 1.68F, -0.44F, -2.48F, 0.88F, 1.40F, 4.87F);
		sideBox(l, side, "tasset_middle", MID_STEEL, 1.70F, 0.91F, -2.36F, 0.80F, 1.14F, 4.60F);
		sideBox(l, side, "tasset_lower", STEEL, 1.73F, 2.00F, -2.23F, 0.71F, 1.03F, 4.37F);

		if (rest) {
			// Reassigning l moves the knee and shin boxes onto shin in rest mode, while the thigh,
			// surcoat and tassets stay on the leg.
			l = child(child(l, "knee", 0.0F, 4.60F, 0.0F), "shin", 0.0F, -4.60F, 0.0F);
			box(l, "mail_shin", MAIL, -2.10F, 4.60F, -2.21F, 4.2F, 4.76F, 4.42F);
		}
		box(l, "knee_padding", LINER, -2.15F, 4.20F, -2.24F, 4.3F, 1.48F, 4.48F);
		box(l, "knee_plate", MID_STEEL, -2.04F, 4.69F, -2.79F, 4.08F, 1.60F, 0.79F);
		box(l, "knee_peak", STEEL, -1.43F, 4.97F, -3.03F, 2.86F, 1.04F, 0.42F);
		box(l, "knee_keel", EDGE, -0.27F, 4.98F, -3.16F, 0.54F, 1.01F, 0.23F);
		sideBox(l, side, "knee_wing", STEEL, 1.89F, 4.86F, -1.92F, 0.92F, 1.13F, 2.90F);
		box(l, "shin_plate", STEEL, -1.95F, 6.34F, -2.60F, 3.90F, 2.94F, 0.75F);
		box(l, "shin_flute", MID_STEEL, -0.55F, 6.42F, -2.84F, 1.10F, 2.81F, 0.39F);
		box(l, "shin_flute_edge", EDGE, -0.16F, 6.56F, -2.95F, 0.32F, 2.52F, 0.24F);
		box(l, "calf_plate", MID_STEEL, -1.89F, 6.43F, 1.81F, 3.78F, 2.83F, 0.68F);
		box(l, "calf_strap", LEATHER, -2.15F, 7.09F, 2.11F, 4.3F, 0.54F, 0.43F);
		sideBox(l, side, "calf_buckle", BRASS, 1.43F, 7.00F, 2.44F, 0.54F, 0.72F, 0.19F);
	}

	private static void boot(PartDefinition l, int side) {
		// The boot spans y 8.95 to 12.21 (11.93 + 0.28) in leg coordinates, whether l is the leg
		// itself or, in rest mode, its shin.
		box(l, "boot_underlay", LEATHER, -2.20F, 8.95F, -2.36F, 4.4F, 3.19F, 4.76F);
		box(l, "ankle_plate", MID_STEEL, -2.19F, 9.07F, -2.56F, 4.38F, 1.06F, 4.97F);
		box(l, "sabatons_rear", STEEL, -2.15F, 10.08F, -2.64F, 4.30F, 0.74F, 4.69F);
		box(l, "sabatons_middle", STEEL, -2.14F, 10.75F, -3.09F, 4.28F, 0.68F, 4.97F);
		box(l, "sabatons_toe", MID_STEEL, -2.12F, 11.35F, -3.60F, 4.24F, 0.61F, 5.48F);
		box(l, "toe_edge", EDGE, -2.10F, 11.36F, -3.67F, 4.20F, 0.22F, 0.25F);
		box(l, "sole", IRON, -2.21F, 11.93F, -3.66F, 4.42F, 0.28F, 6.13F);
		box(l, "heel", MID_STEEL, -1.91F, 10.50F, 2.23F, 3.82F, 1.48F, 0.38F);
	}

	public void setVisibleFor(EquipmentSlot slot) {
		// m_8009_ is passed false first, and then f_104207_ is set true only on the parts for the
		// slot; slots outside the four cases turn nothing on. CHEST and LEGS both enable
		// f_102810_, and LEGS and FEET both enable f_102814_ and f_102813_. What those parts show
		// depends on the baked layer: the inner layer puts waist padding and leg plates there, the
		// outer layer the torso and boots.
		this.m_8009_(false);
		switch (slot) {
			case HEAD -> this.f_102808_.f_104207_ = true;
			case CHEST -> {
				this.f_102810_.f_104207_ = true;
				this.f_102812_.f_104207_ = true;
				this.f_102811_.f_104207_ = true;
			}
			case LEGS -> {
				this.f_102810_.f_104207_ = true;
				this.f_102814_.f_104207_ = true;
				this.f_102813_.f_104207_ = true;
			}
			case FEET -> {
				this.f_102814_.f_104207_ = true;
				this.f_102813_.f_104207_ = true;
			}
			default -> {
			}
		}
		// f_102809_ is set false after the switch for every slot, including HEAD.
		this.f_102809_.f_104207_ = false;
	}
}
