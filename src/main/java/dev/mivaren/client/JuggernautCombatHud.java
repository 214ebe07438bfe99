/*
 * Draws a client-side combat overlay for the local player while ClientJuggernautState reports the
 * combat overlay as active, and cancels the listed vanilla GUI layers for that time. render
 * samples the player's interpolated deployment, heat, spin, stabilization, recoil, barrel rotation
 * and belt feed once per frame, all keyed by the player's entity id at the same partial tick. It
 * then draws the central fire control and hit marker around the screen centre, and once deployment
 * passes 0.34 slides in the weapon console, armor schematic and stabilizer panel. renderVignette
 * is a separate entry point that darkens the screen edges. All shapes are built from filled
 * rectangles, pose-stack translations and rotations, and ARGB colors blended by mix and withAlpha.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import dev.mivaren.backport.client.DeltaTracker;
import dev.mivaren.backport.client.VanillaGuiLayers;
import dev.mivaren.config.ClientConfig;
import dev.mivaren.mechanic.JuggernautBalance;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class JuggernautCombatHud {
    /**
     * Overlay ids that are suppressed while the combat overlay is active. Set.of makes the set
     * immutable, and it would throw during class initialization if two of these entries were equal
     * or any were null.
     */
    private static final Set<ResourceLocation> HIDDEN_LAYERS = Set.of(
            VanillaGuiLayers.CROSSHAIR,
            VanillaGuiLayers.HOTBAR,
            VanillaGuiLayers.JUMP_METER,
            VanillaGuiLayers.EXPERIENCE_BAR,
            VanillaGuiLayers.PLAYER_HEALTH,
            VanillaGuiLayers.ARMOR_LEVEL,
            VanillaGuiLayers.FOOD_LEVEL,
            VanillaGuiLayers.VEHICLE_HEALTH,
            VanillaGuiLayers.AIR_LEVEL,
            VanillaGuiLayers.SELECTED_ITEM_NAME,
            VanillaGuiLayers.EFFECTS,
            VanillaGuiLayers.BOSS_OVERLAY,
            VanillaGuiLayers.SCOREBOARD_SIDEBAR,
            VanillaGuiLayers.OVERLAY_MESSAGE,
            VanillaGuiLayers.TITLE
    );

    /**
     * Private constructor, so the class cannot be instantiated.
     */
    private JuggernautCombatHud() {
    }

    /**
     * Runs before each vanilla overlay layer. Cancelling the Pre event skips drawing that one
     * layer for the current frame, and layers outside HIDDEN_LAYERS still draw. When the combat
     * overlay is inactive nothing is cancelled.
     */
    @SubscribeEvent
    public static void hideVanillaLayers(RenderGuiOverlayEvent.Pre event) {
        if (ClientJuggernautState.combatOverlayActive() && HIDDEN_LAYERS.contains(event.getOverlay().id()))
            event.setCanceled(true);
    }

    /**
     * Returns without drawing when there is no local player, when either of the two flags tested
     * on the player and the options is set, or when the combat overlay is inactive. Because the
     * same guards appear in renderVignette, the two entry points stay in step.
     */
    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        var minecraft = Minecraft.m_91087_();
        var player = minecraft.f_91074_;
        if (player == null || player.m_5833_() || minecraft.f_91066_.f_92062_)
            return;
        if (!ClientJuggernautState.combatOverlayActive())
            return;

        // Every state value below is read with this one partial tick and the same entity id, so
        // all gauges show the same interpolated moment within a frame.
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        float deployment = ClientJuggernautState.deployment(player.m_19879_(), partialTick);
        float heat = ClientJuggernautState.heat(player.m_19879_(), partialTick);
        float spin = ClientJuggernautState.spin(player.m_19879_(), partialTick);
        float stabilization = ClientJuggernautState.stabilization(player.m_19879_(), partialTick);
        float recoil = ClientJuggernautState.recoil(player.m_19879_(), partialTick);
        float barrelRotation = ClientJuggernautState.barrelRotation(player.m_19879_(), partialTick);
        float beltFeed = ClientJuggernautState.beltFeed(player.m_19879_(), partialTick);
        boolean firing = ClientJuggernautState.firing(player.m_19879_());
        boolean overheated = ClientJuggernautState.overheated(player.m_19879_());
        int overheatTicks = ClientJuggernautState.overheatTicksRemaining(player.m_19879_());
        // Animation clock in ticks that includes the fraction between ticks, so pulses stay
        // smooth. For example, tick count 200 and partial 0.5 give 200.5.
        float time = player.f_19797_ + partialTick;
        // Both held flags are true only when no screen is open, so keys held behind a menu never
        // show the arming or pre-spool status.
        boolean attackHeld = minecraft.f_91080_ == null && minecraft.f_91066_.f_92096_.m_90857_();
        boolean spoolHeld = minecraft.f_91080_ == null && minecraft.f_91066_.f_92095_.m_90857_();
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        // Integer centre of the GUI. On an odd width such as 427, fireX is 213 while the true
        // centre is 213.5, which the half-pixel offset below makes up.
        int fireX = width / 2;
        int fireY = height / 2;
        // Half-pixel shift keeps the reticle centred on odd screen sizes
        float popupPixelOffsetX = (width & 1) == 0 ? 0.0F : 0.5F;
        float popupPixelOffsetY = (height & 1) == 0 ? 0.0F : 0.5F;

        // Blending has to be on for the alpha bytes built by withAlpha and mix to show. It is
        // switched off again at the end of the method.
        RenderSystem.enableBlend();
        // The push and the pop after drawHitMarker keep the half-pixel shift limited to the
        // reticle and hit marker. Without the pop, the lower panels would inherit the shift.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(popupPixelOffsetX, popupPixelOffsetY, 0.0F);
        drawCentralFireControl(graphics, minecraft.f_91062_, fireX, fireY, height, player, deployment, heat, spin,
                stabilization, recoil, barrelRotation, firing, overheated, time);
        drawHitMarker(graphics, fireX, fireY);
        graphics.m_280168_().m_85849_();

        // The lower panels appear only once deployment exceeds 0.34. hudReveal rises from 0 at
        // 0.34 to 1 at 0.84 and is then eased. For example, deployment 0.59 gives (0.25 / 0.50) =
        // 0.5, which smooth leaves at 0.5.
        if (deployment > 0.34F) {
            float hudReveal = smooth(Mth.m_14036_((deployment - 0.34F) / 0.50F, 0.0F, 1.0F));
            // Panel rows are placed relative to the bottom edge, so they follow the screen height.
            int armorY = height - 45;
            int consoleY = height - 48;
            int stabilizerY = height - 39;

            graphics.m_280168_().m_85836_();
            // The console rises from 13 px below its resting place. At hudReveal 0.5 it is still
            // 6.5 px low.
            graphics.m_280168_().m_252880_(0.0F, (1.0F - hudReveal) * 13.0F, 0.0F);
            drawWeaponConsole(graphics, minecraft.f_91062_, fireX, consoleY, deployment, heat, spin, beltFeed,
                    attackHeld, spoolHeld, firing, overheated, overheatTicks, time);
            graphics.m_280168_().m_85849_();

            graphics.m_280168_().m_85836_();
            // The armor schematic slides in from the left by up to 22 px. The stabilizer panel
            // below mirrors this from the right.
            graphics.m_280168_().m_252880_((hudReveal - 1.0F) * 22.0F, 0.0F, 0.0F);
            drawArmorSchematic(graphics, minecraft.f_91062_, player, 10, armorY);
            graphics.m_280168_().m_85849_();

            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_((1.0F - hudReveal) * 22.0F, 0.0F, 0.0F);
            drawStabilizerModule(graphics, minecraft.f_91062_, width - 10, stabilizerY, stabilization);
            graphics.m_280168_().m_85849_();
        }
        RenderSystem.disableBlend();
    }

    /**
     * Draws only the edge darkening, with the same early-return guards as render. The strength is
     * the product of the view focus and the configured intensity, so a zero from either one skips
     * drawing.
     */
    public static void renderVignette(GuiGraphics graphics, DeltaTracker deltaTracker) {
        var minecraft = Minecraft.m_91087_();
        var player = minecraft.f_91074_;
        if (player == null || player.m_5833_() || minecraft.f_91066_.f_92062_)
            return;
        if (!ClientJuggernautState.combatOverlayActive())
            return;

        RenderSystem.enableBlend();
        drawRotorVignette(graphics, graphics.m_280182_(), graphics.m_280206_(), ClientGameEvents.juggernautViewFocus()
                * ClientConfig.hudVignetteIntensity());
        RenderSystem.disableBlend();
    }

    /**
     * Draws concentric one-pixel frames from the screen edge inward. The band count is a quarter
     * of min(width, height) / 2 clamped to 28..56, so a 480x270 GUI gets 33. edge falls from 1 at
     * the outer band toward 1/bands, and alpha = 120 * focus * edge^1.65. At focus 1 the outermost
     * frame therefore has alpha 120, and the inner frames fade quickly.
     */
    private static void drawRotorVignette(GuiGraphics graphics, int width, int height, float focus) {
        if (focus <= 0.001F)
            return;
        int bands = Mth.m_14045_(Math.min(width, height) / 8, 28, 56);
        for (int band = 0; band < bands; band++) {
            float edge = 1.0F - (float) band / (float) bands;
            int alpha = Math.round(120.0F * focus * (float) Math.pow(edge, 1.65D));
            // Both colors are near-black with the computed alpha. The top row is drawn at 38% of
            // the band alpha, so the top edge stays lighter than the bottom.
            int color = withAlpha(0xFF020403, alpha);
            int topColor = withAlpha(0xFF020403, Math.round((float) alpha * 0.38F));
            graphics.m_280509_(band, band, width - band, band + 1, topColor);
            graphics.m_280509_(band, height - band - 1, width - band, height - band, color);
            // The side columns run from band + 1 to height - band - 1, so they never overlap the
            // top and bottom rows. Overlapping rows would darken the corners twice.
            drawVignetteSide(graphics, band, band + 1, height - band - 1, alpha);
            drawVignetteSide(graphics, width - band - 1, band + 1, height - band - 1, alpha);
        }
    }

    /**
     * Draws one pixel-wide column. Its first 46 px, or less on a short span, are split into 8
     * segments whose strength eases from about 0.38 up to 1, so each side fades in under the
     * lighter top row. The rest of the column is drawn at full alpha.
     */
    private static void drawVignetteSide(GuiGraphics graphics, int x, int top, int bottom, int alpha) {
        // An empty or inverted span occurs on short screens once band reaches the middle of the
        // height. For example, height 40 with band 20 gives top 21 and bottom 19, so the column is
        // skipped.
        if (bottom <= top)
            return;
        int fadeEnd = Math.min(bottom, top + 46);
        int fadeSegments = 8;
        for (int segment = 0; segment < fadeSegments; segment++) {
            // The segment edges come from integer interpolation between top and fadeEnd. With top
            // 10 and bottom 200, fadeEnd is 56 and each segment is about 5 to 6 px.
            int start = Mth.m_269140_((float) segment / (float) fadeSegments, top, fadeEnd);
            int end = Mth.m_269140_((float) (segment + 1) / (float) fadeSegments, top, fadeEnd);
            // When the fade span is shorter than 8 px, some segments round to zero length and are
            // skipped here.
            if (end > start) {
                // Each segment uses the eased value at its midpoint. The first segment gets
                // smooth(0.0625) ≈ 0.011, which gives strength ≈ 0.387.
                float progress = smooth(((float) segment + 0.5F) / (float) fadeSegments);
                float strength = Mth.m_14179_(progress, 0.38F, 1.0F);
                graphics.m_280509_(x, start, x + 1, end, withAlpha(0xFF020403, Math.round((float) alpha * strength)));
            }
        }
        // Below the fade zone the column continues at the full band alpha.
        if (bottom > fadeEnd)
            graphics.m_280509_(x, fadeEnd, x + 1, bottom, withAlpha(0xFF020403, alpha));
    }

    /**
     * Draws the current hit marker as four diagonal arms that spread and fade as its progress
     * advances.
     */
    private static void drawHitMarker(GuiGraphics graphics, int cx, int cy) {
        JuggernautHitMarker.Marker marker = JuggernautHitMarker.current();
        if (!marker.visible())
            return;

        // A smoothstep of progress, so the fade starts and ends slowly. At progress 0.5, eased is
        // 0.5 and alpha rounds to 128.
        float eased = marker.progress() * marker.progress() * (3.0F - 2.0F * marker.progress());
        int alpha = Math.round((1.0F - eased) * 255.0F);
        int color = withAlpha(marker.killed() ? 0xFFFF3F34 : 0xFFF2FFF5, alpha);
        int shadow = withAlpha(0xFF000000, Math.round((float) alpha * 0.72F));
        // The arms move outward as progress grows, by 3 px on a normal hit and 5 px on a kill. At
        // progress 0.5 the gap is 6 for a hit (round 5.5) and 7 for a kill (round 6.5).
        int gap = Math.round(4.0F + marker.progress() * (marker.killed() ? 5.0F : 3.0F));
        int length = marker.killed() ? 7 : 5;
        // The shadow is drawn first, one pixel down and to the right, so the colored arms overlap
        // it.
        drawHitMarkerSegments(graphics, cx + 1, cy + 1, gap, length, shadow);
        drawHitMarkerSegments(graphics, cx, cy, gap, length, color);

        // Kills add a fainter second set of short 3-step arms that start two pixels beyond the
        // main arms.
        if (marker.killed()) {
            int outerAlpha = Math.round((float) alpha * 0.62F);
            int outerColor = withAlpha(0xFFFF8178, outerAlpha);
            drawHitMarkerSegments(graphics, cx, cy, gap + length + 2, 3, outerColor);
        }
    }

    /**
     * For each step, draws a 2x2 square at the same diagonal offset in all four quadrants, which
     * forms an X of dots. With gap 4 and length 5, squares sit at offsets 4 through 8 from the
     * centre.
     */
    private static void drawHitMarkerSegments(GuiGraphics graphics, int cx, int cy, int gap, int length, int color) {
        for (int step = 0; step < length; step++) {
            int offset = gap + step;
            graphics.m_280509_(cx - offset - 1, cy - offset - 1, cx - offset + 1, cy - offset + 1, color);
            graphics.m_280509_(cx + offset - 1, cy - offset - 1, cx + offset + 1, cy - offset + 1, color);
            graphics.m_280509_(cx - offset - 1, cy + offset - 1, cx - offset + 1, cy + offset + 1, color);
            graphics.m_280509_(cx + offset - 1, cy + offset - 1, cx + offset + 1, cy + offset + 1, color);
        }
    }

    /**
     * Draws a dark 2 px border, eight corner strokes that form L brackets, and a faint horizontal
     * scan line. The corner length is min(34, width / 9), so narrow screens get shorter brackets.
     */
    private static void drawFrame(GuiGraphics graphics, int width, int height, float deployment, float time) {
        int green = withAlpha(0xFF91B99A, Math.round(80.0F * deployment));
        int dim = withAlpha(0xFF304238, Math.round(90.0F * deployment));
        graphics.m_280509_(0, 0, width, 2, 0x66050907);
        graphics.m_280509_(0, height - 2, width, height, 0x66050907);
        graphics.m_280509_(0, 0, 2, height, 0x4A050907);
        graphics.m_280509_(width - 2, 0, width, height, 0x4A050907);

        int corner = Math.min(34, width / 9);
        line(graphics, 7, 7, 7 + corner, 7, green);
        line(graphics, 7, 7, 7, 7 + corner, green);
        line(graphics, width - 8 - corner, 7, width - 8, 7, green);
        line(graphics, width - 8, 7, width - 8, 7 + corner, green);
        line(graphics, 7, height - 8, 7 + corner, height - 8, green);
        line(graphics, 7, height - 8 - corner, 7, height - 8, green);
        line(graphics, width - 8 - corner, height - 8, width - 8, height - 8, green);
        line(graphics, width - 8, height - 8 - corner, width - 8, height - 8, green);

        // The scan line moves 0.55 px per tick and wraps over height - 28 rows, starting at y =
        // 14. For height 270 and time 500, round(275) mod 242 = 33, so scanY is 47. Math.max(1,
        // ...) keeps the modulus positive when the height is 28 or less.
        int scanY = Math.floorMod(Math.round(time * 0.55F), Math.max(1, height - 28)) + 14;
        // withAlpha replaces dim's alpha, so the scan line keeps alpha 26 whatever the deployment.
        graphics.m_280509_(4, scanY, width - 4, scanY + 1, withAlpha(dim, 26));
    }

    /**
     * Draws a vertical gauge of 10 segments that fill from the bottom, in a layered dark housing.
     * When warning is set, the active color pulses between red and a pale tone. The ticks and end
     * caps go on the outer side: to the left of the rail when right is true, to the right
     * otherwise.
     */
    private static void drawSystemRail(GuiGraphics graphics, int x, int y, int railWidth, int railHeight, float amount,
                                       int activeColor, boolean right, boolean warning, float time) {
        graphics.m_280509_(x - 4, y - 6, x + railWidth + 4, y + railHeight + 6, 0xB0080C0A);
        graphics.m_280509_(x - 2, y - 4, x + railWidth + 2, y + railHeight + 4, 0xD01D2821);
        graphics.m_280509_(x, y, x + railWidth, y + railHeight, 0xE0090D0B);
        int segments = 10;
        int gap = 2;
        // Integer division spreads the height over the segments and the gaps. For railHeight 100
        // this gives (100 - 18) / 10 = 8 px per segment, with any leftover at the top.
        int segmentHeight = (railHeight - gap * (segments - 1)) / segments;
        // amount is spread across the segments. 0.35 gives 3.5, so segments 0 to 2 are full and
        // segment 3 is half full.
        float filled = amount * segments;
        float pulse = 0.5F + 0.5F * Mth.m_14031_(time * 0.72F);
        if (warning)
            activeColor = mix(0xFFFF2D20, 0xFFFFD4B2, pulse * 0.72F);
        for (int i = 0; i < segments; i++) {
            int sy = y + railHeight - (i + 1) * segmentHeight - i * gap;
            float localFill = Mth.m_14036_(filled - i, 0.0F, 1.0F);
            graphics.m_280509_(x + 1, sy, x + railWidth - 1, sy + segmentHeight, 0xFF202823);
            if (localFill > 0.0F) {
                // Any positive fill draws at least one pixel, so a small amount never looks empty.
                int fillHeight = Math.max(1, Math.round(segmentHeight * localFill));
                graphics.m_280509_(x + 1, sy + segmentHeight - fillHeight, x + railWidth - 1, sy + segmentHeight,
                        withAlpha(activeColor, warning ? 245 : 224));
            }
        }

        int outward = right ? -1 : 1;
        int tickX = right ? x - 5 : x + railWidth;
        for (int i = 0; i <= 5; i++) {
            // Six ticks mark each fifth of the rail. i % 5 == 0 makes the first and last ticks 5
            // px long and the rest 3 px.
            int ty = y + i * railHeight / 5;
            line(graphics, tickX, ty, tickX + outward * (i % 5 == 0 ? 5 : 3), ty, 0xB074887A);
        }

        int capStart = right ? x - 7 : x + railWidth;
        int capEnd = right ? x : x + railWidth + 7;
        line(graphics, capStart, y - 5, capEnd, y - 5, 0xC08DAF94);
        line(graphics, capStart, y + railHeight + 5, capEnd, y + railHeight + 5, 0xC08DAF94);
    }

    /**
     * Draws the rotor ring and the spread sight around the screen centre. assembly reaches 1 once
     * deployment hits 0.92, and it controls both the overall alpha and the ring radius, which
     * shrinks from 60 px to 23 px so the ring closes in as deployment completes.
     */
    private static void drawCentralFireControl(GuiGraphics graphics, Font font, int cx, int cy, int screenHeight,
                                               LocalPlayer player, float deployment, float heat, float spin, float stabilization,
                                               float recoil, float barrelRotation, boolean firing, boolean overheated,
                                               float time) {
        float assembly = smooth(Mth.m_14036_(deployment / 0.92F, 0.0F, 1.0F));
        int alpha = Math.round(assembly * 255.0F);
        int rotorRadius = Math.round(Mth.m_14179_(assembly, 60.0F, 23.0F));
        int dim = withAlpha(0xFF33443B, Math.round(alpha * 0.62F));
        int rotor = withAlpha(rotorColor(spin), alpha);
        // The six sectors fill in order with spin: spin 0.5 gives 3, so sectors 0 to 2 are fully
        // lit. Each angle is offset by -barrelRotation, so the ring turns with the barrels.
        float filledSectors = spin * 6.0F;
        for (int i = 0; i < 6; i++) {
            float angle = -barrelRotation + i * (float) (Math.PI * 2.0) / 6.0F;
            float local = Mth.m_14036_(filledSectors - i, 0.0F, 1.0F);
            int active = mix(dim, rotor, local);
            drawRotorSector(graphics, cx, cy, rotorRadius, angle, dim, active, local, firing);
        }

        // The spread cone in degrees comes from JuggernautBalance, given the heat, a value from
        // the player's motion vector, and the stabilization.
        double spreadDegrees = JuggernautBalance.spreadDegrees(heat, player.m_20184_().m_165924_(), stabilization);
        // As the view focus goes from 0 to 1, the field of view used for projection narrows to
        // 90%, which makes the brackets widen to match a zoomed view.
        double focusedFov = minecraftFovDegrees()
                * Mth.m_14139_(ClientGameEvents.juggernautViewFocus(), 1.0, 0.9);
        // Projects the spread angle to a pixel offset: tan(spread) / tan(fov / 2) times half the
        // screen height. For spread 3°, fov 70 and height 480, this is 0.0524 / 0.7002 * 240 ≈ 18.
        // The result is clamped to 5..max(6, height / 3).
        int spread = Mth.m_14045_((int) Math.round(Math.tan(Math.toRadians(spreadDegrees))
                / Math.tan(Math.toRadians(focusedFov * 0.5D)) * (double) screenHeight * 0.5D), 5,
                Math.max(6, screenHeight / 3));
        // The sight color follows this priority: a pulsing red while overheated, then the heat
        // color while firing (never below the 0.12 shade), and otherwise a pale green-white.
        int sightColor = overheated ? mix(0xFFFF342B, 0xFFFFC095, 0.5F + 0.5F * Mth.m_14031_(time * 0.82F))
                : firing ? heatColor(Math.max(0.12F, heat)) : 0xFFD4E7D8;
        sightColor = withAlpha(sightColor, alpha);
        drawSpreadBrackets(graphics, cx, cy, spread, sightColor,
                withAlpha(0xFF000000, Math.round(alpha * 0.72F)));

        Component rotorReadout = Component.m_237110_("hud.mivaren.juggernaut.spin",
                Math.round(spin * 100.0F));
        // The spin readout is centred horizontally and sits 14 px above the ring, so it rises as
        // the ring expands.
        graphics.m_280614_(font, rotorReadout, cx - font.m_92852_(rotorReadout) / 2, cy - rotorRadius - 14,
                withAlpha(rotorColor(spin), alpha), false);
    }

    /**
     * Reads an integer option and clamps it to 30..110. This keeps the tangent in the spread
     * projection away from extreme angles.
     */
    private static double minecraftFovDegrees() {
        return Mth.m_14045_(Minecraft.m_91087_().f_91066_.m_231837_().m_231551_(), 30, 110);
    }

    /**
     * Moves the origin to the centre and rotates about the screen-facing axis by angle, so
     * rectangles drawn along +x at the radius land on the ring. Each sector has a dark backing, a
     * 4 px dim track, and a lit length of round(4 * fill) with a brighter cap. The cap is more
     * opaque while firing.
     */
    private static void drawRotorSector(GuiGraphics graphics, int cx, int cy, int radius, float angle, int dim,
                                        int active, float fill, boolean firing) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252961_(angle));
        graphics.m_280509_(radius - 1, -2, radius + 5, 3, 0xA0000000);
        graphics.m_280509_(radius, -1, radius + 4, 2, dim);
        if (fill > 0.0F) {
            // Any positive fill shows at least 1 px. fill 0.6 gives a length of round(2.4) = 2.
            int length = Math.max(1, Math.round(4.0F * fill));
            graphics.m_280509_(radius, -1, radius + length, 2, active);
            graphics.m_280509_(radius + length - 1, -2, radius + length + 1, 3,
                    withAlpha(active, firing ? 245 : 190));
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Places four L-shaped brackets at ±gap around the centre. The -1 on the right and bottom
     * corners keeps the brackets symmetric about the centre pixel. A 2x2 dot over a 4x4 shadow
     * marks the exact centre.
     */
    private static void drawSpreadBrackets(GuiGraphics graphics, int cx, int cy, int gap, int color, int shadow) {
        int arm = 4;
        drawCornerBracketOutlined(graphics, cx - gap, cy - gap, 1, 1, arm, shadow, color);
        drawCornerBracketOutlined(graphics, cx + gap - 1, cy - gap, -1, 1, arm, shadow, color);
        drawCornerBracketOutlined(graphics, cx - gap, cy + gap - 1, 1, -1, arm, shadow, color);
        drawCornerBracketOutlined(graphics, cx + gap - 1, cy + gap - 1, -1, -1, arm, shadow, color);
        graphics.m_280509_(cx - 2, cy - 2, cx + 2, cy + 2, shadow);
        graphics.m_280509_(cx - 1, cy - 1, cx + 1, cy + 1, color);
    }

    /**
     * Each arm gets a shadow rectangle that extends one pixel beyond it on every side. Math.min
     * and Math.max cover arms that point in the negative direction. For example, x = 100,
     * horizontal = -1 and length 4 give endX 96 and a shadow from 95 to 102.
     */
    private static void drawCornerBracketOutlined(GuiGraphics graphics, int x, int y, int horizontal, int vertical, int length, int shadow, int color) {
        int endX = x + horizontal * length;
        int endY = y + vertical * length;
        graphics.m_280509_(Math.min(x, endX) - 1, y - 1, Math.max(x, endX) + 2, y + 2, shadow);
        graphics.m_280509_(x - 1, Math.min(y, endY) - 1, x + 2, Math.max(y, endY) + 2, shadow);
        line(graphics, x, y, endX, y, color);
        line(graphics, x, y, x, endY, color);
    }

    /**
     * The same L bracket as above, but without the shadow outline.
     */
    private static void drawCornerBracket(GuiGraphics graphics, int x, int y, int horizontal, int vertical, int length, int color) {
        line(graphics, x, y, x + horizontal * length, y, color);
        line(graphics, x, y, x, y + vertical * length, color);
    }

    /**
     * Draws six rotating petals whose distance from the centre grows with heat (up to 11 px),
     * motion (speed × 6, capped at 1, up to 5 px), recoil (up to 6 px), and low spin while firing
     * (up to 5 px). For example, heat 0.5 with no motion, recoil or firing gives round(13.5) = 14.
     * Spin and heat arc gauges sit 7 px outside the petal tips.
     */
    private static void drawCrosshair(GuiGraphics graphics, int cx, int cy, LocalPlayer player, float heat,
                                      float spin, float recoil, float barrelRotation, boolean firing,
                                      boolean overheated, float time) {
        float movement = (float) Math.min(1.0D, player.m_20184_().m_165924_() * 6.0D);
        int gap = Math.round(8.0F + heat * 11.0F + movement * 5.0F + recoil * 6.0F
                + (firing ? (1.0F - spin) * 5.0F : 0.0F));
        int arm = 8;
        float pulse = 0.5F + 0.5F * Mth.m_14031_(time * 0.78F);
        int color = overheated ? mix(0xFFFF342B, 0xFFFFE2C4, pulse) : firing ? heatColor(Math.max(0.14F, heat)) : 0xE8BCD4C1;
        int shadow = 0xB0000000;

        for (int i = 0; i < 6; i++) {
            float angle = -barrelRotation + i * (float) (Math.PI * 2.0) / 6.0F;
            drawReticlePetal(graphics, cx, cy, gap, arm, angle, shadow, color);
        }

        int ringRadius = gap + arm + 7;
        // The spin arc covers 110° to 250° on one side and the heat arc covers -70° to 70° on the
        // other. Only the heat arc switches to warning colors when overheated.
        drawArcGauge(graphics, cx, cy, ringRadius, 110.0F, 250.0F, spin, rotorColor(spin), false, time);
        drawArcGauge(graphics, cx, cy, ringRadius, -70.0F, 70.0F, heat, heatColor(heat), overheated, time);
        graphics.m_280509_(cx - 2, cy, cx + 3, cy + 1, shadow);
        graphics.m_280509_(cx, cy - 2, cx + 1, cy + 3, shadow);
        graphics.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, withAlpha(color, 210));
    }

    /**
     * Rotates the frame by angle and draws one petal along +x: a shadow bar, a thin stem from gap
     * to gap + arm, and a taller 2 px tip at the outer end.
     */
    private static void drawReticlePetal(GuiGraphics graphics, int cx, int cy, int gap, int arm,
                                         float angle, int shadow, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252961_(angle));
        graphics.m_280509_(gap - 1, 0, gap + arm + 2, 3, shadow);
        graphics.m_280509_(gap, -1, gap + arm, 1, color);
        graphics.m_280509_(gap + arm - 2, -3, gap + arm, 3, color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Spreads 13 ticks evenly from startDegrees to endDegrees and converts them to radians with
     * π/180. Every tick is drawn dim first, then overdrawn by the filled part, with a partly
     * filled tick's alpha scaled by its fraction. amount 0.5 gives 6.5, so ticks 0 to 5 are fully
     * lit and tick 6 is at half alpha.
     */
    private static void drawArcGauge(GuiGraphics graphics, int cx, int cy, int radius,
                                     float startDegrees, float endDegrees, float amount, int activeColor,
                                     boolean warning, float time) {
        int segments = 13;
        float filled = Mth.m_14036_(amount, 0.0F, 1.0F) * segments;
        float pulse = 0.5F + 0.5F * Mth.m_14031_(time * 0.82F);
        if (warning)
            activeColor = mix(0xFFFF3025, 0xFFFFD0A8, pulse * 0.70F);
        for (int i = 0; i < segments; i++) {
            float progress = (float) i / (float) (segments - 1);
            float angle = (startDegrees + (endDegrees - startDegrees) * progress) * 0.017453292F;
            drawRadialTick(graphics, cx, cy, radius, angle, withAlpha(0xFF33433A, 125), 3);
            float local = Mth.m_14036_(filled - i, 0.0F, 1.0F);
            if (local > 0.0F) {
                drawRadialTick(graphics, cx, cy, radius, angle,
                        withAlpha(activeColor, Math.round((warning ? 245 : 215) * local)),
                        warning && i >= 10 ? 5 : 4);
            }
        }
    }

    /**
     * Draws one short rectangle at the given radius and angle, using the same translate-rotate-pop
     * pattern as the petals and sectors.
     */
    private static void drawRadialTick(GuiGraphics graphics, int cx, int cy, int radius,
                                       float angle, int color, int length) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252961_(angle));
        graphics.m_280509_(radius, -1, radius + length, 2, color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Lays out a 180 px panel centred on cx. It holds the status text in a header strip, heat and
     * spin rows with labels and 10-segment bars starting 75 px in, and a belt row with a moving
     * cartridge strip. The status text and its color come from two parallel helpers that use the
     * same priority order.
     */
    private static void drawWeaponConsole(GuiGraphics graphics, Font font, int cx, int y, float deployment, float heat,
                                          float spin, float beltFeed, boolean attackHeld, boolean spoolHeld,
                                          boolean firing, boolean overheated, int overheatTicks, float time) {
        int panelWidth = 180;
        int left = cx - panelWidth / 2;
        int right = left + panelWidth;
        Component status = combatStatus(deployment, spin, attackHeld, spoolHeld, firing, overheated, overheatTicks);
        int statusColor = combatStatusColor(deployment, heat, spin, attackHeld, spoolHeld, firing, overheated, time);
        // While overheated, the heat row pulses red. Otherwise it uses the heat gradient.
        int heatAccent = overheated ? mix(0xFFFF392E, 0xFFFFC1A4, 0.5F + 0.5F * Mth.m_14031_(time * 0.78F)) : heatColor(heat);

        graphics.m_280509_(left - 2, y - 2, right + 2, y + 43, 0xB0080C0A);
        graphics.m_280509_(left, y, right, y + 41, 0xE0141C18);
        graphics.m_280509_(left + 1, y + 1, right - 1, y + 12, 0xD0090E0B);
        // Short accent strokes above the two top corners take the status color, so the panel edge
        // changes color with the state.
        line(graphics, left, y - 1, left + 36, y - 1, withAlpha(statusColor, 190));
        line(graphics, right - 36, y - 1, right, y - 1, withAlpha(statusColor, 190));
        graphics.m_280614_(font, status, cx - font.m_92852_(status) / 2, y + 2, statusColor, false);

        Component heatLabel = Component.m_237110_("hud.mivaren.juggernaut.heat", Math.round(heat * 100.0F));
        Component rotorLabel = Component.m_237110_("hud.mivaren.juggernaut.spin", Math.round(spin * 100.0F));
        graphics.m_280614_(font, heatLabel, left + 4, y + 14, heatAccent, false);
        graphics.m_280614_(font, rotorLabel, left + 4, y + 23, rotorColor(spin), false);
        drawSegmentedBar(graphics, left + 75, y + 15, panelWidth - 80, 5, heat, heatAccent, 10);
        drawSegmentedBar(graphics, left + 75, y + 24, panelWidth - 80, 5, spin, rotorColor(spin), 10);

        Component beltLabel = Component.m_237115_("hud.mivaren.juggernaut.belt");
        graphics.m_280614_(font, beltLabel, left + 4, y + 32, firing ? 0xFFD8BD72 : 0xFF718078, false);
        drawAmmoBeltStrip(graphics, left + 40, y + 32, panelWidth - 45, beltFeed, firing, time);
    }

    /**
     * Draws a bar of equal segments with a 1 px gap that fills from the left. Each segment is at
     * least 2 px wide, and the last one is stretched to x + width to take up the integer-division
     * remainder. For width 100 with 10 segments, each is 9 px wide, placed at x, x + 10, up to x +
     * 90, and the last ends at x + 100.
     */
    private static void drawSegmentedBar(GuiGraphics graphics, int x, int y, int width, int height,
                                         float amount, int color, int segments) {
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, 0xA0000000);
        int gap = 1;
        int segmentWidth = Math.max(2, (width - gap * (segments - 1)) / segments);
        float filled = Mth.m_14036_(amount, 0.0F, 1.0F) * (float) segments;
        for (int i = 0; i < segments; i++) {
            int start = x + i * (segmentWidth + gap);
            int end = i == segments - 1 ? x + width : start + segmentWidth;
            graphics.m_280509_(start, y, end, y + height, 0xFF29332D);
            float local = Mth.m_14036_(filled - i, 0.0F, 1.0F);
            if (local > 0.0F) {
                // Any positive fill shows at least 1 px within its segment.
                int localWidth = Math.max(1, Math.round((end - start) * local));
                graphics.m_280509_(start, y, start + localWidth, y + height, withAlpha(color, 230));
            }
        }
    }

    /**
     * Scrolls cartridges across a strip. Only the fractional part of beltFeed × 7 is kept, so the
     * pattern moves one spacing and then repeats seamlessly. beltFeed 0.3 gives 2.1, which leaves
     * a fraction of 0.1 and shifts every cartridge by about 0.7 px.
     */
    private static void drawAmmoBeltStrip(GuiGraphics graphics, int x, int y, int width, float beltFeed,
                                          boolean firing, float time) {
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + 8, 0xA0000000);
        graphics.m_280509_(x, y, x + width, y + 7, 0xFF222C27);
        int spacing = 7;
        int count = Math.max(1, width / spacing);
        float travel = beltFeed * spacing;
        travel -= (float) Mth.m_14143_(travel);
        int brass = firing ? mix(0xFFC59B3D, 0xFFFFD06A, 0.5F + 0.5F * Mth.m_14031_(time * 1.4F)) : 0xFF8E7947;
        // The loop runs count + 1 times so a cartridge entering from the left fills the gap left
        // by the shift. Cartridges whose right end would reach the strip end are skipped rather
        // than clipped.
        for (int i = 0; i <= count; i++) {
            int cartridgeX = x + Math.round(i * spacing + travel * spacing);
            if (cartridgeX + 5 < x + width) {
                graphics.m_280509_(cartridgeX, y + 1, cartridgeX + 4, y + 6, brass);
                graphics.m_280509_(cartridgeX + 4, y + 2, cartridgeX + 6, y + 5, 0xFF66716B);
                graphics.m_280509_(cartridgeX + 1, y + 1, cartridgeX + 3, y + 2, 0xFFD4B86B);
            }
        }
        // A fixed marker at the strip's right end shows the direction of feed.
        graphics.m_280509_(x + width - 4, y + 2, x + width, y + 5, 0xD091B99A);
    }

    /**
     * Picks the console status text by first match: deploying below 98%, then the timed lock while
     * overheated, firing, arming, pre-spool, ready at spin 0.995 or above, spin-down when nothing
     * is held and spin is above 0.025, and standby otherwise. When both keys are held below full
     * spin, arming wins.
     */
    private static Component combatStatus(float deployment, float spin, boolean attackHeld, boolean spoolHeld,
                                          boolean firing, boolean overheated, int overheatTicks) {
        if (deployment < 0.98F)
            return Component.m_237110_("hud.mivaren.juggernaut.deploying", Math.round(deployment * 100.0F));
        if (overheated)
            return Component.m_237110_("hud.mivaren.juggernaut.status.locked_timed",
                    Math.max(1, (overheatTicks + 19) / 20));
        if (firing)
            return Component.m_237115_("hud.mivaren.juggernaut.status.fire");
        if (attackHeld && spin < 0.995F)
            return Component.m_237115_("hud.mivaren.juggernaut.status.arming");
        if (spoolHeld && spin < 0.995F)
            return Component.m_237115_("hud.mivaren.juggernaut.status.prespool");
        if (spin >= 0.995F)
            return Component.m_237115_("hud.mivaren.juggernaut.status.ready");
        if (!attackHeld && !spoolHeld && spin > 0.025F)
            return Component.m_237115_("hud.mivaren.juggernaut.status.spindown");
        return Component.m_237115_("hud.mivaren.juggernaut.status.standby");
    }

    /**
     * Returns the status color using the same priority as combatStatus. Spin-down and standby fall
     * through to the same grey here.
     */
    private static int combatStatusColor(float deployment, float heat, float spin, boolean attackHeld, boolean spoolHeld,
                                         boolean firing, boolean overheated, float time) {
        if (deployment < 0.98F)
            return 0xFFB7A86F;
        if (overheated)
            return mix(0xFFFF392E, 0xFFFFB899, 0.5F + 0.5F * Mth.m_14031_(time * 0.78F));
        if (firing)
            return heatColor(Math.max(heat, 0.34F));
        if ((attackHeld || spoolHeld) && spin < 0.995F)
            return rotorColor(spin);
        if (spin >= 0.995F)
            return 0xFFB9E8C2;
        return 0xFF718078;
    }

    /**
     * Draws 11 cartridges on a 77 px track. Each position wraps modulo trackWidth, so cartridges
     * that leave the right end come back at the left. For example, raw 80 gives floor(80 / 77) =
     * 1, so the position is 3.
     */
    private static void drawAmmoBelt(GuiGraphics graphics, int x, int y, float beltFeed, boolean firing, float time) {
        int panelWidth = 89;
        graphics.m_280509_(x - 2, y - 2, x + panelWidth + 2, y + 12, 0xB0080C0A);
        graphics.m_280509_(x, y, x + panelWidth, y + 10, 0xDB151D19);
        line(graphics, x, y - 1, x + 20, y - 1, 0xB08DAF94);
        line(graphics, x + panelWidth - 20, y + 10, x + panelWidth, y + 10, 0xB08DAF94);

        float travel = beltFeed * 8.0F;
        travel -= (float) Mth.m_14143_(travel);
        float pulse = 0.5F + 0.5F * Mth.m_14031_(time * 1.4F);
        int brass = firing ? mix(0xFFC59B3D, 0xFFFFD06A, pulse * 0.42F) : 0xFF9F8447;
        int trackWidth = 77;
        int spacing = 7;
        for (int i = 0; i < 11; i++) {
            float raw = i * spacing + travel * spacing;
            int position = Math.round(raw - Mth.m_14143_(raw / trackWidth) * trackWidth);
            int cartridgeX = x + 3 + position;
            graphics.m_280509_(cartridgeX - 1, y + 4, cartridgeX + 1, y + 7, 0xFF53605A);
            graphics.m_280509_(cartridgeX, y + 2, cartridgeX + 4, y + 8, brass);
            graphics.m_280509_(cartridgeX + 4, y + 3, cartridgeX + 6, y + 7, 0xFF69736F);
            graphics.m_280509_(cartridgeX + 1, y + 2, cartridgeX + 3, y + 3, 0xFFD9BC70);
        }
        int arrowX = x + panelWidth - 3;
        graphics.m_280509_(arrowX, y + 3, arrowX + 4, y + 7, 0xD091B99A);
        graphics.m_280509_(arrowX + 3, y + 2, arrowX + 5, y + 8, 0xD091B99A);
    }

    /**
     * Draws a heat panel whose bar starts 9 px after the label's rendered width, so it adjusts to
     * the translated text length. The fill is proportional to the clamped heat, and five dark
     * ticks divide the bar into sixths.
     */
    private static void drawHeatModule(GuiGraphics graphics, Font font, int cx, int y, float heat, boolean overheated, float time) {
        int panelWidth = 142;
        int left = cx - panelWidth / 2;
        int right = left + panelWidth;
        int color = heatColor(heat);
        if (overheated)
            color = mix(0xFFFF392E, 0xFFFFC1A4, 0.5F + 0.5F * Mth.m_14031_(time * 0.78F));
        Component label = Component.m_237110_("hud.mivaren.juggernaut.heat", Math.round(heat * 100.0F));
        graphics.m_280509_(left - 2, y - 2, right + 2, y + 12, 0xB0080C0A);
        graphics.m_280509_(left, y, right, y + 10, 0xDB151D19);
        graphics.m_280614_(font, label, left + 4, y + 1, color, false);

        int barLeft = left + font.m_92852_(label) + 9;
        int barRight = right - 5;
        graphics.m_280509_(barLeft - 1, y + 2, barRight + 1, y + 8, 0xB0000000);
        graphics.m_280509_(barLeft, y + 3, barRight, y + 7, 0xFF29332D);
        int filled = Math.round((barRight - barLeft) * Mth.m_14036_(heat, 0.0F, 1.0F));
        graphics.m_280509_(barLeft, y + 3, barLeft + filled, y + 7, color);
        for (int i = 1; i < 6; i++) {
            int tick = Mth.m_269140_(i / 6.0F, barLeft, barRight);
            graphics.m_280509_(tick, y + 3, tick + 1, y + 7, 0x80101612);
        }
    }

    /**
     * Makes the same state choice as combatStatus and combatStatusColor in one chain, but uses the
     * untimed lock text and gives spin-down its own color. The backdrop is sized from the text
     * width, and (textWidth + 1) / 2 pads odd widths evenly.
     */
    private static void drawCombatStatus(GuiGraphics graphics, Font font, int cx, int y, float deployment, float heat,
                                         float spin, boolean attackHeld, boolean spoolHeld, boolean firing,
                                         boolean overheated, float time) {
        Component status;
        int color;
        if (deployment < 0.98F) {
            status = Component.m_237110_("hud.mivaren.juggernaut.deploying", Math.round(deployment * 100.0F));
            color = 0xFFB7A86F;
        } else if (overheated) {
            status = Component.m_237115_("hud.mivaren.juggernaut.status.locked");
            color = mix(0xFFFF392E, 0xFFFFB899, 0.5F + 0.5F * Mth.m_14031_(time * 0.78F));
        } else if (firing) {
            status = Component.m_237115_("hud.mivaren.juggernaut.status.fire");
            color = heatColor(Math.max(heat, 0.34F));
        } else if ((attackHeld || spoolHeld) && spin < 0.995F) {
            status = Component.m_237115_(attackHeld ? "hud.mivaren.juggernaut.status.arming"
                    : "hud.mivaren.juggernaut.status.prespool");
            color = rotorColor(spin);
        } else if (spin >= 0.995F) {
            status = Component.m_237115_("hud.mivaren.juggernaut.status.ready");
            color = 0xFFB9E8C2;
        } else if (!attackHeld && !spoolHeld && spin > 0.025F) {
            status = Component.m_237115_("hud.mivaren.juggernaut.status.spindown");
            color = 0xFF718E7C;
        } else {
            status = Component.m_237115_("hud.mivaren.juggernaut.status.standby");
            color = 0xFF718078;
        }
        int textWidth = font.m_92852_(status);
        graphics.m_280509_(cx - textWidth / 2 - 6, y - 3, cx + (textWidth + 1) / 2 + 6, y + 11, 0xA0080C0A);
        line(graphics, cx - textWidth / 2 - 3, y - 2, cx + (textWidth + 1) / 2 + 3, y - 2, withAlpha(color, 135));
        graphics.m_280614_(font, status, cx - textWidth / 2, y, color, false);
    }

    /**
     * Summarizes equipment condition and health. overall is the mean of the four slot conditions,
     * with empty slots counting 0, so a single perfect chestplate shows 25%. Health and absorption
     * are both taken as fractions of maximum health and clamped to 0..1.
     */
    private static void drawArmorSchematic(GuiGraphics graphics, Font font, LocalPlayer player, int x, int y) {
        float helmet = armorCondition(player, EquipmentSlot.HEAD);
        float chest = armorCondition(player, EquipmentSlot.CHEST);
        float legs = armorCondition(player, EquipmentSlot.LEGS);
        float boots = armorCondition(player, EquipmentSlot.FEET);
        float overall = (helmet + chest + legs + boots) * 0.25F;
        float health = Mth.m_14036_(player.m_21223_() / player.m_21233_(), 0.0F, 1.0F);
        float absorption = Mth.m_14036_(player.m_6103_() / player.m_21233_(), 0.0F, 1.0F);
        Component plateLabel = Component.m_237115_("hud.mivaren.juggernaut.armor");
        Component plateValue = Component.m_237113_(Math.round(overall * 100.0F) + "%");
        Component healthLabel = Component.m_237115_("hud.mivaren.juggernaut.health");
        // The health text keeps the current value at 0 or more and the maximum at 1 or more.
        Component healthValue = Component.m_237113_(Math.max(0, Mth.m_14167_(player.m_21223_())) + "/"
                + Math.max(1, Mth.m_14167_(player.m_21233_())));

        int panelWidth = 120;
        int right = x + panelWidth;
        int textX = x + 22;
        int barWidth = right - textX - 6;
        // A 120 px panel: text and bars start 22 px in, leaving room on the left for the small
        // figure.
        graphics.m_280509_(x - 2, y - 2, right, y + 40, 0xA0080C0A);
        line(graphics, x, y - 1, x + 20, y - 1, 0xA08DAF94);
        graphics.m_280614_(font, plateLabel, textX, y + 3, armorConditionColor(overall), false);
        graphics.m_280614_(font, plateValue, right - 5 - font.m_92852_(plateValue), y + 3,
                armorConditionColor(overall), false);
        graphics.m_280509_(textX, y + 13, right - 5, y + 16, 0xFF27312B);
        graphics.m_280509_(textX, y + 13, textX + Math.round(barWidth * overall), y + 16,
                armorConditionColor(overall));

        // Health colors: red below 28%, amber below 55%, green otherwise.
        int healthColor = health < 0.28F ? 0xFFFF5A4D
                : health < 0.55F ? 0xFFE8A743 : 0xFF83AF8B;
        graphics.m_280614_(font, healthLabel, textX, y + 21, healthColor, false);
        graphics.m_280614_(font, healthValue, right - 5 - font.m_92852_(healthValue), y + 21,
                healthColor, false);
        graphics.m_280509_(textX, y + 31, right - 5, y + 34, 0xFF27312B);
        int healthEnd = textX + Math.round(barWidth * health);
        graphics.m_280509_(textX, y + 31, healthEnd, y + 34, healthColor);
        // Absorption is drawn in gold right after the health fill and clipped at the bar's end. It
        // is skipped when health already fills the bar.
        if (absorption > 0.0F && healthEnd < right - 5)
            graphics.m_280509_(healthEnd, y + 31, Math.min(right - 5, healthEnd + Math.max(1, Math.round(barWidth * absorption))), y + 34, 0xFFE8C55A);

        // A figure built from rectangles, one colored region per slot, so the condition of each
        // piece can be read at a glance.
        int figureCenter = x + 9;
        graphics.m_280509_(figureCenter - 2, y + 3, figureCenter + 3, y + 8, armorConditionColor(helmet));
        graphics.m_280509_(figureCenter - 4, y + 10, figureCenter + 4, y + 19, armorConditionColor(chest));
        graphics.m_280509_(figureCenter - 3, y + 21, figureCenter - 1, y + 27, armorConditionColor(legs));
        graphics.m_280509_(figureCenter + 1, y + 21, figureCenter + 3, y + 27, armorConditionColor(legs));
        graphics.m_280509_(figureCenter - 4, y + 28, figureCenter - 1, y + 31, armorConditionColor(boots));
        graphics.m_280509_(figureCenter + 1, y + 28, figureCenter + 4, y + 31, armorConditionColor(boots));
    }

    /**
     * Slot condition on a 0..1 scale: 0 for an empty slot, 1 for an item that is not damageable,
     * otherwise 1 minus damage over maximum damage. For example, 100 damage out of 400 gives 0.75.
     * The first check sends both special cases away before the division.
     */
    private static float armorCondition(LocalPlayer player, EquipmentSlot slot) {
        ItemStack stack = player.m_6844_(slot);
        if (stack.m_41619_() || !stack.m_41763_())
            return stack.m_41619_() ? 0.0F : 1.0F;
        return Mth.m_14036_(1.0F - (float) stack.m_41773_() / (float) stack.m_41776_(), 0.0F, 1.0F);
    }

    /**
     * A two-stop gradient: red to amber over 0..0.45, then amber to green over 0.45..1. For
     * example, 0.725 lands halfway between amber and green.
     */
    private static int armorConditionColor(float condition) {
        condition = Mth.m_14036_(condition, 0.0F, 1.0F);
        if (condition < 0.45F)
            return mix(0xFFEC4135, 0xFFE8A743, condition / 0.45F);
        return mix(0xFFE8A743, 0xFF83AF8B, (condition - 0.45F) / 0.55F);
    }

    /**
     * Shows one of three states: locked at 0.995 or above, a percentage above 0.01, and the mobile
     * text otherwise, each with its own color. The panel is at least 100 px wide and grows with
     * the label, anchored at right. The icon's feet move outward by up to 5 px as the eased
     * stabilization rises.
     */
    private static void drawStabilizerModule(GuiGraphics graphics, Font font, int right, int y, float stabilization) {
        float locked = smooth(Mth.m_14036_(stabilization, 0.0F, 1.0F));
        int color = stabilization >= 0.995F ? 0xFF9DCAA6 : stabilization > 0.01F ? 0xFFB7A86F : 0xFF718078;
        Component label = stabilization >= 0.995F
                ? Component.m_237115_("hud.mivaren.juggernaut.stabilizers_compact_locked")
                : stabilization > 0.01F
                ? Component.m_237110_("hud.mivaren.juggernaut.stabilizers_compact", Math.round(stabilization * 100.0F))
                : Component.m_237115_("hud.mivaren.juggernaut.stabilizers_compact_mobile");
        int panelWidth = Math.max(100, font.m_92852_(label) + 30);
        int left = right - panelWidth;
        graphics.m_280509_(left, y, right, y + 34, 0xA0080C0A);
        line(graphics, left, y - 1, left + 24, y - 1, 0xA08DAF94);
        line(graphics, right - 24, y - 1, right, y - 1, 0xA08DAF94);
        graphics.m_280614_(font, label, left + 5, y + 5, color, false);

        int ix = right - 15;
        int iy = y + 13;
        graphics.m_280509_(ix - 7, iy, ix - 2, iy + 10, 0xFF39443E);
        graphics.m_280509_(ix + 2, iy, ix + 7, iy + 10, 0xFF39443E);
        graphics.m_280509_(ix - 8, iy + 10, ix - 1, iy + 13, color);
        graphics.m_280509_(ix + 1, iy + 10, ix + 8, iy + 13, color);
        int extension = Math.round(5.0F * locked);
        line(graphics, ix - 6, iy + 7, ix - 6 - extension, iy + 16, color);
        line(graphics, ix + 6, iy + 7, ix + 6 + extension, iy + 16, color);
        graphics.m_280509_(ix - 8 - extension, iy + 15, ix - 3 - extension, iy + 17, color);
        graphics.m_280509_(ix + 3 + extension, iy + 15, ix + 8 + extension, iy + 17, color);
    }

    /**
     * Draws spin and heat readouts at mid-height on both sides, a feed label and a stabilizer or
     * deploying line along the bottom, and a centred health bar with a percent label. A centred
     * warning appears below the middle while overheated, or a link message while deploying.
     */
    private static void drawTelemetry(GuiGraphics graphics, Font font, int width, int height, LocalPlayer player,
                                      float deployment, float heat, float spin, boolean overheated, float time) {
        int accent = overheated ? 0xFFFF463A : heatColor(heat);
        int text = 0xFFD2DDD4;
        int muted = 0xFF718078;
        Component left = Component.m_237110_("hud.mivaren.juggernaut.spin", Math.round(spin * 100.0F));
        Component right = Component.m_237110_("hud.mivaren.juggernaut.heat", Math.round(heat * 100.0F));
        graphics.m_280614_(font, left, 34, height / 2 - 5, rotorColor(spin), false);
        graphics.m_280614_(font, right, width - 34 - font.m_92852_(right), height / 2 - 5, accent, false);
        Component feed = Component.m_237115_("hud.mivaren.juggernaut.feed");
        graphics.m_280614_(font, feed, 12, height - 17, muted, false);
        Component stabilizers = deployment >= 0.98F
                ? Component.m_237115_("hud.mivaren.juggernaut.stabilizers_locked")
                : Component.m_237110_("hud.mivaren.juggernaut.deploying", Math.round(deployment * 100.0F));
        graphics.m_280614_(font, stabilizers, width - 12 - font.m_92852_(stabilizers), height - 20, deployment >= 0.98F ? 0xFF8DAF94 : 0xFFB7A86F, false);

        float health = Mth.m_14036_(player.m_21223_() / player.m_21233_(), 0.0F, 1.0F);
        int barWidth = Math.min(112, width / 4);
        int barX = width / 2 - barWidth / 2;
        int barY = height - 18;
        graphics.m_280509_(barX - 2, barY - 2, barX + barWidth + 2, barY + 5, 0xA0080C0A);
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 3, 0xFF27312B);
        // The health bar turns red below 28% and is muted green otherwise.
        graphics.m_280509_(barX, barY, barX + Math.round(barWidth * health), barY + 3,
                health < 0.28F ? 0xFFE04436 : 0xFF728D77);
        Component integrity = Component.m_237110_("hud.mivaren.juggernaut.integrity", Math.round(health * 100.0F));
        graphics.m_280614_(font, integrity, width / 2 - font.m_92852_(integrity) / 2, barY - 11, health < 0.28F ? 0xFFFF695E : muted, false);

        if (overheated) {
            float pulse = 0.5F + 0.5F * Mth.m_14031_(time * 0.72F);
            Component warning = Component.m_237115_("hud.mivaren.juggernaut.overheated");
            graphics.m_280614_(font, warning, width / 2 - font.m_92852_(warning) / 2, height / 2 + 43,
                    withAlpha(0xFFFF5A45, Math.round(150.0F + pulse * 105.0F)), false);
        } else if (deployment < 0.98F) {
            Component status = Component.m_237115_("hud.mivaren.juggernaut.link");
            graphics.m_280614_(font, status, width / 2 - font.m_92852_(status) / 2, height / 2 + 43, 0xFF9AA99E, false);
        }
    }

    /**
     * A three-stop gradient on clamped heat: green to pale from 0 to 0.70, pale to orange from
     * 0.70 to 0.90, and orange to red from 0.90 to 1. Heat 0.8 lands halfway between pale and
     * orange.
     */
    private static int heatColor(float heat) {
        heat = Mth.m_14036_(heat, 0.0F, 1.0F);
        if (heat < 0.70F)
            return mix(0xFF6E9F7B, 0xFFA9C191, heat / 0.70F);
        if (heat < 0.90F)
            return mix(0xFFA9C191, 0xFFF07B31, (heat - 0.70F) / 0.20F);
        return mix(0xFFF07B31, 0xFFFF3628, (heat - 0.90F) / 0.10F);
    }

    /**
     * Blends from a dull green at spin 0 to a bright green at spin 1.
     */
    private static int rotorColor(float spin) {
        spin = Mth.m_14036_(spin, 0.0F, 1.0F);
        return mix(0xFF52655A, 0xFFA9D7B3, spin);
    }

    /**
     * Smoothstep, 3v² - 2v³, after clamping to 0..1. For example, smooth(0.25) = 0.0625 × 2.5 =
     * 0.15625, and the ends stay at 0 and 1.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Draws a one-pixel-wide segment with both endpoints included, using the +1 on the far side.
     * Only vertical or horizontal segments are drawn: when both coordinates differ, nothing is
     * drawn.
     */
    private static void line(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        if (x0 == x1)
            graphics.m_280509_(x0, Math.min(y0, y1), x0 + 1, Math.max(y0, y1) + 1, color);
        else if (y0 == y1)
            graphics.m_280509_(Math.min(x0, x1), y0, Math.max(x0, x1) + 1, y0 + 1, color);
    }

    /**
     * Interpolates each channel of two ARGB colors separately, including alpha, with amount
     * clamped to 0..1. The unsigned shift stops the alpha byte from sign-extending into a negative
     * value. Halfway between channel values 0 and 200 gives 100.
     */
    private static int mix(int from, int to, float amount) {
        amount = Mth.m_14036_(amount, 0.0F, 1.0F);
        int alpha = Mth.m_269140_(amount, from >>> 24, to >>> 24);
        int red = Mth.m_269140_(amount, (from >> 16) & 255, (to >> 16) & 255);
        int green = Mth.m_269140_(amount, (from >> 8) & 255, (to >> 8) & 255);
        int blue = Mth.m_269140_(amount, from & 255, to & 255);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte with alpha clamped to 0..255. For example,
     * 300 becomes 255 and -5 becomes 0, so out-of-range alpha math never leaks into the color
     * bits.
     */
    private static int withAlpha(int color, int alpha) {
        return (Mth.m_14045_(alpha, 0, 255) << 24) | (color & 0xFFFFFF);
    }
}
