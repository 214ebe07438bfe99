/*
 * Builds matched pairs of cuboid plates from a normal armour model and a powered model, then
 * animates each plate from its normal to its powered shape as a phase runs from 0 to 1. The
 * constructor walks both models once and turns each cube into a Box with pivot-relative canonical
 * corners, a region, a material and per-face UVs. pair() then links normal and powered boxes by
 * name, then by cost, and leaves the rest as one-sided links. Each frame, pose() sets the phase
 * and the twelve joint matrices, maskActivity() may then set vent and impact amounts, and render()
 * interpolates every link's corners and emits its six faces.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.client.RenderCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Pairs normal and powered armour plates and animates the transition between them by phase. */
public final class TitanTransitionModel {
	/**
	 * One cuboid plate. corners and centre are relative to the bone's pivot, corners follow the
	 * canonical bit order used by FACES, size is the world-aligned extent, and surfaceUv is
	 * indexed [face in FACES order][corner][u or v].
	 */
	public record Box(String name, int bone, int region, int material, Vector3f[] corners, Vector3f centre, Vector3f size,
			float [][][] surfaceUv, int surfaceTint) {}
	/**
	 * from is the normal box and to is the powered box; either may be null for a plate that only
	 * appears or only disappears, but pair() never leaves both null.
	 */
	public record Link(Box from, Box to) {}
	/**
	 * A possible leftover pairing, sorted by cost in the second matching pass.
	 */
	private record Candidate(Box a, Box b, float cost) {}

	/**
	 * Corner indices per face: bit 0 selects the x maximum, bit 1 the y maximum and bit 2 the z
	 * maximum, so {0,4,6,2} is the x-minimum face and {4,5,7,6} the z-maximum face.
	 */
	private static final int[][] FACES = {{0,4,6,2},{1,3,7,5},{0,1,5,4},{2,6,7,3},{0,2,3,1},{4,5,7,6}};
	/**
	 * Indexed by material number, the same 0 to 15 grid index that MaterialReader derives from
	 * UVs.
	 */
	private static final int[] PALETTE = {0x292E30, 0x090C0D, 0x858B88, 0xAAA99B, 0x202629, 0x8D7957, 0x3C4447, 0xFFD64A,
		0x969A8F, 0x1C2326, 0x697573, 0x62563E, 0x716348, 0x907E57, 0x4C4435, 0x695C43};
	/**
	 * Bone indices, also used as indices into joints.
	 */
	private static final int BODY = 0, HEAD = 1, ARM_R = 2, ARM_L = 3, FORE_R = 4, FORE_L = 5,
		LEG_R = 6, LEG_L = 7, CALF_R = 8, CALF_L = 9, FOOT_R = 10, FOOT_L = 11;
	/**
	 * Maps normal-plate names, with side suffixes already stripped, onto the matching
	 * powered-plate names so that key() can pair them exactly.
	 */
	private static final Map<String, String> ALIASES = Map.ofEntries(
		Map.entry("cranial_underframe", "sealed_skull"), Map.entry("low_crown", "crown"),
		Map.entry("forehead_armour", "forehead"), Map.entry("crown_central_spine", "crown_keel"),
		Map.entry("visor_foundation", "eye_foundation"), Map.entry("eye_well", "black_socket"),
		Map.entry("armoured_brow", "brow"), Map.entry("orbital_outer_return", "orbital_return"),
		Map.entry("cast_midface", "solid_jaw"), Map.entry("colossus_jaw", "jaw_impact_edge"),
		Map.entry("chin_lower_step", "jaw_lower_gasket"), Map.entry("central_brow_lock", "bridge"),
		Map.entry("cheek_upper_buttress", "cheek_upper_anchor"), Map.entry("cheek_lower_buttress", "cheek_lower_return"),
		Map.entry("chin_impact_insert", "chin_impact_plate"), Map.entry("chin_insert_lower_return", "chin_lower_return"),
		Map.entry("occipital_plate", "occipital_shell"), Map.entry("temporal_armour", "temple_shell"),
		Map.entry("thorax_frame", "thorax_backbone"), Map.entry("upper_chest_shell", "massive_pectoral_shell"),
		Map.entry("chest_lower_overlap", "lower_pectoral_step"), Map.entry("sternum_guard", "sternum_keystone"),
		Map.entry("detail_lower_chest_clamp", "rib_clamp"), Map.entry("upper_abdominal_segment", "abdominal_upper"),
		Map.entry("lower_abdominal_segment", "abdominal_lower"), Map.entry("central_pelvis_guard", "pelvis_centre"),
		Map.entry("deployment_crossmember", "rear_yoke_crossmember"), Map.entry("detail_deployment_lock_body", "rear_yoke_tower"),
		Map.entry("detail_deployment_lock_cap", "tower_cap"), Map.entry("detail_deployment_lock_cheek", "tower_outer_rail"),
		Map.entry("detail_deployment_lock_key", "tower_lock"), Map.entry("detail_deployment_spine_mount", "tower_slide"),
		Map.entry("detail_deployment_lower_seat", "tower_lower_shoe"), Map.entry("spinal_frame", "spinal_column"),
		Map.entry("scapular_shell", "rear_scapular_plate"), Map.entry("shoulder_core", "deltoid_core"),
		Map.entry("shoulder_inner_step", "shoulder_top"), Map.entry("shoulder_front_shell", "shoulder_front"),
		Map.entry("detail_shoulder_lower_return", "shoulder_front_lip"), Map.entry("rear_shoulder_plate", "rear_shoulder"),
		Map.entry("upper_arm_sleeve", "biceps_liner"), Map.entry("forearm_frame", "gauntlet_core"),
		Map.entry("forearm_upper_shell", "gauntlet_upper_shell"), Map.entry("forearm_lower_overlap", "gauntlet_lower_shell"),
		Map.entry("bracer_outer_shell", "outer_forearm_rail"), Map.entry("detail_bracer_lock", "outer_forearm_lock"),
		Map.entry("wrist_binding", "wrist"), Map.entry("armoured_glove", "fist"),
		Map.entry("thigh_frame", "thigh_core"), Map.entry("thigh_front_armour", "quadriceps_upper"),
		Map.entry("thigh_front_lower_step", "quadriceps_lower"), Map.entry("side_thigh_guard", "outer_thigh_plate"),
		Map.entry("hamstring_plate", "hamstring"), Map.entry("kneecap_frame", "knee_hinge"),
		Map.entry("flat_kneecap", "kneecap"), Map.entry("calf_frame", "shin_core"),
		Map.entry("shin_front", "shin_front_plate"), Map.entry("shin_front_lower_step", "shin_lower_front_plate"),
		Map.entry("detail_shin_spine", "shin_central_rib"), Map.entry("calf_plate", "calf_cover"),
		Map.entry("foot_base", "foot"), Map.entry("flat_toecap", "toe_armour"),
		Map.entry("reinforced_sole", "sole"), Map.entry("stepped_instep", "instep"),
		Map.entry("heel_guard", "heel_band"));

