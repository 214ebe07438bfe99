/*
 * Runs the client side of the Roadwarden shield stance. It turns attack and use input into action
 * packets and draws a first-person shield with a gauntlet. While players are rendered it hides
 * their offhand item and turns their body, and it draws a HUD gauge with crosshair marks.
 * Per-entity stance data comes from ClientRoadwardenState. RENDER holds each player's swapped
 * offhand and yaw between the Pre and Post render events, and tick restores whatever is still
 * held. attackDown and useDown latch a key after it is handled until the key mapping reports it
 * released.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.DeltaTracker;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.mechanic.RoadwardenCombat;
import dev.mivaren.network.RoadwardenActionPayload;
import dev.mivaren.network.RoadwardenStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoadwardenClient {
    private static final RenderType SHIELD = RenderType.m_110458_(MivaRen.id("textures/models/armor/roadwarden_layer_1.png"));
    /**
     * Built on the first hand render that needs them and reused after that.
     */
    private static ModelPart shield, shieldArm;
    private static boolean attackDown, useDown;
    /**
     * Incremented before each send, so the first packet carries 1.
     */
    private static int sequence;
    /**
     * Keyed by entity id.
     */
    private static final Map<Integer, Saved> RENDER = new HashMap<>();

    private RoadwardenClient() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft m = Minecraft.m_91087_();
        // Restores entries whose Post event did not fire, so swapped values never outlast a tick.
        RENDER.values().forEach(Saved::restore);
        RENDER.clear();
        // Releasing a key clears its latch, so the next press can send again.
        if (!m.f_91066_.f_92096_.m_90857_()) attackDown = false;
        if (!m.f_91066_.f_92095_.m_90857_()) useDown = false;
        if (m.f_91074_ == null) {
            useDown = attackDown = false;
            return;
        }
        RoadwardenStatePayload state = ClientRoadwardenState.get(m.f_91074_.m_19879_());
        // While the stance is active and the full set is worn, m_6858_(false) is called on the
        // local player every tick.
        if (state != null && state.active() && RoadwardenCombat.hasFullSet(m.f_91074_)) {
            m.f_91074_.m_6858_(false);
        }
    }

    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft m = Minecraft.m_91087_();
        // Does nothing unless there is a local player, f_91080_ is null and the full set is worn.
        if (m.f_91074_ == null || m.f_91080_ != null || !RoadwardenCombat.hasFullSet(m.f_91074_)) return;
        RoadwardenStatePayload state = ClientRoadwardenState.get(m.f_91074_.m_19879_());
        if (state == null || !state.active()) return;
        boolean counter = event.isAttack() && ClientRoadwardenState.counterReady(m.f_91074_.m_19879_());
        // Other inputs pass through once no action is running (actionTicks at or below age) and
        // the draw count has reached 8. Use input and ready counters are always handled.
        if (!event.isUseItem() && !counter && state.actionTicks() <= ClientRoadwardenState.age(m.f_91074_.m_19879_()) && state.draw() >= 8) return;
        // Only attack and use are intercepted; other interaction keys reach this point and are
        // left alone.
        if (event.isUseItem() || event.isAttack()) {
            // A packet goes out only on a fresh press: a counter while attackDown is clear, or use
            // while useDown is clear. Repeats while held are cancelled but send nothing, and a
            // non-counter attack sends nothing yet still sets attackDown.
            if (counter && !attackDown || event.isUseItem() && !useDown) {
                PacketDistributor.sendToServer(new RoadwardenActionPayload(counter, ++sequence));
            }
            if (event.isAttack()) attackDown = true;
            if (event.isUseItem()) useDown = true;
            event.setSwingHand(false);
            // Cancelling stops the vanilla swing and action for every handled press.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hand(RenderHandEvent event) {
        Minecraft m = Minecraft.m_91087_();
        LocalPlayer p = m.f_91074_;
        if (p == null || !RoadwardenCombat.hasFullSet(p)) return;
        float eased = RoadwardenPose.smooth(ClientRoadwardenState.draw(p.m_19879_(), event.getPartialTick()));
        if (eased <= 0.001F) return;
        if (event.getHand() == InteractionHand.OFF_HAND) {
            event.setCanceled(true);
            return;
        }
        if (shield == null) {
            // Every part that m_171331_ returns under the arm's armor is hidden, then the armor
            // root and the listed vambrace, cuff, glove and finger parts are shown again, leaving
            // only the gauntlet visible.
            shield = RoadwardenShieldModel.createLayer().m_171564_().m_171324_("shield");
            shieldArm = RoadwardenArmorModel.createOuterLayer().m_171564_().m_171324_("left_arm");
            shield.f_233554_ = 1.20F;
            shield.f_233553_ = 1.20F;
            shieldArm.m_104227_(0.0F, 0.0F, 0.0F);
            shieldArm.m_171324_("armor").m_171331_().forEach(part -> part.f_104207_ = false);
            ModelPart visibleArm = shieldArm.m_171324_("armor");
            visibleArm.f_104207_ = true;
            for (String name : new String[]{"vambrace", "vambrace_keel", "vambrace_keel_edge", "cuff", "cuff_trim", "glove", "knuckles", "finger_0", "finger_1", "finger_2", "finger_3"}) visibleArm.m_171324_(name).f_104207_ = true;
        }
        float draw = RoadwardenPose.action(p, event.getPartialTick(), 1);
        float anticipation = RoadwardenPose.bashWindup(p, event.getPartialTick());
        float slam = RoadwardenPose.action(p, event.getPartialTick(), 2);
        float impact = RoadwardenPose.impact(p, event.getPartialTick());
        float dodgeSide = RoadwardenPose.impactSide(p);
        float snap = RoadwardenPose.parrySnap(p, event.getPartialTick());
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // The base offset is (-0.60, -0.40, -0.78) plus one term per action. As eased falls toward
        // 0 the shield drops up to 0.95 lower and rolls up to 0.38 radians, so drawing lifts it
        // into view.
        pose.m_85837_(-0.60 + 0.09 * draw - 0.20 * slam - 0.08 * anticipation + 0.025 * dodgeSide * impact, -0.40 + 0.05 * anticipation - (1.0F - eased) * 0.95 - 0.02 * impact, -0.78 + 0.15 * anticipation - 0.42 * draw + 0.12 * impact - 0.05 * snap);
        pose.m_252781_(new Quaternionf().rotationY(-0.08F + 0.20F * anticipation - 0.40F * slam + 0.10F * dodgeSide * impact).rotateX(-0.12F * impact + 0.06F * snap).rotateZ((1.0F - eased) * 0.38F + 0.07F * anticipation + 0.09F * dodgeSide * impact));
        // Negative Y and Z scale flips the model into view orientation.
        pose.m_85841_(0.90F, -0.90F, -0.90F);
        shield.m_104301_(pose, event.getMultiBufferSource().m_6299_(SHIELD), event.getPackedLight(), OverlayTexture.f_118083_);
        pose.m_85836_();
        // The second push nests the arm inside the shield's transform, placed by the inverse of a
        // fixed offset and turn. The two pops that follow balance both pushes.
        RenderCompat.transform(pose, new Matrix4f().translation(0.0625F, 0.7375F, -0.0625F).rotateX(1.10F).rotateY((float) Math.PI).invert());
        shieldArm.m_104301_(pose, event.getMultiBufferSource().m_6299_(SHIELD), event.getPackedLight(), OverlayTexture.f_118083_);
        pose.m_85849_();
        pose.m_85849_();
        // After the stack is balanced, the event's own pose is shifted by the slam amount, so
        // later rendering on this stack moves with the bash.
        if (slam > 0.0F) event.getPoseStack().m_85837_(-0.05 * slam, 0.06 * slam, -0.28 * slam);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(RenderPlayerEvent.Pre event) {
        Player p = event.getEntity();
        float eased = RoadwardenPose.smooth(ClientRoadwardenState.draw(p.m_19879_(), event.getPartialTick()));
        if (eased <= 0.0F || !RoadwardenCombat.hasFullSet(p)) return;
        // Restoring an unreleased entry first means the values saved next are the player's real
        // ones, not ones already changed.
        Saved old = RENDER.remove(p.m_19879_());
        if (old != null) old.restore();
        RENDER.put(p.m_19879_(), new Saved(p, p.m_21206_(), p.f_20883_, p.f_20884_));
        p.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        // Body yaw and its previous value turn by the same 18 * eased degrees, so interpolation
        // between them has no jump.
        p.f_20883_ += 18.0F * eased;
        p.f_20884_ += 18.0F * eased;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void post(RenderPlayerEvent.Post event) {
        Saved old = RENDER.remove(event.getEntity().m_19879_());
        if (old != null) old.restore();
    }

    // Offhand item and body yaw held aside while the player is rendered with the shield drawn.
    private record Saved(Player player, ItemStack offhand, float yaw, float oldYaw) {
        void restore() {
            player.m_8061_(EquipmentSlot.OFFHAND, offhand);
            player.f_20883_ = yaw;
            player.f_20884_ = oldYaw;
        }
    }

    /**
     * Shows "ready" with no state, "counter", "drawing" or "resolve" while active, and "recovery"
     * with seconds left while cooling down.
     */
    public static void hud(GuiGraphics g, DeltaTracker delta) {
        Minecraft m = Minecraft.m_91087_();
        if (m.f_91074_ == null || m.f_91066_.f_92062_ || m.f_91074_.m_5833_() || !RoadwardenCombat.hasFullSet(m.f_91074_)) return;
        RoadwardenStatePayload s = ClientRoadwardenState.get(m.f_91074_.m_19879_());
        int age = ClientRoadwardenState.age(m.f_91074_.m_19879_());
        int color = 0xFFD2B486;
        String key = "ready";
        int value = 0;
        if (s != null) {
            if (s.active()) {
                key = s.counter() > age ? "counter" : s.draw() < 8 ? "drawing" : "resolve";
                value = Math.round(s.resolve());
            } else if (s.cooldown() > age) {
                key = "recovery";
                // Adding 19 rounds ticks up to whole seconds: 21 ticks left shows 2.
                value = (s.cooldown() - age + 19) / 20;
            }
        }
        // Full when no state or when ready, empty during recovery, resolve out of 100 while
        // active.
        float fill = s == null ? 1.0F : s.active() ? s.resolve() / 100.0F : s.cooldown() > age ? 0.0F : 1.0F;
        CompactArmorHud.draw(g, m.f_91062_, Component.m_237115_("hud.mivaren.roadwarden.title"), Component.m_237110_("hud.mivaren.roadwarden." + key, value), null, fill, color);
        if (s != null && s.active() && s.draw() >= 8) {
            int cx = g.m_280182_() / 2;
            int cy = g.m_280206_() / 2;
            if (s.counter() > age) {
                // Brighter while more than 30 ticks of the counter window remain.
                int crescent = s.counter() - age > 30 ? 0xE8E5C58A : 0xA8CDB684;
                // Two mirrored brackets 11 to 17 pixels from center, each a vertical bar with top
                // and bottom arms.
                g.m_280509_(cx - 17, cy - 4, cx - 15, cy + 5, crescent);
                g.m_280509_(cx - 17, cy - 4, cx - 11, cy - 2, crescent);
                g.m_280509_(cx - 17, cy + 3, cx - 11, cy + 5, crescent);
                g.m_280509_(cx + 15, cy - 4, cx + 17, cy + 5, crescent);
                g.m_280509_(cx + 11, cy - 4, cx + 17, cy - 2, crescent);
                g.m_280509_(cx + 11, cy + 3, cx + 17, cy + 5, crescent);
            } else if (s.parry() > age) {
                // Parry shows short bars 13 to 16 pixels either side of center.
                int parry = 0xD5BDA176;
                g.m_280509_(cx - 16, cy - 2, cx - 13, cy + 3, parry);
                g.m_280509_(cx + 13, cy - 2, cx + 16, cy + 3, parry);
            }
        }
    }
}
