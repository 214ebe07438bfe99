// Stand-in for the host class net.minecraft.world.entity.EquipmentSlot.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0), OFFHAND(Type.HAND, 1), FEET(Type.ARMOR, 0), LEGS(Type.ARMOR, 1), CHEST(Type.ARMOR, 2), HEAD(Type.ARMOR, 3);

    public enum Type {
        HAND, ARMOR;
    }

    private final Type type;

    /**
     * The index is ignored in this stub, while the public enum stores it for getIndex.
     */
    EquipmentSlot(Type type, int index) {
        this.type = type;
    }

    public boolean m_254934_() {
        return type == Type.ARMOR;
    }

}