	/**
	 * Filled once by pair(); every collected box ends up in exactly one link.
	 */
	private final List<Link> links = new ArrayList<>();
	/**
	 * One matrix per bone constant, rebuilt by pose() and read by vertices() to carry
	 * pivot-relative corners into model space.
	 */
	private final Matrix4f[] joints = new Matrix4f[12];
	/**
	 * Scratch buffer for the eight corners of the link currently being drawn; vertices() fills it
	 * and render() reads it right after, so the two must stay paired per link.
	 */
	private final Vector3f[] vertices = new Vector3f[8];
	/**
	 * Scratch vectors reused by render() to avoid allocating per face and per vertex.
	 */
	private final Vector3f normal = new Vector3f();

	private final Vector3f edge = new Vector3f();
	private final Vector3f position = new Vector3f();
	/**
	 * Clamped transition progress set by pose(); every travel, stage and pulse value is derived
	 * from it.
	 */
	private float phase;

	/**
	 * Set by maskActivity() and reset to zero by each pose() call, so maskActivity() has to follow
	 * pose() to take effect.
	 */
	private float vents;

	private float impact;

	public TitanTransitionModel() {
		// Matrices and scratch vertices are created once here and mutated in place afterwards.
		for (int i = 0; i < joints.length; i++) joints[i] = new Matrix4f();
		for (int i = 0; i < 8; i++) vertices[i] = new Vector3f();
		// Both normal layers feed one box list, outer before inner; that order is the order pair()
		// scans, so it decides ties between equal-cost matches.
		TitanArmorModel outer = new TitanArmorModel(TitanArmorModel.createOuterLayer().m_171564_());
		TitanArmorModel inner = new TitanArmorModel(TitanArmorModel.createInnerLayer().m_171564_());
		List<Box> normalBoxes = new ArrayList<>(), poweredBoxes = new ArrayList<>();
		collect(outer.mesh, false, normalBoxes);
		collect(inner.mesh, false, normalBoxes);
		collect(new TitanPowerModel().root.model, true, poweredBoxes);
		pair(normalBoxes, poweredBoxes);
	}

	/**
	 * Read-only view of the live list; callers cannot add or remove links.
	 */
	public List<Link> links() {
		return Collections.unmodifiableList(links);
	}

