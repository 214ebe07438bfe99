/*
 * Client-side event handlers change the local view while the full set is worn. Each client tick
 * and each render frame they decide whether PunchyCompat should yield the first-person hands. They
 * scale or cancel movement input based on the dash phase that ClientState holds. They hide the
 * player model parts between the player-render pre and post events, and they swap the vanilla
 * first-person hand for a gauntlet drawn from a lazily built TaranModel. ClientState is cleared
 * whenever the client level object changes, so entries from a previous world are not reused.
 */
package dev.mivaren.taran.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.client.ClientBerserkerState;
import dev.mivaren.client.ClientBrawlerState;
import dev.mivaren.client.ClientJuggernautState;
import dev.mivaren.client.CommanderClient;
import dev.mivaren.client.FlamethrowerClient;
import dev.mivaren.client.HammerClient;
import dev.mivaren.client.RocketCarryClient;
import dev.mivaren.client.TitanPowerClient;
import dev.mivaren.mechanic.BrawlerCombat;
import dev.mivaren.taran.TaranArmor;
import dev.mivaren.taran.TaranItems;
import dev.mivaren.taran.combat.Deployment;
import dev.mivaren.taran.network.TaranNetwork;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = TaranArmor.MOD_ID, value = Dist.CLIENT)
public final class ClientGameEvents {
    /**
     * Keyed by identity, so each ModelPart instance keeps its own saved flag.
     */
    private static final Map<ModelPart, Boolean> HIDDEN = new IdentityHashMap<>();
    /**
     * hands is built on first use and cached until clearModels resets it. previousLevel is
     * compared by reference.
     */
    private static TaranModel hands; private static Object previousLevel;
    public static void clearModels(){ hands=null; }

    @SubscribeEvent public static void tick(ClientTickEvent.Pre event){
        Minecraft mc=Minecraft.m_91087_();
        // A new or null level object wipes every cached entity state.
        if(mc.f_91073_!=previousLevel){ ClientState.clear(); previousLevel=mc.f_91073_; }
        syncPunchy(mc, 1F);
    }
    @SubscribeEvent public static void frame(RenderFrameEvent.Pre event){ float partial=event.getPartialTick().getGameTimeDeltaPartialTick(true); syncPunchy(Minecraft.m_91087_(), partial); }

    private static void syncPunchy(Minecraft mc, float partial){
        // PunchyCompat is told to step aside if any of the three hand-replacing conditions holds.
        LocalPlayer p=mc.f_91074_; boolean taranHands=shouldReplaceFirstPerson(p,partial); boolean combatHands=shouldHideExternalFirstPersonArm(p,partial); boolean brawlerHand=shouldHideBrawlerRightArm(p); PunchyCompat.update(taranHands||combatHands||brawlerHand);
    }
    /**
     * This applies only in the first-person camera check, and then only if one of the listed other
     * ability clients is active or owns the hands. The titan check uses a phase threshold of 0.01.
     */
    public static boolean shouldHideExternalFirstPersonArm(LocalPlayer player,float partial){ return player!=null&&Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()&&(TitanPowerClient.phase(player,partial)>.01F||CommanderClient.active(player)||ClientJuggernautState.combatHudActive()||FlamethrowerClient.ownsHands(player)||HammerClient.ownsHands(player)||RocketCarryClient.ownsHands(player)||ClientBerserkerState.active(player)); }
    public static boolean shouldHideBrawlerRightArm(LocalPlayer player){ return player!=null&&Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()&&BrawlerCombat.hasFullSet(player)&&ClientBrawlerState.catchesAttack(player.m_19879_()); }
    /**
     * This needs a full set plus a brace value above 0.01 sampled from the synced deployment
     * state.
     */
    public static boolean shouldReplaceFirstPerson(LocalPlayer player,float partial){ return player!=null&&TaranItems.fullSet(player)&&ClientState.brace(player.m_19879_(),partial)>.01F; }

