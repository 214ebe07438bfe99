/*
 * Builds the layer meshes for an armor set from two JSON designs read off the classpath, one plain
 * and one full, and derives public size and offset constants from the full design. Each layer
 * starts from seven empty humanoid roots, hangs the design's groups for one slot below them and
 * adds cubes to those groups, with eye-material cubes split off into a separate eyes layer. id
 * picks a layer location per equipment slot and design, and slot on an instance switches on only
 * the parts the worn slot covers.
 */
package dev.mivaren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mivaren.MivaRen;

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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class HammerArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Ten layer locations share the hammer_armor model id and differ only by layer name;
     * id(EquipmentSlot, boolean) returns the eight slot ones, never EYES or FULL_EYES.
     */
    public static final ModelLayerLocation HEAD = id("head");
    public static final ModelLayerLocation CHEST = id("chest");
    public static final ModelLayerLocation LEGS = id("legs");
    public static final ModelLayerLocation FEET = id("feet");
    public static final ModelLayerLocation FULL_HEAD = id("full_head");
    public static final ModelLayerLocation FULL_CHEST = id("full_chest");
    public static final ModelLayerLocation FULL_LEGS = id("full_legs");
    public static final ModelLayerLocation FULL_FEET = id("full_feet");
    public static final ModelLayerLocation EYES = id("eyes");
    public static final ModelLayerLocation FULL_EYES = id("full_eyes");
    /**
     * Both designs load during class initialization, so a missing or unreadable resource fails the
     * first use of the class. They must stay declared above the constants that read FULL_DESIGN,
     * because static initializers run in textual order and FULL_DESIGN would still be null there
     * otherwise.
     */
    private static final JsonObject DESIGN = load(false);
    private static final JsonObject FULL_DESIGN = load(true);
    public static final float VISUAL_SCALE = FULL_DESIGN.get("player_visual_scale").getAsFloat();
    /**
     * SOLE_Y is the second number of the second entry of bounds, so bounds [[...], [a, b, ...]]
     * gives b.
     */
    public static final float SOLE_Y = FULL_DESIGN.getAsJsonArray("bounds").get(1).getAsJsonArray().get(1).getAsFloat();
    public static final float TOTAL_HEIGHT = FULL_DESIGN.get("height_including_horns").getAsFloat();
    /**
     * Arm and leg offsets are the full design's roots measured from the pivots that layer gives
     * the empty roots, left_arm (5, 2) and left_leg (1.9, 12); a left_arm root of [6.5, 1, ...]
     * gives ARM_X_OFFSET 1.5 and ARM_Y_OFFSET -1.
     */
    public static final float ARM_X_OFFSET = root("left_arm", 0) - 5.0F;
    public static final float ARM_Y_OFFSET = root("left_arm", 1) - 2.0F;
    public static final float LEG_X_OFFSET = root("left_leg", 0) - 1.9F;
    public static final float LEG_Y_OFFSET = root("left_leg", 1) - 12.0F;
    /**
     * A hand_grip_y of 11.5 gives a GRIP_Y_OFFSET of 1.5.
     */
    public static final float GRIP_Y_OFFSET = FULL_DESIGN.get("hand_grip_y").getAsFloat() - 10.0F;

    /**
     * Reads roots.<part>[axis] from the full design only; the offsets above use axis 0 against the
     * x pivot and axis 1 against the y pivot.
     */
    private static float root(String part, int axis) {
        return FULL_DESIGN.getAsJsonObject("roots").getAsJsonArray(part).get(axis).getAsFloat();
    }

    public HammerArmorModel(ModelPart root) { super(root); }

    private static ModelLayerLocation id(String slot) {
        return new ModelLayerLocation(MivaRen.id("hammer_armor"), slot);
    }

    /**
     * Only the four armor slots map to layers; any other slot throws IllegalArgumentException.
     */
    public static ModelLayerLocation id(EquipmentSlot slot, boolean full) {
        return switch (slot) {
            case HEAD -> full ? FULL_HEAD : HEAD;
            case CHEST -> full ? FULL_CHEST : CHEST;
            case LEGS -> full ? FULL_LEGS : LEGS;
            case FEET -> full ? FULL_FEET : FEET;
            default -> throw new IllegalArgumentException("Not armor: " + slot);
        };
    }

    /**
     * Reads hammer_armor.json, or hammer_armor_full.json when full, as UTF-8. The null check
     * throws inside the try, so it is caught and rewrapped as well: the caller always sees the
     * "Could not read" exception, with the missing-resource one as its cause. Content that is not
     * a JSON object also fails here.
     */
    private static JsonObject load(boolean full) {
        try (InputStream input = HammerArmorModel.class.getResourceAsStream(
                "/assets/mivaren/models/armor/hammer_armor" + (full ? "_full" : "") + ".json")) {
            if (input == null) throw new IllegalStateException("Missing hammer armor design");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) { throw new IllegalStateException("Could not read hammer armor design", e); }
    }

    /**
     * A missing key or an array shorter than index + 1 throws at run time instead of giving a
     * default.
     */
    private static float floatAt(JsonObject obj, String key, int index) {
        return obj.getAsJsonArray(key).get(index).getAsFloat();
    }

    /**
     * Armor layers never include eye cubes; eyesLayer reuses the head groups but keeps only the
     * eye cubes.
     */
    public static LayerDefinition layer(String slot) { return layer(slot, false); }
    public static LayerDefinition layer(String slot, boolean full) { return layer(slot, full, false); }
    public static LayerDefinition eyesLayer(boolean full) { return layer("head", full, true); }

    /**
     * Works in three passes over the chosen design: the seven roots, the groups whose slot
     * matches, then each cube whose parent exists and whose material fits eyesOnly. Parents are
     * looked up by name in parts, so in the JSON arrays a group must come after the group it hangs
     * from.
     */
    private static LayerDefinition layer(String slot, boolean full, boolean eyesOnly) {
        JsonObject design = full ? FULL_DESIGN : DESIGN;
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new LinkedHashMap<>();
        // Empty humanoid roots at their default pivots.
        for (String name : new String[] { "head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg" }) {
            // Pivots are right_arm (-5, 2), left_arm (5, 2), right_leg (-1.9, 12) and left_leg
            // (1.9, 12), with head, hat and body at the origin; the endsWith checks give both arms
            // y 2 and both legs y 12.
            float x = name.equals("right_arm") ? -5F : name.equals("left_arm") ? 5F
                    : name.equals("right_leg") ? -1.9F : name.equals("left_leg") ? 1.9F : 0F;
            float y = name.endsWith("arm") ? 2F : name.endsWith("leg") ? 12F : 0F;
            parts.put(name, mesh.m_171576_().m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, 0.0F)));
        }
        for (JsonElement element : design.getAsJsonArray("groups")) {
            JsonObject g = element.getAsJsonObject();
            // Groups of other slots are never created, so their cubes are later dropped by the
            // null-parent check.
            if (!g.get("slot").getAsString().equals(slot)) continue;
            // A group whose parent is not yet in parts makes parts.get return null and throws. A
            // group named like a root replaces that root's entry for later lookups. Rotations are
            // in degrees and are turned into radians, so 90 becomes about 1.5708.
            parts.put(g.get("name").getAsString(), parts.get(g.get("parent").getAsString()).m_171599_(
                    g.get("name").getAsString(), CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(floatAt(g, "pos", 0), floatAt(g, "pos", 1), floatAt(g, "pos", 2),
                    floatAt(g, "rotation", 0) * 0.017453292F, floatAt(g, "rotation", 1) * 0.017453292F,
                    floatAt(g, "rotation", 2) * 0.017453292F)));
        }
        // The reciprocal of pixels_per_unit, for example 0.0625 for 16, is passed to every cube as
        // both trailing scale values after the deformation.
        float uv = 1F / design.get("pixels_per_unit").getAsFloat();
        for (JsonElement element : design.getAsJsonArray("cubes")) {
            JsonObject c = element.getAsJsonObject();
            PartDefinition parent = parts.get(c.get("parent").getAsString());
            // Cubes whose parent group belongs to another slot are skipped here rather than
            // failing.
            if (parent == null) continue;
            // Eye cubes belong only to the eyes layer, all other cubes only to the armor layer.
            if (!"eye".equals(c.get("material").getAsString()) == eyesOnly) continue;
            // The UV origin is truncated to int, so 3.7 becomes 3; each cube gets a fixed pose and
            // so is placed only by its group's pose.
            parent.m_171599_(c.get("name").getAsString(), CubeListBuilder.m_171558_()
                    .m_171514_((int) floatAt(c, "uv", 0), (int) floatAt(c, "uv", 1))
                    .m_171496_(floatAt(c, "pos", 0), floatAt(c, "pos", 1), floatAt(c, "pos", 2),
                    floatAt(c, "size", 0), floatAt(c, "size", 1), floatAt(c, "size", 2),
                    CubeDeformation.f_171458_, uv, uv), PartPose.f_171404_);
        }
        // Texture width and height come from texture_size, truncated to int.
        return LayerDefinition.m_171565_(mesh, (int) floatAt(design, "texture_size", 0),
                (int) floatAt(design, "texture_size", 1));
    }

    /**
     * m_8009_(false) runs first and all six f_233556_ flags are cleared; the switch then sets
     * f_104207_ true only on the fields for the slot, for example f_102810_, f_102812_ and
     * f_102811_ for CHEST. Any non-armor slot keeps the state left by m_8009_(false).
     */
    public void slot(EquipmentSlot slot) {
        m_8009_(false);
        ModelPart h = f_102808_; ModelPart b = f_102810_; ModelPart la = f_102812_; ModelPart ra = f_102811_;
        ModelPart ll = f_102814_; ModelPart rl = f_102813_;
        rl.f_233556_ = ll.f_233556_ = ra.f_233556_ = la.f_233556_ = b.f_233556_ = h.f_233556_ = false;
        switch (slot) {
            case HEAD -> f_102808_.f_104207_ = true;
            case CHEST -> { f_102810_.f_104207_ = true; f_102812_.f_104207_ = true; f_102811_.f_104207_ = true; }
            case LEGS -> { f_102810_.f_104207_ = true; f_102814_.f_104207_ = true; f_102813_.f_104207_ = true; }
            case FEET -> { f_102814_.f_104207_ = true; f_102813_.f_104207_ = true; }
            default -> {}
        }
    }
}
