/*
 * Declares the Symbiote armor set's registry entries under the mivaren namespace: a sound, integer
 * data components, an armor material, crafting items, four armor pieces and a tendril entity type.
 * Each entry is handed to one of five deferred registers as a supplier, so nothing is built until
 * register(IEventBus) attaches those registers to the mod bus. Static fields initialize top to
 * bottom, so each register is declared above the entries that use it. The armor items reach the
 * material, and the material reaches the equip sound, only through holders that resolve when the
 * suppliers run.
 */
package com.raltaro.livingforge;

import com.mojang.serialization.Codec;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.backport.component.DataComponentType;
import dev.mivaren.backport.network.ByteBufCodecs;
import dev.mivaren.backport.registry.DeferredHolder;
import dev.mivaren.backport.registry.DeferredItem;
import dev.mivaren.backport.registry.DeferredRegister;
import dev.mivaren.item.CraftingComponentItem;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Central registry holder for the Symbiote armor set.
 */
public final class LivingForgeMod {
    /**
     * All registry entries use this namespace, which matches the MivaRen parent, so ids come
     * from MivaRen.id rather than from this class.
     */
    public static final String MOD_ID = "mivaren";

    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(ArmorMaterial.KEY, MOD_ID);
    public static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents(DataComponentType.KEY, MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    /**
     * The EntityType<?> element type ties this register to entity registration; SOUND_EVENTS below
     * follows the same pattern for SoundEvent.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.f_256939_, MOD_ID);
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.f_256840_, MOD_ID);

    /**
     * The sound event is built with the same path, symbiote_equip, as its registry entry, so both
     * names match.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SYMBIOTE_EQUIP_SOUND =
            SOUND_EVENTS.register("symbiote_equip", () -> SoundEvent.m_262824_(id("symbiote_equip")));

    /**
     * Each component holds one Integer, saved through a range-checked codec and synced to clients
     * as a var-int. Adaptation is limited to 0 through 5; SymbioteArmorItem's tint switch gives 2
     * to 5 fixed colors and 0 and 1 a pulsing one.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SYMBIOTE_ADAPTATION =
            DATA_COMPONENTS.registerComponentType("symbiote_adaptation", b -> b.persistent(Codec.intRange(0, 5))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * Assault ticks and the two cooldowns below accept 0 to 72000; a saved value outside that
     * range fails the codec's check.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SYMBIOTE_ASSAULT_TICKS =
            DATA_COMPONENTS.registerComponentType("symbiote_assault_ticks", b -> b.persistent(Codec.intRange(0, 72000))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SYMBIOTE_COOLDOWN_TICKS =
            DATA_COMPONENTS.registerComponentType("symbiote_cooldown_ticks", b -> b.persistent(Codec.intRange(0, 72000))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SYMBIOTE_GUARD_COOLDOWN =
            DATA_COMPONENTS.registerComponentType("symbiote_guard_cooldown", b -> b.persistent(Codec.intRange(0, 72000))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * Guard flash has the smallest range, 0 to 12; SymbioteArmorItem treats any guardFlash above 0
     * as an active flash when choosing guard state and pulse rate.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SYMBIOTE_GUARD_FLASH =
            DATA_COMPONENTS.registerComponentType("symbiote_guard_flash", b -> b.persistent(Codec.intRange(0, 12))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    // Legacy components that stay registered but are not read here.
    @SuppressWarnings("unused") private static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LEGACY_BIOMASS =
            DATA_COMPONENTS.registerComponentType("symbiote_biomass", b -> b.persistent(Codec.intRange(0, 100))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));
    @SuppressWarnings("unused") private static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LEGACY_MUTATION =
            DATA_COMPONENTS.registerComponentType("symbiote_mutation", b -> b.persistent(Codec.intRange(0, 4))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));
    @SuppressWarnings("unused") private static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LEGACY_MUTATION_TICKS =
            DATA_COMPONENTS.registerComponentType("symbiote_mutation_ticks", b -> b.persistent(Codec.intRange(0, 240))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));
    @SuppressWarnings("unused") private static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LEGACY_ULTIMATE_TICKS =
            DATA_COMPONENTS.registerComponentType("symbiote_ultimate_ticks", b -> b.persistent(Codec.intRange(0, 1200))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));
    @SuppressWarnings("unused") private static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LEGACY_PREY_ID =
            DATA_COMPONENTS.registerComponentType("symbiote_prey_id", b -> b.persistent(Codec.intRange(0, Integer.MAX_VALUE))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * The defense map comes from symbioteDefense(), and 18, 3.25F and 0.15F are passed
     * positionally to the backported ArmorMaterial constructor. All three layers share the
     * symbiote id; the second and third add the suffixes _veins and _eyes with the flag false.
     * SymbioteArmorItem's tint hook treats layer index 0, index 1 and higher indices differently,
     * matching three layers here.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SYMBIOTE_MATERIAL =
            ARMOR_MATERIALS.register("symbiote", () -> new ArmorMaterial(
                    symbioteDefense(),
                    18,
                    SYMBIOTE_EQUIP_SOUND,
                    () -> Ingredient.m_43929_(new ItemLike[]{Items.f_42754_}),
                    List.of(
                            new ArmorMaterial.Layer(id("symbiote")),
                            new ArmorMaterial.Layer(id("symbiote"), "_veins", false),
                            new ArmorMaterial.Layer(id("symbiote"), "_eyes", false)
                    ),
                    3.25F,
                    0.15F
            ));

    /**
     * Tooltip keys sit under tooltip.mivaren, the same namespace as MOD_ID.
     */
    public static final DeferredItem<Item> TEMPERED_FRAME = ITEMS.register("tempered_frame",
            () -> new CraftingComponentItem(new Item.Properties().m_41486_().m_41497_(Rarity.UNCOMMON), "tooltip.mivaren.tempered_frame"));
    /**
     * The bucket uses SymbioteCraftingItem rather than CraftingComponentItem, and passes
     * Items.f_42446_ to m_41495_, the same item SymbioteArmorItem gives the player in its m_7836_
     * hook.
     */
    public static final DeferredItem<Item> SYMBIOTE_BUCKET = ITEMS.register("symbiote_bucket",
            () -> new SymbioteCraftingItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41486_()
                    .m_41495_(Items.f_42446_)
                    .m_41497_(Rarity.EPIC), "tooltip.mivaren.symbiote_bucket"));

