// Stand-in for the host class net.minecraft.world.item.SwordItem.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

// A sword: in the main hand it adds its attack damage (the sword's own plus its tier's bonus) and its
// attack speed (negative: slower than the bare hand) to the holder's attributes.
public class SwordItem extends TieredItem {
    /**
     * Hits and block breaking cost no durability here, unlike the game's sword.
     */
    private final Map<Attribute, AttributeModifier> modifiers;

    public SwordItem(float attackDamage, float attackSpeed, Properties properties) {
        super(properties);
        this.modifiers = Map.of(
                Attributes.f_22281_, new AttributeModifier(BASE_ATTACK_DAMAGE_UUID, "Weapon modifier", attackDamage, AttributeModifier.Operation.ADDITION),
                Attributes.f_22283_, new AttributeModifier(BASE_ATTACK_SPEED_UUID, "Weapon modifier", attackSpeed, AttributeModifier.Operation.ADDITION));
    }

    @Override
    public Map<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? modifiers : super.getDefaultAttributeModifiers(slot);
    }
}
