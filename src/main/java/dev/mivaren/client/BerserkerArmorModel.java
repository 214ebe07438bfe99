/*
 * Builds the berserker armour meshes from two bundled JSON designs and poses the back-mounted
 * sword while the sword mode runs. The designs are parsed once when the class loads; layer turns a
 * design into root parts, nested groups and textured cubes, with groups of slot "legs" going to
 * the inner layer and the rest to the outer one. Each model instance then collects the
 * carried-sword pieces and clamp pivots from its own part tree, and swordMode toggles and rotates
 * them each frame from ClientBerserkerState.
 */
package dev.mivaren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mivaren.MivaRen;
import dev.mivaren.mechanic.BerserkerMotion;
import dev.mivaren.network.BerserkerStatePayload;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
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

public final class BerserkerArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Two meshes, the base "berserker" and "berserker_full", each split into an outer and an inner
     * layer.
     */
    public static final ModelLayerLocation OUTER_LAYER = new ModelLayerLocation(MivaRen.id("berserker"), "outer");
    public static final ModelLayerLocation INNER_LAYER = new ModelLayerLocation(MivaRen.id("berserker"), "inner");
    public static final ModelLayerLocation FULL_OUTER_LAYER = new ModelLayerLocation(MivaRen.id("berserker_full"), "outer");
    public static final ModelLayerLocation FULL_INNER_LAYER = new ModelLayerLocation(MivaRen.id("berserker_full"), "inner");
    /** Uniform leg extension used for both weapon-mode states. */
    public static final float LEG_EXTENSION = 2.4F;
    public static final float BASE_HEIGHT_UNITS = 32.28F;
    /** Base height plus the leg extension. */
    public static final float SOLID_HEIGHT_UNITS = 34.68F;
    /**
     * Loaded during class initialisation, so a missing or malformed resource makes the class fail
     * to load.
     */
    private static final JsonObject DESIGN = loadDesign(false);
    private static final JsonObject FULL_DESIGN = loadDesign(true);
    private final List<ModelPart> carriedSword = new ArrayList<>();
    private final Map<ModelPart, Integer> clampPivots = new LinkedHashMap<>();

    /**
     * If the "back_sword_and_frame" child of "chest" is absent, both collections stay empty and
     * swordMode only affects the fixed parts.
     */
    public BerserkerArmorModel(ModelPart root) {
        super(root);
        if (!f_102810_.m_233562_("chest") || !f_102810_.m_171324_("chest").m_233562_("back_sword_and_frame"))
            return;
        ModelPart rack = f_102810_.m_171324_("chest").m_171324_("back_sword_and_frame");
        // Cube names come from the full design whichever layer built this root, and only weapon
        // pieces that actually exist under the rack are kept.
        for (JsonElement c : FULL_DESIGN.getAsJsonArray("cubes")) {
            String name = c.getAsJsonObject().get("name").getAsString();
            if (BerserkerRig.weaponPiece(name) && rack.m_233562_(name)) carriedSword.add(rack.m_171324_(name));
        }
        // Pivots are named clamp_pivot_<n>_<side>, such as clamp_pivot_0_-1 and clamp_pivot_0_1;
        // the stored side is the sign that mirrors their rotation.
        for (int n = 0; n < 2; n++) {
            if (!rack.m_233562_("sword_clamp_" + n)) continue;
            ModelPart clamp = rack.m_171324_("sword_clamp_" + n);
            for (int side : new int[] { -1, 1 }) {
                String name = "clamp_pivot_" + n + "_" + side;
                if (clamp.m_233562_(name)) clampPivots.put(clamp.m_171324_(name), side);
            }
        }
    }

    static JsonObject design() { return FULL_DESIGN; }

    /**
     * Runs every frame; the fixed parts are only switched off here, so something else has to
     * switch them back on when the mode ends.
     */
    public void swordMode(LivingEntity entity) {
        boolean active = ClientBerserkerState.active(entity);
        if (active) {
            // Arms and legs are hidden while the sword mode is active; the carried sword is hidden below.
            f_102812_.f_104207_ = f_102811_.f_104207_ = f_102814_.f_104207_ = f_102813_.f_104207_ = false;
        }
        for (ModelPart part : carriedSword) part.f_104207_ = !active;
        // Open stays 0 when inactive, which returns every clamp to its rest angle.
        float open = 0.0F;
        if (active) {
            BerserkerStatePayload s = ClientBerserkerState.get(entity.m_19879_());
            // Elapsed time includes the current partial tick, so the clamp motion is smooth
            // between ticks.
            open = BerserkerMotion.clamps(s.phase(),
                    ClientBerserkerState.elapsed(entity.m_19879_(), Minecraft.m_91087_().m_91296_()));
        }
        for (Map.Entry<ModelPart, Integer> entry : clampPivots.entrySet())
            entry.getKey().f_104204_ = entry.getValue() * open * 1.22F;
    }

    private static JsonObject loadDesign(boolean full) {
        try (InputStream input = BerserkerArmorModel.class
                .getResourceAsStream("/assets/mivaren/models/armor/berserker" + (full ? "_full" : "") + ".json")) {
            // This exception is caught just below and rethrown as the cause of the load failure.
            if (input == null) throw new IllegalStateException("Missing Berserker mesh");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load Berserker mesh", exception);
        }
    }

    /**
     * Reads one component of a numeric array, such as the y of "pos" at index 1; an absent key or
     * short array throws.
     */
    private static float value(JsonObject object, String key, int index) {
        return object.getAsJsonArray(key).get(index).getAsFloat();
    }

    public static LayerDefinition createOuterLayer() { return layer(false, false); }

    public static LayerDefinition createInnerLayer() { return layer(true, false); }

    public static LayerDefinition createFullOuterLayer() { return layer(false, true); }

    public static LayerDefinition createFullInnerLayer() { return layer(true, true); }

    /**
     * Builds a layer in three passes: fixed root parts, then JSON groups attached to those or to
     * earlier groups, then cubes attached to any of them.
     */
    private static LayerDefinition layer(boolean inner, boolean full) {
        MeshDefinition mesh = new MeshDefinition();
        JsonObject design = full ? FULL_DESIGN : DESIGN;
        Map<String, PartDefinition> parts = new LinkedHashMap<>();
        // Arms pivot at x plus or minus 5 and y 2, legs at x plus or minus 1.9 and y 12, and the
        // rest at the origin.
        for (String name : new String[] { "head", "hat", "body", "left_arm", "right_arm", "left_leg", "right_leg" }) {
            float x = name.equals("left_arm") ? 5.0F : name.equals("right_arm") ? -5.0F
                    : name.equals("left_leg") ? 1.9F : name.equals("right_leg") ? -1.9F : 0.0F;
            float y = name.endsWith("arm") ? 2.0F : name.endsWith("leg") ? 12.0F : 0.0F;
            parts.put(name, mesh.m_171576_().m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, 0.0F)));
        }
        for (JsonElement element : design.getAsJsonArray("groups")) {
            JsonObject g = element.getAsJsonObject();
            // With inner true only "legs" groups are kept, and with inner false only the others.
            if (g.get("slot").getAsString().equals("legs") != inner) continue;
            // Groups can nest because each one is added to the map, but a parent must appear
            // earlier in the JSON or the build throws.
            PartDefinition parent = parts.get(g.get("parent").getAsString());
            if (parent == null) throw new IllegalStateException("Missing parent: " + g);
            // Design rotations are in degrees.
            float radians = (float) Math.PI / 180.0F;
            parts.put(g.get("name").getAsString(), parent.m_171599_(g.get("name").getAsString(), CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(value(g, "pos", 0), value(g, "pos", 1), value(g, "pos", 2),
                            value(g, "rotation", 0) * radians, value(g, "rotation", 1) * radians,
                            value(g, "rotation", 2) * radians)));
        }
        for (JsonElement element : design.getAsJsonArray("cubes")) {
            JsonObject c = element.getAsJsonObject();
            PartDefinition parent = parts.get(c.get("parent").getAsString());
            // Cubes whose group belongs to the other layer have no parent here and are skipped.
            if (parent == null) continue;
            int tile = c.get("tile").getAsInt();
            // Tiles lie on a 16-column grid of 64 by 32 cells offset by 1; tile 17 maps to u 65
            // and v 33.
            parent.m_171599_(c.get("name").getAsString(), CubeListBuilder.m_171558_().m_171514_(tile % 16 * 64 + 1, tile / 16 * 32 + 1)
                            .m_171496_(value(c, "pos", 0), value(c, "pos", 1), value(c, "pos", 2),
                                    value(c, "size", 0), value(c, "size", 1), value(c, "size", 2),
                                    CubeDeformation.f_171458_, 0.5F, 0.5F),
                    PartPose.f_171404_);
        }
        // 2048 by 1024 holds 16 columns of 64 and 32 rows of 32.
        return LayerDefinition.m_171565_(mesh, 64 * 32, 32 * 32);
    }

    public void setVisibleFor(net.minecraft.world.entity.EquipmentSlot slot) {
        // Everything is switched off first, then only the parts for the slot are switched on.
        m_8009_(false);
        net.minecraft.client.model.geom.ModelPart f_102808_ = this.f_102808_;
        net.minecraft.client.model.geom.ModelPart f_102810_ = this.f_102810_;
        net.minecraft.client.model.geom.ModelPart f_102812_ = this.f_102812_;
        net.minecraft.client.model.geom.ModelPart f_102811_ = this.f_102811_;
        net.minecraft.client.model.geom.ModelPart f_102814_ = this.f_102814_;
        // Skip flags are cleared on six parts so none left set elsewhere keeps them hidden.
        f_102813_.f_233556_ = false;
        f_102814_.f_233556_ = false;
        f_102811_.f_233556_ = false;
        f_102812_.f_233556_ = false;
        f_102810_.f_233556_ = false;
        f_102808_.f_233556_ = false;
        switch (slot) {
            case HEAD -> this.f_102808_.f_104207_ = true;
            case CHEST -> {
                this.f_102810_.f_104207_ = true;
                this.f_102812_.f_104207_ = true;
                this.f_102811_.f_104207_ = true;
            }
            // LEGS also shows f_102810_, while FEET shows only the two leg parts.
            case LEGS -> {
                this.f_102810_.f_104207_ = true;
                this.f_102814_.f_104207_ = true;
                f_102813_.f_104207_ = true;
            }
            case FEET -> {
                this.f_102814_.f_104207_ = true;
                f_102813_.f_104207_ = true;
            }
            // Any other slot leaves every part hidden.
            default -> {
            }
        }
    }

}
