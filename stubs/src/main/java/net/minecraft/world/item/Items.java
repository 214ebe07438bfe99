// Stand-in for the host class net.minecraft.world.item.Items.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public class Items {
    public static final Item AIR = item("air", new Item.Properties());
    public static final Item APPLE = item("apple", new Item.Properties());
    public static final Item ARROW = item("arrow", new Item.Properties());
    public static final Item COPPER_INGOT = item("copper_ingot", new Item.Properties());
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item NETHERITE_INGOT = item("netherite_ingot", new Item.Properties().m_41486_());
    public static final Item NETHER_STAR = item("nether_star", new Item.Properties().m_41497_(Rarity.UNCOMMON));
    public static final Item IRON_SWORD = item("iron_sword", new SwordItem(3 + 2, -2.4F, new Item.Properties().m_41503_(250)));
    public static final Item DIAMOND_SWORD = item("diamond_sword", new SwordItem(3 + 3, -2.4F, new Item.Properties().m_41503_(1561)));
    public static final Item NETHERITE_SWORD = item("netherite_sword", new SwordItem(3 + 4, -2.4F, new Item.Properties().m_41503_(2031).m_41486_()));
    /**
     * A plain TieredItem here, so it gives no attack modifiers, unlike Minecraft's iron axe.
     */
    public static final Item IRON_AXE = item("iron_axe", new TieredItem(new Item.Properties().m_41503_(250)));
    public static final Item SHIELD = item("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    public static final Item NETHERITE_HELMET = item("netherite_helmet", new ArmorItem(Netherite.MATERIAL, ArmorItem.Type.HELMET,
            new Item.Properties().m_41503_(407).m_41486_()));

    // Items the mod names only by their runtime field name.
    public static final Item f_42412_ = ARROW;
    public static final Item f_42383_ = IRON_SWORD;
    public static final Item f_42418_ = NETHERITE_INGOT;
    public static final Item f_151052_ = COPPER_INGOT;
    public static final Item f_42416_ = IRON_INGOT;
    public static final Item f_42446_ = item("bucket", new Item.Properties().m_41487_(16));
    public static final Item f_42737_ = item("spectral_arrow", new Item.Properties());
    public static final Item f_42590_ = item("glass_bottle", new Item.Properties());
    /**
     * Registered with its field name as the id, which names no item Minecraft registers.
     */
    public static final Item f_42754_ = item("f_42754_", new Item.Properties());

    private static Item item(String name, Item.Properties properties) {
        return item(name, new Item(properties));
    }

    private static Item item(String name, Item item) {
        BuiltInRegistries.ITEM.register(ResourceKey.m_135785_(Registries.f_256913_, new ResourceLocation("minecraft", name)), item);
        return item;
    }

    // The netherite armor material (defense 3/8/6/3, toughness 3, knockback resistance 0.1).
    private static final class Netherite implements ArmorMaterial {
        static final Netherite MATERIAL = new Netherite();
        static final SoundEvent EQUIP_SOUND = SoundEvent.m_262824_(new ResourceLocation("minecraft", "item.armor.equip_netherite"));

        @Override
        public int m_266425_(ArmorItem.Type type) {
            return switch (type) {
                case HELMET -> 11 * 37;
                case CHESTPLATE -> 16 * 37;
                case LEGGINGS -> 15 * 37;
                case BOOTS -> 13 * 37;
            };
        }

        @Override
        public int m_7366_(ArmorItem.Type type) {
            return switch (type) {
                case HELMET, BOOTS -> 3;
                case CHESTPLATE -> 8;
                case LEGGINGS -> 6;
            };
        }

        @Override
        public int m_6646_() {
            return 15;
        }

        @Override
        public SoundEvent m_7344_() {
            return EQUIP_SOUND;
        }

        @Override
        public Ingredient m_6230_() {
            return Ingredient.m_43929_(NETHERITE_INGOT);
        }

        @Override
        public String m_6082_() {
            return "netherite";
        }

        @Override
        public float m_6651_() {
            return 3.0F;
        }

        @Override
        public float m_6649_() {
            return 0.1F;
        }
    }
}
