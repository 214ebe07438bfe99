/*
 * Keeps the latest commander state received for each entity id and turns it into client input
 * handling and first-person rendering. accept stores payloads, and tick ages every entry and drops
 * it at 40, so countdowns such as remaining are the payload value minus the entry's age. While the
 * local player is active, attack and use triggers are swallowed, and presses that TitanInputLatch
 * accepts go to the server as numbered CommanderOrderPayloads. Vanilla hands and arms are
 * cancelled, and a gesture-posed arm is drawn instead. checkLevel clears all stored state and the
 * latch whenever the client level object changes.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.DeltaTracker;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.commander.CommanderCommand;
import dev.mivaren.network.CommanderOrderPayload;
import dev.mivaren.network.CommanderStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class CommanderClient {
    /**
     * Keyed by entity id; each entry counts the client ticks since its payload arrived.
     */
    private static final Map<Integer, Entry> STATES = new HashMap<>();
    private static final TitanInputLatch INPUT = new TitanInputLatch();
    /**
     * Held as Object only for an identity comparison with the current level.
     */
    private static Object level;
    private static int sequence;
    /**
     * modelSet and hands cache the first-person arm model, which is rebuilt when m_167973_ returns
     * a different object.
     */
    private static Object modelSet;
    private static CommanderArmorModel hands;

    private CommanderClient() {
    }

    private static final class Entry {
        final CommanderStatePayload data;
        /**
         * Advanced only by tick; an age of 40 or more makes the entry read as absent everywhere.
         */
        int age;

        Entry(CommanderStatePayload data) {
            this.data = data;
        }
    }

    private static void checkLevel() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // Reference comparison, so leaving a world (null level) also counts as a change.
        if (level != current) {
            level = current;
            STATES.clear();
            INPUT.clear();
        }
    }

    public static void accept(CommanderStatePayload payload) {
        checkLevel();
        Minecraft minecraft = Minecraft.m_91087_();
        if (!payload.valid() || minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(payload.dimension())) {
            return;
        }
        Entry previous = STATES.get(payload.entityId());
        // A payload with an older serverTime is dropped; an equal one replaces the entry and
        // restarts its age at 0.
        if (previous != null && previous.data.serverTime() > payload.serverTime()) {
            return;
        }
        // wasActive applies active's remaining-versus-age test to the previous entry. The latch is
        // resynchronised with both key states, passing false, only when the local player goes from
        // inactive to having state.
        boolean wasActive = previous != null && previous.data.remaining() > previous.age;
        STATES.put(payload.entityId(), new Entry(payload));
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == payload.entityId() && !wasActive) {
            INPUT.synchronize(minecraft.f_91066_.f_92096_.m_90857_(),
                    minecraft.f_91066_.f_92095_.m_90857_(), false);
        }
    }

    public static CommanderStatePayload state(Player player) {
        checkLevel();
        Entry entry = player == null ? null : STATES.get(player.m_19879_());
        // Entries 40 ticks old or more read as null even before tick removes them.
        return entry != null && entry.age < 40 ? entry.data : null;
    }

    public static int stateAge(Player player) {
        Entry entry = player == null ? null : STATES.get(player.m_19879_());
        return entry == null ? 0 : entry.age;
    }

    public static int remaining(Player player) {
        CommanderStatePayload state = state(player);
        // For example, remaining 100 received 30 ticks ago gives 70; the result never drops below
        // 0.
        return state == null ? 0 : Math.max(0, state.remaining() - stateAge(player));
    }

    public static int recovery(Player player) {
        CommanderStatePayload state = state(player);
        return state == null ? 0 : Math.max(0, state.recovery() - stateAge(player));
    }

    public static int orderRecovery(Player player) {
        CommanderStatePayload state = state(player);
        return state == null ? 0 : Math.max(0, state.orderRecovery() - stateAge(player));
    }

    public static boolean active(Player player) {
        checkLevel();
        Entry entry = player == null ? null : STATES.get(player.m_19879_());
        // CommanderCommand.eligible is also required, so an ineligible player is never active even
        // with a live entry.
        return entry != null && entry.age < 40 && entry.age < entry.data.remaining()
                && CommanderCommand.eligible(player);
    }

    public static float commandAge(Player player, float partial) {
        // Returns -1 when inactive or when commandStart is negative; otherwise m_46467_ minus
        // start plus partial, e.g. 1005 - 1000 + 0.5 = 5.5.
        if (!active(player)) return -1.0F;
        long start = STATES.get(player.m_19879_()).data.commandStart();
        return start < 0L ? -1.0F
                : (float)(player.m_9236_().m_46467_() - start) + partial;
    }

    public static boolean primary(Player player) {
        // True when inactive; otherwise the payload's primary flag.
        return !active(player) || STATES.get(player.m_19879_()).data.primary();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        checkLevel();
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing ages while m_91104_ is true, so the stored countdowns pause with it.
        if (minecraft.m_91104_()) return;
        // The pre-increment means an entry is removed on the 40th tick after it arrives.
        STATES.entrySet().removeIf(entry -> ++entry.getValue().age >= 40);
        boolean active = active(minecraft.f_91074_);
        // Both key states reach the latch every tick; the third argument is true only while
        // active, with f_91080_ null and m_91302_ true.
        INPUT.synchronize(minecraft.f_91066_.f_92096_.m_90857_(),
                minecraft.f_91066_.f_92095_.m_90857_(),
                active && minecraft.f_91080_ == null && minecraft.m_91302_());
        if (active) {
            minecraft.f_91074_.m_5810_();
            if (minecraft.f_91072_ != null) minecraft.f_91072_.m_105276_();
        }
    }

    /**
     * HIGHEST priority with receiveCanceled lets this handler see the trigger first, even if it is
     * already cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active(minecraft.f_91074_)) return;
        // An order goes out only for attack or use presses that INPUT.press accepts; sequence is
        // incremented before sending, so the first order is numbered 1.
        if ((event.isAttack() || event.isUseItem()) && INPUT.press(
                event.isAttack(), minecraft.f_91080_ == null && minecraft.m_91302_())) {
            PacketDistributor.sendToServer(new CommanderOrderPayload(++sequence, event.isAttack()));
        }
        // While active, every interaction trigger is cancelled without a swing, whether or not an
        // order was sent.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void mouse(InputEvent.MouseButton.Pre event) {
        // Only releases reach the latch here; the mouse and key handlers route each release by
        // which of the two mappings matches it.
        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        Options options = Minecraft.m_91087_().f_91066_;
        if (options.f_92096_.m_90830_(event.getButton())) INPUT.release(true);
        if (options.f_92095_.m_90830_(event.getButton())) INPUT.release(false);
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        Options options = Minecraft.m_91087_().f_91066_;
        if (options.f_92096_.m_90832_(event.getKey(), event.getScanCode())) INPUT.release(true);
        if (options.f_92095_.m_90832_(event.getKey(), event.getScanCode())) INPUT.release(false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active(minecraft.f_91074_)) return;
        // Both hands are cancelled while active, but the replacement is drawn only for the main
        // hand and only when m_91288_ is the local player.
        event.setCanceled(true);
        if (minecraft.m_91288_() != minecraft.f_91074_ || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        float age = commandAge(minecraft.f_91074_, event.getPartialTick());
        float exertion = CommanderGesture.weight(age);
        // No arm is drawn until the gesture weight is positive.
        if (exertion <= 0.0F) return;
        // An identity check catches a replaced model set and forces the arm model to be rebuilt
        // from the CHEST layer.
        if (modelSet != minecraft.m_167973_()) {
            modelSet = minecraft.m_167973_();
            hands = null;
        }
        if (hands == null) {
            hands = new CommanderArmorModel(
                    minecraft.m_167973_().m_171103_(CommanderArmorModel.CHEST));
        }

        hands.f_102811_.m_233569_();
        hands.f_102812_.m_233569_();
        // Only the arm on the player's main-arm side is shown.
        boolean leftHanded = minecraft.f_91074_.m_5737_() == HumanoidArm.LEFT;
        hands.f_102811_.f_104207_ = !leftHanded;
        hands.f_102812_.f_104207_ = leftHanded;
        hands.f_102811_.f_233556_ = hands.f_102812_.f_233556_ = false;
        // Arms sit at ±5.5 and 5.0 with height 4.2 + (1 - exertion)·12, e.g. 16.2 at exertion 0
        // and 4.2 at 1, before CommanderGesture.apply adds its pose.
        hands.f_102811_.f_104200_ = -5.5F;
        hands.f_102812_.f_104200_ = 5.5F;
        // The arms rise into view as the gesture weight grows.
        hands.f_102811_.f_104201_ = hands.f_102812_.f_104201_
                = 4.2F + (1.0F - exertion) * 12.0F;
        hands.f_102811_.f_104202_ = hands.f_102812_.f_104202_ = 5.0F;
        CommanderGesture.apply(hands, age, primary(minecraft.f_91074_), leftHanded);
        // Epaulettes are hidden in this view; these lookups assume the CHEST design has these
        // children.
        hands.f_102811_.m_171324_("right_sleeve").m_171324_("right_epaulette").f_104207_ = false;
        hands.f_102812_.m_171324_("left_sleeve").m_171324_("left_epaulette").f_104207_ = false;

        PoseStack pose = event.getPoseStack();
        // The matching m_85849_ sits in finally, so a failure while drawing cannot leave the pose
        // stack unbalanced.
        pose.m_85836_();
        try {
            pose.m_85837_(0.0D, -0.08D, -0.86D);
            pose.m_85841_(-0.82F, -0.82F, 0.82F);
            VertexConsumer consumer = event.getMultiBufferSource().m_6299_(
                    RenderType.m_110431_(MivaRen.id("textures/models/armor/commander_armor.png")));
            hands.f_102811_.m_104301_(pose, consumer, event.getPackedLight(), OverlayTexture.f_118083_);
            hands.f_102812_.m_104301_(pose, consumer, event.getPackedLight(), OverlayTexture.f_118083_);
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * LOWEST priority with receiveCanceled applies the cancel after every other handler has run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void arm(RenderArmEvent event) {
        // Vanilla arms stay hidden while a command is active.
        if (active(Minecraft.m_91087_().f_91074_)) event.setCanceled(true);
    }

    public static void hud(GuiGraphics graphics, DeltaTracker tracker) {
        CommanderHud.render(graphics, tracker);
    }
}
