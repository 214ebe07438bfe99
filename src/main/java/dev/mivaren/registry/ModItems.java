/*
 * Declares every item of the mod as a public static DeferredItem handle on one item
 * DeferredRegister in the "mivaren" namespace. Each armour family has a small private helper that
 * registers one piece per ArmorItem.Type. The helper gives registerItem a factory for the family's
 * item class and Properties built from ArmorMaterial.durability(type, multiplier), m_41486_ and a
 * rarity. Most crafting components go through craftingComponent, which derives the tooltip key
 * from the registry name; a few are registered by hand with other settings. Fields initialize top
 * to bottom when the class loads, so every registration call runs at that moment.
 */
package dev.mivaren.registry;

import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.backport.registry.DeferredItem;
import dev.mivaren.backport.registry.DeferredRegister;
import dev.mivaren.item.AuraArmorItem;
import dev.mivaren.item.BerserkerArmorItem;
import dev.mivaren.item.BrawlerArmorItem;
import dev.mivaren.item.CommanderArmorItem;
import dev.mivaren.item.CraftingComponentItem;
import dev.mivaren.item.FlamethrowerArmorItem;
import dev.mivaren.item.MivaRenItem;
import dev.mivaren.item.HammerArmorItem;
import dev.mivaren.item.JuggernautArmorItem;
import dev.mivaren.item.LivingForgeArmorItem;
import dev.mivaren.item.ParallaxArmorItem;
import dev.mivaren.item.RoadwardenArmorItem;
import dev.mivaren.item.RoadwardenShieldItem;
import dev.mivaren.item.RocketArmorItem;
import dev.mivaren.item.TitanArmorItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/** Регистрация предметов Graviton Armor. */
public final class ModItems {
    // Durability multipliers passed to ArmorMaterial.durability per armour family.
    private static final int DURABILITY_MULTIPLIER = 42;
    /**
     * DURABILITY_MULTIPLIER above is shared by rocketDesign, hammerDesign, flamethrower and armor.
     * This value is read only by forgeArmor.
     */
    private static final int FORGE_DURABILITY_MULTIPLIER = 44;
    /**
     * Read only by juggernautArmor.
     */
    private static final int JUGGERNAUT_DURABILITY_MULTIPLIER = 50;
    /**
     * Holds the same 50 as the juggernaut constant but is read only by titanArmor, so the two
     * families can change independently.
     */
    private static final int TITAN_DURABILITY_MULTIPLIER = 50;
    /**
     * Read by five helpers: commanderDesign, auraDesign, roadwardenArmor, brawlerArmor and
     * berserkerArmor. Changing it changes the durability argument of all five families at once.
     */
    private static final int ROADWARDEN_DURABILITY_MULTIPLIER = 37;
    /**
     * Equal to the roadwarden value (37) but read only by parallaxArmor.
     */
    private static final int PARALLAX_DURABILITY_MULTIPLIER = 37;
    /**
     * Must stay declared above every field that registers. Static fields initialize in text order,
     * so a helper called by an earlier field would see REGISTRY still null and throw during class
     * initialization. The int constants above are compile-time constants and are inlined, so their
     * position does not matter.
     */
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("mivaren");

    /**
     * Every registry name in this class shares the "mivaren" namespace, so each name passed
     * to the registry must be unique across all families and components.
     */
    public static final DeferredItem<Item> LAUNCH_CONTROL_UNIT = craftingComponent("launch_control_unit", Rarity.RARE);

