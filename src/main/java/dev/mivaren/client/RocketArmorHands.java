/*
 * Replaces the first-person arm while the rocket chestplate is worn, and hides it completely while
 * a rocket carry owns the hands. The armor model is baked from the client's entity model set and
 * rebuilt only when that set is replaced. Each call resets the chosen arm, hides its shoulder
 * pieces, draws the arm with the armor texture and cancels the vanilla arm.
 */
package dev.mivaren.client;

import dev.mivaren.MivaRen;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the rocket chestplate's arm in place of the first-person arm. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RocketArmorHands {
    /**
     * Cached model and the model set it was baked from, compared by identity on each call.
     */
    private static RocketArmorModel model;
    private static Object baked;

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Hide the arm entirely while the rocket carry owns the hands.
        if (RocketCarryClient.ownsHands(player)) {
            event.setCanceled(true);
            return;
        }
        if (player == null
                || !player.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.ROCKET_CHESTPLATE.get())
                || player.m_20145_())
            return;
        // Rebake the model whenever the entity model set is reloaded.
        if (baked != mc.m_167973_()) {
            baked = mc.m_167973_();
            model = RocketArmorModel.create(mc.m_167973_().m_171103_(RocketArmorModel.CHEST));
        }
        boolean left = event.getArm() == HumanoidArm.LEFT;
        ModelPart arm = left ? model.f_102812_ : model.f_102811_;
        // Flags set on the cached part persist between calls, so each call resets the pose and
        // sets visibility again before drawing.
        arm.m_233569_();
        arm.f_104207_ = true;
        arm.f_233556_ = false;
        String sleeve = left ? "left_sleeve" : "right_sleeve";
        String shoulder = left ? "left_shoulder" : "right_shoulder";
        // Hides the shoulder piece in both the cuboid and plate groups, so only the sleeve draws.
        for (String group : new String[] {"cuboids", "plates"})
            arm.m_171324_(group).m_171324_(sleeve).m_171324_(shoulder).f_104207_ = false;

        arm.m_104301_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110431_(
                        MivaRen.id("textures/models/armor/rocket_armor.png"))),
                event.getPackedLight(), OverlayTexture.f_118083_);
        // Cancelling stops the vanilla arm from drawing over the armor arm.
        event.setCanceled(true);
    }

    private RocketArmorHands() {
    }
}
