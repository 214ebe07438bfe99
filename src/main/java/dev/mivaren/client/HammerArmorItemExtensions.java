/*
 * Supplies hammer-armor models per slot from two EnumMap caches, one for the full rig and one for
 * the normal rig. HammerArmorItem.usesFullRig picks the cache on each call. Both caches are
 * dropped whenever Minecraft returns a different model-set instance, so models are rebuilt from
 * the current baked layers. For the full rig on the CHEST slot, both arm parts are hidden while
 * HammerClient.ownsHands holds.
 */
package dev.mivaren.client;

import dev.mivaren.item.HammerArmorItem;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class HammerArmorItemExtensions implements IClientItemExtensions
{
    private final EnumMap<EquipmentSlot, HammerArmorModel> armor = new EnumMap<>(EquipmentSlot.class);
    private final EnumMap<EquipmentSlot, HammerArmorModel> fullArmor = new EnumMap<>(EquipmentSlot.class);
    /**
     * The model set is held as a plain Object and compared by identity, so only a new instance
     * triggers clearing.
     */
    private Object modelSet;

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original)
    {
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        if (this.modelSet != models) { this.armor.clear(); this.fullArmor.clear(); this.modelSet = models; }
        boolean full = HammerArmorItem.usesFullRig(entity);
        // Each map is keyed only by slot. For example, FEET on the full rig is built once from
        // HammerArmorModel.id(FEET, true) and then reused for every entity.
        HammerArmorModel selected = (full ? this.fullArmor : this.armor).computeIfAbsent(slot, s -> new HammerArmorModel(
                models.m_171103_(HammerArmorModel.id(s, full))));
        ((HumanoidModel) original).m_102872_(selected);
        selected.slot(slot);
        // This is the only path in this method that writes f_104207_ on the arms, and it writes
        // false to the cached CHEST instance.
        if (full && HammerClient.ownsHands(entity) && slot == EquipmentSlot.CHEST) {
            ModelPart arm = selected.f_102812_;
            selected.f_102811_.f_104207_ = false;
            arm.f_104207_ = false;
        }
        return selected;
    }

    @Override
    public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original)
    {
        return this.getHumanoidArmorModel(entity, stack, slot, original);
    }
}
