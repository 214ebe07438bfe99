// Stand-in for the host class net.minecraft.client.Minecraft.
package net.minecraft.client;

import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    // SRG fields and their readable twins (one field at run time: standin.mixin.FieldNames).
    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public ClientLevel f_91073_;
    public ClientLevel level;
    public Screen f_91080_;
    public Screen screen;
    public final Options f_91066_;
    public final Options options;
    public final File f_91069_;
    public final File gameDirectory;
    public final GameRenderer f_91063_;
    public final GameRenderer gameRenderer;
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public final Font f_91062_ = new Font();
    public MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final SoundManager soundManager = new SoundManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    // Renderer objects of the render part; the launcher sets them up.
    public EntityRenderDispatcher entityRenderDispatcher;
    public ItemRenderer itemRenderer;
    public BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final TextureTarget mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
    private final ToastComponent toasts = new ToastComponent();
    private final WorldOpenFlows worldOpenFlows = new WorldOpenFlows(this);
    public Overlay overlay;
    public ClientPacketListener connection;
    public MinecraftServer singleplayerServer;
    public Entity cameraEntity;
    public boolean paused;
    public boolean windowActive = true;
    public boolean running = true;
    public float partialTick;
    public float frameDelta = 1.0F;
    // Client ticks and frames run so far.
    public long ticks;
    public long frames;
    // Scaled GUI size (an 854x480 window at GUI scale 2).
    public int guiWidth = 427;
    public int guiHeight = 240;

    public Minecraft() {
        this(new File("."));
    }

    public Minecraft(File gameDirectory) {
        this.f_91069_ = this.gameDirectory = gameDirectory;
        this.f_91066_ = this.options = new Options();
        this.f_91063_ = this.gameRenderer = new GameRenderer();
    }

    public static void setInstance(Minecraft minecraft) {
        instance = minecraft;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    // Joining: as the login packet does, the client's player takes the entity id of its player on the (integrated) server.
    public void setPlayer(LocalPlayer player) {
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerPlayer joined = server == null || player == null ? null
                : server.getPlayerList().getPlayer(player.getUUID());
        if (joined != null) player.setId(joined.getId());
        this.f_91074_ = this.player = player;
        if (this.cameraEntity == null) this.cameraEntity = player;
    }

    // The client is connected while it is in a level (joining opens the connection, leaving drops it).
    public void setLevel(ClientLevel level) {
        this.f_91073_ = this.level = level;
        this.connection = level == null ? null : this.connection != null ? this.connection : new ClientPacketListener();
    }

    public void setScreen(Screen screen) {
        if (this.f_91080_ != null && this.f_91080_ != screen) this.f_91080_.removed();
        this.f_91080_ = this.screen = screen;
        if (screen != null) screen.init(this, this.guiWidth, this.guiHeight);
        // Any pausing screen pauses here; the game pauses only a singleplayer world that is not
        // opened to LAN.
        this.paused = screen != null && screen.isPauseScreen();
    }

    // One client tick of the parts kept here: the open screen, sounds and particles.
    public void tick() {
        this.ticks++;
        if (this.f_91080_ != null) this.f_91080_.tick();
        // The attack and use keys, with no screen open: each click fires the interaction event (Forge's hook);
        // uncanceled, the arm swings.
        if (this.f_91080_ == null && this.f_91074_ != null) {
            // An item in use is released once the use key is up, on the client and on the server (the release packet).
            if (this.f_91074_.m_6117_() && !this.f_91066_.f_92095_.m_90857_()) {
                this.f_91074_.releaseUsingItem();
                if (serverPlayer() != null) serverPlayer().releaseUsingItem();
            }
            while (this.f_91066_.f_92096_.m_90859_()) interaction(this.f_91066_.f_92096_);
            while (this.f_91066_.f_92095_.m_90859_()) interaction(this.f_91066_.f_92095_);
            // A held use key uses again every 4 ticks while no item is in use.
            if (rightClickDelay > 0) rightClickDelay--;
            if (this.f_91066_.f_92095_.m_90857_() && rightClickDelay == 0 && !this.f_91074_.m_6117_()) interaction(this.f_91066_.f_92095_);
        }
        while (this.f_91066_.keyTogglePerspective.m_90859_()) {
            CameraType[] views = CameraType.values();
            this.f_91066_.setCameraType(views[(this.f_91066_.getCameraType().ordinal() + 1) % views.length]);
        }
        if (!this.paused && this.f_91073_ != null) this.f_91073_.tick();
        this.soundManager.tick();
        if (!this.paused) this.f_91061_.tick();
    }

    /**
     * Counts down only while no screen is open; the game counts it down every tick.
     */
    private int rightClickDelay;

    private void interaction(KeyMapping mapping) {
        if (mapping == this.f_91066_.f_92095_) rightClickDelay = 4;
        net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered event =
                new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(mapping);
        boolean canceled = net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        if (!canceled && event.shouldSwingHand()) this.f_91074_.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (!canceled && event.isAttack()) attackCrosshair();
        if (!canceled && event.isUseItem()) useCrosshair();
    }

    // The integrated server's player for this client (the attack and use packets act on it), or null.
    private net.minecraft.server.level.ServerPlayer serverPlayer() {
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(this.f_91074_.getUUID());
        return player == null || player.m_5833_() ? null : player;
    }

    // The block under the crosshair within 3 blocks. The mobs and blocks live in the server's level (the client level
    // holds only the player), so the crosshair is traced there from the server player's eyes.
    private static net.minecraft.world.phys.BlockHitResult crosshairBlock(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        // Blocks are traced to 3 blocks here; the game reaches 4.5 blocks in survival and 5 in
        // creative.
        return player.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(3.0)),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, player));
    }

    // The entity under the crosshair (within 3 blocks, before any block), or null.
    private static Entity crosshairEntity(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.phys.BlockHitResult block) {
        net.minecraft.world.phys.Vec3 eye = player.m_146892_(), reach = player.m_20154_().m_82490_(3.0);
        net.minecraft.world.phys.Vec3 end = block.m_82450_();
        Entity target = null;
        double best = eye.m_82557_(end);
        for (Entity candidate : player.m_9236_().m_6249_(player, player.m_20191_().m_82369_(reach).m_82400_(1.0),
                candidate -> !candidate.m_5833_() && candidate.m_6087_())) {
            net.minecraft.world.phys.AABB box = candidate.m_20191_().m_82400_(candidate.m_6143_());
            java.util.Optional<net.minecraft.world.phys.Vec3> hit = box.m_82390_(eye) ? java.util.Optional.of(eye) : box.m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) <= best) {
                best = eye.m_82557_(hit.get());
                target = candidate;
            }
        }
        return target;
    }

    // An attack the event lets through acts as the attack packets do on the integrated server: it hits the entity under
    // the crosshair, or starts breaking the block there (Forge's left-click and break events; the block breaks at once,
    // as in creative, since digging time is not modelled).
    private void attackCrosshair() {
        net.minecraft.server.level.ServerPlayer player = serverPlayer();
        if (player == null) return;
        net.minecraft.world.phys.BlockHitResult block = crosshairBlock(player);
        Entity target = crosshairEntity(player, block);
        if (target != null) {
            player.m_5706_(target);
        } else if (block.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            net.minecraftforge.eventbus.api.IEventBus bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
            if (bus.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(player))) return;
            if (bus.post(new net.minecraftforge.event.level.BlockEvent.BreakEvent(player))) return;
            player.m_9236_().m_7471_(block.m_82425_(), false);
        }
    }

    // A use the event lets through acts as the use packets do: interaction with the entity under the crosshair (Forge's
    // entity-interact events), else with the block there, then the held item's use (Forge's right-click events).
    private void useCrosshair() {
        net.minecraft.server.level.ServerPlayer player = serverPlayer();
        if (player == null) return;
        net.minecraftforge.eventbus.api.IEventBus bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        net.minecraft.world.phys.BlockHitResult block = crosshairBlock(player);
        Entity target = crosshairEntity(player, block);
        if (target != null) {
            if (!bus.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific(player)))
                bus.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(player));
        } else if (block.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            bus.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player));
        }
        // Uncanceled, the held item is used on the server and, as the client predicts it, on the client; the main hand's
        // first, then the off hand's, until one acts.
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            net.minecraft.world.item.ItemStack held = player.m_21120_(hand);
            if (held.m_41619_() || bus.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem(player))) continue;
            net.minecraft.world.InteractionResult result = held.m_41720_().use(player.m_9236_(), player, hand);
            this.f_91074_.m_21120_(hand).m_41720_().use(this.f_91073_, this.f_91074_, hand);
            if (result != net.minecraft.world.InteractionResult.PASS && result != net.minecraft.world.InteractionResult.FAIL) return;
        }
    }

    // One frame at the given partial tick: mouse movement turns the player.
    public void frame(float partialTick) {
        this.frames++;
        this.partialTick = partialTick;
        this.mouseHandler.turnPlayer();
    }

    public boolean m_91104_() {
        return this.paused;
    }

    public boolean isPaused() {
        return m_91104_();
    }

    public boolean m_91302_() {
        return this.windowActive;
    }

    public float m_91296_() {
        return this.partialTick;
    }

    public float m_91297_() {
        // Stays 1.0 unless set; the game reports how many ticks the last frame took.
        return this.frameDelta;
    }

    public SoundManager m_91106_() {
        return this.soundManager;
    }

    public SoundManager getSoundManager() {
        return m_91106_();
    }

    public Entity m_91288_() {
        return this.cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public Overlay m_91265_() {
        return this.overlay;
    }

    public Overlay getOverlay() {
        return m_91265_();
    }

    public RenderTarget m_91385_() {
        return this.mainRenderTarget;
    }

    public RenderTarget getMainRenderTarget() {
        return m_91385_();
    }

    public ClientPacketListener m_91403_() {
        return this.connection;
    }

    public MinecraftServer m_91092_() {
        return this.singleplayerServer;
    }

    public MinecraftServer getSingleplayerServer() {
        return m_91092_();
    }

    public EntityModelSet m_167973_() {
        return this.entityModels;
    }

    public EntityModelSet getEntityModels() {
        return m_167973_();
    }

    public RenderBuffers m_91269_() {
        return this.renderBuffers;
    }

    public RenderBuffers renderBuffers() {
        return m_91269_();
    }

    public TextureManager m_91097_() {
        return this.textureManager;
    }

    // Client resources are the /assets files on the classpath.
    public ResourceManager m_91098_() {
        return ResourceManager.CLASSPATH_ASSETS;
    }

    public BlockRenderDispatcher m_91289_() {
        return this.blockRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return m_91289_();
    }

    public ModelManager getModelManager() {
        return this.modelManager;
    }

    public EntityRenderDispatcher m_91290_() {
        return this.entityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return m_91290_();
    }

    public ItemRenderer m_91291_() {
        return this.itemRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return m_91291_();
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return this.blockEntityRenderDispatcher;
    }

    public ToastComponent getToasts() {
        return this.toasts;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return this.worldOpenFlows;
    }

    // Resources are read from the classpath when asked for, so a reload has nothing to wait for.
    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();
    private final net.minecraft.client.resources.language.LanguageManager languageManager = new net.minecraft.client.resources.language.LanguageManager();

    public net.minecraft.client.color.block.BlockColors m_91298_() {
        return blockColors;
    }

    public net.minecraft.client.resources.language.LanguageManager getLanguageManager() {
        return languageManager;
    }

    public java.util.concurrent.CompletableFuture<Void> reloadResourcePacks() {
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    public void m_91395_() {
        this.running = false;
    }

    public void stop() {
        m_91395_();
    }
}
