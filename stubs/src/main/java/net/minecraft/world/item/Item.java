// Stand-in for the host class net.minecraft.world.item.Item.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.extensions.IForgeItem;

public class Item implements ItemLike, IForgeItem {
    protected static final UUID BASE_ATTACK_DAMAGE_UUID = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID BASE_ATTACK_SPEED_UUID = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final Item craftRemainder;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.craftRemainder = properties.craftRemainder;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public Rarity getRarity(ItemStack stack) {
        // Enchanting does not raise the rarity here; in the game an enchanted common or uncommon
        // item shows as rare, and a rare one as epic.
        return rarity;
    }

    public boolean isFireResistant() {
        return fireResistant;
    }

    public Item getCraftingRemainingItem() {
        return craftRemainder;
    }

    // The attribute modifiers the item gives while in the slot; plain items give none.
    public Map<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        return Map.of();
    }

    // Adds tooltip lines for the stack; plain items add none.
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    // Whether the repair stack can mend this item; plain items take no repairs.
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return false;
    }

    // The use key with the item in hand: an item with a use duration starts being used; plain items (no food here) pass.
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // The ticks a use of the item lasts at most; 0 for items that are not used.
    public int getUseDuration(ItemStack stack) {
        return 0;
    }

    // The use key let go before the use ran out, with the ticks left; plain items do nothing.
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    // Called when a player crafts the stack; plain items do nothing.
    public void m_7836_(ItemStack stack, Level level, Player player) {
    }

    // Forge hook: hands the item's client-side extensions (renderers, models) to the consumer.
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    // Forge hook: the armor texture for the slot, or null for the material's default.
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return null;
    }

    @Override
    public String toString() {
        // The game prints only the id's path; this stub prints the whole id.
        ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(this);
        return id != null ? id.toString() : getClass().getSimpleName();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        Item craftRemainder;

        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new IllegalStateException("Unable to have damage AND stack.");
            this.maxStackSize = size;
            return this;
        }

        // Damageable items stack to one.
        public Properties m_41503_(int durability) {
            this.maxDamage = durability;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }

        public Properties m_41495_(Item remainder) {
            this.craftRemainder = remainder;
            return this;
        }
    }
}