    /**
     * rocketDesign prefixes the slot, so this registers "rocket_helmet" with
     * ArmorMaterial.durability(HELMET, 42) passed to m_41503_.
     */
    public static final DeferredItem<RocketArmorItem> ROCKET_HELMET = rocketDesign("helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<RocketArmorItem> ROCKET_CHESTPLATE = rocketDesign("chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<RocketArmorItem> ROCKET_LEGGINGS = rocketDesign("leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<RocketArmorItem> ROCKET_BOOTS = rocketDesign("boots", ArmorItem.Type.BOOTS);

    /**
     * The Properties chain is built once, when the calling field initializes. Building the
     * RocketArmorItem is left to the lambda, which captures type and builds the item from whatever
     * Properties it receives.
     */
    private static DeferredItem<RocketArmorItem> rocketDesign(String slot, ArmorItem.Type type) {
        return REGISTRY.registerItem("rocket_" + slot, properties -> new RocketArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }

    /**
     * Goes through craftingComponent, giving id "command_insignia", tooltip key
     * "tooltip.mivaren.command_insignia", m_41487_(16) and Rarity.RARE.
     */
    public static final DeferredItem<Item> COMMAND_INSIGNIA = craftingComponent("command_insignia", Rarity.RARE);

    /**
     * commanderDesign adds the "commander_" prefix, e.g. "commander_helmet".
     */
    public static final DeferredItem<CommanderArmorItem> COMMANDER_HELMET = commanderDesign("helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<CommanderArmorItem> COMMANDER_CHESTPLATE = commanderDesign("chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<CommanderArmorItem> COMMANDER_LEGGINGS = commanderDesign("leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<CommanderArmorItem> COMMANDER_BOOTS = commanderDesign("boots", ArmorItem.Type.BOOTS);

    /**
     * Reads ROADWARDEN_DURABILITY_MULTIPLIER (37), not DURABILITY_MULTIPLIER, so commander pieces
     * follow any change to that value.
     */
    private static DeferredItem<CommanderArmorItem> commanderDesign(String slot, ArmorItem.Type type) {
        return REGISTRY.registerItem("commander_" + slot, properties -> new CommanderArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, ROADWARDEN_DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }

    /**
     * Registered as "aura_" + slot, e.g. "aura_boots".
     */
    public static final DeferredItem<AuraArmorItem> AURA_HELMET = auraDesign("helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<AuraArmorItem> AURA_CHESTPLATE = auraDesign("chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<AuraArmorItem> AURA_LEGGINGS = auraDesign("leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<AuraArmorItem> AURA_BOOTS = auraDesign("boots", ArmorItem.Type.BOOTS);
    /**
     * An ordinary crafting component placed among the aura fields. Its position only sets where it
     * falls in the registration order.
     */
    public static final DeferredItem<Item> ASCENDANT_PRISM = craftingComponent("ascendant_prism", Rarity.RARE);

    /**
     * Uses the same multiplier of 37 as the commander and roadwarden families.
     */
    private static DeferredItem<AuraArmorItem> auraDesign(String slot, ArmorItem.Type type) {
        return REGISTRY.registerItem("aura_" + slot, properties -> new AuraArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, ROADWARDEN_DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }

    /**
     * The prefix is "hammer_armor_", so ids read "hammer_armor_helmet" and so on, matching the
     * field names.
     */
    public static final DeferredItem<HammerArmorItem> HAMMER_ARMOR_HELMET = hammerDesign("helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<HammerArmorItem> HAMMER_ARMOR_CHESTPLATE = hammerDesign("chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<HammerArmorItem> HAMMER_ARMOR_LEGGINGS = hammerDesign("leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<HammerArmorItem> HAMMER_ARMOR_BOOTS = hammerDesign("boots", ArmorItem.Type.BOOTS);

    /**
     * Shares multiplier 42 with the rocket, flamethrower and graviton pieces.
     */
    private static DeferredItem<HammerArmorItem> hammerDesign(String slot, ArmorItem.Type type) {
        return REGISTRY.registerItem("hammer_armor_" + slot, properties -> new HammerArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }

    /**
     * Unlike the four *Design helpers above, flamethrower takes the full id, so the caller spells
     * out "flamethrower_helmet" itself.
     */
    public static final DeferredItem<FlamethrowerArmorItem> FLAMETHROWER_HELMET = flamethrower("flamethrower_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<FlamethrowerArmorItem> FLAMETHROWER_CHESTPLATE = flamethrower("flamethrower_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<FlamethrowerArmorItem> FLAMETHROWER_LEGGINGS = flamethrower("flamethrower_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<FlamethrowerArmorItem> FLAMETHROWER_BOOTS = flamethrower("flamethrower_boots", ArmorItem.Type.BOOTS);

    /**
     * The name is used unchanged as the registry id; durability uses multiplier 42.
     */
    private static DeferredItem<FlamethrowerArmorItem> flamethrower(String name, ArmorItem.Type type) {
        return REGISTRY.registerItem(name, properties -> new FlamethrowerArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }

    /**
     * This is built by hand instead of through craftingComponent, but it uses the same stack size
     * of 16 and the same tooltip key pattern, "tooltip.mivaren.aegis_core".
     */
    public static final DeferredItem<Item> AEGIS_CORE = REGISTRY.register("aegis_core",
            () -> new CraftingComponentItem(new Item.Properties().m_41487_(16).m_41486_().m_41497_(Rarity.RARE), "tooltip.mivaren.aegis_core"));

    /**
     * Built by hand with no m_41487_ call and Rarity.UNCOMMON, so it keeps the Item.Properties
     * default for that setting. Its tooltip key still follows the "tooltip.mivaren." + id pattern.
     */
    public static final DeferredItem<Item> POWER_LATCH = REGISTRY.register("power_latch",
            () -> new CraftingComponentItem(new Item.Properties().m_41486_().m_41497_(Rarity.UNCOMMON), "tooltip.mivaren.power_latch"));
    /**
     * Each call here yields a stack setting of 16, Rarity.RARE and a key such as
     * "tooltip.mivaren.singularity_lens".
     */
    public static final DeferredItem<Item> SINGULARITY_LENS = craftingComponent("singularity_lens", Rarity.RARE);
    public static final DeferredItem<Item> PISTON_DRIVE = craftingComponent("piston_drive", Rarity.RARE);
    public static final DeferredItem<Item> BROADCAST_MATRIX = craftingComponent("broadcast_matrix", Rarity.RARE);
    public static final DeferredItem<Item> VERDICT_SCALES = craftingComponent("verdict_scales", Rarity.RARE);
    public static final DeferredItem<Item> COMBUSTION_CHAMBER = craftingComponent("combustion_chamber", Rarity.RARE);
    public static final DeferredItem<Item> SCEPTRE_HEAD = craftingComponent("sceptre_head", Rarity.RARE);
    public static final DeferredItem<Item> SIEGE_BREECH = craftingComponent("siege_breech", Rarity.RARE);
    public static final DeferredItem<Item> IMPACT_STRIKER = craftingComponent("impact_striker", Rarity.RARE);
    public static final DeferredItem<Item> COLOSSUS_FLYWHEEL = craftingComponent("colossus_flywheel", Rarity.RARE);
    public static final DeferredItem<Item> IMPOSSIBLE_CUBE = craftingComponent("impossible_cube", Rarity.RARE);
    public static final DeferredItem<Item> FURY_SHACKLES = craftingComponent("fury_shackles", Rarity.RARE);
    public static final DeferredItem<Item> OATHSTONE = craftingComponent("oathstone", Rarity.RARE);
    /**
     * A plain Item rather than a CraftingComponentItem, so it carries no tooltip key. It also gets
     * m_41487_(1), no m_41486_ and Rarity.EPIC.
     */
    public static final DeferredItem<Item> AEGIS_EMBLEM = REGISTRY.register("aegis_emblem", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    /**
     * Same shape as POWER_LATCH: no m_41487_ call, UNCOMMON rarity and a name-derived tooltip key.
     */
    public static final DeferredItem<Item> LIVING_STEEL_INGOT = REGISTRY.register("living_steel_ingot",
            () -> new CraftingComponentItem(new Item.Properties().m_41486_().m_41497_(Rarity.UNCOMMON), "tooltip.mivaren.living_steel_ingot"));
    /**
     * The graviton set goes through armor(), which builds MivaRenItem with multiplier 42.
     */
    public static final DeferredItem<MivaRenItem> GRAVITON_HELMET = armor("graviton_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<MivaRenItem> GRAVITON_CHESTPLATE = armor("graviton_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<MivaRenItem> GRAVITON_LEGGINGS = armor("graviton_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<MivaRenItem> GRAVITON_BOOTS = armor("graviton_boots", ArmorItem.Type.BOOTS);
    /**
     * The living forge set goes through forgeArmor with multiplier 44.
     */
    public static final DeferredItem<LivingForgeArmorItem> LIVING_FORGE_HELMET = forgeArmor("living_forge_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<LivingForgeArmorItem> LIVING_FORGE_CHESTPLATE = forgeArmor("living_forge_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<LivingForgeArmorItem> LIVING_FORGE_LEGGINGS = forgeArmor("living_forge_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<LivingForgeArmorItem> LIVING_FORGE_BOOTS = forgeArmor("living_forge_boots", ArmorItem.Type.BOOTS);

    /**
     * A standard crafting component: id "reinforced_netherite_plate", stack setting 16, RARE.
     */
    public static final DeferredItem<Item> REINFORCED_NETHERITE_PLATE = craftingComponent("reinforced_netherite_plate", Rarity.RARE);

    /**
     * Juggernaut pieces use multiplier 50 and Rarity.EPIC.
     */
    public static final DeferredItem<JuggernautArmorItem> JUGGERNAUT_HELMET = juggernautArmor("juggernaut_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<JuggernautArmorItem> JUGGERNAUT_CHESTPLATE = juggernautArmor("juggernaut_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<JuggernautArmorItem> JUGGERNAUT_LEGGINGS = juggernautArmor("juggernaut_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<JuggernautArmorItem> JUGGERNAUT_BOOTS = juggernautArmor("juggernaut_boots", ArmorItem.Type.BOOTS);

    /**
     * One of only two armour helpers with Rarity.EPIC; titanArmor is the other.
     */
    private static DeferredItem<JuggernautArmorItem> juggernautArmor(String name, ArmorItem.Type type) {
        return REGISTRY.registerItem(name, properties -> new JuggernautArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, JUGGERNAUT_DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.EPIC));
    }

    /**
     * Titan pieces use their own multiplier of 50 and Rarity.EPIC.
     */
    public static final DeferredItem<TitanArmorItem> TITAN_HELMET = titanArmor("titan_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<TitanArmorItem> TITAN_CHESTPLATE = titanArmor("titan_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<TitanArmorItem> TITAN_LEGGINGS = titanArmor("titan_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<TitanArmorItem> TITAN_BOOTS = titanArmor("titan_boots", ArmorItem.Type.BOOTS);

    /**
     * Matches juggernautArmor except for the item class and the constant it reads.
     */
    private static DeferredItem<TitanArmorItem> titanArmor(String name, ArmorItem.Type type) {
        return REGISTRY.registerItem(name, properties -> new TitanArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, TITAN_DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.EPIC));
    }

    /**
     * Roadwarden pieces use multiplier 37 and Rarity.RARE.
     */
    public static final DeferredItem<RoadwardenArmorItem> ROADWARDEN_HELMET = roadwardenArmor("roadwarden_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<RoadwardenArmorItem> ROADWARDEN_CHESTPLATE = roadwardenArmor("roadwarden_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<RoadwardenArmorItem> ROADWARDEN_LEGGINGS = roadwardenArmor("roadwarden_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<RoadwardenArmorItem> ROADWARDEN_BOOTS = roadwardenArmor("roadwarden_boots", ArmorItem.Type.BOOTS);

    /**
     * Uses the method reference RoadwardenShieldItem::new as the factory, so that constructor must
     * take a single Item.Properties. m_41503_ gets the fixed 336 * 2 = 672 instead of an
     * ArmorMaterial.durability value, so no multiplier constant affects it.
     */
    public static final DeferredItem<RoadwardenShieldItem> ROADWARDEN_SHIELD = REGISTRY.registerItem("roadwarden_shield", RoadwardenShieldItem::new,
        new Item.Properties().m_41503_(336 * 2).m_41486_().m_41497_(Rarity.RARE));

    /**
     * Takes the full id such as "roadwarden_boots" and reads ROADWARDEN_DURABILITY_MULTIPLIER.
     */
    private static DeferredItem<RoadwardenArmorItem> roadwardenArmor(String name, ArmorItem.Type type) {
        return REGISTRY.registerItem(name, properties -> new RoadwardenArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, ROADWARDEN_DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }

    /**
     * Parallax pieces read PARALLAX_DURABILITY_MULTIPLIER (37).
     */
    public static final DeferredItem<ParallaxArmorItem> PARALLAX_HELMET = parallaxArmor("parallax_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<ParallaxArmorItem> PARALLAX_CHESTPLATE = parallaxArmor("parallax_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<ParallaxArmorItem> PARALLAX_LEGGINGS = parallaxArmor("parallax_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<ParallaxArmorItem> PARALLAX_BOOTS = parallaxArmor("parallax_boots", ArmorItem.Type.BOOTS);

    /**
     * The only reader of PARALLAX_DURABILITY_MULTIPLIER.
     */
    private static DeferredItem<ParallaxArmorItem> parallaxArmor(String name, ArmorItem.Type type) {
        return REGISTRY.registerItem(name, properties -> new ParallaxArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, PARALLAX_DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }

    /**
     * Brawler pieces use multiplier 37 and Rarity.RARE.
     */
    public static final DeferredItem<BrawlerArmorItem> BRAWLER_HELMET = brawlerArmor("brawler_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<BrawlerArmorItem> BRAWLER_CHESTPLATE = brawlerArmor("brawler_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<BrawlerArmorItem> BRAWLER_LEGGINGS = brawlerArmor("brawler_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<BrawlerArmorItem> BRAWLER_BOOTS = brawlerArmor("brawler_boots", ArmorItem.Type.BOOTS);

    /**
     * Built by hand, but its Properties chain and tooltip key are exactly what
     * craftingComponent("brewers_keg", Rarity.RARE) would produce.
     */
    public static final DeferredItem<Item> BREWERS_KEG = REGISTRY.register("brewers_keg",
            () -> new CraftingComponentItem(new Item.Properties().m_41487_(16).m_41486_().m_41497_(Rarity.RARE), "tooltip.mivaren.brewers_keg"));

    /**
     * Reads the roadwarden multiplier (37).
     */
    private static DeferredItem<BrawlerArmorItem> brawlerArmor(String name, ArmorItem.Type type) {
        return REGISTRY.registerItem(name, properties -> new BrawlerArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, ROADWARDEN_DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }

    /**
     * Berserker pieces use multiplier 37 and Rarity.RARE.
     */
    public static final DeferredItem<BerserkerArmorItem> BERSERKER_HELMET = berserkerArmor("berserker_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<BerserkerArmorItem> BERSERKER_CHESTPLATE = berserkerArmor("berserker_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<BerserkerArmorItem> BERSERKER_LEGGINGS = berserkerArmor("berserker_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<BerserkerArmorItem> BERSERKER_BOOTS = berserkerArmor("berserker_boots", ArmorItem.Type.BOOTS);

    /**
     * Reads the roadwarden multiplier (37), like the brawler, commander and aura helpers.
     */
    private static DeferredItem<BerserkerArmorItem> berserkerArmor(String name, ArmorItem.Type type) {
        return REGISTRY.registerItem(name, properties -> new BerserkerArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, ROADWARDEN_DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }

    /**
     * The name is used twice, as the registry id and as the tooltip key suffix, e.g. "oathstone"
     * gives "tooltip.mivaren.oathstone". Renaming one without the other is impossible here,
     * but lang entries must follow the new name.
     */
    private static DeferredItem<Item> craftingComponent(String name, Rarity rarity) {
        // Every component from here gets m_41487_(16) and m_41486_; only the rarity varies. The
        // lambda captures name, and the key is concatenated only when the supplier runs.
        return REGISTRY.register(name,
                () -> new CraftingComponentItem(new Item.Properties().m_41487_(16).m_41486_().m_41497_(rarity), "tooltip.mivaren." + name));
    }

    /**
     * The class only holds static handles and is never instantiated.
     */
    private ModItems() {}

    /**
     * Builds MivaRenItem for the graviton pieces with multiplier 42 and Rarity.RARE.
     */
    private static DeferredItem<MivaRenItem> armor(String name, ArmorItem.Type type) {
        return REGISTRY.registerItem(name, properties -> new MivaRenItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }

    /**
     * Builds LivingForgeArmorItem with multiplier 44, the only use of FORGE_DURABILITY_MULTIPLIER.
     */
    private static DeferredItem<LivingForgeArmorItem> forgeArmor(String name, ArmorItem.Type type) {
        return REGISTRY.registerItem(name, properties -> new LivingForgeArmorItem(type, properties),
                new Item.Properties().m_41503_(ArmorMaterial.durability(type, FORGE_DURABILITY_MULTIPLIER)).m_41486_().m_41497_(Rarity.RARE));
    }
}
