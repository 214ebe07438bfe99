/*
 * Wires the mod's client side into the Forge mod event bus: a key mapping, shader programs, model
 * layer definitions, entity renderers, extra humanoid render layers, particle providers and
 * resource reload listeners are each registered from the matching lifecycle event. During client
 * setup it also hands several common-side mechanics their client-only checks and applies item
 * client extensions through a backport event. The only shared state is the ACTIVATE_ARMOR_ABILITY
 * mapping, which is registered once and read again whenever its label is built.
 * registerItemExtensions and registerGuiLayers carry no subscription, so they run only when called
 * with a backport event.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RegisterClientExtensionsEvent;
import dev.mivaren.backport.client.RegisterGuiLayersEvent;
import dev.mivaren.backport.client.VanillaGuiLayers;
import dev.mivaren.mechanic.AbilityHandControl;
import dev.mivaren.mechanic.FlamethrowerCombat;
import dev.mivaren.registry.ModEntities;
import dev.mivaren.registry.ModItems;
import dev.mivaren.registry.ModParticles;
import dev.mexer.ivorytyrant.IvoryAbilities;
import dev.mexer.ivorytyrant.client.ClientEvents;
import dev.mexer.ivorytyrant.client.ClientLaserState;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

/** Mod-bus client wiring for the Graviton Armor renderer, particles, and item extensions. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {
    /**
     * One static instance serves as both the object registered with the game and the one read by
     * abilityKeyLabel, so it tracks any rebinding the player makes. It is a keyboard (KEYSYM)
     * binding that defaults to G, with translation keys for its name and its category.
     */
    public static final KeyMapping ACTIVATE_ARMOR_ABILITY = new KeyMapping(
            "key.mivaren.activate",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.mivaren"
    );

    /**
     * Holds only static handlers and state, so it is never instantiated.
     */
    private ClientModEvents() {
    }

    /**
     * Builds a short label for the current binding: a bare letter for A to Z, with any modifier
     * added, and otherwise the mapping's own display name.
     */
    public static Component abilityKeyLabel() {
        InputConstants.Key key = ACTIVATE_ARMOR_ABILITY.getKey();
        int keyCode = key.m_84873_();
        // GLFW gives the letter keys the ASCII codes of the capital letters, so casting the code
        // to char yields the letter. For example, G is 71, which becomes "G". The type test keeps
        // a mouse button with the same number from being shown as a letter.
        if (key.m_84868_() == InputConstants.Type.KEYSYM
                && keyCode >= GLFW.GLFW_KEY_A
                && keyCode <= GLFW.GLFW_KEY_Z) {
            // getCombinedName adds the mapping's key modifier, if any, in front of the text built
            // by the supplier.
            return ACTIVATE_ARMOR_ABILITY.getKeyModifier().getCombinedName(key,
                    () -> Component.m_237113_(Character.toString((char) keyCode)));
        }
        // Covers every non-letter or non-keyboard binding, such as digits, function keys or mouse
        // buttons.
        return ACTIVATE_ARMOR_ABILITY.m_90863_();
    }

    /**
     * Each ShaderInstance is built from the event's resource provider and can throw IOException,
     * which propagates out of the handler. The consumer passed with it receives the loaded program
     * so the effect classes can keep a reference.
     */
    @SubscribeEvent
    public static void registerAuraOutlineShaders(RegisterShadersEvent event) throws IOException {
        // Both effects are reset before any program below is constructed.
        AuraOutlineEffect.reload();
        RocketScope.reload();
        // The vertex format given to each program must match the vertices later drawn with it. The
        // blur and composite passes share one format, while the scope and the mask each use a
        // different one.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), MivaRen.id("rocket_scope"), DefaultVertexFormat.f_85817_),
                RocketScope::shader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), MivaRen.id("aura_outline_mask"), DefaultVertexFormat.f_85815_),
                AuraOutlineEffect::maskShader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), MivaRen.id("aura_outline_blur"), DefaultVertexFormat.f_85814_),
                AuraOutlineEffect::blurShader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), MivaRen.id("aura_outline_composite"), DefaultVertexFormat.f_85814_),
                AuraOutlineEffect::compositeShader);
    }

    /**
     * The mapping shows up in the controls screen and keeps its saved binding only once it is
     * registered here.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ACTIVATE_ARMOR_ABILITY);
    }

    /**
     * enqueueWork defers each task to the main thread after the parallel setup phase, so the item
     * registry objects and client classes are ready by then. Each task is queued separately.
     */
    @SubscribeEvent
    public static void registerAbilityHandCompatibility(FMLClientSetupEvent event) {
        // No event bus delivers the backport event here, so a fresh instance is created and passed
        // to registerItemExtensions directly.
        event.enqueueWork(() -> registerItemExtensions(new RegisterClientExtensionsEvent()));
        // These three calls hand common mechanics a predicate implemented by client classes, so
        // those mechanics can ask about client state without referring to them directly.
        event.enqueueWork(() -> AbilityHandControl.setClientCheck(AbilityHandsClient::ownsHands));
        event.enqueueWork(() -> FlamethrowerCombat.setClientBusy(FlamethrowerClient::ownsHands));
        // The laser check takes a player and looks the state up by the value returned from its
        // m_19879_.
        event.enqueueWork(() -> IvoryAbilities.setClientActiveCheck(
                player -> ClientLaserState.isActive(player.m_19879_())));
    }

    /** Registers the {@code "blocking"} item-predicate override used by the shield model. */
    @SubscribeEvent
    public static void registerShieldProperty(FMLClientSetupEvent event) {
        // Registered under the vanilla "minecraft:blocking" key so the shield's model overrides
        // can test it. The value is 1 only when the holder is using an item (m_6117_) and the item
        // in use (m_21211_) is this very stack, compared by reference. A null entity, as when the
        // item is drawn with no holder, gives 0.
        event.enqueueWork(() -> ItemProperties.register(
                ModItems.ROADWARDEN_SHIELD.get(),
                new ResourceLocation("minecraft", "blocking"),
                (stack, level, entity, seed) -> (entity != null
                        && entity.m_6117_()
                        && entity.m_21211_() == stack) ? 1.0F : 0.0F
        ));
    }

    /**
     * Every layer location used by a model must get a definition here before models are baked, or
     * looking it up later fails. Each supplier is called when baking, not at registration.
     */
    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(RocketArmorModel.HEAD, () -> RocketArmorModel.layer("head"));
        event.registerLayerDefinition(RocketArmorModel.CHEST, () -> RocketArmorModel.layer("chest"));
        event.registerLayerDefinition(RocketArmorModel.LEGS, () -> RocketArmorModel.layer("legs"));
        event.registerLayerDefinition(RocketArmorModel.FEET, () -> RocketArmorModel.layer("feet"));
        event.registerLayerDefinition(CommanderArmorModel.HEAD, () -> CommanderArmorModel.layer("head"));
        event.registerLayerDefinition(CommanderArmorModel.EYES, CommanderArmorModel::eyesLayer);
        event.registerLayerDefinition(CommanderArmorModel.CHEST, () -> CommanderArmorModel.layer("chest"));
        event.registerLayerDefinition(CommanderArmorModel.LEGS, () -> CommanderArmorModel.layer("legs"));
        event.registerLayerDefinition(CommanderArmorModel.FEET, () -> CommanderArmorModel.layer("feet"));
        // The Aura EYES layer reuses the "head" part with the flag set to true, while the four
        // armor pieces use false.
        event.registerLayerDefinition(AuraArmorModel.HEAD, () -> AuraArmorModel.layer("head", false));
        event.registerLayerDefinition(AuraArmorModel.CHEST, () -> AuraArmorModel.layer("chest", false));
        event.registerLayerDefinition(AuraArmorModel.LEGS, () -> AuraArmorModel.layer("legs", false));
        event.registerLayerDefinition(AuraArmorModel.FEET, () -> AuraArmorModel.layer("feet", false));
        event.registerLayerDefinition(AuraArmorModel.EYES, () -> AuraArmorModel.layer("head", true));
        event.registerLayerDefinition(HammerArmorModel.HEAD, () -> HammerArmorModel.layer("head"));
        event.registerLayerDefinition(HammerArmorModel.CHEST, () -> HammerArmorModel.layer("chest"));
        event.registerLayerDefinition(HammerArmorModel.LEGS, () -> HammerArmorModel.layer("legs"));
        event.registerLayerDefinition(HammerArmorModel.FEET, () -> HammerArmorModel.layer("feet"));
        // The FULL_ locations reuse the same part names as the plain ones and differ only by the
        // true flag, and the eyes layer follows the same split.
        event.registerLayerDefinition(HammerArmorModel.FULL_HEAD, () -> HammerArmorModel.layer("head", true));
        event.registerLayerDefinition(HammerArmorModel.FULL_CHEST, () -> HammerArmorModel.layer("chest", true));
        event.registerLayerDefinition(HammerArmorModel.FULL_LEGS, () -> HammerArmorModel.layer("legs", true));
        event.registerLayerDefinition(HammerArmorModel.FULL_FEET, () -> HammerArmorModel.layer("feet", true));
        event.registerLayerDefinition(HammerArmorModel.EYES, () -> HammerArmorModel.eyesLayer(false));
        event.registerLayerDefinition(HammerArmorModel.FULL_EYES, () -> HammerArmorModel.eyesLayer(true));

        event.registerLayerDefinition(FlamethrowerArmorModel.HEAD, () -> FlamethrowerArmorModel.layer("head"));
        event.registerLayerDefinition(FlamethrowerArmorModel.CHEST, () -> FlamethrowerArmorModel.layer("chest"));
        event.registerLayerDefinition(FlamethrowerArmorModel.LEGS, () -> FlamethrowerArmorModel.layer("legs"));
        event.registerLayerDefinition(FlamethrowerArmorModel.FEET, () -> FlamethrowerArmorModel.layer("feet"));
        // Sets from here down each provide separate outer and inner layer factories; Parallax adds
        // a glow layer and Berserker adds full outer and inner variants.
        event.registerLayerDefinition(MivaRenModel.OUTER_LAYER, MivaRenModel::createOuterLayer);
        event.registerLayerDefinition(MivaRenModel.INNER_LAYER, MivaRenModel::createInnerLayer);
        event.registerLayerDefinition(LivingForgeArmorModel.OUTER_LAYER, LivingForgeArmorModel::createOuterLayer);
        event.registerLayerDefinition(LivingForgeArmorModel.INNER_LAYER, LivingForgeArmorModel::createInnerLayer);
        event.registerLayerDefinition(JuggernautArmorModel.OUTER_LAYER, JuggernautArmorModel::createOuterLayer);
        event.registerLayerDefinition(JuggernautArmorModel.INNER_LAYER, JuggernautArmorModel::createInnerLayer);
        // The ivorytyrant module registers its own layer definitions on the same event.
        ClientEvents.layers(event);
        event.registerLayerDefinition(TitanArmorModel.OUTER_LAYER, TitanArmorModel::createOuterLayer);
        event.registerLayerDefinition(TitanArmorModel.INNER_LAYER, TitanArmorModel::createInnerLayer);
        event.registerLayerDefinition(RoadwardenArmorModel.OUTER_LAYER, RoadwardenArmorModel::createOuterLayer);
        event.registerLayerDefinition(RoadwardenArmorModel.INNER_LAYER, RoadwardenArmorModel::createInnerLayer);
        event.registerLayerDefinition(ParallaxArmorModel.OUTER_LAYER, ParallaxArmorModel::createOuterLayer);
        event.registerLayerDefinition(ParallaxArmorModel.INNER_LAYER, ParallaxArmorModel::createInnerLayer);
        event.registerLayerDefinition(ParallaxArmorModel.GLOW_LAYER, ParallaxArmorModel::createGlowLayer);
        event.registerLayerDefinition(BrawlerArmorModel.OUTER_LAYER, BrawlerArmorModel::createOuterLayer);
        event.registerLayerDefinition(BrawlerArmorModel.INNER_LAYER, BrawlerArmorModel::createInnerLayer);
        event.registerLayerDefinition(BerserkerArmorModel.OUTER_LAYER, BerserkerArmorModel::createOuterLayer);
        event.registerLayerDefinition(BerserkerArmorModel.INNER_LAYER, BerserkerArmorModel::createInnerLayer);
        event.registerLayerDefinition(BerserkerArmorModel.FULL_OUTER_LAYER, BerserkerArmorModel::createFullOuterLayer);
        event.registerLayerDefinition(BerserkerArmorModel.FULL_INNER_LAYER, BerserkerArmorModel::createFullInnerLayer);
    }

    /**
     * Each entity type is bound to a renderer factory that the game calls with its context once
     * renderers are created.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.COMMANDER_ECHO.get(), CommanderEchoRenderer::new);
        event.registerEntityRenderer(ModEntities.PARALLAX_REFLECTED_ARROW.get(), ParallaxReflectedArrowRenderer::new);
        event.registerEntityRenderer(ModEntities.BRAWLER_BOTTLE.get(), BrawlerBottleRenderer::new);
        event.registerEntityRenderer(ModEntities.ROCKET.get(), RocketProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.FORGE_VISUAL.get(), ForgeVisualRenderer::new);
        // Hurtbox parts draw nothing themselves but still need a registered renderer.
        event.registerEntityRenderer(ModEntities.TITAN_TORSO_HURTBOX.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.TITAN_HEAD_HURTBOX.get(), NoopRenderer::new);
    }

    /**
     * ClientEvents adds its layers first. The identity set then records which renderers were
     * already handled, because the same renderer object can be reached both as a player skin and
     * through an entity type.
     */
    @SubscribeEvent
    public static void addGlowLayers(EntityRenderersEvent.AddLayers event) {
        ClientEvents.add(event);
        Set<EntityRenderer<?>> configured = Collections.newSetFromMap(new IdentityHashMap<>());
        // Player renderers are kept per skin model name rather than per entity type, so they are
        // walked separately.
        for (String skin : event.getSkins()) {
            addGlowLayer(event.getSkin(skin), event, configured);
        }
        // Every registered entity type is checked. Types with no renderer in the map give null,
        // which then fails the instanceof test in addGlowLayer.
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            addGlowLayer(Minecraft.m_91087_().m_91290_().f_114362_.get(type), event, configured);
        }
    }

    /**
     * Adds the mod's armor, effect and held-item layers to a renderer if it is living and uses a
     * humanoid model. Each renderer is handled at most once per event.
     */
    private static void addGlowLayer(EntityRenderer<?> renderer, EntityRenderersEvent.AddLayers event,
            Set<EntityRenderer<?>> configured) {
        // configured.add comes last in the condition, so only matching renderers are recorded, and
        // its false result on a repeat makes that renderer skip the block instead of getting a
        // second copy of every layer.
        if (renderer instanceof LivingEntityRenderer living && living.m_7200_() instanceof HumanoidModel<?>
                && configured.add(renderer)) {
            // Layers are appended to the renderer's list and drawn in that list order, so the
            // later entries here paint over the earlier ones.
            living.m_115326_(new MivaRenGlowLayer<>(living, event.getEntityModels()));
            living.m_115326_(new LivingForgeArmorGlowLayer<>(living, event.getEntityModels()));
            living.m_115326_(new JuggernautArmorGlowLayer<>(living, event.getEntityModels()));
            living.m_115326_(new TitanArmorGlowLayer<>(living, event.getEntityModels()));
            living.m_115326_(new HammerArmorGlowLayer<>(living, event.getEntityModels()));
            living.m_115326_(new AuraArmorGlowLayer<>(living, event.getEntityModels()));
            living.m_115326_(new CommanderArmorGlowLayer<>(living, event.getEntityModels()));
            living.m_115326_(new AuraAttackLayer<>(living, event.getEntityModels()));
            living.m_115326_(new AuraOutlineLayer<>(living, event.getEntityModels()));
            // The held-item and effect layers built with only the renderer take no baked model
            // set.
            living.m_115326_(new HammerHeldLayer<>(living));
            living.m_115326_(new RocketHeldLayer<>(living));
            living.m_115326_(new ParallaxVoidLayer<>(living, event.getEntityModels()));
            living.m_115326_(new ParallaxGlowLayer<>(living, event.getEntityModels()));
            living.m_115326_(new BrawlerBottleLayer<>(living));
            living.m_115326_(new BerserkerFlameLayer<>(living));
            living.m_115326_(new FlamethrowerVisorLayer<>(living));
        }
    }

    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new RocketItemExtensions(),
                ModItems.ROCKET_HELMET.get(), ModItems.ROCKET_CHESTPLATE.get(),
                ModItems.ROCKET_LEGGINGS.get(), ModItems.ROCKET_BOOTS.get());
        event.registerItem(new CommanderItemExtensions(),
                ModItems.COMMANDER_HELMET.get(), ModItems.COMMANDER_CHESTPLATE.get(),
                ModItems.COMMANDER_LEGGINGS.get(), ModItems.COMMANDER_BOOTS.get());
        event.registerItem(new AuraArmorItemExtensions(),
                ModItems.AURA_HELMET.get(), ModItems.AURA_CHESTPLATE.get(),
                ModItems.AURA_LEGGINGS.get(), ModItems.AURA_BOOTS.get());
        event.registerItem(new HammerArmorItemExtensions(),
                ModItems.HAMMER_ARMOR_HELMET.get(), ModItems.HAMMER_ARMOR_CHESTPLATE.get(),
                ModItems.HAMMER_ARMOR_LEGGINGS.get(), ModItems.HAMMER_ARMOR_BOOTS.get());
        event.registerItem(new FlamethrowerItemExtensions(),
                ModItems.FLAMETHROWER_HELMET.get(), ModItems.FLAMETHROWER_CHESTPLATE.get(),
                ModItems.FLAMETHROWER_LEGGINGS.get(), ModItems.FLAMETHROWER_BOOTS.get());
        // The Graviton object is created here but bound only further down. Nothing uses it in
        // between, so it could be created right next to its call.
        GravitonItemExtensions gravitonExtensions = new GravitonItemExtensions();
        event.registerItem(new BerserkerItemExtensions(),
                ModItems.BERSERKER_HELMET.get(), ModItems.BERSERKER_CHESTPLATE.get(),
                ModItems.BERSERKER_LEGGINGS.get(), ModItems.BERSERKER_BOOTS.get());
        event.registerItem(new BrawlerItemExtensions(),
                ModItems.BRAWLER_HELMET.get(), ModItems.BRAWLER_CHESTPLATE.get(),
                ModItems.BRAWLER_LEGGINGS.get(), ModItems.BRAWLER_BOOTS.get());
        event.registerItem(new TitanItemExtensions(),
                ModItems.TITAN_HELMET.get(), ModItems.TITAN_CHESTPLATE.get(),
                ModItems.TITAN_LEGGINGS.get(), ModItems.TITAN_BOOTS.get());
        event.registerItem(new RoadwardenItemExtensions(),
                ModItems.ROADWARDEN_HELMET.get(), ModItems.ROADWARDEN_CHESTPLATE.get(),
                ModItems.ROADWARDEN_LEGGINGS.get(), ModItems.ROADWARDEN_BOOTS.get());
        event.registerItem(new ParallaxItemExtensions(),
                ModItems.PARALLAX_HELMET.get(), ModItems.PARALLAX_CHESTPLATE.get(),
                ModItems.PARALLAX_LEGGINGS.get(), ModItems.PARALLAX_BOOTS.get());
        // The shield gets its own extensions object, alone, besides the blocking property
        // registered in registerShieldProperty.
        event.registerItem(new RoadwardenShieldItemExtensions(),
                ModItems.ROADWARDEN_SHIELD.get());
        event.registerItem(gravitonExtensions,
                ModItems.GRAVITON_HELMET.get(), ModItems.GRAVITON_CHESTPLATE.get(),
                ModItems.GRAVITON_LEGGINGS.get(), ModItems.GRAVITON_BOOTS.get());
        LivingForgeItemExtensions livingForgeExtensions = new LivingForgeItemExtensions();
        event.registerItem(livingForgeExtensions,
                ModItems.LIVING_FORGE_HELMET.get(), ModItems.LIVING_FORGE_CHESTPLATE.get(),
                ModItems.LIVING_FORGE_LEGGINGS.get(), ModItems.LIVING_FORGE_BOOTS.get());
        JuggernautItemExtensions juggernautExtensions = new JuggernautItemExtensions();
        event.registerItem(juggernautExtensions,
                ModItems.JUGGERNAUT_HELMET.get(), ModItems.JUGGERNAUT_CHESTPLATE.get(),
                ModItems.JUGGERNAUT_LEGGINGS.get(), ModItems.JUGGERNAUT_BOOTS.get());
    }

    /**
     * registerSprite takes a provider that builds the particle without a sprite set; the event
     * assigns the sprite from the particle type's texture definition. The type argument is ignored
     * in every lambda.
     */
    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        event.registerSprite(ModParticles.FLAMETHROWER_JET.get(),
                (type, level, x, y, z, vx, vy, vz) -> new FlamethrowerParticle(level, x, y, z, vx, vy, vz));
        event.registerSprite(ModParticles.GRAVITY_MOTE.get(),
                (type, level, x, y, z, vx, vy, vz) -> new GravityParticle(level, x, y, z, vx, vy, vz, GravityParticle.Style.MOTE));
        event.registerSprite(ModParticles.GRAVITY_RIFT.get(),
                (type, level, x, y, z, vx, vy, vz) -> new GravityParticle(level, x, y, z, vx, vy, vz, GravityParticle.Style.RIFT));
        event.registerSprite(ModParticles.FORGE_SPARK.get(),
                (type, level, x, y, z, vx, vy, vz) -> new ForgeSparkParticle(level, x, y, z, vx, vy, vz));
        event.registerSprite(ModParticles.FORGE_SMOKE.get(),
                (type, level, x, y, z, vx, vy, vz) -> new ForgeSmokeParticle(level, x, y, z, vx, vy, vz));
        // One particle class serves several types through its Style argument. The first-person
        // (FP) types pass an extra true to the same constructor.
        event.registerSprite(ModParticles.JUGGERNAUT_MUZZLE_FLASH.get(),
                (type, level, x, y, z, vx, vy, vz) -> new JuggernautShotParticle(
                        level, x, y, z, vx, vy, vz, JuggernautShotParticle.Style.MUZZLE_FLASH));
        event.registerSprite(ModParticles.JUGGERNAUT_TRACER.get(),
                (type, level, x, y, z, vx, vy, vz) -> new JuggernautShotParticle(
                        level, x, y, z, vx, vy, vz, JuggernautShotParticle.Style.TRACER));
        event.registerSprite(ModParticles.JUGGERNAUT_FP_MUZZLE_FLASH.get(),
                (type, level, x, y, z, vx, vy, vz) -> new JuggernautShotParticle(
                        level, x, y, z, vx, vy, vz, JuggernautShotParticle.Style.MUZZLE_FLASH, true));
        event.registerSprite(ModParticles.JUGGERNAUT_FP_TRACER.get(),
                (type, level, x, y, z, vx, vy, vz) -> new JuggernautShotParticle(
                        level, x, y, z, vx, vy, vz, JuggernautShotParticle.Style.TRACER, true));
        // Casings and belt links share one class and differ only by style.
        event.registerSprite(ModParticles.JUGGERNAUT_CASING.get(),
                (type, level, x, y, z, vx, vy, vz) -> new JuggernautEjectedParticle(
                        level, x, y, z, vx, vy, vz, JuggernautEjectedParticle.Style.CASING));
        event.registerSprite(ModParticles.JUGGERNAUT_BELT_LINK.get(),
                (type, level, x, y, z, vx, vy, vz) -> new JuggernautEjectedParticle(
                        level, x, y, z, vx, vy, vz, JuggernautEjectedParticle.Style.BELT_LINK));
        event.registerSprite(ModParticles.JUGGERNAUT_ENTITY_IMPACT.get(),
                (type, level, x, y, z, vx, vy, vz) -> new JuggernautEntityImpactParticle(
                        level, x, y, z, vx, vy, vz));
    }

    /**
     * The lambdas are cast so each becomes a ResourceManagerReloadListener, which runs on every
     * client resource reload. None of them reads the manager; each just calls one static hook on
     * its class.
     */
    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // These hooks run on every reload, such as a resource pack change, so state built from the
        // old resources is cleared or marked for reloading rather than kept.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> HammerGripRig.clear());
        event.registerReloadListener((ResourceManagerReloadListener) manager -> TitanItemExtensions.invalidateModels());
        event.registerReloadListener((ResourceManagerReloadListener) manager -> BlackHoleClientEffect.requestReload());
        event.registerReloadListener((ResourceManagerReloadListener) manager -> ParallaxWorldFractureEffect.requestReload());
        event.registerReloadListener((ResourceManagerReloadListener) manager -> BrawlerDrinkColorEffect.requestReload());
        event.registerReloadListener((ResourceManagerReloadListener) manager -> ParallaxRiftSounds.requestReload());
    }

    /** Registers the HUD overlays through the backported gui layer event. */
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Most HUDs are placed above the vanilla hotbar layer, with each one given its own id
        // under the mod's namespace.
        event.registerAbove(VanillaGuiLayers.HOTBAR, MivaRen.id("commander_hud"), CommanderClient::hud);
        event.registerAbove(VanillaGuiLayers.HOTBAR, MivaRen.id("aura_hud"), AuraHud::render);
        // The screen glow and the rotor vignette use registerBelowAll, putting them under the
        // other GUI layers so the HUD stays drawn on top.
        event.registerBelowAll(MivaRen.id("incinerator_screen_glow"), FlamethrowerScreenGlow::render);
        event.registerAbove(VanillaGuiLayers.HOTBAR, MivaRen.id("roadwarden_hud"), RoadwardenClient::hud);
        event.registerAbove(VanillaGuiLayers.HOTBAR, MivaRen.id("brawler_hud"), BrawlerVisuals::hud);
        event.registerAbove(VanillaGuiLayers.HOTBAR, MivaRen.id("berserker_hud"), BerserkerVisuals::hud);
        event.registerBelowAll(MivaRen.id("juggernaut_rotor_vignette"), JuggernautCombatHud::renderVignette);
        event.registerAbove(VanillaGuiLayers.HOTBAR, MivaRen.id("gravity_core_hud"), GravitonHud::render);
        // The Juggernaut combat HUD is the only one placed above all other layers.
        event.registerAboveAll(MivaRen.id("juggernaut_combat_hud"), JuggernautCombatHud::render);
    }
}
