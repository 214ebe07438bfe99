package dev.mivaren.registry;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.backport.registry.DeferredHolder;
import dev.mivaren.backport.registry.DeferredRegister;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Armor materials of the mivaren sets. Every set repairs with netherite ingots, has
 * enchantability 15, plays its own equip sound and draws one layer named like the material.
 */
public final class ModArmorMaterials {
    /**
     * Must stay above the material fields, which register through it while the class loads.
     */
    public static final DeferredRegister<ArmorMaterial> REGISTRY = DeferredRegister.create(ArmorMaterial.KEY, MivaRen.MOD_ID);

    // Defense per slot is helmet, chestplate, leggings, boots; toughness and knockback resistance
    // are per piece (0.1 is 40 percent for a full set).
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> GRAVITON = material("graviton", 4, 9, 7, 4, 3.0F, 0.1F, ModSounds.GRAVITON_EQUIP);
    /**
     * Same stats as Graviton: 24 armor (4 + 9 + 7 + 4) and 12 toughness for the full set.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> LIVING_FORGE = material("living_forge", 4, 9, 7, 4, 3.0F, 0.1F, ModSounds.LIVING_FORGE_EQUIP);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> JUGGERNAUT = material("juggernaut", 4, 9, 7, 4, 3.0F, 0.1F, ModSounds.JUGGERNAUT_EQUIP);
    /** A complete Titan set gives 60 percent knockback resistance. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> TITAN = material("titan", "titan_normal", 4, 9, 7, 4, 3.0F, 0.15F, ModSounds.TITAN_EQUIP);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ROADWARDEN = material("roadwarden", 4, 9, 7, 4, 3.0F, 0.1F, ModSounds.ROADWARDEN_EQUIP);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> PARALLAX = material("parallax", 4, 9, 7, 4, 3.0F, 0.1F, ModSounds.PARALLAX_EQUIP);
    /** 22 armor, 12 toughness and 40 percent knockback resistance for the full set. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> BRAWLER = material("brawler", 4, 9, 6, 3, 3.0F, 0.1F, ModSounds.BRAWLER_EQUIP);
    /** 24 armor and 14 toughness for the full set. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> BERSERKER = material("berserker", 4, 9, 7, 4, 3.5F, 0.1F, ModSounds.BERSERKER_EQUIP);
    /**
     * Same defense as the standard sets but 2 toughness per piece, so 8 for the full set.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> HAMMER_DESIGN = material("hammer_design", 4, 9, 7, 4, 2.0F, 0.1F, ModSounds.HAMMER_EQUIP);
    /** 24 armor and 12 toughness for the full set. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> FLAMETHROWER = material("flamethrower", 4, 9, 7, 4, 3.0F, 0.1F, ModSounds.FLAMETHROWER_EQUIP);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> PRIME = material("prime", 4, 9, 7, 4, 3.0F, 0.1F, ModSounds.PRIME_EQUIP);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MARSHAL = material("marshal", 4, 9, 7, 4, 3.0F, 0.1F, ModSounds.MARSHAL_EQUIP);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ROCKET = material("rocket", 4, 9, 7, 4, 3.0F, 0.1F, ModSounds.DEMOLISHER_EQUIP);

    private ModArmorMaterials() {}

    private static DeferredHolder<ArmorMaterial, ArmorMaterial> material(String name, int helmet, int chestplate, int leggings,
            int boots, float toughness, float knockbackResistance, Supplier<SoundEvent> sound) {
        // With no separate asset, the layer texture shares the material's name, e.g. "graviton"
        // draws graviton_layer_1.png.
        return material(name, name, helmet, chestplate, leggings, boots, toughness, knockbackResistance, sound);
    }

    /**
     * The layer asset gives the worn texture, e.g. "titan_normal" gives
     * mivaren:textures/models/armor/titan_normal_layer_1.png.
     */
    private static DeferredHolder<ArmorMaterial, ArmorMaterial> material(String name, String asset, int helmet, int chestplate,
            int leggings, int boots, float toughness, float knockbackResistance, Supplier<SoundEvent> sound) {
        // The material is built inside the supplier, so it is created only when the register
        // fires. Until then the sound supplier and the repair ingredient are not touched.
        // Enchantability 15 and netherite repair are the same for every set.
        return REGISTRY.register(name, () -> new ArmorMaterial(
                defense(helmet, chestplate, leggings, boots),
                15,
                sound,
                () -> Ingredient.m_43929_(Items.f_42418_),
                List.of(new ArmorMaterial.Layer(MivaRen.id(asset))),
                toughness,
                knockbackResistance));
    }

    /**
     * Every material fills all four slots, so a lookup for any armor type finds a value.
     */
    private static EnumMap<ArmorItem.Type, Integer> defense(int helmet, int chestplate, int leggings, int boots) {
        EnumMap<ArmorItem.Type, Integer> values = new EnumMap<>(ArmorItem.Type.class);
        values.put(ArmorItem.Type.HELMET, helmet);
        values.put(ArmorItem.Type.CHESTPLATE, chestplate);
        values.put(ArmorItem.Type.LEGGINGS, leggings);
        values.put(ArmorItem.Type.BOOTS, boots);
        return values;
    }
}
