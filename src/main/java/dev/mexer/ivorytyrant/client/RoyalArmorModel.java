/*
 * Builds the four armour layer definitions from one JSON design read once from the classpath, then
 * poses the baked parts every frame. layer() creates seven pivot parts, hangs the design's groups
 * for one slot beneath them, adds seat_elbow and seat_knee joint parts, and splits limb cubes
 * between a group and its seat so the lower half can bend. The constructor looks up the cape
 * chain, tabard and seats by name, leaving null whatever the layer lacks. applyCape and
 * applyThronePose read the current f_102810_ and leg pitches, so their results depend on whatever
 * pose was set before the call.
 */
package dev.mexer.ivorytyrant.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Four-part High King armour built from a JSON design, with hidden articulated seats and a long
 * segmented cape.
 */
public final class RoyalArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Texture for every High King layer; the path lives under the mivaren namespace, not
     * this package's name.
     */
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("mivaren", "textures/models/armor/high_king.png");
    /**
     * Parsed when the class initializes; if loadDesign throws, class initialization fails and the
     * class cannot be used.
     */
    private static final JsonObject DESIGN = loadDesign();

    /**
     * Filled from the root outward, so cape[0] hangs from chest and each later fold hangs from the
     * one before it.
     */
    private final ModelPart[] cape = new ModelPart[9];
    private final ModelPart tabard;
    /**
     * Seats and the tabard stay null when the baked root lacks them, and each use of them checks
     * for null first.
     */
    private final ModelPart rightElbow;
    private final ModelPart leftElbow;
    private final ModelPart rightKnee;
    private final ModelPart leftKnee;
    /**
     * One solver per model instance.
     */
    private final RoyalClothCollision clothCollision = new RoyalClothCollision();

    public RoyalArmorModel(ModelPart root) {
        super(root);
        ModelPart chest = child(this.f_102810_, "chest");
        ModelPart parent = chest;
        for (int i = 0; i < cape.length; i++) {
            // The name comes from the band (i / 3) and the fold number (i % 3); for example, i = 4
            // gives "cape_middle_fold_1".
            String name = "cape_" + new String[]{"upper", "middle", "lower"}[i / 3]
                    + (i % 3 == 0 ? "" : "_fold_" + i % 3);
            // Each cape fold is nested inside the previous one.
            cape[i] = parent = child(parent, name);
        }
        tabard = child(child(this.f_102810_, "waist"), "front_tabard");
        rightElbow = child(child(this.f_102811_, "right_armor"), "seat_elbow");
        leftElbow = child(child(this.f_102812_, "left_armor"), "seat_elbow");
        rightKnee = child(this.f_102813_, "seat_knee");
        leftKnee = child(this.f_102814_, "seat_knee");
    }

    /**
     * Returns null instead of throwing, so a missing intermediate part such as waist also makes
     * the nested lookup return null.
     */
    private static ModelPart child(ModelPart p, String n) {
        return p != null && p.m_233562_(n) ? p.m_171324_(n) : null;
    }

    /**
     * Returns a deep copy, so callers cannot change the shared design that layer() reads.
     */
    public static JsonObject design() {
        return DESIGN.deepCopy();
    }
    /**
     * The stream is closed by try-with-resources, and every failure, including a missing resource,
     * is rethrown as IllegalStateException.
     */
    private static JsonObject loadDesign() {
        try (InputStream in = RoyalArmorModel.class.getResourceAsStream("/assets/mivaren/models/armor/high_king.json")) {
            if (in == null) throw new IllegalStateException("Missing High King mesh");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) { throw new IllegalStateException("Could not load High King mesh", e); }
    }
    /**
     * Reads element i of the numeric array stored under key.
     */
    private static float v(JsonObject o, String key, int i) { return o.getAsJsonArray(key).get(i).getAsFloat(); }
    public static LayerDefinition helmet() { return layer("head"); }
    public static LayerDefinition chest() { return layer("chest"); }
    public static LayerDefinition leggings() { return layer("legs"); }
    public static LayerDefinition boots() { return layer("feet"); }

    /**
     * Parts are registered by name in the order they are built, so a design group can only name a
     * parent that was created before it in the groups array.
     */
    private static LayerDefinition layer(String slot) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new LinkedHashMap<>();
        for (String name : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            // Arms pivot at x ±5, y 2 and legs at x ±1.9, y 12; head, hat and body stay at the
            // origin.
            float x = name.equals("left_arm") ? 5.0F : name.equals("right_arm") ? -5.0F
                    : name.equals("left_leg") ? 1.9F : name.equals("right_leg") ? -1.9F : 0.0F;
            // Humanoid part pivots; the design's groups are parented below them.
            float y = name.endsWith("arm") ? 2.0F : name.endsWith("leg") ? 12.0F : 0.0F;
            parts.put(name, mesh.m_171576_().m_171599_(name, CubeListBuilder.m_171558_(),
                    PartPose.m_171419_(x, y, 0.0F)));
        }
        for (JsonElement element : DESIGN.getAsJsonArray("groups")) {
            JsonObject g = element.getAsJsonObject();
            // Groups belonging to other slots are skipped, so each layer holds only its own slot's
            // pieces.
            if (!slot.equals(g.get("slot").getAsString())) continue;
            String name = g.get("name").getAsString();
            PartDefinition parent = parts.get(g.get("parent").getAsString());
            // Boots are reparented onto a new seat_knee 6 units down the leg. For example, a boot
            // with pos y 10 becomes y 4 under the seat, which is still 10 below the leg pivot.
            if (name.equals("right_boot") || name.equals("left_boot")) {
                String leg = name.startsWith("right") ? "right_leg" : "left_leg";
                parent = parts.get(leg).m_171599_("seat_knee", CubeListBuilder.m_171558_(),
                        PartPose.m_171419_(0.0F, 6.0F, 0.0F));
            }
            // An unknown parent name fails the whole layer instead of silently dropping the group.
            if (parent == null) throw new IllegalStateException("Missing High King parent for " + name);
            // Design rotations are in degrees; multiplying by r turns 90 into about 1.571 radians.
            float r = (float) Math.PI / 180.0F;
            // boots hang from the knee seat, which already sits 6 units down the leg
            float boot = name.endsWith("_boot") ? 6.0F : 0.0F;
            parts.put(name, parent.m_171599_(name, CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(v(g, "pos", 0), v(g, "pos", 1) - boot, v(g, "pos", 2),
                            v(g, "rotation", 0) * r, v(g, "rotation", 1) * r, v(g, "rotation", 2) * r)));
        }
        // Maps each limb group to the seat part that its lower cubes move into. Arm seats sit 4.5
        // below the group; leg armour gets a knee seat 6 down the leg with a lower_shell nudged
        // 0.2 outward.
        Map<String, PartDefinition> lower = new LinkedHashMap<>();
        for (String side : new String[]{"right", "left"}) {
            PartDefinition arm = parts.get(side + "_armor");
            if (arm != null) {
                lower.put(side + "_armor", arm.m_171599_("seat_elbow", CubeListBuilder.m_171558_(),
                        PartPose.m_171419_(0.0F, 4.5F, 0.0F)));
            }
            PartDefinition leg = parts.get(side + "_leg_armor");
            if (leg != null) {
                PartDefinition knee = parts.get(side + "_leg").m_171599_("seat_knee", CubeListBuilder.m_171558_(),
                        PartPose.m_171419_(0.0F, 6.0F, 0.0F));
                lower.put(side + "_leg_armor", knee.m_171599_("lower_shell", CubeListBuilder.m_171558_(),
                        PartPose.m_171419_(side.equals("right") ? -0.2F : 0.2F, 0.0F, 0.0F)));
            }
        }
        // Reciprocal of pixels_per_unit, passed to every cube; for example, 2 pixels per unit
        // gives 0.5.
        float tex = 1.0F / DESIGN.get("pixels_per_unit").getAsFloat();
        for (JsonElement element : DESIGN.getAsJsonArray("cubes")) {
            JsonObject c = element.getAsJsonObject();
            PartDefinition parent = parts.get(c.get("parent").getAsString());
            // Cubes whose parent group was not built for this slot are skipped.
            if (parent == null) continue;
            String name = c.get("name").getAsString();
            String group = c.get("parent").getAsString();
            float offset = 0.0F;
            if (lower.containsKey(group)) {
                boolean arm = !group.contains("leg");
                float joint = arm ? 4.5F : 6.0F;
                // Core and underarmour cubes are split at the joint with a 0.15 overlap on each
                // side. For example, pos y -2 and size y 12 at joint 4.5 give an upper piece from
                // -2 to 4.65, plus a lower piece in seat space from -0.15 to 5.5, which is the
                // original bottom at 10 minus 4.5.
                if (name.endsWith("_arm_core") || name.endsWith("_leg_underarmor")) {
                    cube(parent, c, 0.0F, v(c, "pos", 1), joint + 0.15F - v(c, "pos", 1), "_upper", tex);
                    cube(lower.get(group), c, joint, joint - 0.15F,
                            v(c, "pos", 1) + v(c, "size", 1) - joint + 0.15F, "_lower", tex);
                    continue;
                }
                // Distal pieces are recognised only by substrings of their names.
                boolean distal = arm ? (name.contains("bracer") || name.contains("wrist") || name.contains("gauntlet"))
                        : (name.contains("knee") || name.contains("shin") || name.contains("calf"));
                // offset turns a cube's group-space y into seat-space y, since the seat sits joint
                // units lower.
                if (distal) { parent = lower.get(group); offset = joint; }
            }
            cube(parent, c, offset, v(c, "pos", 1), v(c, "size", 1), "", tex);
        }
        // Texture width and height come from the design's texture_size.
        return LayerDefinition.m_171565_(mesh, (int) v(DESIGN, "texture_size", 0), (int) v(DESIGN, "texture_size", 1));
    }

    private static void cube(PartDefinition parent, JsonObject c, float offset, float y, float height,
            String suffix, float tex) {
        parent.m_171599_(c.get("name").getAsString() + suffix, CubeListBuilder.m_171558_()
                .m_171514_((int) v(c, "uv", 0), (int) v(c, "uv", 1))
                .m_171496_(v(c, "pos", 0), y - offset, v(c, "pos", 2), v(c, "size", 0), height,
                        v(c, "size", 2), CubeDeformation.f_171458_, tex, tex), PartPose.f_171404_);
    }

    /**
     * The flying flag ORs three entity state checks and is passed on to the cloth solver.
     */
    public void animateCape(LivingEntity entity, float partialTick, float reveal) {
        applyCapePhysics(RoyalCapePhysics.sample(entity), partialTick, reveal,
                entity.m_6067_() || entity.m_21255_() || entity.m_21209_());
    }
    /** Mixes the dynamic cape pose with the sitting pose, scaled by the throne blend. */
    public void animateCape(LivingEntity entity, float partialTick, float reveal, float throneBlend) {
        // The sit weight is scaled by throneBlend here, but the other overload passes it unscaled.
        applyCape(RoyalCapePhysics.sample(entity), partialTick, RoyalThronePose.sample(reveal).sit() * throneBlend,
                entity.m_6067_() || entity.m_21255_() || entity.m_21209_());
    }
    /** Applies a pre-sampled cape state. */
    public void applyCapePhysics(RoyalCapeDynamics physics, float partialTick, float reveal, boolean flying) {
        applyCape(physics, partialTick, RoyalThronePose.sample(reveal).sit(), flying);
    }
    /**
     * Each fold blends from its physics pitch toward a fixed seated pitch by seated, so at 0 the
     * cape follows physics and at 1 it takes the throne shape.
     */
    private void applyCape(RoyalCapeDynamics physics, float partialTick, float seated, boolean flying) {
        if (cape[0] != null) {
        float previous = 0.0F;
        for (int i = 0; i < cape.length; i++) {
            cape[i].m_233569_();
            // Because the folds are nested, each child gets the difference from its parent, and
            // the accumulated pitch equals the sampled angle. For example, absolutes of 0.3 and
            // 0.5 give child pitches of 0.3 and 0.2.
            float absolute = physics.angle(i, partialTick);
            // Counter part of the torso pitch on the root so the top of the cape stays put and the
            // sway remains in the trailing end; later folds are relative to the previous one.
            cape[i].f_104203_ = i == 0
                    ? absolute - Mth.m_14036_(this.f_102810_.f_104203_, -0.4F, 0.7F)
                    : absolute - previous;
            previous = absolute;
            // Seated targets: the root fully cancels the f_102810_ pitch, folds 6 to 8 bend by
            // 0.45, 0.55 and 0.4, and the rest lie flat against their parent.
            float throneAngle = i == 0 ? -this.f_102810_.f_104203_ : i == 6 ? 0.45F : i == 7 ? 0.55F : i == 8 ? 0.4F : 0.0F;
            cape[i].f_104203_ = Mth.m_14179_(seated, cape[i].f_104203_, throneAngle);
        }
        // Roll, and a yaw of -0.45 times the roll, fade to zero as seated reaches 1.
        cape[0].f_104205_ = physics.roll(partialTick) * (1.0F - seated);
        cape[0].f_104204_ = -physics.roll(partialTick) * 0.45F * (1.0F - seated);
        // Added on top of the position set earlier, moving the cape root up to 0.7 units along z
        // when fully seated.
        cape[0].f_104202_ += 0.7F * seated;
        // Client-side pass that moves the folds clear of the armour; its extra handling is
        // disabled while swimming, gliding or spin-attacking.
        clothCollision.solve(cape, this.f_102810_, !flying);
        }
        if (tabard != null) {
            tabard.m_233569_();
            // The waist inherits the spine's forward lean. Counter the lean so the tabard hangs
            // down, and let it sag below raised thighs instead of following them.
            float leg = Math.min(this.f_102814_.f_104203_, this.f_102813_.f_104203_);
            // The tabard pitch takes the more negative of the physics value and 0.82 times (leg
            // minus f_102810_ pitch), with that term capped at 0. For example, legs at -1.4 and
            // f_102810_ at 0.3 give -1.394.
            tabard.f_104203_ = Math.min(physics.tabard(partialTick), Math.min(0.0F, leg - this.f_102810_.f_104203_) * 0.82F);
            tabard.f_104203_ = Mth.m_14179_(seated, tabard.f_104203_, -1.22F);
            // Lowers the tabard by up to 2.8 units as the legs rise against the f_102810_ pitch,
            // gated by the early phase of seated.
            tabard.f_104201_ -= 2.8F * Math.max(0.0F, -Mth.m_14031_(leg - this.f_102810_.f_104203_)) * RoyalThronePose.phase(seated, 0.0F, 0.12F);
        }
    }
    /** Adds the summon pose's joint angle to the right elbow. */
    public void applySummonPose(RoyalSummonPose.Pose pose) {
        // Additive, so the caller must reset the elbow each frame or the angle accumulates.
        if (rightElbow != null) rightElbow.f_104203_ += pose.jointAngle();
    }

    /**
     * Full weight.
     */
    public void applyThronePose(float seated) {
        applyThronePose(seated, 1.0F);
    }

    /** Applies the seated throne pose, scaled by the given weight. */
    public void applyThronePose(float seated, float weight) {
        // Reset the four invisible joint seats before setting their angles.
        RoyalThronePose.Pose pose = RoyalThronePose.sample(seated, weight);
        float s = pose.sit(), r = pose.reach();
        // For example, s = 0.5 lowers every humanoid part by 2.3 units.
        float drop = 4.6F * s;
        for (ModelPart joint : new ModelPart[]{rightElbow, leftElbow, rightKnee, leftKnee}) {
            // The seats are reset even when the method returns early, so a weight of 0 still
            // clears any bend left from earlier calls.
            if (joint != null) joint.m_233569_();
        }
        if (seated <= 0.0F || weight <= 0.0F) return;
        this.f_102808_.f_104201_ += drop; this.f_102809_.f_104201_ += drop;
        this.f_102810_.f_104201_ += drop; this.f_102811_.f_104201_ += drop;
        this.f_102812_.f_104201_ += drop; this.f_102813_.f_104201_ += drop;
        this.f_102814_.f_104201_ += drop;
        this.f_102808_.f_104202_ += 0.4F * s; this.f_102809_.f_104202_ += 0.4F * s;
        this.f_102810_.f_104202_ += 0.35F * s;
        // The spine rotates about the hips, not about the already-lowered floor. Without this
        // compensation the head/cape visibly dives through the seat instead of folding forward.
        float oldTorso = this.f_102810_.f_104203_;
        this.f_102810_.f_104203_ = Mth.m_14179_(r, this.f_102810_.f_104203_, pose.torso());
        // Shifts the pivot so that the point 12 units below it stays fixed while the pitch
        // changes. For example, going from 0 to 0.5 moves f_102810_ down 1.46 units and along z by
        // -5.75 units; the arms use 10 because their pivot is 2 units lower.
        float hipY = Mth.m_14089_(oldTorso) - Mth.m_14089_(this.f_102810_.f_104203_);
        float hipZ = Mth.m_14031_(oldTorso) - Mth.m_14031_(this.f_102810_.f_104203_);
        this.f_102810_.f_104201_ += 12.0F * hipY; this.f_102810_.f_104202_ += 12.0F * hipZ;
        this.f_102808_.f_104201_ += 12.0F * hipY; this.f_102809_.f_104201_ += 12.0F * hipY;
        this.f_102808_.f_104202_ += 12.0F * hipZ; this.f_102809_.f_104202_ += 12.0F * hipZ;
        this.f_102811_.f_104201_ += 10.0F * hipY; this.f_102812_.f_104201_ += 10.0F * hipY;
        this.f_102811_.f_104202_ += 10.0F * hipZ; this.f_102812_.f_104202_ += 10.0F * hipZ;
        for (boolean left : new boolean[]{false, true}) {
            ModelPart arm = left ? this.f_102812_ : this.f_102811_;
            ModelPart leg = left ? this.f_102814_ : this.f_102813_;
            ModelPart elbow = left ? leftElbow : rightElbow;
            ModelPart knee = left ? leftKnee : rightKnee;
            float sign = left ? 1.0F : -1.0F;
            // Blend each arm toward its side's seated shoulder spread.
            arm.f_104200_ = Mth.m_14179_(r, arm.f_104200_, sign * 5.7F);
            arm.f_104202_ += 0.35F * s;
            arm.f_104203_ = Mth.m_14179_(r, arm.f_104203_, pose.upper());
            // At full reach the arm yaw is removed entirely.
            arm.f_104204_ *= 1.0F - r;
            arm.f_104205_ = Mth.m_14179_(r, arm.f_104205_, -sign * 0.12F);
            if (elbow != null) elbow.f_104203_ = pose.elbow();
            leg.f_104202_ += 0.35F * s;
            // The old pitch fades out by r while pose.thigh() is added in full rather than
            // blended.
            leg.f_104203_ = leg.f_104203_ * (1.0F - r) + pose.thigh();
            leg.f_104204_ = Mth.m_14179_(s, leg.f_104204_, -sign * 0.09F);
            // Roll fades out with sit, not with reach.
            leg.f_104205_ *= 1.0F - s;
            if (knee != null) knee.f_104203_ = pose.knee();
        }
        // At full reach the head yaw is held within ±0.95.
        this.f_102808_.f_104204_ = Mth.m_14179_(r, this.f_102808_.f_104204_,
                Mth.m_14036_(this.f_102808_.f_104204_, -0.95F, 0.95F));
    }
}
