// Stand-in for the host class net.minecraft.client.renderer.entity.ItemRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Draws an item's model quads (a flat plate per item) into the block atlas render type.
public class ItemRenderer {
    private final ModelManager models;

    public ItemRenderer(ModelManager models) {
        this.models = models;
    }

    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(stack.m_41720_());
        // Level, entity and seed are ignored and no model overrides are applied, so every stack of
        // an item gets its inventory model; Minecraft resolves the overrides here.
        return id == null ? models.getMissingModel() : models.m_119422_(new ModelResourceLocation(id, "inventory"));
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return m_174264_(stack, level, entity, seed);
    }

    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.m_41619_()) return;
        poses.m_85836_();
        // leftHand is ignored here; Minecraft mirrors the transform for the left hand.
        ItemTransform transform = model.m_7442_().m_269404_(context);
        poses.m_252880_(transform.f_111756_.x, transform.f_111756_.y, transform.f_111756_.z);
        poses.m_252781_(new org.joml.Quaternionf().rotationXYZ(transform.f_111755_.x * (float) Math.PI / 180.0F,
                transform.f_111755_.y * (float) Math.PI / 180.0F, transform.f_111755_.z * (float) Math.PI / 180.0F));
        poses.m_85841_(transform.f_111757_.x, transform.f_111757_.y, transform.f_111757_.z);
        poses.m_252880_(-0.5F, -0.5F, -0.5F);
        // An item whose model is builtin/entity is drawn by the custom renderer its item gives.
        BlockEntityWithoutLevelRenderer custom = builtinEntity(BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()))
                ? net.minecraftforge.client.extensions.common.IClientItemExtensions.of(stack).getCustomRenderer() : null;
        if (custom != null) {
            custom.m_108829_(stack, context, poses, buffers, light, overlay);
            poses.m_85849_();
            return;
        }
        // The render type is always this one; Minecraft picks it for each item and model.
        RenderType type = RenderType.m_110458_(TextureAtlas.f_118259_);
        VertexConsumer consumer = m_115222_(buffers, type, true, stack.m_41790_());
        // Only the quads with no side are drawn, all in white; Minecraft also draws each side's
        // quads and applies item colour tints.
        for (BakedQuad quad : model.getQuads(null, null, net.minecraft.util.RandomSource.m_216327_(),
                net.minecraftforge.client.model.data.ModelData.EMPTY, type)) {
            consumer.putBulkData(poses.m_85850_(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay, false);
        }
        poses.m_85849_();
    }

    private static final java.util.Map<ResourceLocation, Boolean> BUILTIN = new java.util.concurrent.ConcurrentHashMap<>();

    // Whether the item's model file (assets/<ns>/models/item/<path>.json), through its parents, is builtin/entity.
    private static boolean builtinEntity(ResourceLocation item) {
        // This reads the model JSON from the classpath; Minecraft instead asks the baked model
        // whether it uses a custom renderer.
        return item != null && BUILTIN.computeIfAbsent(item, id -> {
            String model = id.m_135827_() + ":item/" + id.m_135815_();
            for (int depth = 0; depth < 16 && model != null; depth++) {
                String ns = model.contains(":") ? model.substring(0, model.indexOf(':')) : "minecraft";
                String path = model.substring(model.indexOf(':') + 1);
                if (path.equals("builtin/entity")) return true;
                try (java.io.InputStream in = ItemRenderer.class.getResourceAsStream("/assets/" + ns + "/models/" + path + ".json")) {
                    if (in == null) return false;
                    com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(
                            new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                    model = json.has("parent") ? json.get("parent").getAsString() : null;
                } catch (java.io.IOException | RuntimeException e) {
                    return false;
                }
            }
            return false;
        });
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poses,
            MultiBufferSource buffers, Level level, int seed) {
        m_115143_(stack, context, false, poses, buffers, light, overlay, m_174264_(stack, level, null, seed));
    }

    // A foil (enchantment glint) copy of each vertex goes to the glint type as well.
    public static VertexConsumer m_115222_(MultiBufferSource buffers, RenderType type, boolean item, boolean foil) {
        VertexConsumer base = buffers.m_6299_(type);
        return foil ? new Both(buffers.m_6299_(item ? RenderType.m_110490_() : RenderType.m_110499_()), base) : base;
    }

    public static VertexConsumer m_115184_(MultiBufferSource buffers, RenderType type, boolean noEntity, boolean foil) {
        // noEntity is ignored; Minecraft chooses between two direct glint types by it.
        VertexConsumer base = buffers.m_6299_(type);
        return foil ? new Both(buffers.m_6299_(RenderType.m_110484_()), base) : base;
    }

    private record Both(VertexConsumer first, VertexConsumer second) implements VertexConsumer {
        @Override public VertexConsumer m_5483_(double x, double y, double z) { first.m_5483_(x, y, z); second.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { first.m_6122_(r, g, b, a); second.m_6122_(r, g, b, a); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { first.m_7421_(u, v); second.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { first.m_7122_(u, v); second.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { first.m_7120_(u, v); second.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { first.m_5601_(x, y, z); second.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { first.m_5752_(); second.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { first.m_7404_(r, g, b, a); second.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { first.m_141991_(); second.m_141991_(); }
    }
}
