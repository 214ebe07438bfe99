// Stand-in for the host class net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

// Draws each worn armor piece with the inner (legs) or outer model, posed like the parent and
// showing only the parts of its slot, textured by the material's layer texture.
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(poses, buffers, entity, EquipmentSlot.CHEST, light, outerModel);
        renderArmorPiece(poses, buffers, entity, EquipmentSlot.LEGS, light, innerModel);
        renderArmorPiece(poses, buffers, entity, EquipmentSlot.FEET, light, outerModel);
        renderArmorPiece(poses, buffers, entity, EquipmentSlot.HEAD, light, outerModel);
    }

    private void renderArmorPiece(PoseStack poses, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light,
            A model) {
        ItemStack stack = entity.m_6844_(slot);
        if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) return;
        m_117386_().m_102872_(model);
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> {
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
            }
            case CHEST -> {
                model.f_102810_.f_104207_ = true;
                model.f_102811_.f_104207_ = true;
                model.f_102812_.f_104207_ = true;
            }
            case LEGS -> {
                model.f_102810_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            case FEET -> {
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            default -> { }
        }
        String material = armor.m_40401_().m_6082_();
        String namespace = "minecraft";
        int colon = material.indexOf(':');
        if (colon >= 0) {
            namespace = material.substring(0, colon);
            material = material.substring(colon + 1);
        }
        ResourceLocation texture = new ResourceLocation(namespace, "textures/models/armor/" + material + "_layer_"
                + (slot == EquipmentSlot.LEGS ? 2 : 1) + ".png");
        VertexConsumer consumer = ItemRenderer.m_115184_(buffers, RenderType.m_110431_(texture), false, stack.m_41790_());
        // Minecraft's layer also tints dyeable armor, draws its overlay texture and adds armor
        // trims; this stub draws one untinted layer with color 1, 1, 1, 1 and no trims.
        model.m_7695_(poses, consumer, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