    /**
     * These call symbioteArmor during static initialization, which reads ITEMS; because ITEMS is
     * declared above, it is already set when these lines run.
     */
    public static final DeferredItem<SymbioteArmorItem> SYMBIOTE_HELMET = symbioteArmor("symbiote_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<SymbioteArmorItem> SYMBIOTE_CHESTPLATE = symbioteArmor("symbiote_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<SymbioteArmorItem> SYMBIOTE_LEGGINGS = symbioteArmor("symbiote_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<SymbioteArmorItem> SYMBIOTE_BOOTS = symbioteArmor("symbiote_boots", ArmorItem.Type.BOOTS);

    /**
     * The final builder call receives the full namespaced id string from id(...).toString().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SymbioteTendrilEntity>> SYMBIOTE_TENDRIL =
            ENTITY_TYPES.register("symbiote_tendril", () -> EntityType.Builder
                    .<SymbioteTendrilEntity>m_20704_(SymbioteTendrilEntity::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_(id("symbiote_tendril").toString()));

    private LivingForgeMod() {
    }

    /**
     * Attaches all five deferred registers to the mod event bus; until this is called, none of the
     * suppliers above run and every holder stays unresolved.
     */
    public static void register(IEventBus modBus) {
        DATA_COMPONENTS.register(modBus);
        ARMOR_MATERIALS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        SOUND_EVENTS.register(modBus);
    }

    /**
     * Each piece gets the shared material holder, its slot type and a durability from
     * ArmorMaterial.durability with the multiplier 43; only the name and type differ between the
     * four calls.
     */
    private static DeferredItem<SymbioteArmorItem> symbioteArmor(String name, ArmorItem.Type type) {
        return ITEMS.register(name, () -> new SymbioteArmorItem(SYMBIOTE_MATERIAL, type, new Item.Properties()
                .m_41497_(Rarity.EPIC)
                .m_41503_(ArmorMaterial.durability(type, 43))));
    }

    /**
     * Builds a new map on each call; the four slots total 22 (4 + 9 + 6 + 3), with the chestplate
     * highest.
     */
    private static EnumMap<ArmorItem.Type, Integer> symbioteDefense() {
        EnumMap<ArmorItem.Type, Integer> values = new EnumMap<>(ArmorItem.Type.class);
        values.put(ArmorItem.Type.HELMET, 4);
        values.put(ArmorItem.Type.CHESTPLATE, 9);
        values.put(ArmorItem.Type.LEGGINGS, 6);
        values.put(ArmorItem.Type.BOOTS, 3);
        return values;
    }

    /**
     * Delegates to MivaRen so ids from both classes share one namespace.
     */
    public static ResourceLocation id(String path) {
        return MivaRen.id(path);
    }
}
