/*
 * Builds and poses the commander armor meshes from a JSON design bundled as a classpath resource.
 * DESIGN is parsed once when the class initialises. layer turns it into a LayerDefinition per
 * slot: it creates the seven humanoid root parts, hangs the JSON groups under their named parents,
 * then adds cubes, with lens cubes going only to the eyes layer. At render time prepare keeps only
 * the parts of one equipment slot and, for the chest, bends the tunic panels from the current body
 * and leg values, so it runs after the humanoid pose has been copied or set.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class CommanderArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * All five locations share the commander_armor id and differ only in the layer name given to
     * the private id helper.
     */
    public static final ModelLayerLocation HEAD = id("head");
    public static final ModelLayerLocation CHEST = id("chest");
    public static final ModelLayerLocation LEGS = id("legs");
    public static final ModelLayerLocation FEET = id("feet");
    public static final ModelLayerLocation EYES = id("eyes");

    /**
     * Loaded during class initialisation, so a missing or malformed resource makes the class fail
     * to initialise rather than failing at draw time.
     */
    private static final JsonObject DESIGN = load();

    public CommanderArmorModel(ModelPart root) {
        super(root);
    }

    private static ModelLayerLocation id(String slot) {
        return new ModelLayerLocation(MivaRen.id("commander_armor"), slot);
    }

    /**
     * Maps only the four armor slots; any other slot throws IllegalArgumentException.
     */
    public static ModelLayerLocation id(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> HEAD;
            case CHEST -> CHEST;
            case LEGS -> LEGS;
            case FEET -> FEET;
            default -> throw new IllegalArgumentException("Not an armor slot: " + slot);
        };
    }

    /**
     * The "Missing" exception thrown inside the try is itself caught and rewrapped, so every
     * failure reaches the caller as "Cannot load commander model" with its cause attached.
     */
    private static JsonObject load() {
        try (InputStream input = CommanderArmorModel.class.getResourceAsStream(
                "/assets/mivaren/models/armor/commander_armor.json")) {
            if (input == null) throw new IllegalStateException("Missing commander model");
            return JsonParser.parseReader(new InputStreamReader(input,
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load commander model", exception);
        }
    }

    /**
     * There is no default: a missing field or a too-short array fails at runtime.
     */
    private static float floatAt(JsonObject object, String field, int index) {
        return object.getAsJsonArray(field).get(index).getAsFloat();
    }

    public static LayerDefinition layer(String slot) {
        return layer(slot, false);
    }

    public static LayerDefinition eyesLayer() {
        return layer("head", true);
    }

    /**
     * eyesOnly keeps only lens_red and lens_core cubes when true and every other material when
     * false, so the normal and eyes layers never share a cube.
     */
    private static LayerDefinition layer(String slot, boolean eyesOnly) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new LinkedHashMap<>();
        // Roots get fixed pivots, e.g. right_arm at (-5, 2, 0) and left_leg at (1.9, 12, 0), while
        // head, hat and body stay at the origin; they are created even when empty so every slot's
        // definition has all the parts HumanoidModel expects.
        for (String name : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            float x = name.equals("right_arm") ? -5.0F : name.equals("left_arm") ? 5.0F
                    : name.equals("right_leg") ? -1.9F : name.equals("left_leg") ? 1.9F : 0.0F;
            float y = name.endsWith("arm") ? 2.0F : name.endsWith("leg") ? 12.0F : 0.0F;
            parts.put(name, mesh.m_171576_().m_171599_(
                    name, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, 0.0F)));
        }

        // Groups are read in file order and their parent is looked up in parts, so a group must
        // follow its parent in the JSON; an unknown parent yields null and throws. Groups of other
        // slots are skipped.
        for (JsonElement entry : DESIGN.getAsJsonArray("groups")) {
            JsonObject g = entry.getAsJsonObject();
            if (!g.get("slot").getAsString().equals(slot)) continue;
            // Storing the group under its name lets later groups and cubes attach to it, and a
            // repeated name replaces the earlier entry; each rotation component is multiplied by
            // 0.017453292 before reaching PartPose.
            parts.put(g.get("name").getAsString(), parts.get(g.get("parent").getAsString())
                    .m_171599_(g.get("name").getAsString(), CubeListBuilder.m_171558_(),
                            PartPose.m_171423_(floatAt(g, "pos", 0), floatAt(g, "pos", 1),
                                    floatAt(g, "pos", 2), floatAt(g, "rotation", 0) * 0.017453292F,
                                    floatAt(g, "rotation", 1) * 0.017453292F,
                                    floatAt(g, "rotation", 2) * 0.017453292F)));
        }

        // pixel is passed as the last two float arguments of each cube, e.g. 0.0625 when
        // pixels_per_unit is 16; a value of 0 makes it Infinity.
        float pixel = 1.0F / DESIGN.get("pixels_per_unit").getAsFloat();
        for (JsonElement entry : DESIGN.getAsJsonArray("cubes")) {
            JsonObject c = entry.getAsJsonObject();
            PartDefinition parent = parts.get(c.get("parent").getAsString());
            // A cube whose parent was not built for this slot is skipped silently, which filters
            // out cubes of other slots' groups, while cubes parented straight to a root part are
            // kept for every slot.
            if (parent == null) continue;
            String material = c.get("material").getAsString();
            boolean lens = material.equals("lens_red") || material.equals("lens_core");
            if (lens != eyesOnly) continue;
            parent.m_171599_(c.get("name").getAsString(),
                    CubeListBuilder.m_171558_().m_171514_((int)floatAt(c, "uv", 0), (int)floatAt(c, "uv", 1))
                            .m_171496_(floatAt(c, "pos", 0), floatAt(c, "pos", 1), floatAt(c, "pos", 2),
                                    floatAt(c, "size", 0), floatAt(c, "size", 1), floatAt(c, "size", 2),
                                    CubeDeformation.f_171458_, pixel, pixel), PartPose.f_171404_);
        }
        // Texture width and height come from texture_size, truncated to int.
        return LayerDefinition.m_171565_(mesh, (int)floatAt(DESIGN, "texture_size", 0),
                (int)floatAt(DESIGN, "texture_size", 1));
    }

    public void prepare(EquipmentSlot slot, LivingEntity wearer, float partial) {
        // The whole model is reset with m_8009_(false) and f_233556_ is cleared on all seven
        // roots; then f_104207_ is set on the requested slot's roots: head for HEAD, body and both
        // arms for CHEST, both legs for LEGS and FEET.
        m_8009_(false);
        var head = f_102808_;
        var hat = f_102809_;
        var body = f_102810_;
        var rightArm = f_102811_;
        var leftArm = f_102812_;
        var rightLeg = f_102813_;
        var leftLeg = f_102814_;
        head.f_233556_ = hat.f_233556_ = body.f_233556_ = false;
        rightArm.f_233556_ = leftArm.f_233556_ = false;
        rightLeg.f_233556_ = leftLeg.f_233556_ = false;
        switch (slot) {
            case HEAD -> f_102808_.f_104207_ = true;
            case CHEST -> {
                f_102810_.f_104207_ = true;
                f_102811_.f_104207_ = true;
                f_102812_.f_104207_ = true;
            }
            case LEGS, FEET -> {
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
            }
            default -> {}
        }
        // Only the chest gets further posing, and the lookups below assume the chest design has a
        // tunic child holding these named panels.
        if (slot != EquipmentSlot.CHEST) return;
        var tunic = f_102810_.m_171324_("tunic");
        // squat is the body's f_104203_ clamped at 0. For example, 0.4 scales waist f_233555_ to 1
        // + 0.4·3.6/4.8 = 1.3, takes 0.44 off f_104201_ of waist and front, and takes 1.44 off
        // front f_104202_.
        float squat = Math.max(0.0F, f_102810_.f_104203_);

        // Belt and skirt panels follow the body's lean and the legs' swing.
        var waist = tunic.m_171324_("belt_depth");
        var front = tunic.m_171324_("front_belt");
        // Each panel gets m_233569_ before the compound -= and += steps, so the offsets start from
        // the same values every frame instead of piling up.
        waist.m_233569_();
        front.m_233569_();
        waist.f_233555_ = 1.0F + squat * 3.6F / 4.8F;
        waist.f_104201_ -= squat * 1.1F;
        front.f_104202_ -= squat * 3.6F;
        front.f_104201_ -= squat * 1.1F;

        var centre = tunic.m_171324_("front_apron");
        centre.m_233569_();
        // thigh is the more negative of the two leg f_104203_ values, capped at 0. For example,
        // legs at -0.5 and 0.3 with squat 0 add clamp(-0.425, -0.85, 0) = -0.425 to the apron.
        float thigh = Math.min(0.0F, Math.min(f_102814_.f_104203_, f_102813_.f_104203_));
        centre.f_104203_ += Mth.m_14036_(thigh * 0.85F, -0.85F, 0.0F) - squat * 0.84F;
        centre.f_104202_ -= squat * 3.6F;
        centre.f_104201_ -= squat * 1.1F;

        for (String side : new String[] {"right", "left"}) {
            float matchingThigh = (side.equals("left") ? f_102814_ : f_102813_).f_104203_;
            for (boolean rear : new boolean[] {false, true}) {
                var panel = tunic.m_171324_(side + (rear ? "_rear_tail" : "_front_tail"));
                panel.m_233569_();
                // Front tails follow only a negative thigh value and rear tails only a positive
                // one, scaled by 0.78 and clamped to ±0.7, minus 0.84 of the unclamped body value.
                // For example, thigh 1.0 with body 0 gives rear +0.7 and front 0.
                float leading = rear ? Math.max(0.0F, matchingThigh) : Math.min(0.0F, matchingThigh);
                panel.f_104203_ += Mth.m_14036_(leading * 0.78F, -0.7F, 0.7F)
                        - f_102810_.f_104203_ * 0.84F;
                // Only front tails get the squat shift, matching the belt and apron.
                if (!rear) {
                    panel.f_104202_ -= Math.max(0.0F, f_102810_.f_104203_) * 3.6F;
                    panel.f_104201_ -= Math.max(0.0F, f_102810_.f_104203_) * 1.1F;
                }
            }
            var flank = tunic.m_171324_(side + "_side_tail");
            flank.m_233569_();
            // Side tails overwrite f_104203_ rather than adding to it, and shift f_104205_ by
            // 0.045 per unit of thigh magnitude with opposite signs for left and right.
            flank.f_104203_ = -f_102810_.f_104203_ * 0.84F;
            flank.f_104205_ += (side.equals("left") ? -1 : 1) * Math.abs(matchingThigh) * 0.045F;
        }
    }
}
