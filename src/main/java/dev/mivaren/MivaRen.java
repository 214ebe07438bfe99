/*
 * Mod entry point for the mivaren id. The constructor attaches each deferred registry and the
 * LivingForge, Steamworks, Ivory Tyrant and Taran registration hooks to the mod event bus. It then
 * registers network payloads and a server and a client config file. id builds resource locations
 * in this mod's namespace, and LivingForgeClient's subscriber annotation reuses MOD_ID.
 */
package dev.mivaren;

import com.raltaro.livingforge.LivingForgeMod;

import dev.mivaren.backport.network.RegisterPayloadHandlersEvent;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.config.ClientConfig;
import dev.mivaren.network.ModNetwork;
import dev.mivaren.registry.ModArmorMaterials;
import dev.mivaren.registry.ModCreativeTabs;
import dev.mivaren.registry.ModDataComponents;
import dev.mivaren.registry.ModEntities;
import dev.mivaren.registry.ModItems;
import dev.mivaren.registry.ModParticles;
import dev.mivaren.registry.ModSounds;
import dev.mivaren.steamworks.SteamworksArmorMod;
import dev.mivaren.taran.TaranArmor;
import dev.mexer.ivorytyrant.IvoryTyrantMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(MivaRen.MOD_ID)
public final class MivaRen {
    public static final String MOD_ID = "mivaren";

    public MivaRen() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext container = ModLoadingContext.get();

        ModDataComponents.REGISTRY.register(bus);
        ModEntities.REGISTRY.register(bus);
        ModArmorMaterials.REGISTRY.register(bus);
        ModItems.REGISTRY.register(bus);
        ModParticles.REGISTRY.register(bus);
        ModSounds.REGISTRY.register(bus);
        ModCreativeTabs.REGISTRY.register(bus);
        LivingForgeMod.register(bus);
        SteamworksArmorMod.register(bus);
        IvoryTyrantMod.register(bus);
        // TaranArmor is the only hook that also receives the loading context.
        TaranArmor.register(bus, container);
        // Payloads are registered by building a RegisterPayloadHandlersEvent directly and handing
        // it to ModNetwork, so this runs during construction instead of waiting for a bus event.
        ModNetwork.registerPayloads(new RegisterPayloadHandlersEvent());

        // The config file names use the aegisarmory prefix rather than MOD_ID.
        container.registerConfig(ModConfig.Type.SERVER, AegisConfig.SPEC, "aegisarmory-server.toml");
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, "aegisarmory-client.toml");
    }

    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }
}
