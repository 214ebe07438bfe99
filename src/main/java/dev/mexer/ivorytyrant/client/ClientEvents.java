/*
 * Builds the player-rendering extras on the client and keeps ability input in step with the
 * server. layers and add register model layer definitions and attach armor and throne layers to
 * every player skin renderer. clientTick advances the client effect and state helpers each tick
 * and sends a BeamInput packet only when the ability key's pressed state changes. beforePlayer and
 * afterPlayer run as a pair around each player render: the first saves yaw values and f_104207_
 * flags into maps keyed by the renderer before overwriting them, and the second removes those
 * entries and writes the saved values back.
 */
package dev.mexer.ivorytyrant.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.client.ClientModEvents;
import dev.mexer.ivorytyrant.IvoryAbilities;
import dev.mexer.ivorytyrant.IvoryNetwork;
import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalAbilities;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes on the "mivaren" mod id's bus, so the tick and render-player handlers below
 * fire under that id. layers and add are not annotated and must be wired to the mod bus
 * separately.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ClientEvents {
    /**
     * Two families of layer locations: the first five plus the two glow ones sit under the
     * ivory_tyrant location, and the ROYAL_ ones sit under absolute_tsar. layers registers each
     * one and add reads each one back, so a new constant needs an entry in both methods.
     */
    static final ModelLayerLocation HELMET = id("helmet");
    static final ModelLayerLocation CHEST = id("chest");
    static final ModelLayerLocation LEGS = id("legs");
    static final ModelLayerLocation BOOTS = id("boots");
    static final ModelLayerLocation EYES = id("eyes");
    static final ModelLayerLocation HELMET_GLOW = id("helmet_glow");
    static final ModelLayerLocation CHEST_GLOW = id("chest_glow");
    static final ModelLayerLocation ROYAL_HELMET = royalId("helmet");
    static final ModelLayerLocation ROYAL_CHEST = royalId("chest");
    static final ModelLayerLocation ROYAL_LEGS = royalId("legs");
    static final ModelLayerLocation ROYAL_BOOTS = royalId("boots");
    static final ModelLayerLocation ROYAL_THRONE = royalId("throne");

    private static ModelLayerLocation id(String model) {
        return new ModelLayerLocation(new ResourceLocation("mivaren", "ivory_tyrant"), model);
    }

    private static ModelLayerLocation royalId(String model) {
        return new ModelLayerLocation(new ResourceLocation("mivaren", "absolute_tsar"), model);
    }

    /**
     * Pairs each location with the factory that builds its definition. add fetches baked parts
     * through m_171103_ using these same constants, so a location read there but not registered
     * here has no definition behind it.
     */
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(HELMET, IvoryTyrantModel::helmet);
        event.registerLayerDefinition(CHEST, IvoryTyrantModel::chest);
        event.registerLayerDefinition(LEGS, IvoryTyrantModel::leggings);
        event.registerLayerDefinition(BOOTS, IvoryTyrantModel::boots);
        event.registerLayerDefinition(EYES, IvoryTyrantModel::eyes);
        event.registerLayerDefinition(HELMET_GLOW, IvoryTyrantModel::helmetGlow);
        event.registerLayerDefinition(CHEST_GLOW, IvoryTyrantModel::chestGlow);
        event.registerLayerDefinition(ROYAL_HELMET, RoyalArmorModel::helmet);
        event.registerLayerDefinition(ROYAL_CHEST, RoyalArmorModel::chest);
        event.registerLayerDefinition(ROYAL_LEGS, RoyalArmorModel::leggings);
        event.registerLayerDefinition(ROYAL_BOOTS, RoyalArmorModel::boots);
        event.registerLayerDefinition(ROYAL_THRONE, RoyalThroneModel::createLayer);
    }

    /**
     * The throne scene model is invalidated and both textures are registered before any layer is
     * built. IvoryTexture.register does nothing after its first run. Every skin renderer gets
     * fresh model instances, so no model object is shared between skins. The layers are passed to
     * m_115326_ in the order ivory armor, throne, royal armor.
     */
    public static void add(EntityRenderersEvent.AddLayers event) {
        RoyalThroneScene.invalidateModel();
        IvoryTexture.register();
        RoyalTexture.register();
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            renderer.m_115326_(new IvoryArmorLayer<>(renderer,
                    new IvoryTyrantModel(event.getEntityModels().m_171103_(HELMET)),
                    new IvoryTyrantModel(event.getEntityModels().m_171103_(CHEST)),
                    new IvoryTyrantModel(event.getEntityModels().m_171103_(LEGS)),
                    new IvoryTyrantModel(event.getEntityModels().m_171103_(BOOTS)),
                    new IvoryTyrantModel(event.getEntityModels().m_171103_(EYES)),
                    new IvoryTyrantModel(event.getEntityModels().m_171103_(HELMET_GLOW)),
                    new IvoryTyrantModel(event.getEntityModels().m_171103_(CHEST_GLOW))));
            renderer.m_115326_(new RoyalThroneLayer<>(renderer, new RoyalThroneModel(event.getEntityModels().m_171103_(ROYAL_THRONE))));
            renderer.m_115326_(new RoyalArmorLayer<>(renderer,
                    new RoyalArmorModel(event.getEntityModels().m_171103_(ROYAL_HELMET)),
                    new RoyalArmorModel(event.getEntityModels().m_171103_(ROYAL_CHEST)),
                    new RoyalArmorModel(event.getEntityModels().m_171103_(ROYAL_LEGS)),
                    new RoyalArmorModel(event.getEntityModels().m_171103_(ROYAL_BOOTS))));
        }
    }

    /**
     * Last observed pressed state of the ability key, so the loop below acts only on a change and
     * not on every tick the key is held.
     */
    private static boolean abilityKeyDown;

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        // These three effect ticks run before the player check, so they keep advancing even when
        // there is no player or m_91403_ is null.
        RoyalCapePhysics.clientTick();
        JudgeBeamSounds.tick();
        JudgeImpactEffects.tick();
        Minecraft minecraft = Minecraft.m_91087_();
        // Clearing the stored state here means a key still held when a player next appears counts
        // as a new press and is sent to the server.
        if (minecraft.f_91074_ == null || minecraft.m_91403_() == null) {
            abilityKeyDown = false;
            ClientLaserState.clientTick();
            ClientDominionState.clientTick();
            return;
        }
        // The key only counts while f_91080_ is null; otherwise down is false, which reads as a
        // release.
        boolean down = minecraft.f_91080_ == null && ClientModEvents.ACTIVATE_ARMOR_ABILITY.m_90857_();
        if (down != abilityKeyDown) {
            abilityKeyDown = down;
            // The laser flag is worked out only on a change. Pressing without a full set sends
            // BeamInput(false), and so does the later release. Putting on the full set while the
            // key stays held sends nothing until the key is released and pressed again.
            boolean laser = down && IvoryAbilities.hasFullSet(minecraft.f_91074_);
            ClientLaserState.localInputChanged(laser);
            PacketDistributor.sendToServer(new IvoryNetwork.BeamInput(laser));
        }
        ClientLaserState.clientTick();
        JudgeLocomotion.tick();
        ClientDominionState.clientTick();
    }

    /**
     * Identity maps keyed by renderer instance. Each skin has its own renderer, and Pre and Post
     * for one render pass the same renderer, so the entry put in beforePlayer is the one
     * afterPlayer removes.
     */
    private static final Map<PlayerRenderer, ArmVisibility> HIDDEN_ARMS = new IdentityHashMap<>();
    private static final Map<PlayerRenderer, float[]> THRONE_YAWS = new IdentityHashMap<>();

    @SubscribeEvent
    public static void beforePlayer(RenderPlayerEvent.Pre event) {
        PlayerModel<?> model = event.getRenderer().m_7200_();
        // The throne path needs both a blend above 0.001 and a full royal set. It ends with
        // return, so the armor part-hiding below never runs for a throned player.
        float throneBlend = ClientDominionState.throneBlend(event.getEntity().m_19879_(), event.getPartialTick());
        if (throneBlend > 0.001F && RoyalAbilities.hasFullSet(event.getEntity())) {
            ClientDominionState.ThroneFrame frame = ClientDominionState.throneFrame(event.getEntity().m_19879_(), event.getPartialTick());
            if (frame.anchor() != null) {
                Player player = event.getEntity();
                // The two yaw fields are saved before they are overwritten, in the order f_20884_
                // then f_20883_, and afterPlayer puts them back by index.
                THRONE_YAWS.put(event.getRenderer(), new float[]{player.f_20884_, player.f_20883_});
                // hold is the pose's reach at this frame's progress, scaled by the frame weight.
                // It is passed with each current yaw and frame.yaw() to Mth.m_14189_. When the
                // anchor is null the yaws are left untouched and nothing is stored.
                float hold = RoyalThronePose.sample(frame.progress()).reach() * frame.weight();
                player.f_20884_ = Mth.m_14189_(hold, player.f_20884_, frame.yaw());
                player.f_20883_ = Mth.m_14189_(hold, player.f_20883_, frame.yaw());
            }
            // The snapshot is taken before m_8009_(false) changes the model, so afterPlayer's
            // restore brings back exactly the flags that were set before.
            HIDDEN_MODELS.put(event.getRenderer(), ModelVisibility.capture(model));
            model.m_8009_(false);
            return;
        }
        // Head and chest count as covered with either set's piece. Legs need leggings and boots
        // from the same set: royal leggings with royal boots counts, but royal leggings with ivory
        // boots does not.
        boolean coveredHead = event.getEntity().m_6844_(EquipmentSlot.HEAD).m_150930_(IvoryTyrantMod.ROYAL_HELMET.get())
                || event.getEntity().m_6844_(EquipmentSlot.HEAD).m_150930_(IvoryTyrantMod.HELMET.get());
        boolean coveredChest = event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(IvoryTyrantMod.ROYAL_CHEST.get())
                || event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(IvoryTyrantMod.CHEST.get());
        boolean coveredLegs = event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(IvoryTyrantMod.ROYAL_LEGS.get())
                && event.getEntity().m_6844_(EquipmentSlot.FEET).m_150930_(IvoryTyrantMod.ROYAL_BOOTS.get());
        coveredLegs = coveredLegs || event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(IvoryTyrantMod.LEGS.get())
                && event.getEntity().m_6844_(EquipmentSlot.FEET).m_150930_(IvoryTyrantMod.BOOTS.get());
        if (coveredHead || coveredChest || coveredLegs) {
            // All twelve flags are saved before any are cleared, so afterPlayer restores every
            // part, including ones this branch leaves alone.
            HIDDEN_MODELS.put(event.getRenderer(), ModelVisibility.capture(model));
            if (coveredHead) {
                model.f_102808_.f_104207_ = false;
                model.f_102809_.f_104207_ = false;
            }
            if (coveredChest) {
                model.f_102810_.f_104207_ = false;
            }
            if (coveredChest) {
                model.f_102811_.f_104207_ = false;
                model.f_102812_.f_104207_ = false;
                model.f_103375_.f_104207_ = false;
                model.f_103374_.f_104207_ = false;
            }
            if (coveredChest) {
                model.f_103378_.f_104207_ = false;
            }
            if (coveredLegs) {
                model.f_102813_.f_104207_ = false;
                model.f_102814_.f_104207_ = false;
            }
            if (coveredLegs) {
                model.f_103377_.f_104207_ = false;
                model.f_103376_.f_104207_ = false;
            }
            return;
        }
        if (!event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(IvoryTyrantMod.CHEST.get())
                && !event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(IvoryTyrantMod.ROYAL_CHEST.get())) {
            return;
        }
        HIDDEN_ARMS.put(event.getRenderer(), new ArmVisibility(model.f_102811_.f_104207_, model.f_102812_.f_104207_,
                model.f_103375_.f_104207_, model.f_103374_.f_104207_));
        model.f_102811_.f_104207_ = false;
        model.f_102812_.f_104207_ = false;
        model.f_103375_.f_104207_ = false;
        model.f_103374_.f_104207_ = false;
    }

    private record ArmVisibility(boolean rightArm, boolean leftArm, boolean rightSleeve, boolean leftSleeve) {
    }

    private static final Map<PlayerRenderer, ModelVisibility> HIDDEN_MODELS = new IdentityHashMap<>();

    /**
     * The twelve f_104207_ flags of one player model. capture and restore use the same
     * field-to-component pairing, so a part added to one method must be added to the other in the
     * same position.
     */
    private record ModelVisibility(
            boolean head,
            boolean hat,
            boolean body,
            boolean rightArm,
            boolean leftArm,
            boolean rightLeg,
            boolean leftLeg,
            boolean jacket,
            boolean rightSleeve,
            boolean leftSleeve,
            boolean rightPants,
            boolean leftPants) {
        static ModelVisibility capture(PlayerModel<?> model) {
            return new ModelVisibility(
                    model.f_102808_.f_104207_,
                    model.f_102809_.f_104207_,
                    model.f_102810_.f_104207_,
                    model.f_102811_.f_104207_,
                    model.f_102812_.f_104207_,
                    model.f_102813_.f_104207_,
                    model.f_102814_.f_104207_,
                    model.f_103378_.f_104207_,
                    model.f_103375_.f_104207_,
                    model.f_103374_.f_104207_,
                    model.f_103377_.f_104207_,
                    model.f_103376_.f_104207_);
        }

        void restore(PlayerModel<?> model) {
            model.f_102808_.f_104207_ = this.head;
            model.f_102809_.f_104207_ = this.hat;
            model.f_102810_.f_104207_ = this.body;
            model.f_102811_.f_104207_ = this.rightArm;
            model.f_102812_.f_104207_ = this.leftArm;
            model.f_102813_.f_104207_ = this.rightLeg;
            model.f_102814_.f_104207_ = this.leftLeg;
            model.f_103378_.f_104207_ = this.jacket;
            model.f_103375_.f_104207_ = this.rightSleeve;
            model.f_103374_.f_104207_ = this.leftSleeve;
            model.f_103377_.f_104207_ = this.rightPants;
            model.f_103376_.f_104207_ = this.leftPants;
        }
    }

    @SubscribeEvent
    public static void afterPlayer(RenderPlayerEvent.Post event) {
        // Yaws are restored first and independently of the visibility maps. A full ModelVisibility
        // snapshot takes priority and returns early, so a HIDDEN_ARMS entry is read only when no
        // full snapshot was stored for this renderer.
        float[] angles = THRONE_YAWS.remove(event.getRenderer());
        if (angles != null) {
            event.getEntity().f_20884_ = angles[0];
            event.getEntity().f_20883_ = angles[1];
        }
        PlayerModel<?> model = event.getRenderer().m_7200_();
        ModelVisibility visibility = HIDDEN_MODELS.remove(event.getRenderer());
        if (visibility != null) {
            visibility.restore(model);
            return;
        }
        ArmVisibility old = HIDDEN_ARMS.remove(event.getRenderer());
        if (old != null) {
            model.f_102811_.f_104207_ = old.rightArm();
            model.f_102812_.f_104207_ = old.leftArm();
            model.f_103375_.f_104207_ = old.rightSleeve();
            model.f_103374_.f_104207_ = old.leftSleeve();
        }
    }
}
