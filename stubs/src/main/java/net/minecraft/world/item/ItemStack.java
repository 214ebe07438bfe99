// Stand-in for the host class net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    public static final ItemStack f_41583_ = EMPTY;

    private final Item item;
    private int count;
    /**
     * Damage lives in this field here, not in the tag's Damage entry as in Minecraft, so the tag
     * never shows it.
     */
    private int damage;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public boolean m_41619_() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    public Item m_41720_() {
        return m_41619_() ? Items.AIR : item;
    }

    public Item getItem() {
        return m_41720_();
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean is(Item other) {
        return m_150930_(other);
    }

    public boolean is(TagKey<Item> tag) {
        ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(m_41720_());
        return id != null && tag.contains(id);
    }

    public int getCount() {
        return m_41619_() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    // ---- damage

    public int m_41773_() {
        return damage;
    }

    public int getDamageValue() {
        return m_41773_();
    }

    public void m_41721_(int damage) {
        this.damage = Math.max(0, damage);
    }

    public int m_41776_() {
        return m_41619_() ? 0 : item.getMaxDamage();
    }

    public boolean m_41763_() {
        return m_41776_() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    // Adds damage; when it reaches the maximum the stack loses one item and onBroken runs.
    public <T> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        // Unlike Minecraft, Unbreaking, creative-mode players and client-side levels do not stop
        // or reduce the damage here.
        if (!m_41763_() || amount <= 0) return;
        damage += amount;
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            shrink(1);
            damage = 0;
        }
    }

    public <T> void hurtAndBreak(int amount, T entity, Consumer<T> onBroken) {
        m_41622_(amount, entity, onBroken);
    }

    // Forge: the attribute modifiers the stack gives in the slot (its item's).
    public Map<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot) {
        // Modifiers stored in the stack's tag are ignored here, and Forge's attribute-modifier
        // event is not fired.
        return m_41720_().getDefaultAttributeModifiers(slot);
    }

    // ---- tag

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag getTag() {
        return m_41783_();
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        return m_41784_();
    }

    public void m_41751_(CompoundTag tag) {
        if (this != EMPTY) this.tag = tag;
    }

    public void setTag(CompoundTag tag) {
        m_41751_(tag);
    }

    // Shines when the tag lists enchantments.
    public boolean m_41790_() {
        return tag != null && tag.m_128441_("Enchantments");
    }

    // ---- copies and comparison

    public ItemStack m_41777_() {
        if (m_41619_()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    public ItemStack copy() {
        return m_41777_();
    }

    public ItemStack m_255036_(int count) {
        ItemStack copy = m_41777_();
        copy.setCount(count);
        return copy;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && a.damage == b.damage && Objects.equals(a.tag, b.tag);
    }

    // Writes id, count, damage and tag into the given compound.
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // Count is written as an int and Damage as a top-level key, where Minecraft writes Count
        // as a byte and keeps Damage inside tag.
        out.m_128405_("Count", getCount());
        if (damage > 0) out.m_128405_("Damage", damage);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    // Reads a stack written by m_41739_; unknown items give EMPTY.
    public static ItemStack m_41712_(CompoundTag in) {
        String id = in.m_128461_("id");
        int colon = id.indexOf(':');
        ResourceLocation location = colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
        Item item = BuiltInRegistries.ITEM.m_7745_(location);
        if (item == null || item == Items.AIR) return EMPTY;
        ItemStack stack = new ItemStack(item, in.m_128451_("Count"));
        stack.damage = in.m_128451_("Damage");
        if (in.m_128441_("tag")) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + m_41720_() + (damage > 0 ? " damage=" + damage : "") + (tag != null ? " " + tag : "");
    }
}
