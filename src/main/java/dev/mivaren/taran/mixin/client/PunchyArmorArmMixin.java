/*
 * Cancels two static arm-drawing methods of an optional external arm renderer. The skin arm is
 * hidden for the client's own player while any of the mod's hand-owning states holds. The armor
 * arm is hidden for any player whose chest slot holds one of the listed chestplates. @Pseudo with
 * require = 0 lets the game load when the target class or either method is absent, and remap =
 * false keeps the target names as written.
 */
package dev.mivaren.taran.mixin.client;

import com.raltaro.livingforge.LivingForgeMod;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.client.AuraCombatClient;
import dev.mivaren.client.HammerClient;
import dev.mivaren.registry.ModItems;
import dev.mivaren.steamworks.SteamworksArmorMod;
import dev.mivaren.taran.TaranItems;
import dev.mivaren.taran.client.ClientGameEvents;
import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.client.JudgeLocomotion;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses Punchy's first-person skin and armor arms while the mod's armors own the hands. */
@Pseudo
@Mixin(targets = "punchy.client.render.PunchyArmRenderer", remap = false)
abstract class PunchyArmorArmMixin {
    /**
     * The handler is static because the target method is static, and its parameters must match the
     * target's signature for the injection to apply.
     */
    @Inject(method = "renderArm", at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private static void aegisarmory$hideCombatSkinArm(PlayerModel<?> playerModel,
                                                      AbstractClientPlayer player, HumanoidArm side,
                                                      PoseStack poses, MultiBufferSource buffers,
                                                      int packedLight, ResourceLocation skin,
                                                      boolean slim, float partialTick,
                                                      CallbackInfo callback) {
        // Four checks hide either arm. Because && binds tighter than ||, the brawler check applies
        // only to the right arm.
        if (player instanceof LocalPlayer localPlayer
                && (ClientGameEvents.shouldHideExternalFirstPersonArm(localPlayer, partialTick)
                    || JudgeLocomotion.ownsHands(localPlayer)
                    || HammerClient.ownsHands(localPlayer)
                    || AuraCombatClient.visual(localPlayer)
                    || side == HumanoidArm.RIGHT
                        && ClientGameEvents.shouldHideBrawlerRightArm(localPlayer))) {
            callback.cancel();
        }
    }

    /**
     * Checks neither the side nor whether the player is the local one, so a matching chestplate
     * hides the armor sleeve on both arms of any player.
     */
    @Inject(method = "renderArmArmor", at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private static void aegisarmory$hideArmorArm(PlayerModel<?> playerModel,
                                                 AbstractClientPlayer player, HumanoidArm side,
                                                 PoseStack poses, MultiBufferSource buffers,
                                                 int packedLight, boolean slim,
                                                 float partialTick, CallbackInfo callback) {
        // A null player leaves the armor arm to draw normally.
        if (player == null) {
            return;
        }

        // An empty chest slot matches none of the items below, so the arm is drawn.
        ItemStack chestplate = player.m_6844_(EquipmentSlot.CHEST);
        // Each term compares the stack's item with one registered chestplate. An armor that owns
        // the hands needs its own term here, separate from the ClientGameEvents checks used by
        // renderArm.
        if (chestplate.m_150930_(ModItems.GRAVITON_CHESTPLATE.get())
                || chestplate.m_150930_(ModItems.LIVING_FORGE_CHESTPLATE.get())
                || chestplate.m_150930_(SteamworksArmorMod.CHESTPLATE.get())
                || chestplate.m_150930_(SteamworksArmorMod.FACELESS_BROADCASTER_CHESTPLATE.get())
                || chestplate.m_150930_(LivingForgeMod.SYMBIOTE_CHESTPLATE.get())
                || chestplate.m_150930_(IvoryTyrantMod.CHEST.get())
                || chestplate.m_150930_(IvoryTyrantMod.ROYAL_CHEST.get())
                || chestplate.m_150930_(ModItems.JUGGERNAUT_CHESTPLATE.get())
                || chestplate.m_150930_(TaranItems.CHEST.get())
                || chestplate.m_150930_(ModItems.TITAN_CHESTPLATE.get())
                || chestplate.m_150930_(ModItems.ROADWARDEN_CHESTPLATE.get())
                || chestplate.m_150930_(ModItems.PARALLAX_CHESTPLATE.get())
                || chestplate.m_150930_(ModItems.BERSERKER_CHESTPLATE.get())
                || chestplate.m_150930_(ModItems.FLAMETHROWER_CHESTPLATE.get())
                || chestplate.m_150930_(ModItems.HAMMER_ARMOR_CHESTPLATE.get())
                || chestplate.m_150930_(ModItems.AURA_CHESTPLATE.get())
                || chestplate.m_150930_(ModItems.COMMANDER_CHESTPLATE.get())
                || chestplate.m_150930_(ModItems.ROCKET_CHESTPLATE.get())
                || chestplate.m_150930_(ModItems.BRAWLER_CHESTPLATE.get())) {
            // Any one of the 19 chestplates cancels the armor arm.
            callback.cancel();
        }
    }
}
