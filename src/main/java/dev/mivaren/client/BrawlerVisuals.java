/*
 * Changes how a player wearing the full brawler set is drawn while
 * ClientBrawlerState.catchesAttack holds, and draws that set's HUD panel. Before third-person
 * rendering, both hand slots are emptied and their stacks kept in SAVED by entity id. They are put
 * back after rendering, or at the next client tick if no Post event removed them. The first-person
 * event for the bottle hand is cancelled and replaced with a posed arm, plus the bottle prop when
 * a hand bottle is flagged, positioned from phase progress. hud turns the state counters into text
 * lines and a bar fill for CompactArmorHud.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mivaren.backport.client.DeltaTracker;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.mechanic.BrawlerCombat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class BrawlerVisuals {
    /**
     * Keyed by entity id, with at most one saved pair per player; entries are restored by
     * beforePlayer, afterPlayer or tick before being dropped.
     */
    private static final Map<Integer, SavedHands> SAVED = new HashMap<>();
    /**
     * Grip offsets applied after the model's right-arm transform. BOTTLE_GRASP_Y is applied after
     * scaling, so it moves the prop in scaled units.
     */
    private static final float HAND_GRIP_X = -0.03125F;
    private static final float HAND_GRIP_Y = 0.60625F;
    private static final float HAND_GRIP_Z = 0.0F;
    private static final float BOTTLE_SCALE = 0.8F;
    private static final float BOTTLE_GRASP_Y = -0.25F;

    private BrawlerVisuals() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Restores stacks still held out, for example when a Pre had no matching Post, so hands
        // come back by the next tick.
        SAVED.values().forEach(SavedHands::restore);
        SAVED.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforePlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (!BrawlerCombat.hasFullSet(player) || !ClientBrawlerState.catchesAttack(player.m_19879_())) return;
        // A leftover entry is restored first; otherwise the new entry would record the
        // already-emptied slots and the real stacks would be lost.
        SavedHands previous = SAVED.remove(player.m_19879_());
        if (previous != null) previous.restore();
        SAVED.put(player.m_19879_(), new SavedHands(
                player, player.m_6844_(EquipmentSlot.MAINHAND), player.m_6844_(EquipmentSlot.OFFHAND)));
        // Both slots are emptied so the held stacks are absent during this render; afterPlayer
        // puts them back.
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterPlayer(RenderPlayerEvent.Post event) {
        SavedHands saved = SAVED.remove(event.getEntity().m_19879_());
        if (saved != null) saved.restore();
    }

    /** Replaces the first-person right hand with the brawler pose while a bottle action is active. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || !BrawlerCombat.hasFullSet(player) || !ClientBrawlerState.catchesAttack(player.m_19879_())) {
            return;
        }
        // The bottle goes in whichever hand is on the right: MAIN_HAND when m_5737_() is RIGHT,
        // otherwise OFF_HAND. The other hand's event passes through untouched.
        InteractionHand bottleHand = player.m_5737_() == HumanoidArm.RIGHT
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (event.getHand() != bottleHand) return;
        event.setCanceled(true);

        int phase = ClientBrawlerState.phase(player.m_19879_());
        int ticks = ClientBrawlerState.phaseTicks(player.m_19879_());
        // Uses the same per-phase durations as BrawlerPose; phase 3 and other phases give 0.
        float progress = switch (phase) {
            case 1 -> 1.0F - (ticks - event.getPartialTick())
                    / ClientBrawlerState.drawDuration(player.m_19879_());
            case 2 -> 1.0F - (ticks - event.getPartialTick()) / 10.0F;
            case 4 -> 1.0F - (ticks - event.getPartialTick()) / 13.0F;
            default -> 0.0F;
        };
        progress = Mth.m_14036_(progress, 0.0F, 1.0F);
        float sip = BrawlerPose.sip(player.m_19879_(), event.getPartialTick());
        // The draw term starts at 1 and eases to 0 through phase 1; for example, progress 0.5
        // gives smooth 0.5 = 0.5.
        float raw = phase == 1 ? 1.0F - smooth(progress) : 0.0F;
        boolean throwing = phase == 4;
        // A small sine bob whose amplitude is 0.018 times the m_267711_ value.
        float swing = Mth.m_14031_(player.f_267362_.m_267590_(event.getPartialTick()) * 0.65F)
                * player.f_267362_.m_267711_(event.getPartialTick()) * 0.018F;

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Outside phase 4 the offset blends the draw term raw with the sip term; at sip 1 and raw
        // 0 it is (-0.30, 0.33, -0.17) plus swing. In phase 4, throwCurve runs through four keyed
        // values per axis instead.
        pose.m_252880_(throwing ? throwCurve(progress, -0.08F, -0.36F, -0.45F, 0.14F) : 0.14F * raw - 0.30F * sip,
                       (throwing ? throwCurve(progress, 0.06F, 0.12F, 0.02F, -0.52F) : -0.52F * raw + 0.33F * sip) + swing,
                       throwing ? throwCurve(progress, -0.16F, -0.90F, -1.00F, -0.08F) : -0.08F * raw - 0.17F * sip);
        pose.m_252781_(Axis.f_252529_.m_252977_(throwing
                ? throwCurve(progress, -2.0F, 12.0F, 15.0F, 0.0F) : -18.0F * sip));
        pose.m_252781_(Axis.f_252436_.m_252977_(throwing
                ? throwCurve(progress, 0.0F, 0.0F, 0.0F, 0.0F) : 5.0F * sip));
        pose.m_252781_(Axis.f_252403_.m_252977_(throwing
                ? throwCurve(progress, 1.0F, 0.0F, 0.0F, 0.0F) : 8.0F * sip));

        // The arm and bottle are only drawn when the renderer is a PlayerRenderer; otherwise only
        // the outer push and pop happen.
        if (minecraft.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer) {
            pose.m_85836_();
            // A fixed chain of translations and rotations; each step applies in the frame left by
            // the previous one, so their order matters.
            pose.m_252880_(0.64000005F, -0.60F, -0.71999997F);
            pose.m_252781_(Axis.f_252436_.m_252977_(45.0F));
            pose.m_252880_(-1.0F, 3.60F, 3.50F);
            pose.m_252781_(Axis.f_252403_.m_252977_(120.0F));
            pose.m_252781_(Axis.f_252529_.m_252977_(200.0F));
            pose.m_252781_(Axis.f_252436_.m_252977_(-135.0F));
            pose.m_252880_(5.6F, 0.0F, 0.0F);
            renderer.m_117770_(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
            if (ClientBrawlerState.hasHandBottle(player.m_19879_())) {
                pose.m_85836_();
                // Applies the model's right-arm transform through m_6002_, so the bottle follows
                // that arm before the grip offsets.
                renderer.m_7200_().m_6002_(HumanoidArm.RIGHT, pose);
                pose.m_252880_(HAND_GRIP_X, HAND_GRIP_Y, HAND_GRIP_Z);
                pose.m_252781_(Axis.f_252403_.m_252977_(57.0F));
                pose.m_252781_(Axis.f_252529_.m_252977_(-23.0F));
                pose.m_85841_(BOTTLE_SCALE, BOTTLE_SCALE, BOTTLE_SCALE);
                pose.m_252880_(0.0F, -BOTTLE_GRASP_Y, 0.0F);
                BrawlerBottleProp.render(pose, event.getMultiBufferSource(), event.getPackedLight(),
                        OverlayTexture.f_118083_);
                pose.m_85849_();
            }
            pose.m_85849_();
        }
        // Every push has a matching pop, so the event's PoseStack leaves this handler at the depth
        // it arrived with.
        pose.m_85849_();
    }

    public static void hud(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91066_.f_92062_ || player.m_5833_() || !BrawlerCombat.hasFullSet(player)) {
            return;
        }
        int id = player.m_19879_();
        int phase = ClientBrawlerState.phase(id);
        int available = ClientBrawlerState.available(id);
        int boost = ClientBrawlerState.boostTicks(id);
        int cooldown = ClientBrawlerState.cooldownTicks(id);
        int window = ClientBrawlerState.activeTicks(id);
        // The cooldown label only shows while idle; during any phase the phase name wins.
        String state = phase == 0 && cooldown > 0 ? "cooldown" : switch (phase) {
            case 1 -> "draw";
            case 2 -> "drink";
            case 3 -> "throw";
            case 4 -> "throwing";
            default -> "ready";
        };
        // While cooling down, the count is in units of 20 ticks rounded up; for example, 21 ticks
        // gives (21 + 19) / 20 = 2.
        int displayCount = phase == 0 && cooldown > 0
                ? (cooldown + 19) / 20 : available;
        // get(id) is checked for null before boostStacks() is read; with no boost ticks the stack
        // count shows as 0.
        int boostStacks = boost == 0 || ClientBrawlerState.get(id) == null
                ? 0 : ClientBrawlerState.get(id).boostStacks();
        CompactArmorHud.draw(graphics, minecraft.f_91062_,
                Component.m_237115_("hud.mivaren.brawler.title"),
                Component.m_237110_("hud.mivaren.brawler." + state, displayCount),
                Component.m_237110_("hud.mivaren.brawler.boost",
                        Math.min(15, boostStacks * 5), (boost + 19) / 20),
                window > 0 ? Component.m_237110_("hud.mivaren.brawler.window", (window + 19) / 20) : null,
                window > 0
                        ? (float) window / Math.max(1, AegisConfig.brawlerThrowWindowTicks())
                        : cooldown > 0
                        ? 1.0F - (float) cooldown / Math.max(1, AegisConfig.brawlerBottleCooldownTicks())
                        : available / 3.0F,
                0xFFE0AE69);
    }

    private static float smooth(float x) {
        return x * x * (3.0F - 2.0F * x);
    }

    /** Piecewise curve: wind-up, strike, release, then a smooth settle to the final value. */
    private static float throwCurve(float progress, float windup, float strike, float release, float bind) {
        // Segments end at 3, 5, 7 and 11 of 13 ticks; past 11/13 the value holds at bind.
        float windupEnd = 3.0F / 13.0F;
        float strikeEnd = 5.0F / 13.0F;
        float releaseEnd = 7.0F / 13.0F;
        float settleEnd = 11.0F / 13.0F;
        if (progress < windupEnd) {
            float local = Mth.m_14036_(progress / windupEnd, 0.0F, 1.0F);
            // local × (1.7 - 0.7 × local) rises steeply from 0 and reaches windup at the segment
            // end; local 0.5 gives 0.675.
            return windup * (local * (1.70F - 0.70F * local));
        }
        if (progress < strikeEnd) {
            float local = (progress - windupEnd) / (strikeEnd - windupEnd);
            // Accelerating blend 0.15t + 0.85t² from windup to strike; it starts at windup, so it
            // joins the first segment without a jump.
            return Mth.m_14179_(0.15F * local + 0.85F * local * local, windup, strike);
        }
        if (progress < releaseEnd) {
            float local = (progress - strikeEnd) / (releaseEnd - strikeEnd);
            // Ease-out 1 - (1 - t)² from strike to release, ending exactly at release where the
            // settle begins.
            return Mth.m_14179_(1.0F - (1.0F - local) * (1.0F - local), strike, release);
        }
        return Mth.m_14179_(smooth(Mth.m_14036_((progress - releaseEnd) / (settleEnd - releaseEnd), 0.0F, 1.0F)),
                release, bind);
    }

    /**
     * restore writes the stored stacks back to the stored player object rather than looking the
     * player up again by id.
     */
    private record SavedHands(Player player, ItemStack main, ItemStack off) {
        void restore() {
            player.m_8061_(EquipmentSlot.MAINHAND, main);
            player.m_8061_(EquipmentSlot.OFFHAND, off);
        }
    }
}
