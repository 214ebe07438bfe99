/*
 * Builds and poses the flamethrower armor as a HumanoidModel whose parts come from a bundled JSON
 * design, which is read once when the class loads. layer makes a LayerDefinition per slot name
 * from that design, and the constructor then looks up the optional hose, elbow and shield parts by
 * name. Each frame, ability resets the shield, burner cover and arms and animates them from
 * FlamethrowerClient state through FlamethrowerAnimations. Rendering then rebuilds the hose as a
 * chain of links along a cubic Bezier curve from the body to the right elbow. firstPerson draws
 * only the two arms, posing them from a fixed rest first.
 */
package dev.mivaren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FlamethrowerArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * All four layers share the "flamethrower" id and differ only by part name;
     * layerId(EquipmentSlot) maps armor slots onto them.
     */
    public static final ModelLayerLocation HEAD = layerId("head");
    public static final ModelLayerLocation CHEST = layerId("chest");
    public static final ModelLayerLocation LEGS = layerId("legs");
    public static final ModelLayerLocation FEET = layerId("feet");
    /**
     * Parsed by load during class initialization. A missing or unreadable resource throws
     * IllegalStateException there, so the class cannot be used without it.
     */
    private static final JsonObject DESIGN = load();

    private final ModelPart hose;
    /**
     * Holds the 18 hose_segment_i children; updateHose splits the curve by this array's length.
     */
    private final ModelPart[] links = new ModelPart[18];
    /**
     * Null when the baked layer has no left_armor part. ability checks only leftElbow and expects
     * rightElbow and shield to exist whenever it does.
     */
    private final ModelPart leftElbow;
    private final ModelPart rightElbow;
    private final ModelPart shield;

    public FlamethrowerArmorModel(ModelPart root) {
        super(root);
        // m_233562_ is checked before the lookup, so a layer without a "hose" child under "root"
        // leaves hose null and the links unset, and updateHose returns at once.
        hose = root.m_171324_("root").m_233562_("hose") ? root.m_171324_("root").m_171324_("hose") : null;
        if (hose != null) {
            for (int i = 0; i < links.length; i++) {
                links[i] = hose.m_171324_("hose_segment_" + i);
            }
        }
        leftElbow = f_102812_.m_233562_("left_armor")
                ? f_102812_.m_171324_("left_armor").m_171324_("left_elbow") : null;
        rightElbow = f_102811_.m_233562_("right_armor")
                ? f_102811_.m_171324_("right_armor").m_171324_("right_elbow") : null;
        shield = leftElbow != null ? leftElbow.m_171324_("left_folded_shield") : null;
    }

    private static ModelLayerLocation layerId(String part) {
        return new ModelLayerLocation(MivaRen.id("flamethrower"), part);
    }

    public static ModelLayerLocation layerId(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> HEAD;
            case CHEST -> CHEST;
            case LEGS -> LEGS;
            case FEET -> FEET;
            // Slots other than the four armor slots are rejected with an exception.
            default -> throw new IllegalArgumentException("Not an armor slot");
        };
    }

    private static JsonObject load() {
        try (InputStream input = FlamethrowerArmorModel.class.getResourceAsStream(
                "/assets/mivaren/models/armor/flamethrower.json")) {
            if (input == null)
                throw new IllegalStateException("Missing flamethrower design");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load flamethrower design", exception);
        }
    }

    /**
     * Reads element i of a numeric array field; a missing key or a short array throws.
     */
    private static float value(JsonObject object, String key, int i) {
        return object.getAsJsonArray(key).get(i).getAsFloat();
    }

    /**
     * Every slot starts from the same eight empty base parts. Arm pivots sit at (plus or minus 5,
     * 2, 0), leg pivots at (plus or minus 1.9, 12, 0) and the rest at the origin, which matches
     * the rest values the animation code blends from. Design groups tagged with this slot are
     * attached next, then cubes.
     */
    public static LayerDefinition layer(String slot) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new LinkedHashMap<>();
        for (String name : new String[]{"head", "hat", "body", "right_arm", "left_arm",
                "right_leg", "left_leg", "root"}) {
            float x = name.equals("right_arm") ? -5 : name.equals("left_arm") ? 5
                    : name.equals("right_leg") ? -1.9F : name.equals("left_leg") ? 1.9F : 0;
            float y = name.endsWith("arm") ? 2 : name.endsWith("leg") ? 12 : 0;
            parts.put(name, mesh.m_171576_().m_171599_(name, CubeListBuilder.m_171558_(),
                    PartPose.m_171419_(x, y, 0)));
        }
        // Groups are added in file order and attached by parent name. A group's parent must be a
        // base part or a group listed earlier for this slot, otherwise parts.get returns null.
        for (JsonElement element : DESIGN.getAsJsonArray("groups")) {
            JsonObject group = element.getAsJsonObject();
            if (!group.get("slot").getAsString().equals(slot))
                continue;
            String name = group.get("name").getAsString();
            // Design rotations are in degrees.
            parts.put(name, parts.get(group.get("parent").getAsString()).m_171599_(name,
                    CubeListBuilder.m_171558_(), PartPose.m_171423_(
                            value(group, "pos", 0), value(group, "pos", 1), value(group, "pos", 2),
                            value(group, "rotation", 0) * 0.017453292F,
                            value(group, "rotation", 1) * 0.017453292F,
                            value(group, "rotation", 2) * 0.017453292F)));
        }
        // One over pixels_per_unit, passed as both of the last two cube arguments.
        float uvScale = 1.0F / DESIGN.get("pixels_per_unit").getAsFloat();
        for (JsonElement element : DESIGN.getAsJsonArray("cubes")) {
            JsonObject cube = element.getAsJsonObject();
            PartDefinition parent = parts.get(cube.get("parent").getAsString());
            // Cubes for all slots share one list, so a cube whose parent group belongs to another
            // slot is not in this map and is skipped.
            if (parent == null)
                continue;
            parent.m_171599_(cube.get("name").getAsString(), CubeListBuilder.m_171558_()
                            .m_171514_((int) value(cube, "uv", 0), (int) value(cube, "uv", 1))
                            .m_171496_(value(cube, "pos", 0), value(cube, "pos", 1), value(cube, "pos", 2),
                                    value(cube, "size", 0), value(cube, "size", 1), value(cube, "size", 2),
                                    CubeDeformation.f_171458_, uvScale, uvScale),
                    PartPose.f_171404_);
        }
        return LayerDefinition.m_171565_(mesh,
                (int) value(DESIGN, "texture_size", 0), (int) value(DESIGN, "texture_size", 1));
    }

    /**
     * Maps a local point into the parent's space. It translates to the pivot, rotates with
     * f_104205_, f_104204_ and f_104203_ as JOML's Z, Y and X angles, then scales.
     */
    private static Vector3f point(ModelPart part, float x, float y, float z) {
        return new Matrix4f().translation(part.f_104200_, part.f_104201_, part.f_104202_)
                .rotateZYX(part.f_104205_, part.f_104204_, part.f_104203_)
                .scale(part.f_233553_, part.f_233554_, part.f_233555_)
                .transformPosition(new Vector3f(x, y, z));
    }

    /**
     * Cubic Bezier in Bernstein form, accumulated with fma. t = 0 gives a and t = 1 gives d, while
     * b and c only pull the curve toward them.
     */
    private static Vector3f bezier(Vector3f a, Vector3f b, Vector3f c, Vector3f d, float t) {
        float u = 1.0F - t;
        return new Vector3f(a).mul(u * u * u)
                .fma(3.0F * u * u * t, b)
                .fma(3.0F * u * t * t, c)
                .fma(t * t * t, d);
    }

    /**
     * The hose starts on f_102810_ and ends in right-elbow space, so this must run after the arms
     * and rightElbow hold this frame's pose.
     */
    public void updateHose() {
        if (hose == null)
            return;
        Vector3f a = point(f_102810_, -4.625F, 8.75F, 6.0F);
        Vector3f b = point(f_102810_, -7.500F, 11.0F, 7.0F);
        // Same chain as FlamethrowerAnimations.rightMatrix but without its amount blend: arm
        // pivot, arm rotation, a move of (-1, 4.875, 0) to the elbow pivot, then the elbow
        // rotation.
        Matrix4f r = new Matrix4f().translation(f_102811_.f_104200_, f_102811_.f_104201_, f_102811_.f_104202_)
                .rotateZYX(f_102811_.f_104205_, f_102811_.f_104204_, f_102811_.f_104203_)
                .translate(-1.0F, 4.875F, 0.0F)
                .rotateZYX(rightElbow.f_104205_, rightElbow.f_104204_, rightElbow.f_104203_);
        // d is the curve's end point at the elbow, and c is its control point just before it.
        Vector3f d = r.transformPosition(new Vector3f(-4.000F, -0.5625F, 2.625F));
        Vector3f c = r.transformPosition(new Vector3f(-4.6875F, 2.9375F, 5.0F));
        for (int i = 0; i < links.length; i++) {
            // Link i spans t from i/18 to (i+1)/18, so link 0 covers 0 to about 0.056 and
            // consecutive links share endpoints.
            Vector3f from = bezier(a, b, c, d, (float) i / links.length);
            Vector3f to = bezier(a, b, c, d, (i + 1.0F) / links.length);
            // to.sub changes to in place and returns it, and normalize below changes delta in
            // place, so length has to be read before the rotation is built.
            Vector3f delta = to.sub(from);
            float length = delta.length();
            // Rotation that turns +Y onto the segment direction, as ZYX Euler angles that
            // m_171327_ then receives in x, y, z order.
            Vector3f rotation = new Quaternionf()
                    .rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), delta.normalize())
                    .getEulerAnglesZYX(new Vector3f());
            ModelPart link = links[i];
            link.m_104227_(from.x, from.y, from.z);
            link.m_171327_(rotation.x, rotation.y, rotation.z);
            // The Y scale is the chord length plus 0.025, stretching each link along its own axis.
            link.f_233554_ = length + 0.025F;
        }
    }

    public void ability(LivingEntity entity, float partialTick, boolean firstPerson) {
        // Elbows start from a neutral rotation every frame.
        if (leftElbow == null)
            return;
        // Both elbows are reset here before any animation is applied.
        leftElbow.m_171327_(0, 0, 0);
        rightElbow.m_171327_(0, 0, 0);
        float draw = FlamethrowerClient.draw(entity, partialTick);
        float ignition = FlamethrowerClient.fire(entity, partialTick);
        FlamethrowerAnimations.Shield shield = FlamethrowerAnimations.shield(
                FlamethrowerClient.shieldProgress(entity, partialTick));
        // At full unlock the latch moves 3/16 on f_104200_ and back 4/16 on f_104202_. Each
        // animated part goes through m_233569_ before its offset is added.
        ModelPart latch = this.shield.m_171324_("shield_latch");
        latch.m_233569_();
        latch.f_104200_ += 3.0F / 16.0F * shield.unlock();
        latch.f_104202_ -= 4.0F / 16.0F * shield.unlock();
        for (int i = 0; i < 3; i++) {
            ModelPart leaf = this.shield.m_171324_("shield_leaf_" + i);
            leaf.m_233569_();
            // The lateral spread factors are 1.5, -2.0 and 5.0 for leaves 0, 1 and 2.
            float start = (i == 1 ? -3.5F : i == 2 ? 3.5F : 0.0F) + 1.5F;
            leaf.f_104201_ += start * shield.lateral();
            // Blends f_104200_ linearly toward 3/16 + i/16 (0.1875, 0.25, 0.3125) as standOff goes
            // from 0 to 1.
            leaf.f_104200_ += (3.0F / 16.0F + i * (1.0F / 16.0F) - leaf.f_104200_) * shield.standOff();
            ModelPart upper = leaf.m_171324_("shield_upper_" + i);
            upper.m_233569_();
            // At full extension the upper and lower halves move 3.5 each in opposite directions.
            upper.f_104202_ -= 3.5F * shield.extensions();
            ModelPart lower = leaf.m_171324_("shield_lower_" + i);
            lower.m_233569_();
            lower.f_104202_ += 3.5F * shield.extensions();
        }
        ModelPart cover = rightElbow.m_171324_("right_external_burner").m_171324_("burner_red_cover");
        cover.m_233569_();
        // Eased ignition scales the offset, so it is zero while ignition is 0. The time term is
        // tick count plus partial tick, times 1.7.
        cover.f_104200_ = 0.025F * FlamethrowerAnimations.ease(ignition)
                * Mth.m_14031_((entity.f_19797_ + partialTick) * 1.7F);
        // Shield and cover still animate when there is no draw; the arms then keep the pose they
        // already had.
        if (draw <= 0.0F)
            return;
        FlamethrowerAnimations.Pose pose = FlamethrowerClient.pose(entity, partialTick, firstPerson);
        applyArm(f_102811_, rightElbow, pose.right());
        applyArm(f_102812_, leftElbow, pose.left());
        f_102812_.f_233556_ = false;
        f_102811_.f_233556_ = false;
    }

    /**
     * Rotation slerps from the arm's current ZYX rotation toward the target, and position blends
     * with Mth.m_14179_ by amount. Amount 0 leaves the arm unchanged and 1 takes the full pose.
     * The elbow is set outright because pose already phased it in.
     */
    private static void applyArm(ModelPart arm, ModelPart elbow, FlamethrowerAnimations.Arm pose) {
        float amount = pose.amount();
        Quaternionf current = new Quaternionf().rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_);
        Quaternionf target = new Quaternionf().rotationZYX(pose.roll(), pose.yaw(), pose.pitch());
        Vector3f rotation = current.slerp(target, amount).getEulerAnglesZYX(new Vector3f());
        arm.m_171327_(rotation.x, rotation.y, rotation.z);
        arm.m_104227_(
                Mth.m_14179_(amount, arm.f_104200_, pose.x()),
                Mth.m_14179_(amount, arm.f_104201_, pose.y()),
                Mth.m_14179_(amount, arm.f_104202_, pose.z()));
        rotation = pose.elbow().getEulerAnglesZYX(rotation);
        elbow.m_171327_(rotation.x, rotation.y, rotation.z);
    }

    /**
     * Arm rotations and pivots are reset to the layer's rest values before ability runs. The blend
     * in applyArm then starts from rest rather than from the last third-person frame.
     */
    public void firstPerson(PoseStack poseStack, VertexConsumer buffer, int light, LivingEntity user, float partialTick) {
        f_102811_.m_171327_(0, 0, 0);
        f_102812_.m_171327_(0, 0, 0);
        f_102811_.m_104227_(-5, 2, 0);
        f_102812_.m_104227_(5, 2, 0);
        ability(user, partialTick, true);
        FlamethrowerFirstPersonPose.offsetArm(f_102811_, true);
        FlamethrowerFirstPersonPose.offsetArm(f_102812_, false);
        // Upper-arm plates are hidden in first person.
        for (String side : new String[]{"right", "left"}) {
            ModelPart armor = (side.equals("right") ? f_102811_ : f_102812_).m_171324_(side + "_armor");
            armor.m_171324_(side + "_shoulder").f_104207_ = false;
            armor.m_171324_(side + "_shoulder_lower").f_104207_ = false;
            armor.m_171324_(side + "_arm_liner").f_104207_ = false;
            armor.m_171324_(side + "_bicep_plate").f_104207_ = false;
            armor.m_171324_(side + "_elbow_guard").f_104207_ = false;
        }
        // Only the two arm parts are drawn, with overlay 0.
        f_102811_.f_104207_ = true;
        f_102812_.f_104207_ = true;
        f_102811_.m_104301_(poseStack, buffer, light, 0);
        f_102812_.m_104301_(poseStack, buffer, light, 0);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        // Each colour channel is packed with RenderCompat.pack and read back before being passed
        // to super and to the hose.
        int packed = RenderCompat.pack(red, green, blue, alpha);
        super.m_7695_(poseStack, buffer, light, overlay, RenderCompat.red(packed),
                RenderCompat.green(packed), RenderCompat.blue(packed), RenderCompat.alpha(packed));
        // The hose is recomputed from the current arm and elbow pose just before it is drawn, so
        // it follows whatever ability or firstPerson set.
        if (hose != null) {
            updateHose();
            hose.m_104306_(poseStack, buffer, light, overlay, RenderCompat.red(packed),
                    RenderCompat.green(packed), RenderCompat.blue(packed), RenderCompat.alpha(packed));
        }
    }
}
