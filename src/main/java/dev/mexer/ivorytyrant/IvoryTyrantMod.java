/*
 * Defines two armor materials and eight armor items on deferred registers, four pale pieces and
 * four royal pieces, and hooks both registers and the network handlers into the mod bus through
 * register. The item suppliers run only when the register invokes them, so each piece constructor
 * reads its material supplier at that point and not during class loading. Both item classes draw
 * every armor layer from one fixed vanilla block texture and append a set-specific tooltip after
 * the inherited lines.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.backport.network.RegisterPayloadHandlersEvent;
import dev.mivaren.backport.registry.DeferredItem;
import dev.mivaren.backport.registry.DeferredRegister;
import dev.mivaren.item.ArmorSetTooltips;
import dev.mivaren.item.JudgeFlamethrowerTooltips;
import dev.mivaren.registry.ModSounds;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.IEventBus;

public final class IvoryTyrantMod {
    public static final String ID = "mivaren";
    /**
     * ITEMS must stay declared above the piece fields, because piece and royalPiece call
     * ITEMS.register during static initialization and a later declaration would leave it null
     * there.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    public static final DeferredRegister<ArmorMaterial> MATERIALS = DeferredRegister.create(ArmorMaterial.KEY, ID);
    /**
     * The map holds one value per armor type, 3 + 7 + 10 + 4 = 24 across the four slots here; the
     * ingredient sits behind a lambda, so Items is read only when that supplier is called.
     */
    public static final Supplier<ArmorMaterial> PALE_METAL = MATERIALS.register("pale_metal", () -> new ArmorMaterial(
            Util.m_137469_(new EnumMap<>(ArmorItem.Type.class), values -> {
                values.put(ArmorItem.Type.BOOTS, 3);
                values.put(ArmorItem.Type.LEGGINGS, 7);
                values.put(ArmorItem.Type.CHESTPLATE, 10);
                values.put(ArmorItem.Type.HELMET, 4);
            }), 22, ModSounds.PALE_JUDGE_EQUIP,
            () -> Ingredient.m_43929_(Items.f_42418_), List.of(), 3.75f, 0.12f));
    /**
     * Same layout as PALE_METAL with a different spread, 4 + 6 + 10 + 5 = 25, and the same
     * ingredient lambda.
     */
    public static final Supplier<ArmorMaterial> ROYAL_METAL = MATERIALS.register("royal_metal", () -> new ArmorMaterial(
        Util.m_137469_(new EnumMap<>(ArmorItem.Type.class), values -> {
            values.put(ArmorItem.Type.BOOTS, 4);
            values.put(ArmorItem.Type.LEGGINGS, 6);
            values.put(ArmorItem.Type.CHESTPLATE, 10);
            values.put(ArmorItem.Type.HELMET, 5);
        }), 26, ModSounds.HIGH_KING_EQUIP,
        () -> Ingredient.m_43929_(Items.f_42418_), List.of(), 4f, 0.14f));

    /**
     * Each field holds a DeferredItem handle; the ArmorItem itself is built only when the register
     * runs the supplier.
     */
    public static final DeferredItem<ArmorItem> HELMET = piece("tyrant_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<ArmorItem> CHEST = piece("tyrant_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<ArmorItem> LEGS = piece("tyrant_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<ArmorItem> BOOTS = piece("tyrant_boots", ArmorItem.Type.BOOTS);
    public static final DeferredItem<ArmorItem> ROYAL_HELMET = royalPiece("royal_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<ArmorItem> ROYAL_CHEST = royalPiece("royal_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<ArmorItem> ROYAL_LEGS = royalPiece("royal_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<ArmorItem> ROYAL_BOOTS = royalPiece("royal_boots", ArmorItem.Type.BOOTS);

    private IvoryTyrantMod() {
    }

    /**
     * Attaches both registers to the mod bus, then hands IvoryNetwork a newly built
     * RegisterPayloadHandlersEvent directly instead of one posted on a bus.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        MATERIALS.register(modBus);
        IvoryNetwork.register(new RegisterPayloadHandlersEvent());
    }

    /**
     * The durability factor differs per set, 44 here against 48 for royal pieces, and goes with
     * the slot type into ArmorMaterial.durability.
     */
    private static DeferredItem<ArmorItem> piece(String id, ArmorItem.Type type) {
        return ITEMS.register(id, () -> new IvoryPiece(type, new Item.Properties()
                .m_41503_(ArmorMaterial.durability(type, 44)).m_41486_()));
    }
    private static DeferredItem<ArmorItem> royalPiece(String id, ArmorItem.Type type) {
        return ITEMS.register(id, () -> new RoyalPiece(type, new Item.Properties()
                .m_41503_(ArmorMaterial.durability(type, 48)).m_41486_()));
    }

    private static final class IvoryPiece extends ArmorItem1201 {
        private IvoryPiece(Type type, Properties properties) {
            super(PALE_METAL, type, properties);
        }

        @Override
        public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
            return new ResourceLocation("minecraft", "textures/block/calcite.png");
        }

        @Override
        public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
            super.m_7373_(stack, context, tooltip, flag);
            JudgeFlamethrowerTooltips.judge(tooltip);
        }
    }

    private static final class RoyalPiece extends ArmorItem1201 {
        private RoyalPiece(Type type, Properties properties) {
            super(ROYAL_METAL, type, properties);
        }

        @Override
        public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
            return new ResourceLocation("minecraft", "textures/block/deepslate_tiles.png");
        }

        @Override
        public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
            super.m_7373_(stack, context, tooltip, flag);
            ArmorSetTooltips.add(tooltip, "high_king", ChatFormatting.GOLD);
        }
    }
}
