/*
 * Draws an extra pass of the commander helmet over a humanoid, using its own CommanderArmorModel
 * built once from the EYES layer and a render type from the commander armor texture. On each
 * render it copies the parent model's pose into that model, lets prepare keep only the head, and
 * draws with the fixed value 15728880 in place of the entity's packedLight.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.item.CommanderArmorItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class CommanderArmorGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    /**
     * Built once when the class loads and shared by every instance of the layer.
     */
    private static final RenderType EYES = RenderType.m_110488_(
            MivaRen.id("textures/models/armor/commander_armor.png"));
    private final CommanderArmorModel model;

    public CommanderArmorGlowLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        this.model = new CommanderArmorModel(models.m_171103_(CommanderArmorModel.EYES));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight, T entity, float forward,
                        float swing, float partial, float ageInTicks, float yaw, float pitch) {
        // Nothing is drawn when the first entity check is true or when the head item is not a
        // CommanderArmorItem, so other helmets never get this pass.
        if (entity.m_20145_() || !(entity.m_6844_(EquipmentSlot.HEAD).m_41720_()
                instanceof CommanderArmorItem)) {
            return;
        }
        ((HumanoidModel) this.m_117386_()).m_102872_(model);
        model.prepare(EquipmentSlot.HEAD, entity, partial);
        model.m_7695_(pose, buffer.m_6299_(EYES), 15728880, OverlayTexture.f_118083_,
                RenderCompat.red(-1), RenderCompat.green(-1),
                RenderCompat.blue(-1), RenderCompat.alpha(-1));
    }
}