	/**
	 * Pivot of each bone in sixteenth units, for the normal or powered model. pose() places joint
	 * origins at exactly these points when blend is 0 or 1 and before rotation, so pivot-relative
	 * corners land back on their modelled positions; for example the normal forearm is body -24
	 * plus 2 plus 6, giving -16.
	 */
	private static Vector3f pivot(int bone, boolean powered) {
		return switch (bone) {
			case HEAD -> new Vector3f(0.0F, powered ? -36.0F - 1.4F : -24.0F, powered ? 0.0F - 0.4F : 0.0F);
			case ARM_R, ARM_L -> new Vector3f((bone == ARM_R ? -1 : 1) * (powered ? 11.2F : 5.0F),
				powered ? -34.5F : -22.0F, 0.0F);
			case FORE_R, FORE_L -> new Vector3f((bone == FORE_R ? -1 : 1) * (powered ? 11.2F : 6.0F),
				powered ? -25.82F : -16.0F, 0.0F);
			case LEG_R, LEG_L -> new Vector3f((bone == LEG_R ? -1 : 1) * (powered ? 4.1F : 1.9F),
				powered ? -17.0F : -12.0F, 0.0F);
			case CALF_R, CALF_L -> new Vector3f((bone == CALF_R ? -1 : 1) * (powered ? 4.1F : 1.9F),
				powered ? -17 + 7.71F : -7.6F, 0.0F);
			case FOOT_R, FOOT_L -> new Vector3f((bone == FOOT_R ? -1 : 1) * (powered ? 4.1F : 1.9F),
				powered ? -2.49F : -2.6F, 0.0F);
			default -> new Vector3f(0.0F, powered ? -36 : -24, 0.0F);
		};
	}

