/*
 * Builds the throne's geometry from a JSON mesh on the classpath and renders it tinted by a fade
 * alpha. createLayer turns the "groups" array into nested empty parts, hangs each entry of "cubes"
 * as its own part under a named parent, and returns a layer definition sized by "texture_size". An
 * instance wraps the baked root part. Its render method picks a render type and a white ARGB color
 * from alpha, then draws the whole tree with TEXTURE.
 */
package dev.mexer.ivorytyrant.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

public final class RoyalThroneModel {
    public static final ResourceLocation TEXTURE = MivaRen.id("textures/entity/royal_throne.png");
    private final ModelPart root;

    public RoyalThroneModel(ModelPart root) {
        this.root = root;
    }

    /**
     * Reads element index of the array field as a float. A missing field, a non-array value or a
     * short array throws instead of defaulting, and the exception leaves createLayer unwrapped,
     * since these reads sit outside its try.
     */
    private static float value(JsonObject object, String field, int index) {
        return object.getAsJsonArray(field).get(index).getAsFloat();
    }

    public static LayerDefinition createLayer() {
        JsonObject mesh;
        try (InputStream input = RoyalThroneModel.class
                .getResourceAsStream("/assets/mivaren/models/entity/royal_throne.json")) {
            // A null stream means the resource is absent; this exception is caught just below and
            // rethrown as "Cannot load throne" with it as the cause, as are read and JSON parse
            // errors.
            if (input == null) throw new IllegalStateException("Missing throne mesh");
            mesh = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load throne", error);
        }

        MeshDefinition meshDefinition = new MeshDefinition();
        // Name-to-part lookup shared by both loops; "throne" holds the mesh root from m_171576_,
        // so groups and cubes can name it as their parent.
        Map<String, PartDefinition> parts = new HashMap<>();
        parts.put("throne", meshDefinition.m_171576_());
        for (JsonElement entry : mesh.getAsJsonArray("groups")) {
            JsonObject group = entry.getAsJsonObject();
            String name = group.get("name").getAsString();
            // A group's parent must already be in the map, so each group must be listed after its
            // parent; an unknown parent name gives null and a NullPointerException. A repeated
            // name replaces the earlier map entry.
            parts.put(name, parts.get(group.get("parent").getAsString()).m_171599_(name, CubeListBuilder.m_171558_(),
                    PartPose.f_171404_));
        }
        for (JsonElement entry : mesh.getAsJsonArray("cubes")) {
            JsonObject cube = entry.getAsJsonObject();
            // Each cube becomes a separate child part named by the cube's name. Its texture offset
            // comes from uv truncated to int (12.9 becomes 12), its corner from pos and its extent
            // from size. Cubes are not added to the map, so nothing can be parented to a cube.
            parts.get(cube.get("parent").getAsString()).m_171599_(cube.get("name").getAsString(),
                    CubeListBuilder.m_171558_().m_171514_((int) value(cube, "uv", 0), (int) value(cube, "uv", 1))
                            .m_171496_(value(cube, "pos", 0), value(cube, "pos", 1), value(cube, "pos", 2),
                                    value(cube, "size", 0), value(cube, "size", 1), value(cube, "size", 2),
                                    CubeDeformation.f_171458_, 0.25F, 0.25F),
                    PartPose.f_171404_);
        }
        return LayerDefinition.m_171565_(meshDefinition, (int) value(mesh, "texture_size", 0),
                (int) value(mesh, "texture_size", 1));
    }

    public void animate(float progress, float ageTicks) {
    }

    public void render(PoseStack stack, MultiBufferSource buffers, int light, float alpha, float ageTicks) {
        if (alpha <= 0.002F) return;
        // Alpha at or above 0.999 uses the m_110458_ type, anything lower the m_110473_ type.
        RenderType type = alpha >= 0.999F ? RenderType.m_110458_(TEXTURE) : RenderType.m_110473_(TEXTURE);
        // Clamped alpha is scaled to a 0–255 alpha byte with white RGB, so alpha 0.5 gives
        // round(127.5) = 128. RenderCompat then splits the packed color back into channel values
        // for the draw.
        int color = FastColor.ARGB32.m_13660_(Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F),
                255, 255, 255);
        root.m_104306_(stack, buffers.m_6299_(type), light, OverlayTexture.f_118083_,
                RenderCompat.red(color), RenderCompat.green(color),
                RenderCompat.blue(color), RenderCompat.alpha(color));
    }
}
