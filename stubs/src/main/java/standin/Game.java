// Stand-in for the host program: loads the mod as Forge does, then runs one server level and one client in process.
package standin;

import com.mojang.authlib.GameProfile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.player.Input;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import com.mojang.blaze3d.vertex.DrawRecord;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import org.joml.Matrix4f;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Game {
    public final Path runDir;
    public final ModScanner scanner;
    public final EventBus modBus = new EventBus("mod");
    public final List<Object> mods = new ArrayList<>();
    public final List<String> subscribers = new ArrayList<>();
    public final List<String> failures = new ArrayList<>();
    public final List<NamedGuiOverlay> overlays = new ArrayList<>();
    public EntityModelSet modelSet;
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    public Minecraft minecraft;
    public ClientLevel clientLevel;
    public LocalPlayer localPlayer;
    public EntityRendererProvider.Context rendererContext;
    /** How many of the client's fresh level requests (WorldOpenFlows) have been opened. */
    private int levelsOpened;
    /** The client's copy of each server entity, by id, kept in step as the game's entity sync would. */
    private final Map<Integer, Entity> clientCopies = new HashMap<>();
    /** The client player's view as the last mirror left it; a view turned since then is sent to the server player. */
    private float mirroredYRot, mirroredXRot;

    private Game(Path runDir, ModScanner scanner) {
        this.runDir = runDir;
        this.scanner = scanner;
    }

    /** Boots the mod as Forge would: construct, subscribe, register, configure, set up both sides, join one player. */
    public static Game start(Path runDir) throws Exception {
        Files.createDirectories(runDir.resolve("config"));
        Game game = new Game(runDir, ModScanner.scan(Game.class.getClassLoader()));
        game.load();
        return game;
    }

    private void load() throws Exception {
        ModList.get().loadedMods.addAll(scanner.modIds);
        FMLJavaModLoadingContext.setModEventBus(modBus);
        for (String name : scanner.modClasses) mods.add(Class.forName(name).getConstructor().newInstance());
        for (ModScanner.Subscriber subscriber : scanner.subscribers) {
            if (!subscriber.client()) continue; // the client distribution also runs the integrated server
            IEventBus bus = subscriber.modBus() ? modBus : MinecraftForge.EVENT_BUS;
            stage("subscribe " + subscriber.className(), () -> bus.register(Class.forName(subscriber.className())));
            subscribers.add(subscriber.className() + (subscriber.modBus() ? " (mod bus)" : ""));
        }
        stage("registration", () -> RegisterEvent.postAll(modBus));
        stage("attributes", () -> {
            EntityAttributeCreationEvent creation = new EntityAttributeCreationEvent();
            modBus.post(creation);
            DefaultAttributes.SUPPLIERS.putAll(creation.attributes);
            EntityAttributeModificationEvent modification = new EntityAttributeModificationEvent();
            modBus.post(modification);
            for (EntityAttributeModificationEvent.Addition addition : modification.additions) {
                AttributeSupplier supplier = DefaultAttributes.getSupplier(addition.type());
                if (supplier != null) DefaultAttributes.SUPPLIERS.put(addition.type(), supplier.with(addition.attribute(), addition.value()));
            }
        });
        stage("data", this::loadData);
        for (ModConfig config : ModLoadingContext.get().configs) {
            stage("config " + config.getFileName(), () -> config.getSpec().load(runDir.resolve("config").resolve(config.getFileName())));
        }
        stage("common setup", () -> modBus.post(new FMLCommonSetupEvent()));

        minecraft = new Minecraft(runDir.toFile());
        Minecraft.setInstance(minecraft);
        modelSet = minecraft.m_167973_();
        stage("client setup", () -> modBus.post(new FMLClientSetupEvent()));
        stage("key mappings", () -> modBus.post(new RegisterKeyMappingsEvent()));
        stage("layer definitions", () -> {
            EntityRenderersEvent.RegisterLayerDefinitions event = new EntityRenderersEvent.RegisterLayerDefinitions();
            modBus.post(event);
            event.layers.forEach((location, definition) -> modelSet.register(location, definition.get()));
        });
        ItemRenderer itemRenderer = new ItemRenderer(new ModelManager());
        EntityRenderDispatcher dispatcher = new EntityRenderDispatcher();
        minecraft.entityRenderDispatcher = dispatcher;
        minecraft.itemRenderer = itemRenderer;
        rendererContext = new EntityRendererProvider.Context(dispatcher, itemRenderer, new ItemInHandRenderer(itemRenderer),
                new ModelManager(), modelSet);
        dispatcher.playerRenderers.put("default", new PlayerRenderer(rendererContext, false));
        dispatcher.playerRenderers.put("slim", new PlayerRenderer(rendererContext, true));
        stage("renderers", () -> {
            EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
            modBus.post(event);
            event.renderers.forEach((type, provider) -> dispatcher.f_114362_.put(type, provider.m_174009_(rendererContext)));
        });
        stage("layers", () -> modBus.post(new EntityRenderersEvent.AddLayers(dispatcher.f_114362_, dispatcher.playerRenderers, modelSet)));
        stage("gui overlays", () -> modBus.post(new RegisterGuiOverlaysEvent("mivaren", overlays)));
        stage("shaders", () -> modBus.post(new RegisterShadersEvent(ResourceManager.CLASSPATH_ASSETS)));
        stage("particle providers", () -> {
            RegisterParticleProvidersEvent event = new RegisterParticleProvidersEvent();
            modBus.post(event);
            event.providers.forEach((type, provider) -> minecraft.f_91061_.register(type, provider));
        });
        stage("reload listeners", () -> {
            RegisterClientReloadListenersEvent event = new RegisterClientReloadListenersEvent();
            modBus.post(event);
            for (var listener : event.listeners) {
                if (listener instanceof ResourceManagerReloadListener reload) reload.m_6213_(ResourceManager.CLASSPATH_ASSETS);
            }
        });

        // With a QA script's flag set the client opens on the title screen, as the game does, and the script makes its
        // level; otherwise the integrated server starts at once with one flat level and the player joins it.
        if (qaFlag()) minecraft.setScreen(new TitleScreen());
        else openWorld();
    }

    /** The plain world: survival, normal difficulty, cheats on. */
    public void openWorld() {
        minecraft.setScreen(null);
        openLevel(new LevelSettings("world", GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules(),
                WorldDataConfiguration.DEFAULT));
    }

    /** Whether a QA script's system property (aegis.* or taranarmor.*) is true. */
    public static boolean qaFlag() {
        return System.getProperties().stringPropertyNames().stream()
                .anyMatch(name -> (name.startsWith("aegis.") || name.startsWith("taranarmor.")) && Boolean.getBoolean(name));
    }

    /** The client's integrated server starts with one flat level made with the settings, and the client joins it. */
    private void openLevel(LevelSettings settings) {
        server = new MinecraftServer(settings);
        level = server.overworld();
        ServerLifecycleHooks.setCurrentServer(server);
        minecraft.singleplayerServer = server;
        stage("commands", () -> MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher())));
        stage("server starting", () -> MinecraftForge.EVENT_BUS.post(new ServerStartingEvent()));

        clientLevel = new ClientLevel(minecraft);
        minecraft.setLevel(clientLevel);
        NetworkRegistry.clientConnected = true;
        join();
    }

    /** The player "Dev" joins: a server player at the origin in the world's game mode and its client player, then Forge's login event. */
    public void join() {
        // The UUID is hashed from the bare name, whereas the game's offline UUIDs hash
        // "OfflinePlayer:" followed by the name.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        player = new ServerPlayer(server, level, profile);
        player.setPos(0.5, 0.0, 0.5);
        player.setGameMode(server.getDefaultGameType());
        server.getPlayerList().getPlayers().add(player);
        level.addFreshEntity(player);
        NetworkRegistry.serverPlayer = player;
        localPlayer = new LocalPlayer(clientLevel, profile);
        clientLevel.addFreshEntity(localPlayer);
        minecraft.setPlayer(localPlayer);
        minecraft.cameraEntity = localPlayer;
        mirror();
        stage("login", () -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player)));
    }

    /** The game's data that the code looks up: damage types (vanilla ones and the mod's data files), the flat world preset and the language. */
    private void loadData() throws Exception {
        Registry<DamageType> damageTypes = BuiltInRegistries.registry(Registries.f_268580_);
        for (ResourceKey<DamageType> key : DamageTypes.USED_BY_STAND_IN) {
            // Every vanilla type gets exhaustion 0.1 and its path as message id, so a type such as
            // in_fire does not get the game's message id "inFire".
            damageTypes.register(key, new DamageType(key.m_135782_().m_135815_(), 0.1F));
        }
        BuiltInRegistries.registry(Registries.WORLD_PRESET).register(WorldPresets.FLAT, new WorldPreset(WorldPresets.FLAT.m_135782_()));
        Map<String, String> language = new HashMap<>();
        try (var host = Game.class.getResourceAsStream("/assets/minecraft/lang/en_us.json")) {
            addLanguage(language, new String(host.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        for (Path file : scanner.dataFiles()) {
            String path = scanner.root.relativize(file).toString().replace('\\', '/');
            String[] parts = path.split("/", 4);
            if (parts.length == 4 && parts[0].equals("data") && parts[2].equals("damage_type") && path.endsWith(".json")) {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                ResourceLocation id = new ResourceLocation(parts[1], parts[3].substring(0, parts[3].length() - 5));
                // Only message_id and exhaustion are read, and any scaling, effects or death
                // message type in the file are ignored, all of which the game reads.
                damageTypes.register(ResourceKey.m_135785_(Registries.f_268580_, id),
                        new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
            } else if (parts.length == 4 && parts[0].equals("assets") && path.endsWith("/lang/en_us.json")) {
                addLanguage(language, Files.readString(file));
            }
        }
        MutableComponent.language = language::get;
    }

    private static void addLanguage(Map<String, String> language, String json) {
        JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(entry -> language.put(entry.getKey(), entry.getValue().getAsString()));
    }

    private interface Step { void run() throws Exception; }

    /**
     * Catches any failure, records its innermost cause and goes on with the next step, whereas
     * Forge's loader stops loading and reports the error.
     */
    private void stage(String name, Step step) {
        try {
            step.run();
        } catch (Throwable failure) {
            Throwable cause = failure;
            while (cause.getCause() != null && cause != cause.getCause()) cause = cause.getCause();
            failures.add(name + ": " + cause);
        }
    }

    /** One game tick: the server side, then the client side, with Forge's tick events around each. */
    public void tick() {
        // A view the client turned since the last tick turns the server player, as the game's rotation packet does.
        if (server != null && localPlayer != null && (localPlayer.getYRot() != mirroredYRot || localPlayer.getXRot() != mirroredXRot)) {
            player.setYRot(localPlayer.getYRot());
            player.setXRot(localPlayer.getXRot());
            player.setYHeadRot(localPlayer.getYRot());
        }
        if (server != null) { // on the title screen no server runs
            // Server and client tick one after the other on this thread; in the game the
            // integrated server ticks on its own thread.
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
            // Posted around the whole server tick, so every entity ticks in between; the game
            // posts PlayerTickEvent from within the player's own tick.
            post(new TickEvent.PlayerTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, player));
            stage("server tick", server::tickServer); // ticks every entity of the level, the player too
            post(new TickEvent.PlayerTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, player));
            post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }

        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (localPlayer != null) {
            mirror();
            // The client's movement input drives the server player, as the game's movement packets would.
            Input input = localPlayer.f_108618_;
            input.update(player.isShiftKeyDown(), 0.3F);
            post(new MovementInputUpdateEvent(localPlayer, input));
            // The server player moves itself from the client's input, whereas in the game the
            // client moves its own player and sends the resulting position to the server.
            player.f_20900_ = input.f_108566_ * 0.98F;
            player.f_20902_ = input.f_108567_ * 0.98F;
            player.f_20899_ = input.f_108572_;
            player.setShiftKeyDown(input.f_108573_);
            // Sprinting here needs only the key, forward input and no sneaking, while the game
            // also checks hunger, blindness and item use.
            player.setSprinting(minecraft.f_91066_.f_92091_.m_90857_() && input.f_108567_ > 0 && !input.f_108573_);
            post(new TickEvent.PlayerTickEvent(LogicalSide.CLIENT, TickEvent.Phase.START, localPlayer));
            // START and END follow each other with nothing between, but in the game the local
            // player's own tick runs between them.
            post(new TickEvent.PlayerTickEvent(LogicalSide.CLIENT, TickEvent.Phase.END, localPlayer));
        }
        stage("client tick", minecraft::tick);
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // A fresh level the client asked for is made and joined, as the game's world load does.
        List<WorldOpenFlows.Request> requests = minecraft.createWorldOpenFlows().requests;
        if (requests.size() > levelsOpened) openLevel(requests.get(levelsOpened++).settings());
    }

    /**
     * An exception from any listener is recorded and play goes on, whereas in the game it crashes
     * with a crash report.
     */
    public void post(Event event) {
        stage(event.getClass().getSimpleName(), () -> MinecraftForge.EVENT_BUS.post(event));
    }

    /** The client's level shows the server level's blocks and the client's player the server player's state, as the game's block and entity sync would. */
    void mirror() {
        // All changed blocks and every entity are copied on each tick, whereas the game sends only
        // changes, and only for entities within the player's tracking range.
        clientLevel.changedBlocks().putAll(level.changedBlocks());
        copy(player, localPlayer);
        mirroredYRot = localPlayer.getYRot();
        mirroredXRot = localPlayer.getXRot();
        localPlayer.setYHeadRot(player.m_6080_());
        localPlayer.setOnGround(player.onGround());
        for (Entity entity : level.entities) {
            if (entity == player || entity.m_213877_()) continue;
            Entity copy = clientCopies.computeIfAbsent(entity.getId(), id -> {
                Entity made = entity.m_6095_().m_20615_(clientLevel);
                if (made == null) return null;
                made.setId(id);
                made.setUUID(entity.getUUID());
                made.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
                clientLevel.entities.add(made);
                return made;
            });
            if (copy == null) continue;
            copy.f_19854_ = copy.getX();
            copy.f_19855_ = copy.getY();
            copy.f_19856_ = copy.getZ();
            copy(entity, copy);
            copy.getEntityData().copyFrom(entity.getEntityData());
            if (entity instanceof LivingEntity living && copy instanceof LivingEntity livingCopy) {
                livingCopy.f_20883_ = living.f_20883_;
                livingCopy.f_20885_ = living.f_20885_;
            }
        }
        clientCopies.values().removeIf(copy -> {
            Entity original = level.getEntity(copy.getId());
            if (original != null && !original.m_213877_()) return false;
            copy.discard();
            clientLevel.entities.remove(copy);
            return true;
        });
    }

    /** Position, rotation, motion and, for living entities, health and equipment, from a server entity to its client side. */
    private static void copy(Entity from, Entity to) {
        to.setPos(from.getX(), from.getY(), from.getZ());
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setDeltaMovement(from.getDeltaMovement());
        if (from instanceof LivingEntity living && to instanceof LivingEntity livingCopy) {
            livingCopy.setHealth(living.getHealth());
            for (EquipmentSlot slot : EquipmentSlot.values()) livingCopy.setItemSlot(slot, living.getItemBySlot(slot));
        }
    }

    /** Draws every registered GUI overlay once into a recording GuiGraphics; the vertices drawn are tallied as a frame's are. */
    public GuiGraphics hud() {
        DrawRecord.clear();
        GuiGraphics graphics = new GuiGraphics(minecraft, new MultiBufferSource.BufferSource());
        ForgeGui gui = new ForgeGui();
        post(new RenderGuiEvent.Pre(graphics, minecraft.partialTick));
        for (NamedGuiOverlay overlay : overlays) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(overlay))) continue;
            // No RenderGuiOverlayEvent.Post follows, while Forge posts one after each overlay it
            // draws.
            stage("overlay " + overlay.id(), () -> overlay.overlay().render(gui, graphics, minecraft.partialTick,
                    minecraft.guiWidth, minecraft.guiHeight));
        }
        post(new RenderGuiEvent.Post(graphics, minecraft.partialTick));
        return graphics;
    }

    /**
     * Renders one frame in the game's order: the entities through their renderers and layers (the camera's own player
     * only when the camera is detached), the level stages with the particles between them, then both first-person
     * hands; returns the vertices drawn per render type.
     */
    public Map<String, Integer> frame() {
        DrawRecord.clear();
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, minecraft.partialTick));
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        PoseStack pose = new PoseStack();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        CameraType view = minecraft.f_91066_.getCameraType();
        camera.setup(clientLevel, localPlayer, !view.m_90612_(), view == CameraType.THIRD_PERSON_FRONT, minecraft.partialTick);
        // The angles the listeners set are ignored and the pose is built from the camera, whereas
        // the game applies the event's yaw, pitch and roll.
        post(new ViewportEvent.ComputeCameraAngles(camera, minecraft.partialTick, localPlayer.getYRot(), localPlayer.getXRot(), 0F));
        post(new ViewportEvent.ComputeFov(camera, minecraft.partialTick, 70.0D));
        // The view turned as the camera looks, as GameRenderer.renderLevel builds it.
        pose.mulPose(Axis.f_252529_.rotationDegrees(camera.m_90589_()));
        pose.mulPose(Axis.YP.rotationDegrees(camera.m_90590_() + 180.0F));
        // Uses a fixed 70-degree field of view, 16:9 aspect and a far plane of 256, whereas the
        // game uses the FOV ComputeFov returns, the window size and render distance.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16F / 9F, 0.05F, 256F);
        Frustum frustum = new Frustum(pose.last().pose(), projection);
        frustum.m_113002_(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        for (Entity entity : clientLevel.entities) {
            if (entity != localPlayer && !minecraft.entityRenderDispatcher.f_114362_.containsKey(entity.m_6095_())) continue;
            if (entity == camera.m_90592_() && !camera.m_90594_()) continue;
            Vec3 at = entity.position().subtract(camera.getPosition());
            // Each entity is drawn at full brightness without a frustum check, while the game
            // lights each one from the level and culls those outside the frustum.
            stage("render " + entity, () -> minecraft.entityRenderDispatcher.render(entity, at.x, at.y, at.z, entity.getYRot(),
                    minecraft.partialTick, pose, buffers, 0xF000F0));
        }
        post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, projection, minecraft.partialTick, camera, frustum));
        stage("particles", () -> minecraft.f_91061_.render(camera, minecraft.partialTick));
        // Only three level stages are posted here, while the game also posts sky, solid block,
        // translucent and weather stages among others.
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            post(new RenderLevelStageEvent(stage, pose, projection, minecraft.partialTick, camera, frustum));
        }
        if (view.m_90612_()) {
            // As ItemInHandRenderer.renderHandsWithItems: each hand whose event is not cancelled is drawn with what it
            // holds, or as the bare arm; the swinging hand carries the attack progress.
            PoseStack hands = new PoseStack();
            float partial = minecraft.partialTick;
            float attack = localPlayer.f_20920_ + (localPlayer.f_20921_ - localPlayer.f_20920_) * partial;
            for (InteractionHand hand : InteractionHand.values()) {
                stage("hand " + hand, () -> {
                    if (MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, hands, buffers, 0xF000F0, partial))) return;
                    // Equip progress is always 0 here, so held items never animate in or out,
                    // whereas the game passes each hand's equip animation.
                    rendererContext.m_234598_().renderArmWithItem(localPlayer, partial, localPlayer.getXRot(), hand,
                            hand == localPlayer.f_20912_ ? attack : 0.0F,
                            localPlayer.m_21120_(hand), 0.0F, hands, buffers, 0xF000F0);
                });
            }
        }
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, minecraft.partialTick));
        return DrawRecord.snapshot();
    }
}
