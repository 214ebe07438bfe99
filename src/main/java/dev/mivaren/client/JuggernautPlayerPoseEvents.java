/*
 * Temporarily rewrites a player's model pose, part visibility, held items and body and head
 * rotations for one render pass when the player wears the full Juggernaut set, then puts all of it
 * back. beforePlayer records an ArmSnapshot per renderer in SAVED before changing anything, and
 * afterPlayer or restoreDanglingRenderState hands that snapshot to restoreSnapshot, so every
 * change made in the pre hook must also be captured in ArmSnapshot. The pre hook runs at lowest
 * priority and the post hook at highest, so the snapshot sees other listeners' pre changes and is
 * undone before their post handlers run.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.JuggernautCombat;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bend the player model's real arms during Juggernaut deployment.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class JuggernautPlayerPoseEvents {
    /**
     * Keyed by renderer identity, so at most one snapshot exists per renderer; a second pre event
     * on the same renderer without a post in between finds the earlier entry and restores it
     * before saving a new one.
     */
    private static final Map<PlayerRenderer, ArmSnapshot> SAVED = new IdentityHashMap<>();

    private JuggernautPlayerPoseEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforePlayer(RenderPlayerEvent.Pre event) {
        // Players without the full set are left untouched and get no snapshot, so afterPlayer
        // finds nothing to restore for them.
        if (!JuggernautCombat.hasFullSet(event.getEntity())) {
            return;
        }
        ArmSnapshot dangling = SAVED.remove(event.getRenderer());
        if (dangling != null) {
            restoreSnapshot(event.getRenderer(), dangling);
        }

        PlayerModel<?> model = event.getRenderer().m_7200_();
        // The rotations are read here because they are overwritten further down, and the snapshot
        // must hold the original values.
        float bodyRotOld = event.getEntity().f_20884_;
        float bodyRot = event.getEntity().f_20883_;
        float headRotOld = event.getEntity().f_20886_;
        float headRot = event.getEntity().f_20885_;
        SAVED.put(event.getRenderer(), new ArmSnapshot(event.getEntity(),
                model.f_102811_.m_171308_(), model.f_102812_.m_171308_(),
                model.f_103375_.m_171308_(), model.f_103374_.m_171308_(),
                ModelVisibility.capture(model),
                event.getEntity().m_21205_(), event.getEntity().m_21206_(),
                bodyRotOld, bodyRot, headRotOld, headRot));
        // Outside active deployment the snapshot is still taken, so the m_8009_(false) call is
        // undone in afterPlayer; hands and rotations stay as they were.
        if (!ClientJuggernautState.isActive(event.getEntity().m_19879_())) {
            model.m_8009_(false);
            return;
        }

        // Both hands are emptied for this pass only; the stacks saved in the snapshot are put back
        // by restoreSnapshot.
        event.getEntity().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        event.getEntity().m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        // Only the local player, while the shoulder camera is rendering, uses the compat camera
        // yaw; other players and other views fall back to m_5675_ at the current partial tick.
        BetterThirdPersonCompat.ViewRotation thirdPersonRotation = event.getEntity() == Minecraft.m_91087_().f_91074_
                && JuggernautShoulderCamera.isRenderingShoulder()
                ? BetterThirdPersonCompat.cameraRotation() : null;
        float renderYaw = thirdPersonRotation == null
                ? event.getEntity().m_5675_(event.getPartialTick())
                : thirdPersonRotation.yaw();
        // Writing the same yaw into all four body and head fields removes any turn between body
        // and head and any blend between old and current values for this pass.
        event.getEntity().f_20883_ = renderYaw;
        event.getEntity().f_20884_ = renderYaw;
        event.getEntity().f_20885_ = renderYaw;
        event.getEntity().f_20886_ = renderYaw;
        // The raw deployment value is eased through smooth, so the arms ease in and out rather
        // than moving linearly.
        float deployment = smooth(ClientJuggernautState.deployment(event.getEntity().m_19879_(),
                event.getPartialTick()));
        // Blend each arm toward an aiming pose that follows the player's pitch.
        float pitch = Mth.m_14036_(event.getEntity().m_146909_(), -62.0F, 62.0F) * 0.017453292F;
        // With a pitch of 90 clamped to 62, pitch becomes about 1.082 and the right arm target x
        // is -0.58 + 1.082 * 0.68 ≈ 0.156; the left arm uses its own base and scale, giving about
        // 0.019.
        pose(model.f_102811_, deployment, -0.58F + pitch * 0.68F, -0.55F, 0.1F);
        pose(model.f_102812_, deployment, -0.76F + pitch * 0.72F, 0.38F, -0.08F);
        // Sleeves copy the arm pose after blending, so they follow the posed arms rather than
        // their pre-event pose.
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.m_8009_(false);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void afterPlayer(RenderPlayerEvent.Post event) {
        ArmSnapshot snapshot = SAVED.remove(event.getRenderer());
        if (snapshot == null) {
            return;
        }
        restoreSnapshot(event.getRenderer(), snapshot);
    }

    /**
     * Undoes every pending snapshot whose post event has not run and empties the map; with nothing
     * pending it returns at once.
     */
    public static void restoreDanglingRenderState() {
        if (SAVED.isEmpty()) {
            return;
        }
        SAVED.forEach(JuggernautPlayerPoseEvents::restoreSnapshot);
        SAVED.clear();
    }

    /**
     * Items and rotations go back to the player stored in the snapshot, not to whatever entity the
     * current event holds.
     */
    private static void restoreSnapshot(PlayerRenderer renderer, ArmSnapshot snapshot) {
        PlayerModel<?> model = renderer.m_7200_();
        model.f_102811_.m_171322_(snapshot.rightArm());
        model.f_102812_.m_171322_(snapshot.leftArm());
        model.f_103375_.m_171322_(snapshot.rightSleeve());
        model.f_103374_.m_171322_(snapshot.leftSleeve());
        snapshot.visibility().restore(model);
        snapshot.player().m_8061_(EquipmentSlot.MAINHAND, snapshot.mainHand());
        snapshot.player().m_8061_(EquipmentSlot.OFFHAND, snapshot.offhand());
        snapshot.player().f_20884_ = snapshot.bodyRotOld();
        snapshot.player().f_20883_ = snapshot.bodyRot();
        snapshot.player().f_20886_ = snapshot.headRotOld();
        snapshot.player().f_20885_ = snapshot.headRot();
    }

    /**
     * Blends each rotation field toward its target by deployment: 0 leaves the part as is, 1 sets
     * the target, and 0.5 lands halfway, so from 0 toward -0.55 gives -0.275.
     */
    private static void pose(ModelPart part, float deployment, float targetX,
                             float targetY, float targetZ) {
        part.f_104203_ = Mth.m_14179_(deployment, part.f_104203_, targetX);
        part.f_104204_ = Mth.m_14179_(deployment, part.f_104204_, targetY);
        part.f_104205_ = Mth.m_14179_(deployment, part.f_104205_, targetZ);
    }

    /**
     * Clamps to 0..1, then applies the cubic ease 3v² − 2v³: 0.25 maps to 0.15625, 0.5 stays 0.5,
     * and 0.75 maps to 0.84375.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Holds everything beforePlayer changes; any new change there needs a matching field here and
     * a matching write in restoreSnapshot.
     */
    private record ArmSnapshot(Player player, PartPose rightArm, PartPose leftArm,
                               PartPose rightSleeve, PartPose leftSleeve,
                               ModelVisibility visibility, ItemStack mainHand,
                               ItemStack offhand, float bodyRotOld, float bodyRot,
                               float headRotOld, float headRot) {
    }

    /**
     * Visibility flags for the twelve captured model parts, saved because beforePlayer calls
     * m_8009_(false) on the whole model.
     */
    private record ModelVisibility(boolean head, boolean hat, boolean body,
                                   boolean rightArm, boolean leftArm,
                                   boolean rightLeg, boolean leftLeg,
                                   boolean jacket, boolean rightSleeve,
                                   boolean leftSleeve, boolean rightPants,
                                   boolean leftPants) {
        private static ModelVisibility capture(PlayerModel<?> model) {
            return new ModelVisibility(model.f_102808_.f_104207_, model.f_102809_.f_104207_,
                    model.f_102810_.f_104207_, model.f_102811_.f_104207_, model.f_102812_.f_104207_,
                    model.f_102813_.f_104207_, model.f_102814_.f_104207_, model.f_103378_.f_104207_,
                    model.f_103375_.f_104207_, model.f_103374_.f_104207_,
                    model.f_103377_.f_104207_, model.f_103376_.f_104207_);
        }

        private void restore(PlayerModel<?> model) {
            // Show every part, then put back each captured visibility flag.
            model.m_8009_(true);
            model.f_102808_.f_104207_ = head;
            model.f_102809_.f_104207_ = hat;
            model.f_102810_.f_104207_ = body;
            model.f_102811_.f_104207_ = rightArm;
            model.f_102812_.f_104207_ = leftArm;
            model.f_102813_.f_104207_ = rightLeg;
            model.f_102814_.f_104207_ = leftLeg;
            model.f_103378_.f_104207_ = jacket;
            model.f_103375_.f_104207_ = rightSleeve;
            model.f_103374_.f_104207_ = leftSleeve;
            model.f_103377_.f_104207_ = rightPants;
            model.f_103376_.f_104207_ = leftPants;
        }
    }
}
