/*
 * Loads a polygon sword model from a bundled JSON resource once, when the class initialises, and
 * turns it into a flat list of quad-ready vertices. Each face lists vertex names, which look up
 * positions in the shared "vertices" map and per-face UVs normalised by "texture_size". Four-sided
 * faces are kept as they are, and other faces are fanned into padded triangles. render() applies
 * the model's stored offset and rotation before drawing, while renderLocal() draws in whatever
 * pose the caller has set up, as BerserkerRig does at the blade origin.
 */
package dev.mivaren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mivaren.MivaRen;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

final class BerserkerSwordMesh {
    private static final RenderType TYPE = RenderType.m_110431_(
            MivaRen.id("textures/models/armor/berserker_sword.png"));

    /**
     * One emitted corner: positions are in model pixels and are divided by 16 when emitted, while
     * UVs are already in the 0–1 range.
     */
    private record Vertex(float x, float y, float z, float u, float v,
                          float nx, float ny, float nz) {
        void emit(PoseStack.Pose pose, VertexConsumer out, int light) {
            // A colour of -1 sets every channel to full, so the texture is drawn untinted. The
            // normal goes through the pose's normal matrix, so lighting follows the transform.
            out.m_252986_(pose.m_252922_(), x / 16.0F, y / 16.0F, z / 16.0F)
                    .m_193479_(-1)
                    .m_7421_(u, v)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_252939_(pose.m_252943_(), nx, ny, nz)
                    .m_5752_();
        }
    }

    private record Mesh(
            float x, float y, float z,
            float rx, float ry, float rz,
            List<Vertex> vertices) {}

    /**
     * Loaded during static initialisation, so a missing or malformed resource makes the class fail
     * to initialise on first use instead of at some later frame.
     */
    private static final Mesh MESH = load();

    private BerserkerSwordMesh() {}

    private static float f(JsonArray values, int index) {
        return values.get(index).getAsFloat();
    }

    private static Mesh load() {
        try (InputStream stream = BerserkerSwordMesh.class.getResourceAsStream(
                "/assets/mivaren/models/armor/berserker_sword.json")) {
            // This exception is caught by the catch below and rewrapped, so callers see the "Could
            // not load" message with this one as its cause.
            if (stream == null) {
                throw new IllegalStateException("Missing Berserker blade mesh");
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject points = root.getAsJsonObject("vertices");
            JsonArray size = root.getAsJsonArray("texture_size");
            List<Vertex> output = new ArrayList<>();

            for (var entry : root.getAsJsonObject("faces").entrySet()) {
                JsonObject face = entry.getValue().getAsJsonObject();
                JsonArray names = face.getAsJsonArray("vertices");
                JsonObject uv = face.getAsJsonObject("uv");
                JsonArray normal = face.getAsJsonArray("normal");
                List<Vertex> polygon = new ArrayList<>();
                for (JsonElement nameElement : names) {
                    String name = nameElement.getAsString();
                    JsonArray point = points.getAsJsonArray(name);
                    JsonArray coordinate = uv.getAsJsonArray(name);
                    // Every vertex of a face gets the same normal, taken from the face's "normal"
                    // array. A UV of 16 on a texture_size of 64 becomes 0.25.
                    polygon.add(new Vertex(
                            f(point, 0), f(point, 1), f(point, 2),
                            f(coordinate, 0) / f(size, 0),
                            f(coordinate, 1) / f(size, 1),
                            f(normal, 0), f(normal, 1), f(normal, 2)));
                }
                if (polygon.size() == 4) {
                    output.addAll(polygon);
                    continue;
                }
                // Fan-triangulate, repeating the last vertex so each triangle fills a quad.
                for (int i = 1; i < polygon.size() - 1; i++) {
                    output.add(polygon.get(0));
                    output.add(polygon.get(i));
                    output.add(polygon.get(i + 1));
                    output.add(polygon.get(i + 1));
                }
            }

            JsonArray pos = root.getAsJsonArray("pos");
            JsonArray rot = root.getAsJsonArray("rotation");
            return new Mesh(f(pos, 0), f(pos, 1), f(pos, 2),
                    f(rot, 0), f(rot, 1), f(rot, 2), List.copyOf(output));
        } catch (Exception e) {
            throw new IllegalStateException("Could not load Berserker blade mesh", e);
        }
    }

    static void render(PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        pose.m_252880_(MESH.x / 16.0F, MESH.y / 16.0F, MESH.z / 16.0F);
        // Rotations are multiplied Z, then Y, then X, so X acts on each vertex first.
        pose.m_252781_(Axis.f_252403_.m_252977_(MESH.rz));
        pose.m_252781_(Axis.f_252436_.m_252977_(MESH.ry));
        pose.m_252781_(Axis.f_252529_.m_252977_(MESH.rx));
        renderLocal(pose, buffers, light);
        pose.m_85849_();
    }

    static void renderLocal(PoseStack pose, MultiBufferSource buffers, int light) {
        // No stored offset or rotation is applied here; the caller's current pose is used as it
        // is.
        VertexConsumer out = buffers.m_6299_(TYPE);
        PoseStack.Pose matrix = pose.m_85850_();
        for (Vertex vertex : MESH.vertices) {
            vertex.emit(matrix, out, light);
        }
    }
}
