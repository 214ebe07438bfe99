// Stand-in for the host class net.minecraft.client.renderer.MultiBufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    default VertexConsumer getBuffer(RenderType type) { return m_6299_(type); }

    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder, Map.of());
    }

    // Records, per render type name, the vertices written; each vertex also goes to DrawRecord,
    // the launcher's tally for the whole run. endBatch closes the open batches.
    public static class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Recorder> pending = new LinkedHashMap<>();
        private final Map<String, Integer> written = new LinkedHashMap<>();

        /**
         * Both arguments are ignored here, whereas the game writes fixed render types into their
         * own buffers and every other type into the shared builder.
         */
        public BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
        }

        public BufferSource() {
            this(new BufferBuilder(256), Map.of());
        }

        @Override public VertexConsumer m_6299_(RenderType type) {
            return pending.computeIfAbsent(type, t -> new Recorder(t.toString(), written));
        }

        public void m_109911_() {
            for (RenderType type : pending.keySet().toArray(new RenderType[0])) m_109912_(type);
        }

        /**
         * This only drops the recorder for the type, whereas the game draws the batched vertices
         * at this point.
         */
        public void m_109912_(RenderType type) {
            pending.remove(type);
        }

        public void endBatch(RenderType type) { m_109912_(type); }

        // Vertices written so far, by render type name.
        public Map<String, Integer> vertexCounts() {
            return new LinkedHashMap<>(written);
        }

        public void clearCounts() {
            written.clear();
        }

        private static final class Recorder implements VertexConsumer {
            private final String name;
            private final Map<String, Integer> written;

            Recorder(String name, Map<String, Integer> written) {
                this.name = name;
                this.written = written;
            }

            @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
            @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }
            @Override public VertexConsumer m_7421_(float u, float v) { return this; }
            @Override public VertexConsumer m_7122_(int u, int v) { return this; }
            @Override public VertexConsumer m_7120_(int u, int v) { return this; }
            @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
            @Override public void m_5752_() {
                written.merge(name, 1, Integer::sum);
                DrawRecord.add(name, 1);
            }
            @Override public void m_7404_(int red, int green, int blue, int alpha) { }
            @Override public void m_141991_() { }
        }
    }
}
