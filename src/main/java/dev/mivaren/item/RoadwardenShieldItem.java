package dev.mivaren.item;

import dev.mivaren.backport.client.LazyItemExtensions;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Vanilla shield behaviour with iron-ingot repair instead of planks; drawn by the registered
 * RoadwardenShieldItemExtensions.
 */
public final class RoadwardenShieldItem extends ShieldItem {
    public RoadwardenShieldItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        // Only the repair stack is tested. Items.f_42416_ repairs the shield and nothing else
        // does, whatever the shield stack holds.
        return repair.m_150930_(Items.f_42416_);
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The registered extensions are looked up on use, as ArmorItem1201 does for armor, so this
        // class loads no client renderer on a server.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The lookup runs on each call, so extensions registered after initializeClient
                // are still found. With none registered, the default renderer is used.
                IClientItemExtensions extensions = LazyItemExtensions.EXTENSIONS.get(RoadwardenShieldItem.this);
                return extensions == null ? IClientItemExtensions.super.getCustomRenderer() : extensions.getCustomRenderer();
            }
        });
    }
}
