// Stand-in for the host class net.minecraftforge.client.extensions.common.IClientItemExtensions.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.IdentityHashMap;
import java.util.Map;

/** Client rendering hooks of an item: armor models and a custom item renderer. */
public interface IClientItemExtensions {
    /** The extensions the stack's item gave through Item.initializeClient (asked once per item), or the defaults. */
    static IClientItemExtensions of(ItemStack stack) {
        return ItemExtensionsByItem.get(stack.m_41720_());
    }

    /** The model to draw armor with in this slot; the default keeps the vanilla model. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
        return original;
    }

    /** Any model for the armor; by default the humanoid armor model, posed like the original when it is a replacement. */
    default Model getGenericArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
        HumanoidModel<?> replacement = getHumanoidArmorModel(livingEntity, itemStack, equipmentSlot, original);
        if (replacement != original) ItemExtensionsByItem.copyPose(original, replacement);
        return replacement;
    }

    /** A renderer for items drawn by code rather than a baked model; the stand-in has no built-in one. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Forge returns the game's built-in item renderer here; this stub returns null.
        return null;
    }
}

/** Each item's extensions, asked from the item once. */
final class ItemExtensionsByItem {
    private static final IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };
    private static final Map<Item, IClientItemExtensions> BY_ITEM = new IdentityHashMap<>();

    private ItemExtensionsByItem() {
    }

    static synchronized IClientItemExtensions get(Item item) {
        return BY_ITEM.computeIfAbsent(item, key -> {
            IClientItemExtensions[] given = {DEFAULT};
            key.initializeClient(extensions -> given[0] = extensions);
            return given[0];
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends LivingEntity> void copyPose(HumanoidModel<T> from, HumanoidModel<?> to) {
        from.m_102872_((HumanoidModel<T>) to);
    }
}
