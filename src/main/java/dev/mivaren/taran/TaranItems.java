/*
 * Declares the armor material and the four armor items on deferred registers, which
 * TaranArmor.register attaches to the event bus. It also offers checks of a living entity's four
 * equipment slots for these items. MATERIAL and the items resolve lazily, so HELMET.get() and the
 * others in fullSet and hasAnyPiece work only after registration has run.
 */
package dev.mivaren.taran;

import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.backport.registry.DeferredHolder;
import dev.mivaren.backport.registry.DeferredItem;
import dev.mivaren.backport.registry.DeferredRegister;
import dev.mivaren.item.ArmorSetTooltips;
import dev.mivaren.registry.ModSounds;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public final class TaranItems {
    public static final DeferredRegister<ArmorMaterial> MATERIALS = DeferredRegister.create(ArmorMaterial.KEY, TaranArmor.ID);
    /**
     * The map gives the defense per slot (helmet 4, chestplate 9, leggings 7, boots 4), and the
     * layer texture is looked up under TaranArmor.id("taran").
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL = MATERIALS.register("taran", () -> new ArmorMaterial(Map.of(ArmorItem.Type.HELMET,4, ArmorItem.Type.CHESTPLATE,9, ArmorItem.Type.LEGGINGS,7, ArmorItem.Type.BOOTS,4), 15, ModSounds.TARAN_EQUIP, () -> Ingredient.m_43929_(Items.f_42418_), List.of(new ArmorMaterial.Layer(TaranArmor.id("taran"))), 4F, .12F));
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(TaranArmor.ID);

    public static final DeferredItem<Armor> HELMET = armor("taran_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<Armor> CHEST = armor("taran_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<Armor> LEGS = armor("taran_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<Armor> BOOTS = armor("taran_boots", ArmorItem.Type.BOOTS);

    private static DeferredItem<Armor> armor(String name, ArmorItem.Type type) {
        // Each piece gets its durability from ArmorMaterial.durability using its slot type and the
        // value 42, and its rarity is RARE.
        return ITEMS.registerItem(name, p -> new Armor(type, p), new Item.Properties().m_41503_(ArmorMaterial.durability(type, 42)).m_41486_().m_41497_(Rarity.RARE));
    }
    /**
     * Returns true only when all four slots hold the matching piece. Each slot is checked against
     * its own item, so a helmet in the chest slot does not count.
     */
    public static boolean fullSet(LivingEntity e) { return e.m_6844_(EquipmentSlot.HEAD).m_150930_(HELMET.get()) && e.m_6844_(EquipmentSlot.CHEST).m_150930_(CHEST.get()) && e.m_6844_(EquipmentSlot.LEGS).m_150930_(LEGS.get()) && e.m_6844_(EquipmentSlot.FEET).m_150930_(BOOTS.get()); }
    /**
     * Returns true as soon as any one slot holds its matching piece.
     */
    public static boolean hasAnyPiece(LivingEntity e) { return e.m_6844_(EquipmentSlot.HEAD).m_150930_(HELMET.get()) || e.m_6844_(EquipmentSlot.CHEST).m_150930_(CHEST.get()) || e.m_6844_(EquipmentSlot.LEGS).m_150930_(LEGS.get()) || e.m_6844_(EquipmentSlot.FEET).m_150930_(BOOTS.get()); }
    public static final class Armor extends ArmorItem1201 {
        public Armor(ArmorItem.Type type, Item.Properties properties){ super(MATERIAL, type, properties); }
        /**
         * The shared set tooltip, in gold, is added after the base item tooltip.
         */
        @Override public void m_7373_(ItemStack stack, Level context, List<Component> text, TooltipFlag flag){ super.m_7373_(stack,context,text,flag); ArmorSetTooltips.add(text,"taran", ChatFormatting.GOLD); }
    }
    private TaranItems() {}
}