    @SubscribeEvent public static void input(MovementInputUpdateEvent event){ Player player=event.getEntity(); if(!TaranItems.fullSet(player)) return; TaranNetwork.State s=ClientState.get(player.m_19879_()); if(s==null) return;
        // In phase 2 (dash), player input is zeroed and jumping is cleared. Horizontal velocity is
        // forced to the synced dx/dz, and vertical velocity is capped at -0.08 so the player keeps
        // falling or sinking during the dash.
        if(s.phase()==2){ event.getInput().f_108567_=0; event.getInput().f_108566_=0; event.getInput().f_108572_=false; Vec3 v=player.m_20184_(); player.m_20334_(s.dx(), Math.min(v.f_82480_,-.08), s.dz()); }
        else if(s.phase()==1){ event.getInput().f_108567_*=.25F; event.getInput().f_108566_*=.25F; }
    }
    /**
     * The previous flag of every listed part is saved before it is set to true. afterPlayer relies
     * on this map to put each part back.
     */
    @SubscribeEvent public static void beforePlayer(RenderPlayerEvent.Pre event){ if(!TaranItems.fullSet(event.getEntity())) return; PlayerModel<AbstractClientPlayer> m=(PlayerModel)event.getRenderer().m_7200_(); for(ModelPart part:new ModelPart[]{m.f_102808_,m.f_102809_,m.f_102810_,m.f_102811_,m.f_102812_,m.f_102813_,m.f_102814_,m.f_103378_,m.f_103375_,m.f_103374_,m.f_103377_,m.f_103376_}){ HIDDEN.put(part,part.f_233556_); part.f_233556_=true; } }
    /**
     * Restores the saved flags and empties the map. If beforePlayer returned early, the map is
     * empty and nothing changes.
     */
    @SubscribeEvent public static void afterPlayer(RenderPlayerEvent.Post event){ HIDDEN.forEach((p,v)->p.f_233556_=v); HIDDEN.clear(); }
    /**
     * The vanilla hand render is cancelled only when the gauntlet replacement will be drawn.
     */
    @SubscribeEvent public static void hand(RenderHandEvent event){ Minecraft mc=Minecraft.m_91087_(); LocalPlayer p=mc.f_91074_; if(!shouldReplaceFirstPerson(p,event.getPartialTick())) return; event.setCanceled(true); renderReplacementHand(event.getPoseStack(),event.getMultiBufferSource(),event.getPackedLight(),event.getPartialTick(),p,event.getHand()); }

    public static void renderReplacementHand(PoseStack poses, MultiBufferSource buffers, int packedLight, float partial, LocalPlayer p, InteractionHand hand){
        // The gauntlet is on the right side when the hand and the main arm agree. For example,
        // OFF_HAND with a LEFT main arm gives false == false, so it is right. The arm and its
        // children are reset with m_233569_, then the arm is made visible and its three offsets
        // are zeroed before animation.
        boolean right=(hand==InteractionHand.MAIN_HAND)==(p.m_5737_()==HumanoidArm.RIGHT); if(hands==null)hands=new TaranModel(Minecraft.m_91087_().m_167973_().m_171103_(TaranModel.OUTER)); ModelPart arm=right?hands.f_102811_:hands.f_102812_; arm.m_233569_(); arm.m_171331_().forEach(ModelPart::m_233569_); arm.f_104207_=true; arm.f_104200_=0; arm.f_104201_=0; arm.f_104202_=0;
        // The direction passed is -1 for the right arm and 1 for the left. The shoulder child, if
        // present, is hidden only for this draw.
        Deployment deployment=ClientState.deployment(p.m_19879_(),partial); float brace=deployment.brace(); TaranModel.animateGauntlet(arm, right?-1:1, deployment); ModelPart shoulder=arm.m_233562_("shoulder")?arm.m_171324_("shoulder"):null; if(shoulder!=null)shoulder.f_104207_=false;
        // Brace moves the arm. At brace 1 the offsets are y -0.38 and z -0.48, with a -72° tilt
        // after the 180° flip, and at brace 0.5 the tilt is -36°. Push and pop keep these
        // transforms out of the rest of the frame, and the shoulder is made visible again
        // afterwards.
        poses.m_85836_(); poses.m_85837_(right?.46D:-.46D,-.44D+brace*.06D,-.38D-brace*.1D); poses.m_252781_(Axis.f_252403_.m_252977_(180F)); poses.m_252781_(Axis.f_252529_.m_252977_(-72F*brace)); arm.m_104301_(poses, buffers.m_6299_(RenderType.m_110458_(TaranArmor.id("textures/models/armor/taran_layer_1.png"))), packedLight, OverlayTexture.f_118083_); poses.m_85849_(); if(shoulder!=null)shoulder.f_104207_=true;
    }
}
