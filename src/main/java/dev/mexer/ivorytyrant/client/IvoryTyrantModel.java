/*
 * Turns a bundled JSON design into armor LayerDefinitions for a humanoid model. Every layer starts
 * from the same seven empty humanoid parts built by base. layer then adds the design's groups for
 * one slot as children of those parts, and hangs each cube on whichever named part is present, so
 * cubes under another slot's groups are left out. The design is parsed once, when the class
 * initialises, and a missing or unreadable resource fails that initialisation. eyes builds a
 * separate two-box head layer, and the glow layers carry only the empty base parts.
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
import net.minecraft.world.entity.LivingEntity;

/**
 * Builds the Judge armor layers from a bundled JSON design, attaching its groups and cubes
 * to the vanilla humanoid part hierarchy.
 */
public final class IvoryTyrantModel extends HumanoidModel<LivingEntity> {
    /**
     * Parsed during class initialisation, so every layer method depends on the resource loading; a
     * failure here surfaces on first use of the class.
     */
    private static final JsonObject DESIGN = loadDesign();

    /**
     * Each eye box starts at side * EYE_X - 1.0625 and is 2.125 wide, giving -3.0625..-0.9375 and
     * 0.9375..3.0625. EYE_Y matches the boxes' centre height (-4.375 + 0.5 / 2) and EYE_Z their
     * front face.
     */
    public static final float EYE_X = 2.0F;
    public static final float EYE_Y = -4.125F;
    public static final float EYE_Z = -4.59F;

    public IvoryTyrantModel(ModelPart root) {
        super(root);
    }

    /**
     * The catch also wraps the IllegalStateException thrown for a null stream, so callers always
     * see "Could not load Judge mesh" with the specific cause nested inside.
     */
    private static JsonObject loadDesign() {
        try (InputStream input = IvoryTyrantModel.class.getResourceAsStream("/assets/mivaren/models/armor/judge_reimagined.json")) {
            if (input == null) throw new IllegalStateException("Missing Judge mesh");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load Judge mesh", exception);
        }
    }

    /**
     * A missing key or an array shorter than index + 1 throws rather than yielding a default.
     */
    private static float readFloat(JsonObject object, String key, int index) {
        return object.getAsJsonArray(key).get(index).getAsFloat();
    }

    /**
     * Creates the head, hat, body, both arms and both legs with no cubes, at the standard pivots.
     * The LinkedHashMap indexes parts by name so that groups and cubes can attach by name; a later
     * entry with the same name replaces the earlier one in the map.
     */
    private static Map<String, PartDefinition> base(MeshDefinition mesh) {
        Map<String, PartDefinition> parts = new LinkedHashMap<>();
        for (String partName : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            // For example "left_leg" fails the arm and right_leg checks and gets 1.9; head, hat
            // and body fall through to 0.
            float x = partName.equals("right_arm") ? -5f : partName.equals("left_arm") ? 5f : partName.equals("right_leg") ? -1.9f : partName.equals("left_leg") ? 1.9f : 0f;
            float y = partName.endsWith("arm") ? 2f : partName.endsWith("leg") ? 12f : 0f;
            parts.put(partName, mesh.m_171576_().m_171599_(partName, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, 0f)));
        }
        return parts;
    }

    /**
     * These slot strings must match the "slot" values of the JSON groups; a slot with no matching
     * groups yields only the empty base parts.
     */
    public static LayerDefinition helmet() { return layer("head"); }
    public static LayerDefinition chest() { return layer("chest"); }
    public static LayerDefinition leggings() { return layer("legs"); }
    public static LayerDefinition boots() { return layer("feet"); }

    /**
     * Groups are added first so that their names are in the map before cubes look up their
     * parents.
     */
    private static LayerDefinition layer(String slot) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = base(mesh);
        for (JsonElement entry : DESIGN.getAsJsonArray("groups")) {
            JsonObject group = entry.getAsJsonObject();
            // Groups attach in file order, so a group whose parent is another group must come
            // after that group in the JSON; otherwise the lookup returns null and an exception is
            // thrown.
            if (!slot.equals(group.get("slot").getAsString())) continue;
            PartDefinition parent = parts.get(group.get("parent").getAsString());
            String name = group.get("name").getAsString();
            if (parent == null) throw new IllegalStateException("Missing Judge parent: " + name);
            // pos is the pivot relative to the parent; rotation is given in degrees and multiplied
            // by π/180, so 90 becomes about 1.5708 radians.
            parts.put(name, parent.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171423_(
                    readFloat(group, "pos", 0), readFloat(group, "pos", 1), readFloat(group, "pos", 2),
                    readFloat(group, "rotation", 0) * 0.017453292F, readFloat(group, "rotation", 1) * 0.017453292F,
                    readFloat(group, "rotation", 2) * 0.017453292F)));
        }
        // Each cube's texture scale is the reciprocal of pixels_per_unit, e.g. 0.5 when it is 2; a
        // value of 0 makes the float division give infinity.
        float texScale = 1f / DESIGN.get("pixels_per_unit").getAsFloat();
        for (JsonElement entry : DESIGN.getAsJsonArray("cubes")) {
            JsonObject cube = entry.getAsJsonObject();
            PartDefinition parent = parts.get(cube.get("parent").getAsString());
            // Unlike a group with an unknown parent, which throws, a cube whose parent is absent
            // (a group of another slot) is skipped without error.
            if (parent == null) continue;
            // The UV origin is truncated to ints. The box is placed at pos with the given size and
            // no deformation, and the cube part keeps a zero pose relative to its parent.
            parent.m_171599_(cube.get("name").getAsString(), CubeListBuilder.m_171558_()
                    .m_171514_((int) readFloat(cube, "uv", 0), (int) readFloat(cube, "uv", 1))
                    .m_171496_(readFloat(cube, "pos", 0), readFloat(cube, "pos", 1), readFloat(cube, "pos", 2),
                            readFloat(cube, "size", 0), readFloat(cube, "size", 1), readFloat(cube, "size", 2),
                            CubeDeformation.f_171458_, texScale, texScale), PartPose.f_171404_);
        }
        // Texture width and height come from texture_size, truncated to ints.
        return LayerDefinition.m_171565_(mesh, (int) readFloat(DESIGN, "texture_size", 0), (int) readFloat(DESIGN, "texture_size", 1));
    }

    /**
     * Two flat boxes on the head, 2.125 wide, 0.5 tall and 0.03 deep, mirrored by side: side -1
     * gives right_eye at x -3.0625, and side 1 gives left_eye at 0.9375. Both sample UV 0,0 of a
     * 16×16 texture.
     */
    public static LayerDefinition eyes() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition head = base(mesh).get("head");
        for (int side : new int[]{-1, 1}) {
            head.m_171599_(side < 0 ? "right_eye" : "left_eye", CubeListBuilder.m_171558_()
                    .m_171514_(0, 0)
                    .m_171481_(side * EYE_X - 1.0625F, -4.375F, -4.59F, 2.125F, 0.5F, 0.03F), PartPose.f_171404_);
        }
        return LayerDefinition.m_171565_(mesh, 16, 16);
    }

    public static LayerDefinition helmetGlow() { return emptyGlow(); }
    public static LayerDefinition chestGlow() { return emptyGlow(); }

    /**
     * Only the seven empty base parts are built, so these layers draw nothing but still provide
     * the part names a humanoid model looks up.
     */
    private static LayerDefinition emptyGlow() {
        MeshDefinition mesh = new MeshDefinition();
        base(mesh);
        return LayerDefinition.m_171565_(mesh, 16, 16);
    }
}
