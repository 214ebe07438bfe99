/*
 * Declares one creative tab. REGISTRY is a DeferredRegister over Registries.f_279569_ for the
 * namespace "mivaren", and TAB is its single entry, registered as graviton_armor from a supplier
 * that builds the tab. The builder is given the string "itemGroup.mivaren" through
 * Component.m_237115_ and an icon supplier that makes a fresh AEGIS_EMBLEM stack on each call. It
 * also gets a callback that passes 99 entries to output.m_246326_ in a fixed order, drawn from
 * ModItems and four other classes. The class holds only static fields and cannot be instantiated.
 */
package dev.mivaren.registry;

import com.raltaro.livingforge.LivingForgeMod;

import dev.mivaren.backport.registry.DeferredHolder;
import dev.mivaren.backport.registry.DeferredRegister;
import dev.mivaren.steamworks.SteamworksArmorMod;
import dev.mivaren.taran.TaranItems;
import dev.mexer.ivorytyrant.IvoryTyrantMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class ModCreativeTabs {
    /**
     * The namespace is the literal "mivaren", unlike the MivaRen.id calls in the other classes, so
     * a change of namespace has to be made here by hand as well.
     */
    public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.f_279569_, "mivaren");
    /**
     * The builder lambda is a supplier handed to register, so nothing here builds the tab while
     * the class initialises; building waits until the register invokes the supplier. The registry
     * name graviton_armor differs from the "itemGroup.mivaren" string given to the builder.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = REGISTRY.register("graviton_armor",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.mivaren"))
                    .m_257737_(() -> new ItemStack(ModItems.AEGIS_EMBLEM.get()))
                    .m_257501_((parameters, output) -> {
                        // The get() calls run each time this callback runs, not when the builder
                        // is created, so every holder is looked up at that moment. The list opens
                        // with five parts and then the four GRAVITON fields.
                        output.m_246326_(ModItems.AEGIS_CORE.get());
                        output.m_246326_(ModItems.REINFORCED_NETHERITE_PLATE.get());
                        // TEMPERED_FRAME comes from LivingForgeMod, not ModItems, though it sits
                        // among the ModItems entries before the GRAVITON fields.
                        output.m_246326_(LivingForgeMod.TEMPERED_FRAME.get());
                        output.m_246326_(ModItems.POWER_LATCH.get());
                        output.m_246326_(ModItems.SINGULARITY_LENS.get());
                        output.m_246326_(ModItems.GRAVITON_HELMET.get());
                        output.m_246326_(ModItems.GRAVITON_CHESTPLATE.get());
                        output.m_246326_(ModItems.GRAVITON_LEGGINGS.get());
                        output.m_246326_(ModItems.GRAVITON_BOOTS.get());
                        // From here the list runs in eighteen blocks of five: one lead item, then
                        // four fields ending in HELMET, CHEST or CHESTPLATE, LEGS or LEGGINGS, and
                        // BOOTS.
                        output.m_246326_(ModItems.LIVING_STEEL_INGOT.get());
                        output.m_246326_(ModItems.LIVING_FORGE_HELMET.get());
                        output.m_246326_(ModItems.LIVING_FORGE_CHESTPLATE.get());
                        output.m_246326_(ModItems.LIVING_FORGE_LEGGINGS.get());
                        output.m_246326_(ModItems.LIVING_FORGE_BOOTS.get());
                        output.m_246326_(ModItems.PISTON_DRIVE.get());
                        // These four come from SteamworksArmorMod, while the block's lead item
                        // comes from ModItems.
                        output.m_246326_(SteamworksArmorMod.HELMET.get());
                        output.m_246326_(SteamworksArmorMod.CHESTPLATE.get());
                        output.m_246326_(SteamworksArmorMod.LEGGINGS.get());
                        output.m_246326_(SteamworksArmorMod.BOOTS.get());
                        // This whole block, lead item included, comes from LivingForgeMod.
                        output.m_246326_(LivingForgeMod.SYMBIOTE_BUCKET.get());
                        output.m_246326_(LivingForgeMod.SYMBIOTE_HELMET.get());
                        output.m_246326_(LivingForgeMod.SYMBIOTE_CHESTPLATE.get());
                        output.m_246326_(LivingForgeMod.SYMBIOTE_LEGGINGS.get());
                        output.m_246326_(LivingForgeMod.SYMBIOTE_BOOTS.get());
                        output.m_246326_(ModItems.VERDICT_SCALES.get());
                        // IvoryTyrantMod supplies these four and the next block's four ROYAL
                        // fields; both lead items are ModItems.
                        output.m_246326_(IvoryTyrantMod.HELMET.get());
                        output.m_246326_(IvoryTyrantMod.CHEST.get());
                        output.m_246326_(IvoryTyrantMod.LEGS.get());
                        output.m_246326_(IvoryTyrantMod.BOOTS.get());
                        output.m_246326_(ModItems.SCEPTRE_HEAD.get());
                        output.m_246326_(IvoryTyrantMod.ROYAL_HELMET.get());
                        output.m_246326_(IvoryTyrantMod.ROYAL_CHEST.get());
                        output.m_246326_(IvoryTyrantMod.ROYAL_LEGS.get());
                        output.m_246326_(IvoryTyrantMod.ROYAL_BOOTS.get());
                        // Blocks from here through the BERSERKER fields come entirely from
                        // ModItems, except the TaranItems set.
                        output.m_246326_(ModItems.SIEGE_BREECH.get());
                        output.m_246326_(ModItems.JUGGERNAUT_HELMET.get());
                        output.m_246326_(ModItems.JUGGERNAUT_CHESTPLATE.get());
                        output.m_246326_(ModItems.JUGGERNAUT_LEGGINGS.get());
                        output.m_246326_(ModItems.JUGGERNAUT_BOOTS.get());
                        output.m_246326_(ModItems.COMBUSTION_CHAMBER.get());
                        output.m_246326_(ModItems.FLAMETHROWER_HELMET.get());
                        output.m_246326_(ModItems.FLAMETHROWER_CHESTPLATE.get());
                        output.m_246326_(ModItems.FLAMETHROWER_LEGGINGS.get());
                        output.m_246326_(ModItems.FLAMETHROWER_BOOTS.get());
                        output.m_246326_(ModItems.IMPACT_STRIKER.get());
                        // TaranItems supplies these four, behind ModItems.IMPACT_STRIKER.
                        output.m_246326_(TaranItems.HELMET.get());
                        output.m_246326_(TaranItems.CHEST.get());
                        output.m_246326_(TaranItems.LEGS.get());
                        output.m_246326_(TaranItems.BOOTS.get());
                        output.m_246326_(ModItems.COLOSSUS_FLYWHEEL.get());
                        output.m_246326_(ModItems.TITAN_HELMET.get());
                        output.m_246326_(ModItems.TITAN_CHESTPLATE.get());
                        output.m_246326_(ModItems.TITAN_LEGGINGS.get());
                        output.m_246326_(ModItems.TITAN_BOOTS.get());
                        // The explicit cast to ItemLike decides which m_246326_ overload takes
                        // this value; it is the only entry in the list with a cast.
                        output.m_246326_((ItemLike) ModItems.ROADWARDEN_SHIELD.get());
                        output.m_246326_(ModItems.ROADWARDEN_HELMET.get());
                        output.m_246326_(ModItems.ROADWARDEN_CHESTPLATE.get());
                        output.m_246326_(ModItems.ROADWARDEN_LEGGINGS.get());
                        output.m_246326_(ModItems.ROADWARDEN_BOOTS.get());
                        output.m_246326_(ModItems.IMPOSSIBLE_CUBE.get());
                        output.m_246326_(ModItems.PARALLAX_HELMET.get());
                        output.m_246326_(ModItems.PARALLAX_CHESTPLATE.get());
                        output.m_246326_(ModItems.PARALLAX_LEGGINGS.get());
                        output.m_246326_(ModItems.PARALLAX_BOOTS.get());
                        output.m_246326_(ModItems.BREWERS_KEG.get());
                        output.m_246326_(ModItems.BRAWLER_HELMET.get());
                        output.m_246326_(ModItems.BRAWLER_CHESTPLATE.get());
                        output.m_246326_(ModItems.BRAWLER_LEGGINGS.get());
                        output.m_246326_(ModItems.BRAWLER_BOOTS.get());
                        output.m_246326_(ModItems.FURY_SHACKLES.get());
                        output.m_246326_(ModItems.BERSERKER_HELMET.get());
                        output.m_246326_(ModItems.BERSERKER_CHESTPLATE.get());
                        output.m_246326_(ModItems.BERSERKER_LEGGINGS.get());
                        output.m_246326_(ModItems.BERSERKER_BOOTS.get());
                        output.m_246326_(ModItems.BROADCAST_MATRIX.get());
                        // SteamworksArmorMod supplies a second set here, the four
                        // FACELESS_BROADCASTER fields.
                        output.m_246326_(SteamworksArmorMod.FACELESS_BROADCASTER_HELMET.get());
                        output.m_246326_(SteamworksArmorMod.FACELESS_BROADCASTER_CHESTPLATE.get());
                        output.m_246326_(SteamworksArmorMod.FACELESS_BROADCASTER_LEGGINGS.get());
                        output.m_246326_(SteamworksArmorMod.FACELESS_BROADCASTER_BOOTS.get());
                        // ModItems supplies every remaining entry from here to the end.
                        output.m_246326_(ModItems.OATHSTONE.get());
                        output.m_246326_(ModItems.HAMMER_ARMOR_HELMET.get());
                        output.m_246326_(ModItems.HAMMER_ARMOR_CHESTPLATE.get());
                        output.m_246326_(ModItems.HAMMER_ARMOR_LEGGINGS.get());
                        output.m_246326_(ModItems.HAMMER_ARMOR_BOOTS.get());
                        output.m_246326_(ModItems.ASCENDANT_PRISM.get());
                        output.m_246326_(ModItems.AURA_HELMET.get());
                        output.m_246326_(ModItems.AURA_CHESTPLATE.get());
                        output.m_246326_(ModItems.AURA_LEGGINGS.get());
                        output.m_246326_(ModItems.AURA_BOOTS.get());
                        output.m_246326_(ModItems.COMMAND_INSIGNIA.get());
                        output.m_246326_(ModItems.COMMANDER_HELMET.get());
                        output.m_246326_(ModItems.COMMANDER_CHESTPLATE.get());
                        output.m_246326_(ModItems.COMMANDER_LEGGINGS.get());
                        output.m_246326_(ModItems.COMMANDER_BOOTS.get());
                        // The last block; any entry added after it is passed to output after
                        // ROCKET_BOOTS.
                        output.m_246326_(ModItems.LAUNCH_CONTROL_UNIT.get());
                        output.m_246326_(ModItems.ROCKET_HELMET.get());
                        output.m_246326_(ModItems.ROCKET_CHESTPLATE.get());
                        output.m_246326_(ModItems.ROCKET_LEGGINGS.get());
                        output.m_246326_(ModItems.ROCKET_BOOTS.get());
                    })
                    .m_257652_());

    /**
     * Private, so the class, which only holds static registry fields, cannot be instantiated.
     */
    private ModCreativeTabs() {
    }
}
