// Stand-in for the host class net.minecraft.world.entity.player.Inventory.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 hotbar); the selected hotbar slot is the player's main hand. */
public class Inventory {
    private final Player player;
    private final ItemStack[] items = new ItemStack[36];
    public int f_35977_;
    public int selected; // the readable name of f_35977_ (standin.mixin.FieldNames)
    private int lastRuntimeSelected;

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    // As a container the inventory also holds the worn armor (36 feet .. 39 head) and the offhand (40).
    private static final EquipmentSlot[] EXTRA_SLOTS = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
            EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

    public int m_6643_() {
        return items.length + EXTRA_SLOTS.length;
    }

    public ItemStack m_8020_(int slot) {
        syncFieldAliases();
        if (slot == f_35977_) return player.m_21205_();
        if (slot >= items.length && slot < m_6643_()) return player.m_6844_(EXTRA_SLOTS[slot - items.length]);
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    public void setItem(int slot, ItemStack stack) {
        syncFieldAliases();
        if (slot == f_35977_) player.m_8061_(EquipmentSlot.MAINHAND, stack);
        else if (slot >= items.length && slot < m_6643_()) player.m_8061_(EXTRA_SLOTS[slot - items.length], stack);
        else if (slot >= 0 && slot < items.length) items[slot] = stack;
    }

    /**
     * Moves the stack into the first empty slot: the slot gets a copy and the given stack is left empty, as in
     * 1.20.1; false when the inventory is full.
     */
    public boolean m_36054_(ItemStack stack) {
        // Unlike the game, this never tops up a partly filled matching stack; it only takes an
        // empty slot.
        if (stack.m_41619_()) return false;
        for (int i = 0; i < items.length; i++) {
            if (m_8020_(i).m_41619_()) {
                setItem(i, stack.m_41777_());
                stack.setCount(0);
                return true;
            }
        }
        return false;
    }

    public boolean add(ItemStack stack) {
        return m_36054_(stack);
    }

    /** Moves the held stack when the selected slot has changed. */
    public void syncFieldAliases() {
        if (f_35977_ != lastRuntimeSelected) {
            int old = lastRuntimeSelected;
            lastRuntimeSelected = f_35977_;
            if (old >= 0 && old < items.length) items[old] = player.m_21205_();
            ItemStack next = f_35977_ >= 0 && f_35977_ < items.length ? items[f_35977_] : ItemStack.f_41583_;
            player.m_8061_(EquipmentSlot.MAINHAND, next);
        }
    }
}
