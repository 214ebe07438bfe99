// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

// Renderers by entity type, and player renderers by skin model name ("default", "slim"); the launcher fills both.
public class EntityRenderDispatcher {
    public Map<EntityType<?>, EntityRenderer<?>> f_114362_ = new LinkedHashMap<>();
    public Map<String, EntityRenderer<? extends Player>> playerRenderers = new LinkedHashMap<>();
    public Camera f_114358_;
    private boolean shouldRenderShadow = true;

    // Entities are seen from the game renderer's main camera (the game points the dispatcher at it every frame).
    public EntityRenderDispatcher() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        if (minecraft != null) this.f_114358_ = minecraft.f_91063_.m_109153_();
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            // Always "default"; the game picks default or slim from the player.
            EntityRenderer<? extends Player> renderer = playerRenderers.get("default");
            if (renderer != null) return (EntityRenderer<? super T>) renderer;
        }
        return (EntityRenderer<? super T>) f_114362_.get(entity.m_6095_());
    }

    // Draws the entity with its renderer at the given offset from the pose origin.
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poses, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        poses.m_85836_();
        poses.m_85837_(x, y, z);
        // Shadow and fire are not drawn here, unlike the game.
        renderer.m_7392_(entity, yaw, partialTick, poses, buffers, light);
        poses.m_85849_();
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poses, MultiBufferSource buffers, int light) {
        m_114384_(entity, x, y, z, yaw, partialTick, poses, buffers, light);
    }

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }
}
