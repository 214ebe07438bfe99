// Stand-in for the host class net.minecraft.client.model.ShieldModel.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

// A 12x22x1 plate with a 2x6x6 handle behind it.
public class ShieldModel extends Model {
    /**
     * Only the root is kept; the game's shield model also keeps the plate and handle parts and has
     * getters for them.
     */
    private final ModelPart root;

    public ShieldModel(ModelPart root) {
        super(RenderType::m_110446_);
        this.root = root;
    }

    // The layer EntityModelSet registers for ModelLayers' shield location.
    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("plate", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-6, -11, -2, 12, 22, 1), PartPose.f_171404_);
        root.m_171599_("handle", CubeListBuilder.m_171558_().m_171514_(26, 0).m_171481_(-1, -3, -1, 2, 6, 6), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override public void m_7695_(PoseStack poses, VertexConsumer consumer, int light, int overlay, float red,
            float green, float blue, float alpha) {
        root.m_104306_(poses, consumer, light, overlay, red, green, blue, alpha);
    }
}
