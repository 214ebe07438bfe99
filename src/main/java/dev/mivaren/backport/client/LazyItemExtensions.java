/*
 * Item client extensions that look up the real extensions on every call instead of holding them.
 * Each instance keeps only its item and reads EXTENSIONS when an armor model is requested. Because
 * of this, extensions registered after the wrapper exists still apply. With none registered, the
 * original model is returned. Only these two model hooks are forwarded.
 */
package dev.mivaren.backport.client;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class LazyItemExtensions implements IClientItemExtensions {
    /**
     * Keyed by Item identity rather than equals. Filled through RegisterClientExtensionsEvent.
     */
    public static final Map<Item, IClientItemExtensions> EXTENSIONS = new IdentityHashMap<>();

    private final Item item;

    public LazyItemExtensions(Item item) {
        this.item = item;
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        IClientItemExtensions extensions = EXTENSIONS.get(item);
        return extensions == null ? original : extensions.getHumanoidArmorModel(entity, stack, slot, original);
    }

    @Override
    public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        IClientItemExtensions extensions = EXTENSIONS.get(item);
        return extensions == null ? original : extensions.getGenericArmorModel(entity, stack, slot, original);
    }
}
