/*
 * Decodes a JSON mesh into a flat, immutable list of vertices, face by face, and emits exactly
 * those vertices when the part is drawn. The overridden compile method writes only this list, so
 * the box dimensions passed to the parent constructor are not drawn by it. Each vertex takes its
 * position from the shared corner table, its UV from the face's own UV map, and a normal that can
 * differ per corner.
 */
package dev.mivaren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.client.RenderCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Mask mesh drawn straight from authored vertex data, so every face keeps its own
 * positions, UVs and per-vertex normals instead of being baked into box faces.
 */
final class CommanderMaskSurface extends ModelPart.Cube {
    private record Vertex(float x, float y, float z, float u, float v,
                          float nx, float ny, float nz) {
    }

    private final List<Vertex> vertices;

    private CommanderMaskSurface(JsonObject mesh) {
        super(0, 0, -4.2F, -6.0F, -6.0F, 8.4F, 6.0F, 1.8F,
                0.0F, 0.0F, 0.0F, false, 1.0F, 1.0F, Set.of());
        JsonObject corners = mesh.getAsJsonObject("vertices");
        JsonArray texture = mesh.getAsJsonArray("texture_size");
        List<Vertex> decoded = new ArrayList<>();

        // Faces and their corners are emitted in the order the data lists them, so the winding and
        // grouping of the vertices come entirely from the JSON.
        for (Map.Entry<String, JsonElement> entry : mesh.getAsJsonObject("faces").entrySet()) {
            JsonObject face = entry.getValue().getAsJsonObject();
            JsonObject uvs = face.getAsJsonObject("uv");
            for (JsonElement cornerName : face.getAsJsonArray("vertices")) {
                // A face with per-vertex normals uses the normal stored for each corner, which
                // smooths shading across edges. Otherwise every corner of that face shares the
                // face normal.
                JsonArray normal = face.has("vertex_normals")
                        ? face.getAsJsonObject("vertex_normals").getAsJsonArray(cornerName.getAsString())
                        : face.getAsJsonArray("normal");
                JsonArray position = corners.getAsJsonArray(cornerName.getAsString());
                JsonArray uv = uvs.getAsJsonArray(cornerName.getAsString());
                // Positions are stored in pixels, and dividing by 16 turns them into model units,
                // so 8 becomes 0.5. UVs are divided by the texture size, so u = 32 on a 64-wide
                // texture becomes 0.5.
                decoded.add(new Vertex(
                        value(position, 0) / 16.0F,
                        value(position, 1) / 16.0F,
                        value(position, 2) / 16.0F,
                        value(uv, 0) / value(texture, 0),
                        value(uv, 1) / value(texture, 1),
                        value(normal, 0),
                        value(normal, 1),
                        value(normal, 2)));
            }
        }
        this.vertices = List.copyOf(decoded);
    }

    /**
     * A missing array or index makes construction fail, so every corner a face names must exist in
     * the vertices, uv and normal tables.
     */
    private static float value(JsonArray array, int index) {
        return array.get(index).getAsFloat();
    }

    /**
     * Wraps the surface as the only cube of a part with no children, so it can take a copied pose
     * like any other part.
     */
    static ModelPart create(JsonObject mesh) {
        return new ModelPart(List.of(new CommanderMaskSurface(mesh)), Map.of());
    }

    @Override
    public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        // The tint is packed once and shared by every vertex.
        int color = RenderCompat.pack(red, green, blue, alpha);
        for (Vertex vertex : vertices) {
            // The position goes through the pose matrix and the normal through the normal matrix,
            // so lighting follows the part's rotation.
            consumer.m_252986_(pose.m_252922_(), vertex.x, vertex.y, vertex.z)
                    .m_193479_(color)
                    .m_7421_(vertex.u, vertex.v)
                    .m_86008_(packedOverlay)
                    .m_85969_(packedLight)
                    .m_252939_(pose.m_252943_(), vertex.nx, vertex.ny, vertex.nz)
                    .m_5752_();
        }
    }
}
