/*
 * Drives a full-screen PostChain pass whose Strength uniform follows BrawlerDrinkInversionCurve
 * after an accepted BrawlerDrinkEffectPayload. accept restarts the curve and carries over whatever
 * strength was showing, so a repeat fades up from the current value instead of jumping. render
 * runs after each frame: it builds the chain lazily, resizes it to the main target, sets Strength
 * and processes it. All state is static and shared. checkLevel clears it when the level object
 * changes, logout clears it on disconnect, and requestReload makes the next render rebuild the
 * chain and retry after a failure.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.network.BrawlerDrinkEffectPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class BrawlerDrinkColorEffect {
    private static final ResourceLocation SHADER =
            MivaRen.id("shaders/post/brawler_drink_inversion.json");
    private static PostChain chain;
    private static ClientLevel level;
    /**
     * Negative infinity makes now minus startedAt infinite, which the curve maps to strength 0, so
     * no effect shows until accept runs.
     */
    private static double startedAt = Double.NEGATIVE_INFINITY;
    private static float startingStrength;
    /**
     * Size the chain was last resized to; closeChain sets it to 0 so the first render with a new
     * chain always resizes it.
     */
    private static int width;
    private static int height;
    private static boolean reloadRequested;
    /**
     * Set when building or running the chain throws; render skips the effect until requestReload
     * or a level change clears it.
     */
    private static boolean shaderFailed;

    private BrawlerDrinkColorEffect() {}

    public static void accept(BrawlerDrinkEffectPayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        checkLevel(minecraft);
        // Payloads are ignored unless f_91073_ and f_91074_ are set and entityId equals f_91074_'s
        // m_19879_().
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || payload.entityId() != minecraft.f_91074_.m_19879_()) return;
        double now = now(minecraft);
        // Samples the old curve before moving startedAt. For example, a payload 26 units after the
        // previous one reads fade-out strength 1 - smooth(3/7) ≈ 0.61, and the new fade-in starts
        // from 0.61.
        startingStrength = BrawlerDrinkInversionCurve.strength((float) (now - startedAt), startingStrength);
        startedAt = now;
    }

    public static void requestReload() {
        reloadRequested = true;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        startedAt = Double.NEGATIVE_INFINITY;
        startingStrength = 0.0F;
        level = null;
        closeChain();
    }

    @SubscribeEvent
    public static void render(RenderFrameEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        checkLevel(minecraft);
        // Handled before the early returns, so a request is consumed even while no effect is
        // showing.
        if (reloadRequested) {
            reloadRequested = false;
            shaderFailed = false;
            closeChain();
        }
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()
                || minecraft.f_91080_ != null) return;
        float strength = BrawlerDrinkInversionCurve.strength((float) (now(minecraft) - startedAt), startingStrength);
        // With zero strength the chain is never built, so nothing is allocated until an effect
        // starts.
        if (strength <= 0.0F || shaderFailed) return;

        RenderTarget main = minecraft.m_91385_();
        try {
            if (chain == null) chain = new PostChain(
                    minecraft.m_91097_(), minecraft.m_91098_(), main, SHADER);
            // Tracks the main target size so the chain is only resized when it changes.
            if (main.f_83915_ != width || main.f_83916_ != height) {
                chain.m_110025_(main.f_83915_, main.f_83916_);
                width = main.f_83915_;
                height = main.f_83916_;
            }
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            RenderCompat.uniform(chain, "Strength", strength);
            chain.m_110023_(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        } catch (Exception exception) {
            shaderFailed = true;
            closeChain();
            LogUtils.getLogger().error(
                    "Brawler drink inversion unavailable; leaving the frame unchanged", exception);
        } finally {
            // Runs on success and on failure, calling m_83947_(true) on the main target and
            // re-enabling the depth test that was disabled above.
            main.m_83947_(true);
            RenderSystem.enableDepthTest();
        }
    }

    private static double now(Minecraft minecraft) {
        // Only differences of this sum are used; the curve reads them as ageTicks.
        return minecraft.f_91073_.m_46467_() + (double) minecraft.m_91296_();
    }

    private static void checkLevel(Minecraft minecraft) {
        // Compares references, so any different ClientLevel object, including null, resets all
        // effect state and closes the chain.
        if (level == minecraft.f_91073_) return;
        level = minecraft.f_91073_;
        startedAt = Double.NEGATIVE_INFINITY;
        startingStrength = 0.0F;
        shaderFailed = false;
        closeChain();
    }

    private static void closeChain() {
        if (chain != null) chain.close();
        chain = null;
        width = 0;
        height = 0;
    }
}