	/**
	 * Visits every cube of the model with its accumulated pose and path, and converts it into a
	 * Box appended to out.
	 */
	private static void collect(ModelPart model, boolean powered, List<Box> out) {
		PoseStack poses = new PoseStack();
		// Shifts the normal model by -1.5 on y; after the divide by 16 and multiply by 16 below,
		// this becomes -24, the height at which the normal pivots sit.
		if (!powered) poses.m_85837_(0.0, -1.5, 0.0);
		model.m_171309_(poses, (pose, path, index, cube) -> {
			// Cube bounds are averaged and divided by 16 before the pose transform, and the result
			// is scaled back by 16, so centre is in the same sixteenth units as the pivots.
			Vector3f centre = pose.m_252922_().transformPosition((cube.f_104335_ + cube.f_104338_) / 32.0F,
				(cube.f_104336_ + cube.f_104339_) / 32.0F, (cube.f_104337_ + cube.f_104340_) / 32.0F,
				new Vector3f()).mul(16.0F);
			// Chooses the bone from the path. Powered cubes split limbs by nested joint names such
			// as elbow, knee or ankle, while normal cubes split by centre height; for example a
			// normal right-arm cube with centre.y of -15 is above -16.5 and becomes FORE_R.
			int bone = path.contains("/head") ? HEAD
				: path.contains("/right_arm") || path.contains("/arm_-1") ? (powered ? path.contains("/elbow") : centre.y > -16.5) ? FORE_R : ARM_R
				: path.contains("/left_arm") || path.contains("/arm_1") ? (powered ? path.contains("/elbow") : centre.y > -16.5) ? FORE_L : ARM_L
				: path.contains("/right_leg") || path.contains("/leg_-1")
					? (powered ? path.contains("/ankle/") : centre.y > -2.6) ? FOOT_R
						: (powered ? path.contains("/knee") : centre.y > -7.8) ? CALF_R : LEG_R
				: path.contains("/left_leg") || path.contains("/leg_1")
					? (powered ? path.contains("/ankle/") : centre.y > -2.6) ? FOOT_L
						: (powered ? path.contains("/knee") : centre.y > -7.8) ? CALF_L : LEG_L
				: BODY;
			Vector3f[] points = new Vector3f[8];
			int[] axis = new int[3];
			boolean[] reverse = new boolean[3];
			// For each local cube axis, finds which world axis its transformed direction mostly
			// points along and whether it points backwards, so corners can be renumbered in
			// world-axis order.
			for (int j = 0; j < 3; j++) {
				Vector3f d = new Vector3f(j == 0 ? 1.0F : 0.0F, j == 1 ? 1.0F : 0.0F, j == 2 ? 1.0F : 0.0F);
				pose.m_252922_().transformDirection(d);
				axis[j] = Math.abs(d.x) > Math.abs(d.y) ? Math.abs(d.x) > Math.abs(d.z) ? 0 : 2
					: Math.abs(d.y) > Math.abs(d.z) ? 1 : 2;
				reverse[j] = d.get(axis[j]) < 0.0F;
			}
			// Two local axes mapping onto one world axis, as with a rotation near 45 degrees,
			// would make the corner order undefined.
			if (axis[0] == axis[1] || axis[0] == axis[2] || axis[1] == axis[2]) throw new IllegalStateException("Ambiguous plate axes: " + path);
			for (int i = 0; i < 8; i++) {
				Vector3f v = pose.m_252922_().transformPosition((i % 2 == 0 ? cube.f_104335_ : cube.f_104338_) / 16.0F,
					((i & 2) == 0 ? cube.f_104336_ : cube.f_104339_) / 16.0F,
					((i & 4) == 0 ? cube.f_104337_ : cube.f_104340_) / 16.0F, new Vector3f()).mul(16.0F);
				int corner = 0;
				// Moves each local corner bit onto its world axis, flipped where that axis is
				// reversed. For example, if local x maps to reversed world z, local corner 1 sets
				// no bit and becomes corner 0.
				for (int j = 0; j < 3; j++) if ((i & (1 << j)) != 0 ^ reverse[j]) corner |= 1 << axis[j];
				// A slot filled twice would mean the corners do not form one canonical box.
				if (points[corner] != null) throw new IllegalStateException("Non-canonical plate: " + path);
				points[corner] = v;
			}
			MaterialReader reader = new MaterialReader();
			// Emits the cube into a MaterialReader purely to read back its UVs, colour and corner
			// positions; the colour arguments are those unpacked from -1.
			cube.m_171332_(pose, reader, 0, 0, RenderCompat.red(-1), RenderCompat.green(-1), RenderCompat.blue(-1), RenderCompat.alpha(-1));
			Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);
			Vector3f origin = pivot(bone, powered);
			// Bounds are taken before the pivot is subtracted; size does not depend on it either
			// way, but the corners stored in the Box must be pivot-relative.
			for (Vector3f v : points) {
				min.min(v);
				max.max(v);
				v.sub(origin);
			}
			// Region splits each bone by centre position, with different thresholds for normal and
			// powered; for example a head box with centre.z of 1.5 is region 2. Regions choose
			// travel timing and restrict the cost-based matching.
			int region = bone == HEAD ? centre.z > 1.0F ? 2 : Math.abs(centre.x) > (powered ? 4.3F : 3.7F) ? 1 : 0
				: bone == BODY ? centre.z > 2.3 ? 3 : centre.y > (powered ? -23 : -15) ? 5 : 4
				: bone == ARM_R || bone == ARM_L ? centre.y > (powered ? -30 : -19) ? 7 : 6
				: bone == FORE_R || bone == FORE_L ? centre.y > (powered ? -17.0F : -12.7F) ? 9 : 8
				: bone == CALF_R || bone == CALF_L ? centre.y > -2.6 ? 12 : 11
				: bone == FOOT_R || bone == FOOT_L ? 12 : 10;
			// Cubes of TitanNormalSurface.Cube use a 1024 atlas and all others a 256 atlas when
			// the UVs are turned into per-cell offsets.
			float [][][] uv = reader.canonicalUv(points, origin, cube instanceof TitanNormalSurface.Cube ? 1024 : 256);
			out.add(new Box(path, bone, region, reader.material, points, centre.sub(origin), max.sub(min), uv, reader.tint));
		});
	}

	/**
	 * Last path segment with a trailing _l or _r removed, then aliased; for example
	 * ".../armoured_brow_l" becomes "armoured_brow" and then "brow".
	 */
	private static String key(Box box) {
		String stripped = box.name.substring(box.name.lastIndexOf('/') + 1).replaceFirst("_[lr]$", "");
		return ALIASES.getOrDefault(stripped, stripped);
	}

	/**
	 * Boxes can pair only on the same bone and with the same pupil status (material 7). Head and
	 * body boxes must also lie on the same side of the centre line, so left and right plates on
	 * those bones never swap.
	 */
	private static boolean compatible(Box a, Box b) {
		return a.bone == b.bone && (a.material == 7) == (b.material == 7)
			&& (a.bone != HEAD && a.bone != BODY || side(a.centre.x) == side(b.centre.x));
	}

	private static int side(float x) {
		// Centres within 0.05 of zero count as the centre line.
		return Math.abs(x) < 0.05F ? 0 : x < 0.0F ? -1 : 1;
	}

	/**
	 * Lower means a better match. The normal centre is scaled per axis before taking the squared
	 * distance to the powered centre; an aspect ratio mismatch adds 4 times its absolute log ratio
	 * (x/y of 2 against 1 adds about 2.77); a region mismatch adds 100 and a material mismatch 3.
	 */
	private static float cost(Box a, Box b) {
		float sx = a.bone == BODY ? 1.8F : 1.45F, sy = a.bone == HEAD ? 1.22F : 1.5F;
		float distance = new Vector3f(a.centre).mul(sx, sy, 1.5F).distanceSquared(b.centre);
		// Each ratio is floored at 0.01 so a flat or zero-height box cannot produce an infinite
		// log.
		float shape = Math.abs((float) Math.log(Math.max(0.01F, a.size.x / a.size.y) / Math.max(0.01F, b.size.x / b.size.y)));
		return distance + shape * 4.0F + (a.region == b.region ? 0 : 100) + (a.material == b.material ? 0 : 3);
	}

	/**
	 * Three greedy passes. Each powered box, in list order, first takes its cheapest unused normal
	 * box with the same key. Leftovers in the same region are then paired by globally ascending
	 * cost. Anything still unused becomes a one-sided link, so every box appears in exactly one
	 * link.
	 */
	private void pair(List<Box> normal, List<Box> powered) {
		Set<Box> usedA = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<Box> usedB = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Box b : powered) {
			// usedB need not be checked here, because each powered box is visited only once in
			// this pass.
			Box match = normal.stream().filter(n -> !usedA.contains(n) && compatible(n, b) && key(n).equals(key(b)))
				.min(Comparator.comparingDouble(n -> cost(n, b))).orElse(null);
			if (match != null) {
				links.add(new Link(match, b));
				usedA.add(match);
				usedB.add(b);
			}
		}
		ArrayList<Candidate> choices = new ArrayList<>();
		for (Box a : normal) if (!usedA.contains(a))
			for (Box b : powered) if (!usedB.contains(b) && compatible(a, b) && a.region == b.region)
				choices.add(new Candidate(a, b, cost(a, b)));
		// List.sort is stable, so equal costs keep the normal-then-powered scan order.
		choices.sort(Comparator.comparingDouble(Candidate::cost));
		for (Candidate c : choices) if (!usedA.contains(c.a()) && !usedB.contains(c.b())) {
			usedA.add(c.a());
			usedB.add(c.b());
			links.add(new Link(c.a(), c.b()));
		}
		for (Box a : normal) if (!usedA.contains(a)) links.add(new Link(a, null));
		for (Box b : powered) if (!usedB.contains(b)) links.add(new Link(null, b));
	}

	private static float mix(float from, float to, float t) {
		return Mth.m_14179_(t, from, to);
	}

	private static float stage(float progress, float start, float end) {
		return TitanTransformation.stage(progress, start, end);
	}

	private static float pulse(float progress, float start, float peak, float end) {
		return TitanTransformation.pulse(progress, start, peak, end);
	}

	/**
	 * Per-region progress of a plate's travel from normal to powered, so head plates move late and
	 * rear plates (region 3) move early.
	 */
	private static float travel(Box box, float progress) {
		return switch (box.region) {
			case 0, 1, 2 -> stage(progress, 0.48F, 0.85F);
			case 3 -> stage(progress, 0.12F, 0.57F);
			case 5, 4 -> stage(progress, 0.23F, 0.72F);
			case 6, 7 -> stage(progress, 0.23F, 0.72F);
			case 8 -> stage(progress, 0.38F, 0.79F);
			case 9 -> stage(progress, 0.45F, 0.84F);
			default -> stage(progress, 0.23F, 0.72F);
		};
	}

	/**
	 * Same as the full overload with straight-ahead movement: forward 1 and lateral 0.
	 */
	public void pose(float phase, float walk, float speed, float yaw, float pitch, boolean crouch, float age) {
		pose(phase, walk, speed, yaw, pitch, crouch, age, 1.0F, 0.0F);
	}

	public void pose(float phase, float walk, float speed, float yaw, float pitch, boolean crouch, float age,
			float forward, float lateral) {
		// Also resets vent and impact amounts, which maskActivity() can set afterwards.
		this.phase = TitanTransformation.clamp(phase);
		impact = 0;
		vents = 0;
		float progress = this.phase;
		// blend drives the frame growth between normal and powered pivots over the same 0.23 to
		// 0.72 window used for most regions.
		float blend = stage(progress, 0.23F, 0.72F);
		float open = pulse(progress, 0.10F, 0.48F, 1.0F);
		float rawStride = walk * 0.6F;
		float legLength = mix(4.4F, 7.71F, blend), tuck = crouch ? 0.12F : 0.0F;
		TitanGait.Pose gait = TitanGait.sample(rawStride, speed, crouch, forward, lateral);
		float stride = gait.movement();
		float yawRad = gait.yaw() * blend, roll = gait.roll() * blend;
		float lean = mix(tuck, gait.pitch(), blend) + 0.055F * pulse(progress, 0.0F, 0.17F, 0.48F);
		// Body origin moves from -24 to -36 as blend grows, matching both body pivots; gait
		// offsets and rotations are scaled by blend, so they vanish on the normal model.
		joints[BODY].identity().translate((gait.pelvisX() + gait.chestX()) * blend,
			mix(-24.0F, -36.0F, blend) + mix(crouch ? 1.65F : 0.0F, gait.drop() + gait.chestDrop(), blend), 0.0F)
			.rotateZ(roll).rotateY(yawRad).rotateX(lean);
		// Head yaw is clamped to ±65 degrees and pitch to ±32 and converted to radians; part of
		// the body's roll, yaw and lean is subtracted so the head stays steadier than the torso.
		joints[HEAD].set(joints[BODY]).translate(0.0F, mix(0.0F, -1.4F, blend), mix(0.0F, -0.4F, blend))
			.rotateZ(-roll * 0.78F).rotateY(Mth.m_14036_(yaw, -65, 65) * 0.017453292F - yawRad * 0.72F)
			// Brief downward nod early in the transition.
			.rotateX(Mth.m_14036_(pitch, -32, 32) * 0.017453292F - lean
				+ 0.13F * pulse(progress, 0.0F, 0.20F, 0.66F));
		// i = 0 builds the right side (sign -1) and i = 1 the left; bone constants pair right then
		// left, so adding i picks the side.
		for (int i = 0; i < 2; i++) {
			int sign = i == 0 ? -1 : 1, arm = ARM_R + i, fore = FORE_R + i, leg = LEG_R + i, calf = CALF_R + i;
			// Adding π for the second side puts the two sides in opposite phase, and speed is
			// clamped to 0..1 to limit the swing.
			float normalSwing = Mth.m_14089_(walk * 0.6662F + i * (float) Math.PI) * Mth.m_14036_(speed, 0, 1);
			TitanGait.Leg gaitLeg = gait.leg(i);
			float armSwing = TitanGait.armSwing(gaitLeg, stride) * forward;
			// Arms and forearms hang off the body matrix, while legs start from identity and so do
			// not inherit body roll, yaw or lean.
			joints[arm].set(joints[BODY]).translate(sign*mix(5.0F,11.2F,blend), mix(2.0F,1.5F,blend), 0)
				.rotateZ(-sign*(mix(0.0F,0.06F+0.018F*stride,blend)+0.17F*open))
				.rotateX(mix(-normalSwing, armSwing, blend));
			// The sign*(1-blend) term gives the normal forearm its one-unit sideways offset (5 to
			// 6) and removes it when fully powered.
			joints[fore].set(joints[arm]).translate(sign*(1.0F-blend), mix(6F,8.68F,blend), 0)
				.rotateX(mix(0.0F,TitanGait.elbow(gaitLeg, stride),blend)-0.16F*open);
			joints[leg].identity().translate(sign*mix(1.9F,4.1F,blend)+gait.pelvisX()*blend,
				mix(-12.0F,-17.0F,blend)+gait.drop()*blend,0)
				.rotateZ(gaitLeg.roll()*blend).rotateX(mix(normalSwing, gaitLeg.hip(), blend));
			joints[calf].set(joints[leg]).translate(0,legLength,0)
				.rotateX(gaitLeg.knee()*blend);
			joints[FOOT_R + i].set(joints[calf]).translate(0, mix(5,6.8F,blend), 0)
				.rotateZ(gaitLeg.ankleZ()*blend).rotateY(gaitLeg.ankleY()*blend)
				.rotateX(gaitLeg.ankleX()*blend);
		}
	}

	/**
	 * Takes effect only until the next pose() call, which clears both values.
	 */
	public void maskActivity(float vents, float impact) {
		this.vents = vents;
		this.impact = impact;
	}

	/**
	 * Writes the link's interpolated, joint-transformed corners into vertices and returns false
	 * when the plate is fully hidden, meaning an appearing plate has not started or a vanishing
	 * plate has finished.
	 */
	private boolean vertices(Link link) {
		Box ref = link.to != null ? link.to : link.from;
		float t = travel(ref, phase), blend = stage(phase, 0.23F, 0.72F);
		// A one-sided link is drawn while t is strictly inside its visible range; at t 0 a new
		// plate and at t 1 an old plate are skipped.
		if (link.from == null && t == 0 || link.to == null && t == 1) return false;
		// Head and rear plates move vertically with their own travel; the rest follow the frame growth.
		float vertical = ref.bone == HEAD || ref.region == 3 ? t : blend;
		for (int i = 0; i < 8; i++) {
			// A missing side collapses to one point near the bone origin, so appearing plates grow
			// out of it and vanishing plates shrink into it.
			Vector3f a = link.from == null ? hidden(link.to, false) : link.from.corners[i];
			Vector3f b = link.to == null ? hidden(link.from, true) : link.to.corners[i];
			// x and z follow the plate's own travel t, while y follows vertical.
			Vector3f out = vertices[i].set(mix(a.x, b.x, t), mix(a.y, b.y, vertical), mix(a.z, b.z, t));
			// Rear plates (region 3) get an extra outward and upward stroke that peaks
			// mid-transition and returns to zero.
			float stroke = pulse(phase, 0.18F, 0.42F, 0.84F);
			if (ref.region == 3) {
				out.x += Math.signum(ref.centre.x) * 0.48F * stroke;
				out.y -= 0.70F * stroke;
				if (ref.name.contains("tower_lock")) out.z += 0.22f * pulse(phase, 0, 0.07F, 0.23F);
			}
			if (ref.region == 4 && ref.name.contains("pectoral")) {
				// Swing the pectoral plates about a hinge near the centre line.
				float hingeX = Math.signum(ref.centre.x) * 0.23F, hingeZ = mix(-3.4F,-4.0F,blend);
				float angle = -Math.signum(ref.centre.x) * 0.25F * pulse(phase, 0.20F, 0.44F, 0.78F);
				// Standard rotation about the y axis through the hinge point; the angle sign
				// follows the plate's side so left and right plates swing mirrored.
				float dx = out.x - hingeX, dz = out.z - hingeZ, c = Mth.m_14089_(angle), s = Mth.m_14031_(angle);
				out.x = hingeX + c*dx + s*dz;
				out.z = hingeZ - s*dx + c*dz;
			}
			if (ref.bone == HEAD && link.from != null && link.from.name.contains("mask_hardware")) {
				String name = link.from.name;
				int side = side(link.from.centre.x);
				// Each mask-hardware offset is multiplied by (1 - t), so it disappears as the
				// plate finishes travelling to its powered shape.
				float lock = stage(phase, 0.0F, 0.23F) * (1.0F - t);
				if (name.contains("forehead_centre") || name.contains("forehead_lower_tab")) out.y += 0.20F * lock;
				if (name.contains("forehead_side_step") || name.contains("forehead_fastener")) {
					out.x -= side * 0.11F * lock;
					out.y += 0.06F * lock;
				}
				if (name.contains("jaw_clamp") && !name.contains("saddle")) out.x -= side * 0.16F * lock;
				if (name.contains("retaining_key")) out.z -= 0.18f * pulse(phase, 0, 0.06F, 0.23F) * (1.0F - t);
				if (name.contains("chin_impact_insert") || name.contains("chin_insert_end")
					|| name.contains("chin_insert_lower_return")) {
					out.z += 0.10f * impact * (1.0F - t);
				}
				// Gill fins rotate about their own centre in proportion to the vent activity.
				if (name.contains("gill_fin_")) {
					// Fin angle is proportional to vents and mirrored by side; with vents at 0 the
					// angle is 0 and the fin stays still.
					float hx = link.from.centre.x, hy = link.from.centre.y,
						angle = side * -1.13f * vents, cos = Mth.m_14089_(angle), sin = Mth.m_14031_(angle);
					// The rotation is taken from the unmodified normal corner a, and only the
					// difference is added to out, keeping the earlier offsets.
					float dx = a.x - hx, dy = a.y - hy;
					out.x += (hx + cos*dx - sin*dy - a.x) * (1.0F - t);
					out.y += (hy + sin*dx + cos*dy - a.y) * (1.0F - t);
				}
			}
			// Carries the pivot-relative corner into model space through the bone's current joint.
			joints[ref.bone].transformPosition(out);
		}
		return true;
	}

	/**
	 * Collapse point for a missing side of a link: on the centre line for limbs, pulled towards it
	 * for body and head, at a fixed height per bone.
	 */
	private static Vector3f hidden(Box box, boolean target) {
		float x = box.bone == BODY ? box.centre.x * 0.32F : box.bone == HEAD ? box.centre.x * 0.25F : 0.0F;
		float y = box.bone == HEAD ? -4.0F : box.bone == BODY ? 4.0F : 2.0F;
		return new Vector3f(x, y, 0.0F);
	}

	/**
	 * Emits every visible link as six quads; with pupilsOnly set, only material-7 plates are
	 * drawn.
	 */
	public void render(PoseStack pose, VertexConsumer out, int light, int overlay, boolean pupilsOnly) {
		for (Link link : links) {
			Box fromBox = link.from, toBox = link.to, ref = toBox != null ? toBox : fromBox;
			boolean pupil = ref.material == 7;
			// Short-circuits so vertices() runs only for links that will be drawn, since it
			// overwrites the shared corner buffer.
			if (pupilsOnly && !pupil || !vertices(link)) continue;
			float t = travel(ref, phase);
			int matA = fromBox == null ? toBox.material : fromBox.material;
			int matB = toBox == null ? fromBox.material : toBox.material;
			// A plate keeps its own material at either end and uses material 3 while in travel;
			// pupils always stay material 7.
			int material = pupil ? 7 : t == 0.0F ? matA : t == 1.0F ? matB : 3;
			int tintA = fromBox == null ? toBox.surfaceTint : fromBox.surfaceTint;
			int tintB = toBox == null ? fromBox.surfaceTint : toBox.surfaceTint;
			int tint = pupil ? -1 : t == 0.0F ? tintA : t == 1.0F ? tintB : tint(matA, matB, tintA, tintB, t);
			// Uses stage() on t to derive shade, falling over the first 0.4 of travel and rising
			// over the last 0.4.
			float shade = t < 0.5F ? 1.0F - stage(t, 0.0F, 0.4F) : stage(t, 0.6F, 1.0F);
			float strength = material == 3 && t > 0.0F && t < 1.0F
				? mix(TitanNormalSurface.strength(matA), TitanNormalSurface.strength(matB), t) : 1.0F;
			// During travel the fade amount is also weighted by the blend of both materials'
			// strengths.
			int fade = TitanNormalSurface.fade(1.0F - shade * strength);
			for (int faceIndex = 0; faceIndex < FACES.length; faceIndex++) {
				int[] face = FACES[faceIndex];
				// Face normal from the cross product of two edges from the first corner; faces
				// collapsed to a point or a line are skipped.
				normal.set(vertices[face[1]]).sub(vertices[face[0]]);
				edge.set(vertices[face[2]]).sub(vertices[face[0]]);
				normal.cross(edge);
				if (normal.lengthSquared() < 1.0E-12F) continue;
				normal.normalize();
				// The normal goes through the pose's normal matrix, while positions are divided by
				// 16 before the position matrix to leave sixteenth units.
				pose.m_85850_().m_252943_().transform(normal.x, normal.y, normal.z, normal);
				for (int i = 0; i < 4; i++) {
					position.set(vertices[face[i]]).div(16.0F);
					pose.m_85850_().m_252922_().transformPosition(position);
					// Fallback UV cell, kept only when no box can supply UVs.
					float u = 24 + (i == 1 || i == 2 ? 4 : 0), v = 24 + (i >= 2 ? 4 : 0);
					// UVs switch from the normal box to the powered box halfway through travel.
					Box uvSource = t >= 0.5F && toBox != null ? toBox : fromBox;
					if (uvSource != null) {
						u = uvSource.surfaceUv[faceIndex][i][0];
						v = uvSource.surfaceUv[faceIndex][i][1];
					}
					out.m_5954_(position.x, position.y, position.z, RenderCompat.red(tint), RenderCompat.green(tint), RenderCompat.blue(tint),
						RenderCompat.alpha(tint), TitanNormalSurface.u(material, u, fade), TitanNormalSurface.v(material, v, fade),
						overlay, pupil ? 0xF000F0 : light,
						normal.x, normal.y, normal.z);
				}
			}
		}
	}

	/**
	 * Blends two materials' palette colours, each multiplied by its tint, per channel at t, then
	 * divides by material 3's palette channel and rescales to 0..255, capped at 255, with alpha
	 * fixed at 255.
	 */
	private static int tint(int matA, int matB, int tintA, int tintB, float t) {
		int color = 0xFF000000;
		for (int shift : new int[]{16, 8, 0}) {
			float a = (PALETTE[matA] >> shift & 255) * (tintA >> shift & 255) / 255.0F;
			float b = (PALETTE[matB] >> shift & 255) * (tintB >> shift & 255) / 255.0F;
			int channel = Math.round(mix(a, b, t) * 255.0F / (PALETTE[3] >> shift & 255));
			color |= Math.min(255, channel) << shift;
		}
		return color;
	}

	/**
	 * Records the UV-derived material, the packed colour and the emitted vertices of one cube, so
	 * collect() can learn its surface without drawing it.
	 */
	private static final class MaterialReader implements VertexConsumer {
		int material, tint = -1;
		final List<float[]> vertices = new ArrayList<>(24);
		@Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
		@Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
		@Override public VertexConsumer m_7421_(float u, float v) {
			// UV space is split into a 4 by 4 grid of materials; for example u 0.3 and v 0.6 give
			// 1 + 4*2 = 9, and the result is capped at 15.
			material = Math.min(15, (int) (u * 4.0F) + 4 * (int) (v * 4.0F));
			return this;
		}
		public VertexConsumer m_7122_(int u, int v) { return this; }
		@Override public VertexConsumer m_7120_(int u, int v) { return this; }
		@Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
		@Override public void m_5752_() {}
		public void m_7404_(int r, int g, int b, int a) {}
		public void m_141991_() {}
		@Override public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
				float u, float v, int overlay, int light, float nx, float ny, float nz) {
			int color = RenderCompat.pack(red, green, blue, alpha);
			material = Math.min(15, (int) (u * 4.0F) + 4 * (int) (v * 4.0F));
			tint = color;
			// Positions are scaled by 16 to match the sixteenth units of the canonical corners.
			vertices.add(new float[]{x * 16.0f, y * 16.0f, z * 16.0f, u, v});
		}

		/**
		 * Maps the cube's emitted UVs onto canonical faces and corners. Expects at least 24
		 * recorded vertices, four per face in face-grouped order, whose positions minus the pivot
		 * must match the canonical corners.
		 */
		float[][][] canonicalUv(Vector3f[] points, Vector3f pivot, int atlasSize) {
			int[] corner = new int[24];
			for (int j = 0; j < 24; j++) {
				float[] v = vertices.get(j);
				Vector3f p = new Vector3f(v[0], v[1], v[2]).sub(pivot);
				float best = Float.MAX_VALUE;
				for (int k = 0; k < 8; k++) {
					float distance = p.distanceSquared(points[k]);
					if (distance < best) {
						best = distance;
						corner[j] = k;
					}
				}
				// Any emitted vertex not sitting on a canonical corner means the cube geometry
				// differs from what collect() derived.
				if (best > 1.0E-7F) throw new IllegalStateException("Normal UV corner does not match the unchanged cuboid");
			}
			float[][][] uv = new float[6][4][2];
			for (int f = 0; f < 6; f++) {
				int match = -1;
				// An emitted face group matches when all four of its corners belong to the
				// canonical face.
				for (int source = 0; source < 6; source++) {
					int count = 0;
					for (int j = 0; j < 4; j++)
						for (int k : FACES[f]) if (corner[source * 4 + j] == k) count++;
					if (count == 4) {
						match = source;
						break;
					}
				}
				if (match < 0) throw new IllegalStateException("Missing normal UV face");
				for (int j = 0; j < 4; j++)
					for (int k = 0; k < 4; k++)
						if (corner[match * 4 + k] == FACES[f][j]) {
							float[] v = vertices.get(match * 4 + k);
							// Keeps only the offset within one material cell, a quarter of the
							// atlas wide; for example u 0.3 on a 256 atlas gives 76.8 % 64 = 12.8.
							uv[f][j][0] = v[3] * atlasSize % (atlasSize / 4);
							uv[f][j][1] = v[4] * atlasSize % (atlasSize / 4);
						}
			}
			return uv;
		}
	}
}
