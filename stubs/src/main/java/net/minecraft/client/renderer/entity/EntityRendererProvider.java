// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRendererProvider.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    // What a renderer is built from; the launcher makes one and hands it to each provider.
    public static class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final ItemInHandRenderer itemInHandRenderer;
        private final ModelManager modelManager;
        private final EntityModelSet modelSet;

        /**
         * Minecraft's context also gives the block render dispatcher, the resource manager and the
         * font, which this one does not hold.
         */
        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer,
                ItemInHandRenderer itemInHandRenderer, ModelManager modelManager, EntityModelSet modelSet) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.itemInHandRenderer = itemInHandRenderer;
            this.modelManager = modelManager;
            this.modelSet = modelSet;
        }

        public EntityRenderDispatcher m_174022_() { return entityRenderDispatcher; }

        public ItemRenderer m_174025_() { return itemRenderer; }

        public ItemInHandRenderer m_234598_() { return itemInHandRenderer; }

        public ModelManager m_266367_() { return modelManager; }

        public ModelPart m_174023_(ModelLayerLocation location) { return modelSet.m_171103_(location); }
    }
}
