/*
 * Immutable armor material built at runtime from a defense map, an enchantment value, lazily
 * resolved sound and repair suppliers, texture layers, toughness and knockback resistance. It is
 * exposed both through the vanilla material interface and through plain accessors. Durability is
 * computed from a fixed per-slot table times 37 rather than stored, and Layer turns an asset name
 * into a worn texture location.
 */
package dev.mivaren.backport;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.crafting.Ingredient;

/** Runtime-constructible armor material. */
public final class ArmorMaterial implements net.minecraft.world.item.ArmorMaterial {
    public static final ResourceKey<Registry<ArmorMaterial>> KEY =
            ResourceKey.m_135788_(new ResourceLocation("aegis_backport", "armor_materials"));

    /** One worn texture layer. */
    public record Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
        public Layer(ResourceLocation assetName) {
            this(assetName, "", false);
        }

        /**
         * The location is built from assetName's two parts as
         * textures/models/armor/<asset>_layer_N<suffix>.png, with N = 2 for inner and 1 otherwise.
         * For example, suffix "_overlay" with inner ends in _layer_2_overlay.png.
         */
        public ResourceLocation texture(boolean inner) {
            return new ResourceLocation(assetName.m_135827_(),
                    "textures/models/armor/" + assetName.m_135815_() + "_layer_"
                            + (inner ? 2 : 1) + suffix + ".png");
        }
    }

    private final Map<ArmorItem.Type, Integer> defense;
    private final int enchantment;
    private final Supplier<SoundEvent> sound;
    private final Supplier<Ingredient> repair;
    private final List<Layer> layers;
    private final float toughness;
    private final float resistance;

    public ArmorMaterial(Map<ArmorItem.Type, Integer> defense,
                         int enchantment,
                         Supplier<SoundEvent> sound,
                         Supplier<Ingredient> repair,
                         List<Layer> layers,
                         float toughness,
                         float resistance) {
        // Map.copyOf and List.copyOf take immutable snapshots, so later edits to the caller's
        // collections have no effect. Both throw on null keys, values or elements.
        this.defense = Map.copyOf(defense);
        this.enchantment = enchantment;
        this.sound = sound;
        this.repair = repair;
        this.layers = List.copyOf(layers);
        this.toughness = toughness;
        this.resistance = resistance;
    }

    /** Slot-relative durability table. */
    public static int durability(ArmorItem.Type type, int multiple) {
        // The switch covers all four types. With multiple 37, a helmet gets 407, a chestplate 592,
        // leggings 555 and boots 481.
        return multiple * switch (type) {
            case HELMET -> 11;
            case CHESTPLATE -> 16;
            case LEGGINGS -> 15;
            case BOOTS -> 13;
        };
    }

    public int m_266425_(ArmorItem.Type type) {
        return durability(type, 37);
    }

    /** Defense for the slot, or 0 when the map has no entry. */
    public int m_7366_(ArmorItem.Type type) {
        return defense.getOrDefault(type, 0);
    }

    public int m_6646_() {
        return enchantment;
    }

    public SoundEvent m_7344_() {
        // The sound and repair suppliers are called on every lookup, not once at construction.
        return sound.get();
    }

    public Ingredient m_6230_() {
        return repair.get();
    }

    /** Name of the first layer's asset. */
    public String m_6082_() {
        // This throws when layers is empty, since only index 0 is read.
        return layers.get(0).assetName().toString();
    }

    public float m_6651_() {
        return toughness;
    }

    public float m_6649_() {
        return resistance;
    }

    public float toughness() {
        return toughness;
    }

    public float knockbackResistance() {
        return resistance;
    }

    public Map<ArmorItem.Type, Integer> defense() {
        return defense;
    }

    public List<Layer> layers() {
        return layers;
    }

    public int enchantmentValue() {
        return enchantment;
    }

    public Supplier<SoundEvent> equipSound() {
        return sound;
    }

    public ArmorMaterial value() {
        return this;
    }
}
