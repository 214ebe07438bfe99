/*
 * An extra render layer for entities whose head stack is HAMMER_ARMOR_HELMET and for which
 * m_20145_() is false. HammerArmorItem.usesFullRig picks both the model and the texture, so the
 * two always match. The layer copies the parent model's pose onto the chosen model, limits it to
 * the HEAD slot and renders it with a fixed light value instead of the incoming light argument.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.item.HammerArmorItem;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class HammerArmorGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M>
{
    /**
     * Both RenderTypes are built once when the class loads, one from the normal texture and one
     * from the full texture.
     */
    private static final RenderType EYES = RenderType.m_110488_(MivaRen.id("textures/models/armor/hammer_armor.png"));
    private static final RenderType FULL_EYES = RenderType.m_110488_(MivaRen.id("textures/models/armor/hammer_armor_full.png"));
    /**
     * Both models are baked in the constructor, so switching rigs between frames allocates
     * nothing.
     */
    private final HammerArmorModel normal;
    private final HammerArmorModel full;

    public HammerArmorGlowLayer(RenderLayerParent<T, M> parent, EntityModelSet models)
    {
        super(parent);
        this.normal = new HammerArmorModel(models.m_171103_(HammerArmorModel.EYES));
        this.full = new HammerArmorModel(models.m_171103_(HammerArmorModel.FULL_EYES));
    }

    @Override
    public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, T entity, float swing, float swingAmount, float partial, float age, float yaw, float pitch)
    {
        if (entity.m_20145_() || !entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.HAMMER_ARMOR_HELMET.get())) return;
        boolean fullRig = HammerArmorItem.usesFullRig(entity);
        HammerArmorModel model = fullRig ? this.full : this.normal;
        // The pose is copied every frame because each model is shared by every entity this layer
        // draws.
        copyPose(this.m_117386_(), model);
        model.slot(EquipmentSlot.HEAD);
        // The color is the same 0xFFFFFFFF value passed through each RenderCompat channel
        // accessor.
        model.m_7695_(poses, buffers.m_6299_(fullRig ? FULL_EYES : EYES), 15728880, OverlayTexture.f_118083_,
                RenderCompat.red(0xFFFFFFFF), RenderCompat.green(0xFFFFFFFF),
                RenderCompat.blue(0xFFFFFFFF), RenderCompat.alpha(0xFFFFFFFF));
    }

    private static void copyPose(HumanoidModel<?> source, HumanoidModel<?> target)
    {
        ((HumanoidModel) source).m_102872_(target);
    }
}
