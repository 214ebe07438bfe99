// Stand-in for the host class net.minecraft.world.item.ArmorItem.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

// An armor piece: its slot comes from the type; defense, toughness and knockback resistance
// from the material.
public class ArmorItem extends Item {
    protected final ArmorMaterial material;
    protected final Type type;

    public ArmorItem(ArmorMaterial material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    // Armor is mended with its material's repair ingredient.
    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return m_40401_().m_6230_().test(repair);
    }

    public ArmorMaterial m_40401_() {
        return material;
    }

    public Type getType() {
        return type;
    }

    public EquipmentSlot m_40402_() {
        return type.slot;
    }

    /**
     * This stub gives no attribute modifiers; the game's armor gives armor and toughness.
     */
    public int getDefense() {
        return m_40401_().m_7366_(type);
    }

    public float getToughness() {
        return m_40401_().m_6651_();
    }

    public float getKnockbackResistance() {
        return m_40401_().m_6649_();
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }
    }
}
