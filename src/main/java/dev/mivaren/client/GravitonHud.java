/*
 * Picks, once per rendered frame, the HUD for the armor set the local player is wearing and draws
 * it in the lower part of the screen. render tests the sets in a fixed priority order and stops at
 * the first match. Several sets hand off to their own hud classes. The rest turn client-side set
 * state into a title, a value line, a state line, a 0..1 progress value and an accent color, and
 * pass them to CompactArmorHud.draw. Static display floats carry smoothed values from frame to
 * frame through animate, and pulses run off a time value made of the player's tick count plus the
 * partial tick. The many private painters below share a small set of helpers: drawDiamond,
 * drawDisc, drawLine, fillHorizontalGradient, mix, withAlpha and seconds.
 */
package dev.mivaren.client;

import com.raltaro.livingforge.SymbioteSet;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.mivaren.backport.client.DeltaTracker;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.item.HammerArmorItem;
import dev.mivaren.mechanic.FlamethrowerCombat;
import dev.mivaren.mechanic.GravitonSet;
import dev.mivaren.mechanic.GravityHoverManager;
import dev.mivaren.mechanic.GravityTargeting;
import dev.mivaren.mechanic.JuggernautCombat;
import dev.mivaren.mechanic.LivingForgeSet;
import dev.mivaren.mechanic.ParallaxCombat;
import dev.mivaren.mechanic.ParallaxVisualState;
import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.steamworks.FacelessBroadcasterSystem;
import dev.mivaren.steamworks.PressureSystem;
import dev.mivaren.steamworks.client.SteamworksHud;
import dev.mexer.ivorytyrant.IvoryAbilities;
import dev.mexer.ivorytyrant.RoyalAbilities;
import dev.mexer.ivorytyrant.client.ClientLaserState;
import dev.mexer.ivorytyrant.client.RoyalGuardHud;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the compact HUD for whichever armor set the local player is wearing.
 */
public final class GravitonHud {

    /**
     * Size of the generic panel built by panel(). The height also sets the vertical position,
     * because that panel's y is the screen height minus HEIGHT minus 4.
     */
    private static final int WIDTH = 104;
    private static final int HEIGHT = 30;
    private static final int ICON_CENTER_OFFSET = 12;
    /**
     * Width and height pairs for each set, each read only by its matching helper (gravitonPanel,
     * forgePanel and so on). Each helper places its panel with the same rule as panel(), using its
     * own size.
     */
    private static final int GRAVITON_WIDTH = 120;
    private static final int GRAVITON_HEIGHT = 38;
    private static final int FORGE_WIDTH = 122;
    private static final int FORGE_HEIGHT = 40;
    private static final int MECHANICAL_WIDTH = 122;
    private static final int MECHANICAL_HEIGHT = 40;
    private static final int SYMBIOTE_WIDTH = 120;
    private static final int SYMBIOTE_HEIGHT = 40;
    private static final int JUDGE_WIDTH = 122;
    private static final int JUDGE_HEIGHT = 40;
    private static final int KING_WIDTH = 112;
    private static final int KING_HEIGHT = 42;
    private static final int TITAN_WIDTH = 112;
    private static final int TITAN_HEIGHT = 30;
    /**
     * Upper cap on the width of each of the three powered Titan modules. titanPoweredPanels can
     * shrink them to as little as 72 on narrow screens.
     */
    private static final int TITAN_POWERED_MODULE_WIDTH = 96;
    /**
     * Height shared by all three powered Titan modules. Their top edge is the screen height minus
     * this value minus 5.
     */
    private static final int TITAN_POWERED_HEIGHT = 34;
    /**
     * Smoothed readouts kept between frames. The render methods set them only through animate, so
     * each moves toward its target in small steps instead of jumping. Because they are static,
     * they belong to whichever player is local, and nothing here resets them when another set's
     * HUD is showing.
     */
    private static float gravityDisplay;
    private static float forgeDisplay;
    private static float mechanicalDisplay;
    private static float symbioteDisplay;
    private static float judgeDisplay;
    private static float judgeFocusDisplay;
    private static float kingDisplay;
    private static float kingThroneDisplay;
    private static float titanRecoveryDisplay;

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private GravitonHud() {
    }

    /**
     * Draws at most one set's HUD per call: the first branch of the else-if chain whose set check
     * passes. It does nothing when there is no local player or when either guard flag is set.
     */
    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // minecraft.f_91074_ can be null, for example before a world is joined, so the null check
        // below must run before any player method.
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Returning here, before enableBlend, means a skipped frame leaves the blend state
        // untouched, so no disableBlend is needed.
        if (player == null || player.m_5833_() || minecraft.f_91066_.f_92062_) {
            return;
        }
        // Adding the partial tick to the integer tick count makes time continuous between game
        // ticks. Every wave and scan animation below therefore moves smoothly at frame rate.
        float time = player.f_19797_ + deltaTracker.getGameTimeDeltaPartialTick(false);
        // Blending is turned on for the whole chain because most colors below carry alpha below
        // 255. It is turned off again after the chain, whichever branch ran.
        RenderSystem.enableBlend();
        // Order decides ties. A player who satisfies several set checks gets only the earliest HUD
        // in this chain.
        if (HammerArmorItem.hasFullSet(player)) {
            HammerClient.hud(graphics, minecraft, player);
        } else if (FlamethrowerCombat.hasFullSet(player)) {
            FlamethrowerClient.hud(graphics, minecraft, player);
        } else if (ParallaxVisualState.hasFullSet(player)) {
            renderParallax(graphics, minecraft, player);
        } else if (TitanCombat.hasFullSet(player)
                && !ClientTitanState.isPresent(player.m_19879_())) {
            // Titan with no ClientTitanState presence for this entity id shows the compact
            // cooldown panel. The next branch takes over once presence is reported.
            renderTitanNormal(graphics, minecraft, player, time);
        } else if (TitanCombat.hasFullSet(player)
                && ClientTitanState.isPresent(player.m_19879_())) {
            // The partial tick is passed again so the powered view can interpolate deployment
            // between ticks.
            renderTitanPowered(graphics, minecraft, player, time,
                    deltaTracker.getGameTimeDeltaPartialTick(false));
        } else if (JuggernautCombat.hasFullSet(player)
                && !ClientJuggernautState.isActive(player.m_19879_())) {
            // While ClientJuggernautState.isActive reports true for the player, this branch fails
            // and the chain goes on to the forge, graviton and later checks.
            renderJuggernautNormal(graphics, minecraft, player);
        } else if (LivingForgeSet.hasChestplate(player)) {
            // The forge is matched on the chestplate alone, so a partial set still gets a panel.
            // renderLivingForge then shows how many of the four pieces are worn.
            renderLivingForge(graphics, minecraft, player, time);
        } else if (GravitonSet.hasChestplate(player)) {
            // Like the forge, Graviton needs only the chestplate here, and renderGraviton handles
            // the incomplete-set case itself.
            renderGraviton(graphics, minecraft, player, time);
        } else if (PressureSystem.hasFullSet(player) || FacelessBroadcasterSystem.hasFullSet(player)) {
            // Either of the two steamworks full sets routes to the same SteamworksHud.
            SteamworksHud.render(graphics, minecraft, player);
        } else if (SymbioteSet.hasFullSet(player)) {
            renderSymbiote(graphics, minecraft, player, time);
        } else if (IvoryAbilities.hasFullSet(player)) {
            renderJudge(graphics, minecraft, player, time);
        } else if (RoyalAbilities.hasFullSet(player)) {
            renderKing(graphics, minecraft, player, time);
        }
        // Pairs with the enableBlend above, so later HUD drawing outside this class starts with
        // blending off.
        RenderSystem.disableBlend();
    }

    /**
     * Shows one of three modes for the Parallax set: active strike window, cooldown, or ready.
     * Each mode has its own strings, progress and accent. While active, it may also draw a
     * targeting bracket at the screen centre.
     */
    private static void renderParallax(GuiGraphics graphics,
            Minecraft minecraft, LocalPlayer player) {
        // All three counters come from ClientParallaxState keyed by the entity id from
        // player.m_19879_(). They are read fresh each frame, with no smoothing.
        int active = ClientParallaxState.activeTicks(player.m_19879_());
        int cooldown = ClientParallaxState.cooldownTicks(player.m_19879_());
        int intercepts = ClientParallaxState.intercepts(player.m_19879_());
        Component title = Component.m_237115_("hud.mivaren.parallax.title");
        Component value;
        Component state;
        float progress;
        int accent;
        // The active mode wins over cooldown, so a nonzero cooldown is ignored while active ticks
        // remain.
        if (active > 0) {
            value = Component.m_237110_("hud.mivaren.parallax.active",
                    seconds(active), intercepts);
            state = Component.m_237115_("hud.mivaren.parallax.strike");
            // Progress drains with the window. For example, 120 active ticks gives 120 / 240 =
            // 0.5.
            progress = active / 240.0F;
            accent = -1511696;
            // The bracket is drawn only when findTarget with reach 9.0 returns an entity and
            // player.m_20280_(target) is above 11.56. The charged flag depends on
            // player.m_36403_(0.5F) reaching 0.9.
            LivingEntity target = ParallaxCombat.findTarget(player, 9.0D);
            if (target != null && player.m_20280_(target) > 11.559999999999999D) {
                drawParallaxTarget(graphics, player.m_36403_(0.5F) >= 0.9F);
            }
        } else if (cooldown > 0) {
            value = Component.m_237110_("hud.mivaren.parallax.cooldown",
                    seconds(cooldown));
            state = Component.m_237115_("hud.mivaren.parallax.reforming");
            // The bar fills as the cooldown drains. For example, 100 ticks left gives 1 - 100 /
            // 400 = 0.75.
            progress = 1.0F - cooldown / 400.0F;
            accent = -6379350;
        } else {
            value = Component.m_237115_("hud.mivaren.parallax.ready");
            state = Component.m_237115_("hud.mivaren.parallax.activate");
            // Ready shows a full bar with no animation.
            progress = 1.0F;
            accent = -2234903;
        }
        // This overload takes no footer line. Progress is the raw value computed above, not a
        // smoothed display field.
        CompactArmorHud.draw(graphics, minecraft.f_91062_, title, value, state, progress, accent);
    }

    /**
     * Draws four corner brackets around the screen centre, found by halving graphics.m_280182_()
     * and graphics.m_280206_(). Each pair of calls shares a corner point: one stroke runs 5 units
     * along x, the other 4 along y.
     */
    private static void drawParallaxTarget(GuiGraphics graphics,
            boolean charged) {
        int x = graphics.m_280182_() / 2;
        int y = graphics.m_280206_() / 2;
        // Only the color changes with charge. The bracket geometry is the same in both states.
        int color = charged ? -386992905 : -1669625457;
        graphics.m_280509_(x - 12, y - 9, x - 7, y - 8, color);
        graphics.m_280509_(x - 12, y - 9, x - 11, y - 5, color);
        graphics.m_280509_(x + 8, y - 9, x + 13, y - 8, color);
        graphics.m_280509_(x + 12, y - 9, x + 13, y - 5, color);
        graphics.m_280509_(x - 12, y + 8, x - 7, y + 9, color);
        graphics.m_280509_(x - 12, y + 5, x - 11, y + 9, color);
        graphics.m_280509_(x + 8, y + 8, x + 13, y + 9, color);
        graphics.m_280509_(x + 12, y + 5, x + 13, y + 9, color);
    }

    /**
     * Compact Titan panel shown while the armor is not deployed. It shows the recovery countdown,
     * or a pulsing ready state once the cooldown reaches zero.
     */
    private static void renderTitanNormal(GuiGraphics graphics, Minecraft minecraft,
            LocalPlayer player, float time) {
        int cooldown = ClientTitanState.cooldownTicks(player.m_19879_());
        // The divisor is at least 1, so a configured cooldown of zero cannot divide by zero.
        int maximumCooldown = Math.max(1, AegisConfig.titanCooldownTicks());
        boolean ready = cooldown <= 0;
        // Recovery rises as the cooldown falls. For example, 150 ticks left of 600 gives 1 - 0.25
        // = 0.75.
        float recovery = ready
                ? 1.0F
                : 1.0F - (float) cooldown / maximumCooldown;
        // The drawn bar uses the smoothed titanRecoveryDisplay, so after a deploy resets the
        // cooldown the bar slides down rather than snapping.
        titanRecoveryDisplay = animate(titanRecoveryDisplay, recovery);
        // Pulse is zero while recharging, so the accent then depends only on recovery progress.
        float pulse = ready ? smoothWave(time * 0.16F) : 0.0F;
        int accent = ready
                ? mix(-2909656, -9643, pulse * 0.72F)
                : mix(-10918806, -5143495, titanRecoveryDisplay);
        Component value = ready
                ? Component.m_237115_("hud.mivaren.titan.ready")
                : Component.m_237110_("hud.mivaren.titan.recovery",
                seconds(cooldown));
        Component state = ready
                ? Component.m_237115_("hud.mivaren.titan.deploy")
                : Component.m_237115_("hud.mivaren.titan.recharging");
        // The smoothed value is passed as progress, so bar and accent stay in step.
        CompactArmorHud.draw(graphics, minecraft.f_91062_,
                Component.m_237115_("tooltip.mivaren.set.titan.title"),
                value, state, titanRecoveryDisplay, accent);
    }

    /**
     * Compact Juggernaut panel for the non-active state. The state line always carries the deploy
     * prompt with the current ability key label.
     */
    private static void renderJuggernautNormal(GuiGraphics graphics, Minecraft minecraft,
            LocalPlayer player) {
        int cooldown = ClientJuggernautState.redeployCooldownTicks(player.m_19879_());
        boolean ready = cooldown <= 0;
        // Progress is 1 - cooldown / 40. For example, 10 ticks left gives 0.75, and a cooldown of
        // zero or less gives a full bar.
        CompactArmorHud.draw(graphics, minecraft.f_91062_,
                Component.m_237115_("tooltip.mivaren.set.juggernaut.title"),
                ready
                        ? Component.m_237115_("hud.mivaren.juggernaut.compact.ready")
                        : Component.m_237110_("hud.mivaren.juggernaut.compact.cooldown",
                        seconds(cooldown)),
                Component.m_237110_("hud.mivaren.juggernaut.compact.deploy",
                        ClientModEvents.abilityKeyLabel()),
                ready ? 1.0F : 1.0F - cooldown / 40.0F,
                -3690637);
    }

    /**
     * Full-width Titan HUD shown while the armor is deployed. It has three modules: vitals on the
     * left, remaining active time in the centre, combat action state on the right.
     */
    private static void renderTitanPowered(GuiGraphics graphics, Minecraft minecraft,
            LocalPlayer player, float time, float partialTick) {
        float deployment = ClientTitanState.deployment(player.m_19879_(), partialTick);
        // Nothing is drawn until deployment reaches 0.96, so the modules appear only when the suit
        // is almost fully out.
        if (deployment < 0.96F) {
            return;
        }
        // Layout is recomputed every frame from the current screen size, so resizing the window
        // moves the modules right away.
        TitanPoweredPanels panels = titanPoweredPanels(graphics);
        int activeTicks = ClientTitanState.activeTicksRemaining(player.m_19879_());
        // The divisor is at least 1, so a configured active time of zero cannot divide by zero.
        int maximumTicks = Math.max(1, AegisConfig.titanActiveTicks());
        // Fraction of the active window left. For example, 300 of 600 ticks gives 0.5; values pass
        // through Mth.m_14036_ with bounds 0 and 1.
        float duration = Mth.m_14036_((float) activeTicks / maximumTicks, 0.0F, 1.0F);
        // The divisor for health and absorption is at least 1.0, so a very small or zero value
        // from player.m_21233_() cannot blow the fractions up.
        float health = Mth.m_14036_(player.m_21223_()
                / Math.max(1.0F, player.m_21233_()), 0.0F, 1.0F);
        float absorption = Mth.m_14036_(player.m_6103_()
                / Math.max(1.0F, player.m_21233_()), 0.0F, 1.0F);
        // Food is divided by 20 here; drawTitanVitals multiplies the fraction by 20 again to print
        // it.
        float food = Mth.m_14036_(player.m_36324_().m_38702_() / 20.0F, 0.0F, 1.0F);
        TitanCombat.Action action = ClientTitanState.action(player.m_19879_());
        float actionProgress = ClientTitanState.actionProgress(player.m_19879_(), partialTick);
        boolean holding = ClientTitanState.holding(player.m_19879_());
        // The last 100 ticks (5.0 seconds by seconds()) count as critical. Frames, time text and
        // duration cells then switch to the pulsing accent.
        boolean criticalTime = activeTicks <= 100;
        int accent = criticalTime
                ? mix(-2069710, -15795, smoothWave(time * 0.30F) * 0.62F)
                : -1921213;
        // Frames are drawn before any content, so the readouts are painted over their backgrounds.
        drawTitanPoweredFrame(graphics, panels.left(), accent, criticalTime, time);
        drawTitanPoweredFrame(graphics, panels.center(), accent, criticalTime, time);
        drawTitanPoweredFrame(graphics, panels.right(), accent, criticalTime, time);
        // Each module gets its own panel. Vitals read the player directly, while the core and
        // combat modules use the values gathered above.
        drawTitanVitals(graphics, minecraft.f_91062_, panels.left(), player,
                health, absorption, food);
        drawTitanCoreStatus(graphics, minecraft.f_91062_, panels.center(), player,
                activeTicks, duration, accent, criticalTime, time);
        drawTitanCombatStatus(graphics, minecraft.f_91062_, panels.right(), action,
                actionProgress, holding, accent, player.m_19879_());
    }

    /**
     * Graviton panel. It covers the incomplete set, an active black-hole field, cooldown, ready
     * and charging states. It can add a hover footer and a centre target lock.
     */
    private static void renderGraviton(GuiGraphics graphics, Minecraft minecraft,
            LocalPlayer player, float time) {
        int charge = GravitonSet.charge(player);
        int cooldown = GravitonSet.cooldown(player);
        boolean fullSet = GravitonSet.hasFullSet(player);
        // Ready needs all three conditions. A full charge with a partial set or a running cooldown
        // is not ready.
        boolean ready = charge >= 100 && cooldown <= 0 && fullSet;
        boolean hovering = GravityHoverManager.isActive(player);
        // The field snapshot is looked up by player.m_20148_(). A non-null snapshot is what marks
        // the ability as active.
        BlackHoleClientEffect.FieldSnapshot field =
                BlackHoleClientEffect.fieldFor(player.m_20148_());
        boolean active = field != null;
        float target = charge / 100.0F;
        // gravityDisplay always follows charge / 100, even while other states show. Returning to
        // the charging view therefore starts from an up-to-date value.
        gravityDisplay = animate(gravityDisplay, target);
        // While ready or active the pulse stays between 0.72 and 1.0 times the wave, so the accent
        // never falls back to the idle color during those states.
        float pulse = ready || active ? 0.72F + 0.28F * smoothWave(time * 0.18F) : 0.0F;
        int accent = mix(-9357896, -12134657, pulse);
        Component value;
        Component state;
        Component footer = null;
        boolean showKey;
        // The first match wins. A missing piece hides every other state, and an active field
        // outranks cooldown and charge.
        if (!fullSet) {
            // Shows the count of worn pieces out of four, for example "2/4".
            value = Component.m_237113_(gravitonPieces(player) + "/4");
            state = Component.m_237115_("hud.mivaren.graviton.sync");
            showKey = false;
        } else if (active) {
            // The field phase picks the label. Values 0 to 2 have their own keys, and anything
            // else falls to the finish label.
            String key = switch (field.phase()) {
                case 0 -> "hud.mivaren.graviton.phase_pull";
                case 1 -> "hud.mivaren.graviton.phase_lift";
                case 2 -> "hud.mivaren.graviton.phase_slam";
                default -> "hud.mivaren.graviton.phase_finish";
            };
            value = Component.m_237110_(key, field.targetCount());
            // A field that still allows relocation shows the key prompt. Otherwise it shows the
            // time left in the phase.
            if (field.relocationAvailable()) {
                state = Component.m_237110_("hud.mivaren.graviton.relocate",
                        ClientModEvents.abilityKeyLabel());
                showKey = true;
            } else {
                // Time left uses a fixed span of 90 ticks, floored at 0. For example, age 30
                // leaves 60 ticks, shown as "3.0".
                int remaining = Math.max(0, 90 - field.age());
                state = Component.m_237110_("hud.mivaren.graviton.phase_time",
                        seconds(remaining));
                showKey = false;
            }
        } else if (cooldown > 0) {
            value = Component.m_237110_("hud.mivaren.graviton.cooldown",
                    seconds(cooldown));
            state = Component.m_237110_("hud.mivaren.graviton.core_value", charge);
            showKey = false;
        } else if (ready) {
            value = Component.m_237115_("hud.mivaren.side.ready");
            state = Component.m_237110_("hud.mivaren.graviton.deploy",
                    ClientModEvents.abilityKeyLabel());
            showKey = true;
        } else {
            value = Component.m_237113_(charge + "%");
            state = Component.m_237115_("hud.mivaren.graviton.core_charge");
            showKey = false;
        }

        // The footer exists only with the full set. Hovering takes precedence over the charge
        // readout.
        if (fullSet) {
            if (hovering) {
                footer = Component.m_237115_("hud.mivaren.graviton.hover");
            } else if (minecraft.f_91066_.f_92089_.m_90857_()) {
                int hoverCharge = GravityHoverManager.chargeTicks(player);
                // The percentage is rounded from ticks over duration. For example, 15 of 40 ticks
                // is 37.5, which rounds to 38. Without ground, a fixed message replaces the
                // number.
                footer = GravityHoverManager.hasGround(player)
                        ? Component.m_237110_("hud.mivaren.graviton.hover_charge",
                        Math.round(hoverCharge * 100.0F
                                / GravityHoverManager.chargeDurationTicks()))
                        : Component.m_237115_("hud.mivaren.graviton.no_ground");
            }
        }

        // An active field drains over 90 ticks, for example age 30 gives 0.667. A cooldown refills
        // over 300 ticks. Otherwise the smoothed charge is shown.
        float progress = active
                ? 1.0F - field.age() / 90.0F
                : cooldown > 0 ? 1.0F - cooldown / 300.0F : gravityDisplay;
        CompactArmorHud.draw(graphics, minecraft.f_91062_,
                Component.m_237115_("tooltip.mivaren.set.graviton.title"),
                value, state, footer, progress, accent);
        // && binds tighter than ||, so this reads as ready, or active with relocation available.
        // field is non-null whenever active is true, so the short-circuit keeps
        // field.relocationAvailable() from running on null.
        if (ready || active && field.relocationAvailable()) {
            // When only ready (requireEntity true), the lock needs an entity under the crosshair.
            // During relocation it is drawn even with no entity targeted.
            renderTargetLock(graphics, player, time, !active);
        }
    }

    /**
     * Living Forge panel. One bar is shared by three meanings depending on state: empowered hits
     * left, recovery time, and heat.
     */
    private static void renderLivingForge(GuiGraphics graphics, Minecraft minecraft,
            LocalPlayer player, float time) {
        int heat = LivingForgeSet.charge(player);
        int cooldown = LivingForgeSet.cooldown(player);
        int hits = LivingForgeSet.empoweredHits(player);
        boolean fullSet = LivingForgeSet.hasFullSet(player);
        // Ready also needs no empowered hits left, so a finished heat charge does not show ready
        // while hits are still being spent.
        boolean ready = fullSet && heat >= 100 && cooldown <= 0 && hits <= 0;
        // Target priority is hits first, then cooldown, then heat. For example, 4 hits gives 0.4
        // even when heat is at 100.
        float target = hits > 0
                ? hits / 10.0F
                : cooldown > 0
                        ? (float) cooldown / Math.max(1, LivingForgeSet.recoveryTicks())
                        : heat / 100.0F;
        // forgeDisplay is smoothed. Switching from hits to heat therefore slides the bar between
        // the two meanings instead of jumping.
        forgeDisplay = animate(forgeDisplay, target);
        boolean active = hits > 0;
        // A cooldown picks a different color pair, and the blend within either pair follows the
        // smoothed display value.
        int accent = cooldown > 0
                ? mix(-11977670, -7709876, forgeDisplay)
                : mix(-9414325, -24018, forgeDisplay);
        Component value;
        Component state;
        int remainingTicks = 0;
        // The first match wins: missing pieces, then cooldown, then hits, then ready, then raw
        // heat.
        if (!fullSet) {
            value = Component.m_237113_(forgePieces(player) + "/4");
            state = Component.m_237115_("hud.mivaren.forge.assembly");
        } else if (cooldown > 0) {
            value = Component.m_237110_("hud.mivaren.forge.seconds",
                    seconds(cooldown));
            // The armor penalty is cast to int, which truncates. For example, 2.7 is shown as 2.
            state = Component.m_237110_("hud.mivaren.forge.fractured",
                    (int) LivingForgeSet.recoveryArmorPenalty());
        } else if (hits > 0) {
            // Ticks left in the empowered window, floored at 0 so an overrun never turns negative.
            remainingTicks = Math.max(0, LivingForgeSet.activeDurationTicks()
                    - LivingForgeSet.activeTicks(player));
            // Hits are shown against a fixed 10, matching the hits / 10 used for the bar target.
            value = Component.m_237110_("hud.mivaren.forge.hits", hits, 10);
            state = Component.m_237115_("hud.mivaren.forge.empowered");
        } else if (ready) {
            value = Component.m_237115_("hud.mivaren.side.ready");
            state = Component.m_237115_("hud.mivaren.forge.ready");
        } else {
            value = Component.m_237113_(heat + "%");
            state = Component.m_237115_("hud.mivaren.forge.heat");
        }
        // During cooldown, progress counts up while forgeDisplay heads toward the remaining
        // fraction. For example, 50 of 200 recovery ticks gives progress 0.75, while the accent
        // blend tends to 0.25.
        float progress = cooldown > 0
                ? 1.0F - (float) cooldown / Math.max(1, LivingForgeSet.recoveryTicks())
                : forgeDisplay;
        CompactArmorHud.draw(graphics, minecraft.f_91062_,
                Component.m_237115_("tooltip.mivaren.set.living_forge.title"),
                value, state, progress, accent);
    }

    /**
     * Symbiote panel. It shows the assault countdown, the regrowth countdown, or the current
     * adaptation when neither is running.
     */
    private static void renderSymbiote(GuiGraphics graphics, Minecraft minecraft,
            LocalPlayer player, float time) {
        int adaptation = SymbioteSet.adaptation(player);
        int assault = SymbioteSet.assaultTicks(player);
        int cooldown = SymbioteSet.cooldown(player);
        boolean guard = SymbioteSet.guardReady(player);
        // Ready means neither countdown is running. The guard flag does not affect it.
        boolean ready = assault <= 0 && cooldown <= 0;
        // An assault drains from full. For example, 50 of 200 ticks gives 0.25. Regrowth fills
        // instead: 100 of 400 ticks gives 0.75. When neither runs, the bar is full.
        float target = assault > 0
                ? (float) assault / SymbioteSet.assaultDurationTicks()
                : cooldown > 0
                        ? 1.0F - (float) cooldown / Math.max(1,
                        SymbioteSet.assaultCooldownTicks())
                        : 1.0F;
        symbioteDisplay = animate(symbioteDisplay, target);
        // The accent follows a fixed priority: assault first, then guard ready, then idle.
        int accent = assault > 0 ? -5749064
                : guard ? -2764584 : -10137493;
        Component value;
        Component state;
        int valueColor;
        int stateColor;
        // Assault outranks regrowth, so both counters are never shown at once.
        if (assault > 0) {
            value = Component.m_237110_("hud.mivaren.symbiote.seconds",
                    seconds(assault));
            state = Component.m_237115_("hud.mivaren.symbiote.assault");
            valueColor = -1525520;
            stateColor = -4097333;
        } else if (cooldown > 0) {
            value = Component.m_237110_("hud.mivaren.symbiote.seconds",
                    seconds(cooldown));
            state = Component.m_237115_("hud.mivaren.symbiote.regrowth");
            valueColor = -4673606;
            stateColor = -8029815;
        } else {
            // The adaptation key comes from SymbioteSet.adaptationKey and is appended to a fixed
            // prefix. Its localization entry must exist for every key that method returns.
            value = Component.m_237115_("hud.mivaren.symbiote.adaptation."
                    + SymbioteSet.adaptationKey(adaptation));
            // Adaptation 0 uses a separate empty-state line instead of the reduction line.
            state = Component.m_237115_(adaptation == 0
                    ? "hud.mivaren.symbiote.adaptation_empty"
                    : "hud.mivaren.symbiote.adaptation_reduction");
            valueColor = guard ? -1580055 : -3489075;
            stateColor = guard ? -3159342 : -6976871;
        }
        CompactArmorHud.draw(graphics, minecraft.f_91062_,
                Component.m_237115_("tooltip.mivaren.set.symbiote.title"),
                value, state, symbioteDisplay, accent);
    }

    /**
     * Pale Judge panel driven by ClientLaserState. It shows damage per second while firing on a
     * target, a search state, the recharge delay, the recharge percent, or full energy. It also
     * draws a first-person reticle while firing.
     */
    private static void renderJudge(GuiGraphics graphics, Minecraft minecraft,
            LocalPlayer player, float time) {
        float energy = ClientLaserState.localEnergyFraction();
        float focus = ClientLaserState.localFocusFraction();
        boolean active = ClientLaserState.isActive(player.m_19879_());
        boolean hasTarget = ClientLaserState.hasLocalTarget();
        boolean bossTarget = ClientLaserState.hasLocalBossTarget();
        // The 0.001 and 0.999 margins treat near-empty and near-full energy as empty and full, so
        // float rounding in the fraction cannot keep ready from showing.
        boolean usable = !active && energy > 0.001F;
        boolean ready = usable && energy >= 0.999F;
        int focusStage = ClientLaserState.localFocusStage();
        int rechargeDelay = ClientLaserState.localRechargeDelayTicks();
        // Two values are smoothed. Only judgeDisplay feeds the bar and the idle accent here.
        judgeDisplay = animate(judgeDisplay, energy);
        judgeFocusDisplay = animate(judgeFocusDisplay, focus);
        // While active, the accent steps with the focus stage: stage 3 or more, stage 2, and
        // below. While idle, it blends with smoothed energy.
        int accent = active
                ? focusStage >= 3 ? -53208
                : focusStage == 2 ? -1488062
                        : -2528670
                : mix(-9345179, -2602174, judgeDisplay);

        Component value;
        Component state;
        int valueColor;
        int stateColor;
        // Firing with a target comes first. Firing without one shows the search message. The idle
        // states follow.
        if (active && hasTarget) {
            value = Component.m_237110_("hud.mivaren.judge.dps",
                    ClientLaserState.localDamagePerSecond());
            // At stage 3 or more on a boss target, the boss-limit line replaces the per-stage
            // focus key.
            state = Component.m_237115_(bossTarget && focusStage >= 3
                    ? "hud.mivaren.judge.boss_limit"
                    : "hud.mivaren.judge.focus." + focusStage);
            valueColor = focusStage >= 3 ? -15942 : -1455675;
            stateColor = focusStage >= 3 ? -39847 : -2521730;
        } else if (active) {
            value = Component.m_237115_("hud.mivaren.judge.no_target");
            state = Component.m_237115_("hud.mivaren.judge.searching");
            valueColor = -4213068;
            stateColor = -7371389;
        } else if (energy < 0.999F && rechargeDelay > 0) {
            value = Component.m_237110_("hud.mivaren.judge.seconds",
                    seconds(rechargeDelay));
            state = Component.m_237115_("hud.mivaren.judge.recharge_delay");
            valueColor = -3819339;
            stateColor = -7109247;
        } else if (energy < 0.999F) {
            // The percent is rounded from the raw energy, not the smoothed display. For example,
            // 0.456 shows "46%".
            value = Component.m_237113_(Math.round(energy * 100.0F) + "%");
            state = Component.m_237115_("hud.mivaren.judge.recharging");
            valueColor = -2635836;
            stateColor = -5862008;
        } else {
            value = Component.m_237115_("hud.mivaren.side.ready");
            state = Component.m_237115_("hud.mivaren.judge.full_energy");
            valueColor = -989214;
            stateColor = -3888733;
        }

        CompactArmorHud.draw(graphics, minecraft.f_91062_,
                Component.m_237115_("tooltip.mivaren.set.pale_judge.title"),
                value, state, judgeDisplay, accent);
        // The reticle is drawn only while firing and minecraft.f_91066_.m_92176_().m_90612_() is
        // true.
        if (active && minecraft.f_91066_.m_92176_().m_90612_()) {
            ClientLaserState.drawFirstPersonReticle(graphics, minecraft);
        }
    }

    /**
     * All King drawing is handed to RoyalGuardHud.
     */
    private static void renderKing(GuiGraphics graphics, Minecraft minecraft,
            LocalPlayer player, float time) {
        RoyalGuardHud.render(graphics, minecraft);
    }

    /**
     * Places a WIDTH by HEIGHT panel right of centre, pulled left if it would reach the right
     * edge. For example, on a 427-wide screen x = min(427 - 104 - 4, 213 + 96) = min(319, 309) =
     * 309. The max with 4 keeps it on screen when the screen is very narrow.
     */
    private static Panel panel(GuiGraphics graphics) {
        int x = Math.min(graphics.m_280182_() - WIDTH - 4,
                graphics.m_280182_() / 2 + 96);
        return new Panel(Math.max(4, x), graphics.m_280206_() - HEIGHT - 4,
                WIDTH, HEIGHT);
    }

    /**
     * Same placement with Graviton's size. On a 427-wide screen, x = min(303, 309) = 303, so the
     * right-edge limit wins.
     */
    private static Panel gravitonPanel(GuiGraphics graphics) {
        int x = Math.min(graphics.m_280182_() - GRAVITON_WIDTH - 4,
                graphics.m_280182_() / 2 + 96);
        return new Panel(Math.max(4, x), graphics.m_280206_() - GRAVITON_HEIGHT - 4,
                GRAVITON_WIDTH, GRAVITON_HEIGHT);
    }

    /**
     * The forge, mechanical and judge sizes are all 122 by 40, so these three helpers return
     * identical panels.
     */
    private static Panel forgePanel(GuiGraphics graphics) {
        int x = Math.min(graphics.m_280182_() - FORGE_WIDTH - 4,
                graphics.m_280182_() / 2 + 96);
        return new Panel(Math.max(4, x), graphics.m_280206_() - FORGE_HEIGHT - 4,
                FORGE_WIDTH, FORGE_HEIGHT);
    }

    private static Panel mechanicalPanel(GuiGraphics graphics) {
        int x = Math.min(graphics.m_280182_() - MECHANICAL_WIDTH - 4,
                graphics.m_280182_() / 2 + 96);
        return new Panel(Math.max(4, x), graphics.m_280206_() - MECHANICAL_HEIGHT - 4,
                MECHANICAL_WIDTH, MECHANICAL_HEIGHT);
    }

    /**
     * Symbiote uses 120 by 40, the Graviton width with the taller forge height.
     */
    private static Panel symbiotePanel(GuiGraphics graphics) {
        int x = Math.min(graphics.m_280182_() - SYMBIOTE_WIDTH - 4,
                graphics.m_280182_() / 2 + 96);
        return new Panel(Math.max(4, x), graphics.m_280206_() - SYMBIOTE_HEIGHT - 4,
                SYMBIOTE_WIDTH, SYMBIOTE_HEIGHT);
    }

    private static Panel judgePanel(GuiGraphics graphics) {
        int x = Math.min(graphics.m_280182_() - JUDGE_WIDTH - 4,
                graphics.m_280182_() / 2 + 96);
        return new Panel(Math.max(4, x), graphics.m_280206_() - JUDGE_HEIGHT - 4,
                JUDGE_WIDTH, JUDGE_HEIGHT);
    }

    /**
     * King's panel is 42 tall, the tallest of these helpers, so it sits highest above the bottom
     * edge.
     */
    private static Panel kingPanel(GuiGraphics graphics) {
        int x = Math.min(graphics.m_280182_() - KING_WIDTH - 4,
                graphics.m_280182_() / 2 + 96);
        return new Panel(Math.max(4, x), graphics.m_280206_() - KING_HEIGHT - 4,
                KING_WIDTH, KING_HEIGHT);
    }

    /**
     * Titan uses the narrower 112 width with the short 30 height.
     */
    private static Panel titanPanel(GuiGraphics graphics) {
        int x = Math.min(graphics.m_280182_() - TITAN_WIDTH - 4,
                graphics.m_280182_() / 2 + 96);
        return new Panel(Math.max(4, x), graphics.m_280206_() - TITAN_HEIGHT - 4,
                TITAN_WIDTH, TITAN_HEIGHT);
    }

    /**
     * Splits the bottom of the screen into three equal modules: one against each edge and one
     * centred. For example, on a 427-wide screen (427 - 32) / 3 = 131 is capped to 96, so the
     * modules start at 6, 165 and 325. On a 240-wide screen 69 is raised to 72, giving 6, 84 and
     * 162.
     */
    private static TitanPoweredPanels titanPoweredPanels(GuiGraphics graphics) {
        int screenWidth = graphics.m_280182_();
        int width = Math.min(TITAN_POWERED_MODULE_WIDTH,
                Math.max(72, (screenWidth - 32) / 3));
        // All three modules share one top edge, 5 above the module height from the bottom.
        int y = graphics.m_280206_() - TITAN_POWERED_HEIGHT - 5;
        // The same 6-unit inset is used on the left and right sides, so the outer modules mirror
        // each other.
        int margin = 6;
        return new TitanPoweredPanels(
                new Panel(margin, y, width, TITAN_POWERED_HEIGHT),
                new Panel((screenWidth - width) / 2, y,
                        width, TITAN_POWERED_HEIGHT),
                new Panel(screenWidth - margin - width, y,
                        width, TITAN_POWERED_HEIGHT));
    }

    /**
     * Text and footer layout for a Graviton-style panel. Title, value and state lines sit in a
     * column 38 units right of the panel edge. The footer below shows armor nodes, the hover
     * state, or a plain ruled scale.
     */
    private static void drawGravitonReadout(GuiGraphics graphics, Font font, Panel panel,
            Component title, Component value, Component state,
            Component footer, int valueColor, int stateColor, boolean showKey,
            boolean fullSet, int pieces) {
        // The column ends 5 units before the right edge: 38 on the left plus 5 on the right is the
        // 43 subtracted.
        int textX = panel.x() + 38;
        int textWidth = panel.width() - 43;
        drawFittedAtLeast(graphics, font, title, textX, panel.y() + 3, textWidth,
                0.82F, -2304283);
        // The value line gives up 16 units when a key badge is shown, so the text stops before the
        // badge drawn at the panel's right edge.
        int valueWidth = showKey ? textWidth - 16 : textWidth;
        drawFittedAtLeast(graphics, font, value, textX, panel.y() + 12, valueWidth,
                0.98F, valueColor);
        drawFittedAtLeast(graphics, font, state, textX, panel.y() + 22, textWidth,
                0.80F, stateColor);
        if (showKey) {
            drawGravityKey(graphics, panel.x() + panel.width() - 15,
                    panel.y() + 11, valueColor, ClientModEvents.abilityKeyLabel());
        }
        // The footer baseline sits 6 above the panel bottom and is shared by all three footer
        // variants.
        int footerY = panel.y() + panel.height() - 6;
        // Missing pieces outrank the hover footer. Nodes show whenever the set is incomplete, even
        // if a footer was passed.
        if (!fullSet) {
            drawArmorNodes(graphics, panel.x() + panel.width() - 29, footerY + 1, pieces);
        } else if (footer != null) {
            drawHoverState(graphics, font, textX, footerY, panel.width() - 55,
                    -7477249, footer);
        } else {
            // With no footer, a thin rule runs from the text column to 5 units inside the right
            // edge.
            graphics.m_280509_(textX, footerY + 3, panel.x() + panel.width() - 5,
                    footerY + 4, 1144924247);
            // Five ticks span panel width minus 48. For width 120 that is 72, so ticks sit 0, 18,
            // 36, 54 and 72 units from textX. The multiplication runs before the integer division,
            // so spacing does not drift.
            for (int tick = 0; tick < 5; tick++) {
                int tx = textX + tick * (panel.width() - 48) / 4;
                graphics.m_280509_(tx, footerY + 2, tx + 1, footerY + 5, 1348287098);
            }
        }
    }

    /**
     * Draws text shrunk to fit maxWidth but never enlarged beyond preferredScale. Unlike
     * drawFittedAtLeast, it never cuts the text, so long strings just get smaller.
     */
    private static void drawFitted(GuiGraphics graphics, Font font, Component text,
            int x, int y, int maxWidth, float preferredScale, int color) {
        // The measured width has a floor of 1, so empty text cannot divide by zero below.
        int naturalWidth = Math.max(1, font.m_92852_(text));
        // For example, text 100 wide with maxWidth 60 and preferred 0.98 gets scale min(0.98, 0.6)
        // = 0.6.
        float scale = Math.min(preferredScale, maxWidth / (float) naturalWidth);
        // x, y and the scale go to graphics.m_280168_() inside the m_85836_ / m_85849_ pair, so
        // the text itself is drawn at 0,0 and later draws are unaffected.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(font, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws text at no less than 0.80 scale. It shortens the string with a trailing ellipsis when
     * that scale would overflow maxWidth, so small labels stay readable at the cost of cut text.
     */
    private static void drawFittedAtLeast(GuiGraphics graphics, Font font, Component text,
            int x, int y, int maxWidth, float preferredScale, int color) {
        // Preferred scales below 0.80 are raised to 0.80. Larger ones are kept as given.
        float scale = Math.max(0.80F, preferredScale);
        int sourceWidth = Math.max(1, font.m_92852_(text));
        Component rendered = text;
        // For example, a 90-wide text at 0.98 needs 88.2 against a limit of 77. The budget is then
        // floor(77 / 0.98) = 78 unscaled units, less 4 for the ellipsis: 74.
        if (sourceWidth * scale > maxWidth) {
            int unscaledWidth = Math.max(1, (int) Math.floor(maxWidth / scale));
            String shortened = font.m_92834_(text.getString(),
                    unscaledWidth - 4);
            // The shortened result is rebuilt from the plain string of text, so it becomes a
            // literal component.
            rendered = Component.m_237113_(shortened + "…");
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(font, rendered, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws four diamond nodes 7 apart and lights the first `pieces` of them. For example, pieces
     * 2 lights the first two. Values above 4 light all four, and values of 0 or below light none.
     */
    private static void drawArmorNodes(GuiGraphics graphics, int x, int y, int pieces) {
        for (int index = 0; index < 4; index++) {
            int nodeX = x + index * 7;
            int color = index < pieces ? -996443972 : 1883253585;
            drawDiamond(graphics, nodeX, y, 1, color);
            // A single centre pixel over each diamond gives lit and unlit nodes a second, brighter
            // tone.
            graphics.m_280509_(nodeX, y, nodeX + 1, y + 1,
                    index < pieces ? -1979407 : 1886016632);
        }
    }

    /**
     * Two stacked chevrons, the upper at alpha 190 and the lower at 125, with the label starting
     * 10 units to their right and given the width left over.
     */
    private static void drawHoverState(GuiGraphics graphics, Font font, int x, int y,
            int width, int color, Component label) {
        drawLine(graphics, x, y + 4, x + 3, y + 1, withAlpha(color, 190));
        drawLine(graphics, x + 3, y + 1, x + 6, y + 4, withAlpha(color, 190));
        drawLine(graphics, x, y + 6, x + 3, y + 3, withAlpha(color, 125));
        drawLine(graphics, x + 3, y + 3, x + 6, y + 6, withAlpha(color, 125));
        drawFittedAtLeast(graphics, font, label, x + 10, y, width - 10, 0.80F, color);
    }

    /**
     * Key badge made of two nested diamonds centred 7 units in from x,y, with up to two characters
     * of the key label on top.
     */
    private static void drawGravityKey(GuiGraphics graphics, int x, int y, int color,
            Component keyName) {
        drawDiamond(graphics, x + 7, y + 7, 7, withAlpha(color, 94));
        drawDiamond(graphics, x + 7, y + 7, 5, -267776748);
        String glyph = keyName.getString();
        // Long key names are cut to their first two characters, and an empty label shows "?". The
        // badge therefore always has some glyph.
        glyph = glyph.isEmpty() ? "?" : glyph.substring(0, Math.min(2, glyph.length()));
        Font font = Minecraft.m_91087_().f_91062_;
        // The glyph is centred on the badge by subtracting half of font.m_92895_(glyph) from the
        // centre x.
        graphics.m_280056_(font, glyph, x + 7 - font.m_92895_(glyph) / 2, y + 3,
                withAlpha(color, 235), false);
    }

    /**
     * Forge-style readout: fitted title, value and state lines in the same 38-unit column, plus a
     * footer showing missing pieces, strike cells with a timer, or the molten channel.
     */
    private static void drawForgeReadout(GuiGraphics graphics, Font font, Panel panel,
            Component value, Component state, int valueColor, int stateColor,
            boolean ready, boolean fullSet, boolean active, int hits, int remainingTicks,
            boolean cooling, float fill, int pieces) {
        int textX = panel.x() + 38;
        int textWidth = panel.width() - 43;
        drawFitted(graphics, font, Component.m_237115_("hud.mivaren.forge.title"),
                textX, panel.y() + 3, textWidth, 0.76F, -2041650);
        // As with Graviton, the value line gives up 16 units only when the key badge is drawn.
        int valueWidth = ready ? textWidth - 16 : textWidth;
        drawFitted(graphics, font, value, textX, panel.y() + 12, valueWidth,
                1.04F, valueColor);
        drawFitted(graphics, font, state, textX, panel.y() + 23, textWidth,
                0.66F, stateColor);
        if (ready) {
            drawForgeKey(graphics, panel.x() + panel.width() - 15,
                    panel.y() + 11, valueColor);
        }

        int footerY = panel.y() + panel.height() - 6;
        // Missing pieces win, then the empowered view, then the channel, so each state draws
        // exactly one footer.
        if (!fullSet) {
            drawForgeArmorNodes(graphics, panel.x() + panel.width() - 31,
                    footerY + 2, pieces);
        } else if (active) {
            // Ten strike cells 4 apart fill 40 units, so the timer starts 43 units in, just past
            // them, and gets the rest of the width.
            drawStrikeCells(graphics, textX, footerY + 1, hits);
            Component timer = Component.m_237110_("hud.mivaren.forge.seconds",
                    seconds(remainingTicks));
            drawFitted(graphics, font, timer, textX + 43, footerY - 1,
                    textWidth - 43, 0.66F, -3299211);
        } else {
            drawMoltenChannel(graphics, textX, footerY + 1, textWidth,
                    fill, cooling, ready);
        }
    }

    /**
     * Four small plates 8 apart, each a 6 by 5 outer block with an inset face and a one-unit
     * corner highlight. The first `pieces` plates use the lit colors.
     */
    private static void drawForgeArmorNodes(GuiGraphics graphics, int x, int y, int pieces) {
        for (int index = 0; index < 4; index++) {
            int plateX = x + index * 8;
            int color = index < pieces ? -794981768 : 1883454776;
            graphics.m_280509_(plateX, y - 2, plateX + 6, y + 3, color);
            graphics.m_280509_(plateX + 1, y - 1, plateX + 5, y + 2,
                    index < pieces ? -1077496415 : 1884046913);
            graphics.m_280509_(plateX + 1, y - 1, plateX + 2, y,
                    index < pieces ? -2569803 : 1885362772);
        }
    }

    /**
     * Forge key badge: two crossed blocks with an inner face, a highlight at one corner and a
     * shade at the other, and a fixed "G" glyph.
     */
    private static void drawForgeKey(GuiGraphics graphics, int x, int y, int color) {
        graphics.m_280509_(x + 1, y, x + 12, y + 13, -798141117);
        graphics.m_280509_(x, y + 2, x + 13, y + 11, -798141117);
        graphics.m_280509_(x + 2, y + 2, x + 11, y + 11, -267120112);
        graphics.m_280509_(x + 1, y + 1, x + 3, y + 3, withAlpha(color, 170));
        graphics.m_280509_(x + 10, y + 10, x + 12, y + 12, -11648971);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, "G", x + 3, y + 2,
                withAlpha(color, 235), false);
    }

    /**
     * Ten cells 4 apart and 3 wide. The first `hits` cells are loaded and get a colored inset over
     * a different base color.
     */
    private static void drawStrikeCells(GuiGraphics graphics, int x, int y, int hits) {
        for (int index = 0; index < 10; index++) {
            int cellX = x + index * 4;
            boolean loaded = index < hits;
            graphics.m_280509_(cellX, y, cellX + 3, y + 5,
                    loaded ? -1198900713 : -2144326615);
            if (loaded) {
                // Loaded cells blend from the start to the end color by index / 9, so cell 0 takes
                // the start color and cell 9 the end color.
                int color = mix(-36318, -10641,
                        (float) index / Math.max(1, 9));
                graphics.m_280509_(cellX + 1, y + 1, cellX + 3, y + 4,
                        withAlpha(color, 215));
            }
        }
    }

    /**
     * Framed bar filled from the left by `fill`, with four notches at fifths. Cooling and ready
     * change only the gradient colors.
     */
    private static void drawMoltenChannel(GuiGraphics graphics, int x, int y,
            int width, float fill, boolean cooling, boolean ready) {
        graphics.m_280509_(x, y, x + width, y + 5, -1605547965);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 4, -803662059);
        // Fill covers the inner width minus the two frame units. For example, width 79 at fill 0.5
        // gives round(77 * 0.5) = 39 units.
        int filled = Math.round((width - 2) * Mth.m_14036_(fill, 0.0F, 1.0F));
        if (filled > 0) {
            int start = cooling ? -9878470 : -6671850;
            // The end color is picked in this order: cooling, then ready, then plain heating.
            int end = cooling ? -6526376 : ready ? -7526 : -24273;
            fillHorizontalGradient(graphics, x + 1, y + 1, filled, 3,
                    withAlpha(start, 190), withAlpha(end, 220));
        }
        // Notches sit at width * n / 5 with integer division. For width 79 they fall at 15, 31, 47
        // and 63.
        for (int notch = 1; notch < 5; notch++) {
            int notchX = x + notch * width / 5;
            graphics.m_280509_(notchX, y, notchX + 1, y + 5, -1703844002);
        }
    }

    /**
     * Readout for a mechanical-style panel. It uses the same three-line column as the forge, with
     * a pressure pipe as footer that carries the overdrive, redline and overheat cues.
     */
    private static void drawMechanicalReadout(GuiGraphics graphics, Font font,
            Panel panel, Component value, Component state, int valueColor,
            int stateColor, boolean ready, float fill, int accent, float time,
            boolean overdrive, boolean redline, boolean overheat) {
        int textX = panel.x() + 38;
        int textWidth = panel.width() - 43;
        drawFitted(graphics, font, Component.m_237115_("hud.mivaren.mechanical.title"),
                textX, panel.y() + 3, textWidth, 0.78F, -2695716);
        int valueWidth = ready ? textWidth - 16 : textWidth;
        drawFitted(graphics, font, value, textX, panel.y() + 12, valueWidth,
                1.04F, valueColor);
        drawFitted(graphics, font, state, textX, panel.y() + 23, textWidth,
                0.68F, stateColor);
        if (ready) {
            drawMechanicalKey(graphics, panel.x() + panel.width() - 15,
                    panel.y() + 11, valueColor);
        }
        // The pipe sits 6 above the panel bottom and always spans the full text column.
        drawCompactPressurePipe(graphics, textX, panel.y() + panel.height() - 6,
                textWidth, fill, accent, time, overdrive, redline, overheat);
    }

    /**
     * Key badge with two crossed blocks, an inner face, a fixed highlight and shade, and a "G"
     * tinted by the passed color.
     */
    private static void drawMechanicalKey(GuiGraphics graphics, int x, int y, int color) {
        graphics.m_280509_(x, y + 1, x + 13, y + 12, -530617746);
        graphics.m_280509_(x + 1, y, x + 12, y + 13, -530617746);
        graphics.m_280509_(x + 2, y + 2, x + 11, y + 11, -267710189);
        graphics.m_280509_(x + 1, y + 1, x + 3, y + 3, -4745375);
        graphics.m_280509_(x + 10, y + 10, x + 12, y + 12, -10861782);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, "G", x + 3, y + 2,
                withAlpha(color, 235), false);
    }

    /**
     * Framed bar filled by `fill` with a gradient that ends in the accent. Notches turn the
     * redline color when redline is set. In overdrive, a moving head runs along the bar.
     */
    private static void drawCompactPressurePipe(GuiGraphics graphics, int x, int y,
            int width, float fill, int accent, float time, boolean overdrive,
            boolean redline, boolean overheat) {
        graphics.m_280509_(x, y, x + width, y + 5, -1068015002);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 4, -536145645);
        int filled = Math.round((width - 2) * Mth.m_14036_(fill, 0.0F, 1.0F));
        if (filled > 0) {
            // Only the gradient's start color changes with overheat. The end always follows the
            // accent.
            int start = overheat ? -9357023 : -8890836;
            fillHorizontalGradient(graphics, x + 1, y + 1, filled, 3,
                    withAlpha(start, 195), withAlpha(accent, 220));
        }
        for (int notch = 1; notch < 5; notch++) {
            int notchX = x + notch * width / 5;
            graphics.m_280509_(notchX, y, notchX + 1, y + 5,
                    redline ? -922776505 : -1299222460);
        }
        if (overdrive) {
            // Travel is at least 1 so floorMod never gets a zero modulus on very narrow pipes.
            int travel = Math.max(1, width - 6);
            // floorMod wraps the head back to the start and stays non-negative. For example, width
            // 79 gives travel 73, and time 100 gives round(90) mod 73 = 17, so the head sits at x
            // + 19.
            int head = x + 2 + Math.floorMod(Math.round(time * 0.9F), travel);
            graphics.m_280509_(head, y + 1, head + 2, y + 4,
                    redline ? -251661881 : -438895361);
        }
        // Redline adds two short marks just above the right end of the pipe.
        if (redline) {
            graphics.m_280509_(x + width - 7, y - 1, x + width - 5, y, -385914323);
            graphics.m_280509_(x + width - 3, y - 1, x + width - 1, y, -385914323);
        }
    }

    /**
     * Symbiote readout: three fitted lines, an optional key badge, and a tendril track footer that
     * gives up room to a guard badge when guard is set.
     */
    private static void drawSymbioteReadout(GuiGraphics graphics, Font font, Panel panel,
            Component value, Component state, int valueColor, int stateColor, boolean ready,
            boolean guard, float fill, float time, boolean active, boolean regrowing,
            int accent) {
        int textX = panel.x() + 38;
        int textWidth = panel.width() - 43;
        drawFitted(graphics, font, Component.m_237115_("hud.mivaren.symbiote.title"),
                textX, panel.y() + 3, textWidth, 0.82F, -2435876);
        int valueWidth = ready ? textWidth - 16 : textWidth;
        drawFitted(graphics, font, value, textX, panel.y() + 12, valueWidth,
                1.02F, valueColor);
        drawFitted(graphics, font, state, textX, panel.y() + 23, textWidth,
                0.66F, stateColor);
        if (ready) {
            drawOrganicKey(graphics, panel.x() + panel.width() - 15,
                    panel.y() + 11, valueColor);
        }
        // The track loses 16 units when the guard badge is shown. The badge is then drawn 12 units
        // before the end of the text column.
        int trackWidth = guard ? textWidth - 16 : textWidth;
        drawSymbioteTendrilTrack(graphics, textX, panel.y() + panel.height() - 6,
                trackWidth, fill, time, active, regrowing, accent);
        if (guard) {
            drawGuardBadge(graphics, textX + textWidth - 12, panel.y() + panel.height() - 8,
                    valueColor);
        }
    }

    /**
     * Key badge made of two diamonds centred 6 units in, three small bud marks around the rim, and
     * a "G" in the passed color.
     */
    private static void drawOrganicKey(GuiGraphics graphics, int x, int y, int color) {
        drawDiamond(graphics, x + 6, y + 6, 7, withAlpha(-9614221, 188));
        drawDiamond(graphics, x + 6, y + 6, 5, -267778037);
        graphics.m_280509_(x, y + 5, x + 2, y + 7, -1335935642);
        graphics.m_280509_(x + 11, y + 3, x + 13, y + 5, -1604371098);
        graphics.m_280509_(x + 10, y + 9, x + 12, y + 11, -1872806554);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, "G", x + 3, y + 2,
                withAlpha(color, 235), false);
    }

    /**
     * Badge built from rows that narrow toward the bottom (widths 6, 8, 6, 4 and 2), with a darker
     * inner face and a small bright centre.
     */
    private static void drawGuardBadge(GuiGraphics graphics, int x, int y, int color) {
        graphics.m_280509_(x + 2, y, x + 8, y + 1, withAlpha(color, 220));
        graphics.m_280509_(x + 1, y + 1, x + 9, y + 4, withAlpha(color, 185));
        graphics.m_280509_(x + 2, y + 4, x + 8, y + 6, withAlpha(color, 185));
        graphics.m_280509_(x + 3, y + 6, x + 7, y + 7, withAlpha(color, 185));
        graphics.m_280509_(x + 4, y + 7, x + 6, y + 8, withAlpha(color, 185));
        graphics.m_280509_(x + 3, y + 1, x + 7, y + 4, -267777781);
        graphics.m_280509_(x + 4, y + 2, x + 6, y + 3, -2435364);
    }

    /**
     * Track split into wavy segments, each filled in turn by `fill`. Segments ripple when active,
     * alternate height when idle, and use a fixed color while regrowing.
     */
    private static void drawSymbioteTendrilTrack(GuiGraphics graphics, int x, int y,
            int width, float fill, float time, boolean active, boolean regrowing,
            int accent) {
        // Widths of 2 or less draw nothing, leaving no room for even one segment with its gap.
        if (width <= 2) {
            return;
        }
        // At least 6 segments, or one per 7 units. For width 79 that gives 11 segments of 7 units
        // each.
        int segments = Math.max(6, width / 7);
        int segmentWidth = Math.max(2, width / segments);
        for (int index = 0; index < segments; index++) {
            int sx = x + index * segmentWidth;
            // The last segment stretches to x + width, so rounding leftovers are absorbed there.
            // The others end one unit short, leaving a gap.
            int ex = index == segments - 1 ? x + width : sx + segmentWidth - 1;
            // Each segment's share is fill * segments minus its index. For example, fill 0.5 with
            // 11 segments gives 5.5, so segment 5 sees 0.5 and segment 6 sees -0.5 and is not
            // filled.
            float local = Mth.m_14036_(fill * segments - index, 0.0F, 1.0F);
            // The active wave offsets each segment by 0.42 of phase, giving a ripple that travels
            // along the track. Idle segments alternate 0 and 1 by index.
            int wave = active
                    ? Math.round(smoothWave(time * 0.25F - index * 0.42F) * 2.0F)
                    : (index % 2);
            graphics.m_280509_(sx, y + wave, ex, y + 4 - wave / 2, 1948589864);
            if (local > 0.0F) {
                int color = regrowing
                        ? -9610128
                        : active
                                ? mix(-9356421, -2778402,
                                (float) index / Math.max(1, segments - 1))
                                : accent;
                // The filled width is at least 1, so a barely started segment still shows a
                // sliver.
                int filledWidth = Math.max(1, Math.round((ex - sx) * local));
                graphics.m_280509_(sx, y + 1 + wave, sx + filledWidth, y + 3,
                        withAlpha(color, active ? 205 : 150));
            }
        }
    }

    /**
     * Judge readout: three fitted lines, a key badge when usable, and a footer that shows focus
     * seals while firing and the energy rail otherwise.
     */
    private static void drawJudgeReadout(GuiGraphics graphics, Font font, Panel panel,
            Component value, Component state, int valueColor, int stateColor,
            boolean usable, boolean active, boolean hasTarget, float energy,
            float focus, int focusStage, int accent) {
        int textX = panel.x() + 38;
        int textWidth = panel.width() - 43;
        drawFitted(graphics, font, Component.m_237115_("hud.mivaren.judge.title"),
                textX, panel.y() + 3, textWidth, 0.76F, -1712165);
        // The badge follows usable, not ready, so it already shows with partial energy.
        int valueWidth = usable ? textWidth - 16 : textWidth;
        drawFitted(graphics, font, value, textX, panel.y() + 12, valueWidth,
                1.02F, valueColor);
        drawFitted(graphics, font, state, textX, panel.y() + 23, textWidth,
                0.66F, stateColor);
        if (usable) {
            drawJudgeKey(graphics, panel.x() + panel.width() - 15,
                    panel.y() + 11, valueColor);
        }
        int footerY = panel.y() + panel.height() - 6;
        if (active) {
            drawFocusSeals(graphics, textX, footerY, textWidth,
                    focus, focusStage, hasTarget, accent);
        } else {
            drawJudgeEnergyRail(graphics, textX, footerY, textWidth, energy);
        }
    }

    /**
     * Key badge with two crossed blocks, an inner face, a highlight at the top left and a shade
     * along the bottom right, and a "G" at alpha 240.
     */
    private static void drawJudgeKey(GuiGraphics graphics, int x, int y, int color) {
        graphics.m_280509_(x, y + 1, x + 13, y + 12, -524437582);
        graphics.m_280509_(x + 1, y, x + 12, y + 13, -524437582);
        graphics.m_280509_(x + 2, y + 2, x + 11, y + 11, -267646197);
        graphics.m_280509_(x + 1, y + 1, x + 4, y + 2, -988443);
        graphics.m_280509_(x + 9, y + 11, x + 12, y + 12, -9082009);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, "G", x + 3, y + 2,
                withAlpha(color, 240), false);
    }

    /**
     * Three seals that fill one after another as focus rises. The seal for the current stage gets
     * an accent strip along its top when a target is held.
     */
    private static void drawFocusSeals(GuiGraphics graphics, int x, int y, int width,
            float focus, int stage, boolean hasTarget, int accent) {
        int gap = 3;
        // Two 3-unit gaps come off first. For width 79, each seal is (79 - 6) / 3 = 24 wide,
        // starting at x, x + 27 and x + 54, and the last one stretches to x + 79.
        int sealWidth = (width - gap * 2) / 3;
        // Focus is scaled to three stages. For example, 0.5 gives 1.5: the first seal is full, the
        // second half lit, the third dark.
        float filledStages = focus * 3.0F;
        for (int index = 0; index < 3; index++) {
            int sx = x + index * (sealWidth + gap);
            int ex = index == 2 ? x + width : sx + sealWidth;
            float local = Mth.m_14036_(filledStages - index, 0.0F, 1.0F);
            graphics.m_280509_(sx + 1, y, ex - 1, y + 5, -1976554710);
            graphics.m_280509_(sx, y + 1, ex, y + 4, -1976554710);
            if (local > 0.0F) {
                int litWidth = Math.max(1, Math.round((ex - sx - 2) * local));
                // With a target, the color blends across all three seals by (index + local) / 3.
                // Without one, a fixed dim color at lower alpha is used.
                int color = hasTarget
                        ? mix(-6604492, -40361, (index + local) / 3.0F)
                        : -9017500;
                graphics.m_280509_(sx + 1, y + 1, sx + 1 + litWidth, y + 4,
                        withAlpha(color, hasTarget ? 215 : 130));
            }
            // Stage numbers start at 1, so stage 1 marks seal index 0. Stage 0 marks none.
            if (hasTarget && stage == index + 1) {
                graphics.m_280509_(sx + 2, y, ex - 2, y + 1, withAlpha(accent, 225));
            }
        }
    }

    /**
     * Ten-cell energy bar with 1-unit gaps. Cells fill in order, and each cell's color blends by
     * index / 9 from the first to the last.
     */
    private static void drawJudgeEnergyRail(GuiGraphics graphics, int x, int y,
            int width, float energy) {
        int cells = 10;
        int gap = 1;
        // Cell width is at least 2. For width 79, (79 - 9) / 10 = 7, so cells start every 8 units
        // and the last one stretches from x + 72 to x + 79.
        int cellWidth = Math.max(2, (width - gap * (cells - 1)) / cells);
        for (int index = 0; index < cells; index++) {
            int sx = x + index * (cellWidth + gap);
            int ex = index == cells - 1 ? x + width
                    : Math.min(x + width, sx + cellWidth);
            float local = Mth.m_14036_(energy * cells - index, 0.0F, 1.0F);
            graphics.m_280509_(sx, y + 1, ex, y + 4, 1966419757);
            if (local > 0.0F) {
                int lit = Math.max(1, Math.round((ex - sx) * local));
                graphics.m_280509_(sx, y + 1, sx + lit, y + 4,
                        withAlpha(mix(-7588817, -1615279,
                                index / 9.0F), 175));
            }
        }
    }

    /**
     * Smaller key badge, 10 by 11, with two crossed blocks, an inner face and a "G" offset to fit.
     */
    private static void drawRoyalKey(GuiGraphics graphics, int x, int y, int color) {
        graphics.m_280509_(x + 1, y, x + 9, y + 11, -796170966);
        graphics.m_280509_(x, y + 1, x + 10, y + 10, -796170966);
        graphics.m_280509_(x + 2, y + 2, x + 8, y + 9, -267318266);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, "G", x + 2, y + 1,
                withAlpha(color, 240), false);
    }

    /**
     * Ten stepped blocks that light only in whole steps, plus a one-unit marker at the exact
     * progress point. Step heights give a shallow dip in the middle.
     */
    private static void drawThronePreparation(GuiGraphics graphics, int x, int y,
            int width, float progress) {
        int steps = 10;
        int gap = 1;
        int stepWidth = Math.max(2, (width - gap * (steps - 1)) / steps);
        for (int index = 0; index < steps; index++) {
            int sx = x + index * (stepWidth + gap);
            int ex = index == steps - 1 ? x + width
                    : Math.min(x + width, sx + stepWidth);
            // A step lights only once progress covers it completely. For example, 0.35 gives 3.5,
            // so steps 0 to 2 light and step 3 stays dark.
            boolean filled = progress * steps >= index + 1;
            // Height is 2 plus |index - 4| / 2, capped at 2 extra. Indices 3 to 5 are 2 tall,
            // index 6 is 3, and indices 0 and 9 are 4. The blocks are drawn up from y + 5.
            int height = 2 + Math.min(2, Math.abs(index - 4) / 2);
            graphics.m_280509_(sx, y + 5 - height, ex, y + 5,
                    filled ? -724984500 : 1883519013);
        }
        // The marker is capped at width - 1, so progress 1 lands on the last column instead of
        // past the bar.
        int head = x + Math.min(width - 1, Math.round(progress * (width - 1)));
        graphics.m_280509_(head, y, head + 1, y + 5, -654319462);
    }

    /**
     * Bar filled with a gradient by authority, five diamond gems that light in turn, a gold pulse
     * on the gems when enthroned, and a travelling wave marker when active.
     */
    private static void drawAuthorityScepter(GuiGraphics graphics, int x, int y,
            int width, float authority, float time, boolean active,
            boolean enthroned, int accent) {
        graphics.m_280509_(x, y + 2, x + width, y + 4, -1739376103);
        graphics.m_280509_(x + 1, y + 2, x + width - 1, y + 3, -1232182230);
        // The fill covers width - 2 units, and the gradient is drawn one unit in from x.
        int filled = Math.round((width - 2) * Mth.m_14036_(authority, 0.0F, 1.0F));
        if (filled > 0) {
            fillHorizontalGradient(graphics, x + 1, y + 1, filled, 3,
                    -1199417057, withAlpha(accent, 215));
        }
        for (int index = 0; index < 5; index++) {
            // Gems are spread over width - 10 from x + 5. For width 90, they sit at x + 5, 25, 45,
            // 65 and 85.
            int gemX = x + 5 + index * (width - 10) / 4;
            float local = Mth.m_14036_(authority * 5.0F - index, 0.0F, 1.0F);
            int ruby = local > 0.0F ? mix(-9956076, -46538, local) : -13365233;
            // The enthroned pulse is mixed over whatever color the gem already has, so lit and
            // unlit gems both shimmer.
            if (enthroned) {
                ruby = mix(ruby, -9611,
                        smoothWave(time * 0.095F) * 0.36F);
            }
            drawDiamond(graphics, gemX, y + 2, 2,
                    withAlpha(ruby, active || enthroned ? 225 : 185));
        }
        if (active) {
            // The marker wraps across the whole width. The modulus is at least 1, so width 0
            // cannot divide by zero.
            int wave = x + Math.floorMod(Math.round(time * 0.66F), Math.max(1, width));
            graphics.m_280509_(wave, y, wave + 2, y + 5, 2030037157);
        }
    }

    /**
     * Header with title and status lines at fixed widths 24 units in. When ready, the status is
     * trimmed shorter to leave room for the key badge at the right edge.
     */
    private static void drawHeader(GuiGraphics graphics, Font font, Panel panel,
            Component title, int titleColor, Component status, int statusColor,
            boolean ready) {
        int textX = panel.x() + 24;
        drawTrimmed(graphics, font, title, textX, panel.y() + 2, 75, titleColor);
        drawTrimmed(graphics, font, status, textX, panel.y() + 12, ready ? 58 : 75,
                statusColor);
        if (ready) {
            drawKey(graphics, panel.x() + panel.width() - 13, panel.y() + 11,
                    statusColor);
        }
    }

    /**
     * Draws text at natural size. Text wider than maxWidth is cut with font.m_92834_ and given an
     * ellipsis, so the total stays within maxWidth.
     */
    private static void drawTrimmed(GuiGraphics graphics, Font font, Component component,
            int x, int y, int maxWidth, int color) {
        String text = component.getString();
        // The cut budget is maxWidth minus the ellipsis width, at least 1. For example, maxWidth
        // 75 leaves 75 minus that width for the text before the ellipsis is appended.
        if (font.m_92895_(text) > maxWidth) {
            text = font.m_92834_(text,
                    Math.max(1, maxWidth - font.m_92895_("…"))) + "…";
        }
        graphics.m_280056_(font, text, x, y, color, false);
    }

    /**
     * Square 9 by 9 badge with a tinted ring, a dark face and a "G".
     */
    private static void drawKey(GuiGraphics graphics, int x, int y, int color) {
        graphics.m_280509_(x, y, x + 9, y + 9, -1341782264);
        graphics.m_280509_(x + 1, y + 1, x + 8, y + 8, withAlpha(color, 62));
        graphics.m_280509_(x + 2, y + 2, x + 7, y + 7, -535686378);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, "G", x + 2, y,
                withAlpha(color, 210), false);
    }

    /**
     * Generic panel background. Two overlapping fills leave the four corner pixels out. Inside sit
     * a muted inner face, edges of different strength, and a divider 22 units in that separates
     * the icon area from the text.
     */
    private static void drawAngularPanel(GuiGraphics graphics, Panel panel,
            int background, int inner, int border) {
        int x = panel.x();
        int y = panel.y();
        int w = panel.width();
        int h = panel.height();
        // The inner color is blended only 16 percent toward `inner`, so every caller's panel keeps
        // a similar dark face.
        int quietInner = mix(-804713971, inner, 0.16F);
        int quietBorder = withAlpha(border, 112);
        // The first fill spans the full height but one unit short on each side, and the second the
        // reverse. Together they leave only the four corners out.
        graphics.m_280509_(x + 1, y, x + w - 1, y + h, withAlpha(background, 188));
        graphics.m_280509_(x, y + 1, x + w, y + h - 1, withAlpha(background, 188));
        graphics.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, quietInner);
        graphics.m_280509_(x + 2, y, x + w - 2, y + 1, quietBorder);
        // Top, bottom and sides get alpha 112, 68 and 74, so the top edge reads as the lit one.
        graphics.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, withAlpha(border, 68));
        graphics.m_280509_(x, y + 2, x + 1, y + h - 2, withAlpha(border, 74));
        graphics.m_280509_(x + w - 1, y + 2, x + w, y + h - 2, withAlpha(border, 74));
        graphics.m_280509_(x + 22, y + 3, x + 23, y + h - 3, withAlpha(border, 48));
    }

    /**
     * Graviton panel frame. Three overlapping fills give the clipped outline. Accent borders and
     * diagonal corner strokes follow, then a divider at x + 35 with two text rules. When ready, a
     * faint scan line runs across.
     */
    private static void drawGravitonPanel(GuiGraphics graphics, Panel panel,
            int accent, boolean ready, float time) {
        int x = panel.x();
        int y = panel.y();
        int w = panel.width();
        int h = panel.height();
        // The three base fills are inset 4 on x, 2 on both axes, and 5 on y. Their union forms an
        // octagon-like outline.
        graphics.m_280509_(x + 4, y, x + w - 4, y + h, -653784814);
        graphics.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, -653784814);
        graphics.m_280509_(x, y + 5, x + w, y + h - 5, -653784814);
        graphics.m_280509_(x + 5, y + 2, x + w - 5, y + h - 2, -653127648);
        graphics.m_280509_(x + 3, y + 5, x + w - 3, y + h - 5, -653127648);

        // Only the top border and the two upper diagonals brighten when ready (alpha 178 against
        // 104). The lower edges keep a fixed alpha.
        int border = withAlpha(accent, ready ? 178 : 104);
        graphics.m_280509_(x + 5, y, x + w - 5, y + 1, border);
        graphics.m_280509_(x + 5, y + h - 1, x + w - 5, y + h, withAlpha(accent, 72));
        graphics.m_280509_(x, y + 6, x + 1, y + h - 6, withAlpha(accent, 96));
        graphics.m_280509_(x + w - 1, y + 6, x + w, y + h - 6, withAlpha(accent, 96));
        // Each diagonal joins a side edge to the top or bottom edge across the clipped corner.
        drawLine(graphics, x + 1, y + 5, x + 5, y + 1, border);
        drawLine(graphics, x + w - 6, y + 1, x + w - 2, y + 5, border);
        drawLine(graphics, x + 1, y + h - 6, x + 5, y + h - 2, withAlpha(accent, 72));
        drawLine(graphics, x + w - 6, y + h - 2, x + w - 2, y + h - 6, withAlpha(accent, 72));

        // The divider at x + 35 and the rules at y + 10 and y + 21 line up with the 38-unit text
        // column and its three lines.
        graphics.m_280509_(x + 35, y + 4, x + 36, y + h - 4, 1750809211);
        graphics.m_280509_(x + 38, y + 10, x + w - 5, y + 11, 674110275);
        graphics.m_280509_(x + 38, y + 21, x + w - 5, y + 22, 674110275);
        if (ready) {
            // The scan line wraps over w - 48 units starting at x + 39. For GRAVITON_WIDTH 120
            // that is 72.
            int scanX = x + 39 + Math.floorMod(Math.round(time * 0.36F), w - 48);
            graphics.m_280509_(scanX, y + 2, scanX + 1, y + h - 3, withAlpha(accent, 28));
        }
    }

    /**
     * Forge panel frame with bolts and a darker text bay. Crack lines appear as heat rises, and an
     * overlay glows while active.
     */
    private static void drawLivingForgePanel(GuiGraphics graphics, Panel panel,
            int accent, float heat, boolean active, boolean cooling, float time) {
        int x = panel.x();
        int y = panel.y();
        int w = panel.width();
        int h = panel.height();
        graphics.m_280509_(x + 3, y, x + w - 7, y + h, -536212725);
        graphics.m_280509_(x, y + 4, x + w - 3, y + h - 3, -536212725);
        graphics.m_280509_(x + 5, y + 2, x + w - 8, y + h - 2, -534699487);
        graphics.m_280509_(x + 2, y + 6, x + w - 5, y + h - 5, -534699487);
        graphics.m_280509_(x + 37, y + 3, x + w - 7, y + h - 4, -736815852);

        // The top edge is brighter when active (alpha 192 against 120). The other edges keep fixed
        // alphas.
        int edge = withAlpha(accent, active ? 192 : 120);
        graphics.m_280509_(x + 4, y, x + w - 8, y + 1, edge);
        graphics.m_280509_(x + 3, y + h - 1, x + w - 8, y + h, withAlpha(accent, 68));
        graphics.m_280509_(x, y + 5, x + 1, y + h - 4, withAlpha(accent, 95));
        graphics.m_280509_(x + w - 4, y + 5, x + w - 3, y + h - 5, withAlpha(accent, 95));
        graphics.m_280509_(x + 35, y + 4, x + 37, y + h - 4, -11777981);
        graphics.m_280509_(x + 36, y + 5, x + 37, y + h - 5, withAlpha(accent, 86));

        // Six bolts, at three x positions and two y positions, each a 2 by 2 block with a one-unit
        // highlight.
        int[] boltX = {x + 4, x + 31, x + w - 10};
        int[] boltY = {y + 5, y + h - 7};
        for (int bx : boltX) {
            for (int by : boltY) {
                graphics.m_280509_(bx, by, bx + 2, by + 2, -8948884);
                graphics.m_280509_(bx, by, bx + 1, by + 1, -4015702);
            }
        }

        // The crack alpha grows with heat. For example, heat 0.5 gives 68 + round(62.5) = 131
        // while heating, or 70 + round(32.5) = 103 while cooling.
        int crack = cooling
                ? withAlpha(-6657959, 70 + Math.round(heat * 65.0F))
                : withAlpha(mix(-6604256, -16038, heat),
                68 + Math.round(heat * 125.0F));
        // The thresholds add up: past 0.70 all four crack groups show, past 0.10 only the first.
        if (heat > 0.10F) {
            drawLine(graphics, x + 61, y + 2, x + 58, y + 7, crack);
        }
        if (heat > 0.28F) {
            drawLine(graphics, x + 58, y + 7, x + 63, y + 11, crack);
            drawLine(graphics, x + 59, y + 7, x + 55, y + 10, withAlpha(crack, 105));
        }
        if (heat > 0.48F) {
            drawLine(graphics, x + 95, y + h - 3, x + 91, y + h - 8, crack);
            drawLine(graphics, x + 91, y + h - 8, x + 96, y + h - 12, crack);
        }
        if (heat > 0.70F) {
            drawLine(graphics, x + w - 6, y + 19, x + w - 13, y + 23, crack);
            drawLine(graphics, x + w - 13, y + 23, x + w - 8, y + 28, crack);
        }
        if (active) {
            // The glow alpha is 22 plus 34 times the wave, and is laid over the text bay only.
            int glow = 22 + Math.round(smoothWave(time * 0.19F) * 34.0F);
            graphics.m_280509_(x + 39, y + 2, x + w - 8, y + h - 4,
                    withAlpha(-34517, glow));
        }
    }

    /**
     * Forge chamber icon centred on cx, cy. It is a stepped housing with a molten fill rising from
     * the chamber floor in proportion to heat, a base plate, a hearth light that turns on at any
     * heat, and a flicker while active.
     */
    private static void drawForgeChamber(GuiGraphics graphics, int cx, int cy,
            float heat, float time, boolean active, boolean cooling) {
        int left = cx - 12;
        int top = cy - 17;
        int bottom = cy + 17;
        graphics.m_280509_(left + 3, top, cx + 9, top + 3, -9607071);
        graphics.m_280509_(left, top + 4, cx + 12, bottom - 2, -10330535);
        graphics.m_280509_(left + 2, top + 6, cx + 10, bottom - 4, -15395563);
        graphics.m_280509_(left + 5, top + 9, cx + 7, bottom - 7, -16250616);

        int chamberTop = top + 10;
        int chamberBottom = bottom - 8;
        // The chamber runs from top + 10 to bottom - 8, which is 16 rows. Heat 0.5 fills
        // round(8.0) = 8 rows up from the floor.
        int fillHeight = Math.round((chamberBottom - chamberTop) * heat);
        if (fillHeight > 0) {
            int molten = cooling
                    ? mix(-11653077, -6462896, heat)
                    : mix(-8708594, -15540, heat);
            graphics.m_280509_(left + 6, chamberBottom - fillHeight,
                    cx + 7, chamberBottom, withAlpha(molten, 215));
            // The one-row surface line at the top of the fill is brighter while active, otherwise
            // a stronger tint of the molten color.
            graphics.m_280509_(left + 7, chamberBottom - fillHeight,
                    cx + 5, chamberBottom - fillHeight + 1,
                    active ? -3919 : withAlpha(molten, 235));
        }

        graphics.m_280509_(left - 2, bottom - 5, cx + 14, bottom, -11974845);
        graphics.m_280509_(left, bottom - 4, cx + 12, bottom - 1, -15329770);
        graphics.m_280509_(cx - 2, bottom - 4, cx + 3, bottom - 1,
                heat > 0.0F ? -3910617 : -13159375);
        graphics.m_280509_(left + 2, top + 2, left + 4, top + 4, -3095373);
        graphics.m_280509_(cx + 8, bottom - 4, cx + 10, bottom - 2, -13422805);
        // The spark shows only on frames where the wave exceeds 0.44, so it blinks instead of
        // staying lit.
        if (active && smoothWave(time * 0.31F) > 0.44F) {
            graphics.m_280509_(cx - 1, top + 6, cx + 2, top + 8, -2130710091);
        }
    }

    /**
     * Angular panel plus a dark icon block and four rivets. The block and the rivet rows use fixed
     * offsets 3 and 26, so they fit panels about 30 tall.
     */
    private static void drawRivetedPanel(GuiGraphics graphics, Panel panel,
            int background, int steel, int border) {
        drawAngularPanel(graphics, panel, background, steel, border);
        graphics.m_280509_(panel.x() + 3, panel.y() + 3, panel.x() + 21,
                panel.y() + 27, -1978592492);
        int[] boltsX = {panel.x() + 3, panel.x() + panel.width() - 5};
        for (int boltX : boltsX) {
            graphics.m_280509_(boltX, panel.y() + 3, boltX + 1, panel.y() + 4,
                    -1599560035);
            graphics.m_280509_(boltX, panel.y() + 26, boltX + 1, panel.y() + 27,
                    -2141824421);
        }
    }

    /**
     * Mechanical console frame. It has layered fills, a text bay, an accent top edge, bolts, vent
     * puffs while overheating, and a flashing overlay in redline.
     */
    private static void drawMechanicalConsole(GuiGraphics graphics, Panel panel,
            int accent, float time, boolean overdrive, boolean redline,
            boolean overheat) {
        int x = panel.x();
        int y = panel.y();
        int w = panel.width();
        int h = panel.height();
        graphics.m_280509_(x + 2, y, x + w - 2, y + h, -536277488);
        graphics.m_280509_(x, y + 3, x + w, y + h - 3, -536277488);
        graphics.m_280509_(x + 3, y + 2, x + w - 3, y + h - 2, -535157721);
        graphics.m_280509_(x + 2, y + 5, x + w - 2, y + h - 5, -535157721);
        graphics.m_280509_(x + 37, y + 3, x + w - 4, y + h - 4, -670231272);

        // The top edge alpha steps with severity: redline 195, overdrive 155, otherwise 105.
        int edge = withAlpha(accent, redline ? 195 : overdrive ? 155 : 105);
        graphics.m_280509_(x + 3, y, x + w - 3, y + 1, edge);
        graphics.m_280509_(x + 3, y + h - 1, x + w - 3, y + h, withAlpha(accent, 68));
        graphics.m_280509_(x, y + 4, x + 1, y + h - 4, -1333761985);
        graphics.m_280509_(x + w - 1, y + 4, x + w, y + h - 4, -1333761985);
        graphics.m_280509_(x + 35, y + 3, x + 37, y + h - 3, -11378587);
        graphics.m_280509_(x + 36, y + 4, x + 37, y + h - 4, -1064406973);

        int[] boltsX = {x + 3, x + 32, x + w - 6};
        int[] boltsY = {y + 3, y + h - 5};
        for (int bx : boltsX) {
            for (int by : boltsY) {
                graphics.m_280509_(bx, by, bx + 2, by + 2, -8747641);
                graphics.m_280509_(bx, by, bx + 1, by + 1, -3813169);
            }
        }

        if (overheat) {
            // vent cycles 0 to 4. The first puff rises by vent / 2 (0, 0, 1, 1, 2) while the
            // second rises by (4 - vent) / 2 (2, 1, 1, 0, 0), so the two move in opposite phase.
            int vent = Math.floorMod(Math.round(time * 0.42F), 5);
            graphics.m_280509_(x + w - 11, y + 3 - vent / 2, x + w - 9,
                    y + 5 - vent / 2, 1389878230);
            graphics.m_280509_(x + w - 17, y + 4 - (4 - vent) / 2, x + w - 15,
                    y + 6 - (4 - vent) / 2, 1052295100);
        }
        if (redline) {
            // The flash alpha is 60 plus 55 times the wave, over the text bay.
            int flash = 60 + Math.round(smoothWave(time * 0.32F) * 55.0F);
            graphics.m_280509_(x + 39, y + 2, x + w - 4, y + h - 4,
                    withAlpha(-45278, flash));
        }
    }

    /**
     * Round gauge with three nested discs, nine rim ticks, a needle set by pressure, and in
     * overdrive an orbiting glint on the outer ring.
     */
    private static void drawMechanicalGauge(GuiGraphics graphics, int cx, int cy,
            float pressure, float time, boolean overdrive, boolean redline,
            boolean overheat) {
        drawDisc(graphics, cx, cy, 12, -530354832);
        drawDisc(graphics, cx, cy, 10, -15722727);
        drawDisc(graphics, cx, cy, 8, -16249585);
        for (int tick = 0; tick < 9; tick++) {
            // The ticks run from -140 to +140 degrees in 35-degree steps. With screen y growing
            // downward, the first sits up and to the left and the last up and to the right. Ticks
            // 7 and 8 take the danger color.
            double angle = Math.toRadians(-140.0D + tick * 35.0D);
            int tx = cx + (int) Math.round(Math.cos(angle) * 8.0D);
            int ty = cy + (int) Math.round(Math.sin(angle) * 8.0D);
            boolean danger = tick >= 7;
            int tickColor = danger ? -2593998 : -7431525;
            graphics.m_280509_(tx, ty, tx + 1, ty + 1, tickColor);
        }
        // The needle sweeps the same 280 degrees. Pressure 0 points at -140 degrees, 0.5 points
        // straight right (for example cx + 7, cy), and 1 points at +140.
        double angle = Math.toRadians(-140.0D + pressure * 280.0D);
        int nx = cx + (int) Math.round(Math.cos(angle) * 7.0D);
        int ny = cy + (int) Math.round(Math.sin(angle) * 7.0D);
        // The needle color follows a fixed priority: overheat, then redline, then overdrive, then
        // normal.
        int needle = overheat ? -1938375
                : redline ? -33995 : overdrive ? -7211782 : -2969493;
        drawLine(graphics, cx, cy, nx, ny, needle);
        drawDisc(graphics, cx, cy, 2, -4734529);
        graphics.m_280509_(cx, cy, cx + 1, cy + 1, -14077387);
        if (overdrive) {
            // The glint steps through 8 positions 40 degrees apart on radius 11, wrapping with
            // floorMod.
            int glint = Math.floorMod(Math.round(time * 0.5F), 8);
            double glintAngle = Math.toRadians(-140.0D + glint * 40.0D);
            int gx = cx + (int) Math.round(Math.cos(glintAngle) * 11.0D);
            int gy = cy + (int) Math.round(Math.sin(glintAngle) * 11.0D);
            graphics.m_280509_(gx, gy, gx + 1, gy + 1,
                    redline ? -20113 : -4195585);
        }
    }

    /**
     * Symbiote panel frame with layered fills and an uneven accent outline. Some edge points shift
     * by one unit with a breathing wave while active, and a seam mark moves along the bottom while
     * regrowing.
     */
    private static void drawSymbiotePanel(GuiGraphics graphics, Panel panel,
            int accent, float time, boolean active, boolean regrowing, boolean guard) {
        int x = panel.x();
        int y = panel.y();
        int w = panel.width();
        int h = panel.height();
        // breath is the wave rounded to a whole number, so it can only shift points by a single
        // unit. When idle it is 0 and the outline stays still.
        int breath = active ? Math.round(smoothWave(time * 0.13F)) : 0;
        graphics.m_280509_(x + 5, y, x + w - 8, y + h, -536476408);
        graphics.m_280509_(x + 2, y + 3, x + w - 4, y + h - 2, -536476408);
        graphics.m_280509_(x, y + 8, x + w, y + h - 7, -536476408);
        graphics.m_280509_(x + 5, y + 3, x + w - 7, y + h - 3, -602467815);
        graphics.m_280509_(x + 3, y + 7, x + w - 4, y + h - 7, -602467815);
        graphics.m_280509_(x + 37, y + 3, x + w - 5, y + h - 4, -653522675);

        // The edge alpha steps by state: active 156, guard 132, otherwise 82.
        int edge = withAlpha(accent, active ? 156 : guard ? 132 : 82);
        drawLine(graphics, x + 5, y, x + 17 + breath, y + 2, edge);
        drawLine(graphics, x + 17 + breath, y + 2, x + 32, y, edge);
        drawLine(graphics, x + 39, y + 1, x + w - 9, y + 1, withAlpha(accent, 75));
        drawLine(graphics, x + w - 9, y + 1, x + w - 4, y + 6, edge);
        drawLine(graphics, x + 4, y + h - 4, x + 13, y + h - 1, edge);
        drawLine(graphics, x + 13, y + h - 1, x + 27 - breath, y + h - 3, edge);
        drawLine(graphics, x + 40, y + h - 1, x + w - 8, y + h - 1,
                withAlpha(accent, 70));
        graphics.m_280509_(x + 35, y + 5, x + 37, y + h - 5, -1873525672);
        graphics.m_280509_(x + 36, y + 8, x + 37, y + h - 8, withAlpha(accent, 72));

        // The four side nubs move with breath, the upper and lower pairs in opposite directions.
        graphics.m_280509_(x, y + 8 + breath, x + 4, y + 10 + breath, edge);
        graphics.m_280509_(x + 1, y + h - 11 - breath, x + 5, y + h - 9 - breath, edge);
        graphics.m_280509_(x + w - 5, y + 9 - breath, x + w, y + 11 - breath, edge);
        graphics.m_280509_(x + w - 6, y + h - 10 + breath, x + w - 1,
                y + h - 8 + breath, edge);
        if (regrowing) {
            // The seam wraps over w - 48 units from x + 40.
            int seam = x + 40 + Math.floorMod(Math.round(time * 0.18F), w - 48);
            graphics.m_280509_(seam, y + h - 3, seam + 3, y + h - 2, withAlpha(-7374445, 92));
        }
    }

    /**
     * Judge console frame. It has layered fills, bevel edges lighter on the top left than the
     * bottom right, a divider tinted by the accent, text rules, lock marks, a sweep while active,
     * and a red pulse at focus stage 3 with a target.
     */
    private static void drawJudgeConsole(GuiGraphics graphics, Panel panel,
            int accent, float time, boolean active, int focusStage,
            boolean hasTarget) {
        int x = panel.x();
        int y = panel.y();
        int w = panel.width();
        int h = panel.height();
        graphics.m_280509_(x + 3, y, x + w - 3, y + h, -524371791);
        graphics.m_280509_(x, y + 4, x + w, y + h - 4, -524371791);
        graphics.m_280509_(x + 2, y + 5, x + w - 2, y + h - 5, -522924345);
        graphics.m_280509_(x + 5, y + 2, x + w - 5, y + h - 2, -522924345);
        graphics.m_280509_(x + 37, y + 3, x + w - 4, y + h - 4, -301134836);

        graphics.m_280509_(x + 4, y, x + 35, y + 1, -1448995);
        graphics.m_280509_(x + 39, y, x + w - 4, y + 1, -6383984);
        graphics.m_280509_(x + 4, y + h - 1, x + 35, y + h, -8949653);
        graphics.m_280509_(x + 39, y + h - 1, x + w - 4, y + h, -9541790);
        graphics.m_280509_(x, y + 5, x + 1, y + h - 5, -3159614);
        graphics.m_280509_(x + w - 1, y + 5, x + w, y + h - 5, -9081239);
        graphics.m_280509_(x + 35, y + 4, x + 37, y + h - 4, -11581114);
        // The divider's accent strip is brighter while active (alpha 180 against 92).
        graphics.m_280509_(x + 36, y + 7, x + 37, y + h - 7,
                withAlpha(accent, active ? 180 : 92));

        graphics.m_280509_(x + 40, y + 10, x + w - 5, y + 11, 876355871);
        graphics.m_280509_(x + 40, y + 21, x + w - 5, y + 22, 876355871);
        // Six lock marks, at three x positions and two y positions, each a 4 by 3 block with a
        // darker 2 by 2 notch.
        int[] locksX = {x + 4, x + 31, x + w - 8};
        int[] locksY = {y + 4, y + h - 7};
        for (int lx : locksX) {
            for (int ly : locksY) {
                graphics.m_280509_(lx, ly, lx + 4, ly + 3, -12567495);
                graphics.m_280509_(lx + 1, ly, lx + 3, ly + 2, -15395820);
            }
        }
        if (active) {
            // The sweep wraps over w - 48 units, at least 1. It is twice as strong with a target
            // (54 against 27).
            int sweepWidth = Math.max(1, w - 48);
            int sweep = x + 40 + Math.floorMod(Math.round(time * 0.58F), sweepWidth);
            graphics.m_280509_(sweep, y + 2, sweep + 1, y + h - 3,
                    withAlpha(accent, hasTarget ? 54 : 27));
        }
        // The pulse alpha is 22 plus 25 times the wave.
        if (focusStage >= 3 && hasTarget) {
            int pulse = 22 + Math.round(smoothWave(time * 0.28F) * 25.0F);
            graphics.m_280509_(x + 39, y + 2, x + w - 4, y + h - 3,
                    withAlpha(-53721, pulse));
        }
    }

    /**
     * Two lens icons side by side, 12 apart, with a bridge below. When the focus stage is above 0,
     * three pips show the stage count.
     */
    private static void drawTwinOptics(GuiGraphics graphics, int cx, int cy,
            float energy, float time, boolean active, int focusStage) {
        int eyeY = cy - 1;
        int leftX = cx - 6;
        int rightX = cx + 6;
        int frame = active ? -2567734 : -5593954;
        // The lens color while active depends on whether focus has reached stage 3. While idle it
        // blends with energy.
        int lens = active
                ? focusStage >= 3 ? -52436 : -1748919
                : mix(-12444902, -4703177, energy);
        drawJudgeLens(graphics, leftX, eyeY, frame, lens, active, time);
        // The right lens gets time + 2.5, so its flicker runs out of step with the left one.
        drawJudgeLens(graphics, rightX, eyeY, frame, lens, active, time + 2.5F);
        graphics.m_280509_(cx - 2, cy + 8, cx + 3, cy + 10, -12830667);
        graphics.m_280509_(cx - 1, cy + 8, cx + 2, cy + 9,
                withAlpha(lens, active ? 205 : 115));
        // Pips light for each stage below focusStage. For example, stage 2 lights the first two of
        // three.
        if (focusStage > 0) {
            for (int stage = 0; stage < 3; stage++) {
                int sx = cx - 8 + stage * 8;
                graphics.m_280509_(sx, cy + 13, sx + 5, cy + 15,
                        stage < focusStage ? withAlpha(lens, 205) : -2143537355);
            }
        }
    }

    /**
     * Single lens: crossed frame blocks, a dark well, a diamond of the lens color (larger while
     * active), a fixed vertical highlight, and a flash on frames where the wave is above 0.58.
     */
    private static void drawJudgeLens(GuiGraphics graphics, int cx, int cy,
            int frame, int lens, boolean active, float time) {
        graphics.m_280509_(cx - 5, cy - 4, cx + 6, cy + 5, frame);
        graphics.m_280509_(cx - 4, cy - 5, cx + 5, cy + 6, frame);
        graphics.m_280509_(cx - 3, cy - 3, cx + 4, cy + 4, -15725042);
        drawDiamond(graphics, cx, cy, active ? 3 : 2, withAlpha(lens, 220));
        graphics.m_280509_(cx, cy - 2, cx + 1, cy + 3, -725526);
        if (active && smoothWave(time * 0.37F) > 0.58F) {
            graphics.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, -1191182337);
        }
    }

    /**
     * King console frame. It has two bays split at x + 30, accent edges and side tabs, and a glow
     * while active or enthroned; otherwise a scan line while preparing.
     */
    private static void drawKingConsole(GuiGraphics graphics, Panel panel,
            int accent, float time, boolean active, boolean enthroned,
            boolean preparing) {
        int x = panel.x();
        int y = panel.y();
        int w = panel.width();
        int h = panel.height();
        // The edge alpha steps: active 190, enthroned 165, otherwise 118.
        int edge = withAlpha(accent, active ? 190 : enthroned ? 165 : 118);
        graphics.m_280509_(x + 2, y, x + w - 2, y + h, -799260131);
        graphics.m_280509_(x, y + 2, x + w, y + h - 2, -799260131);
        graphics.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, -301135611);
        graphics.m_280509_(x + 3, y + 3, x + 29, y + h - 3, -267252730);
        graphics.m_280509_(x + 31, y + 3, x + w - 3, y + h - 3, -368047354);
        graphics.m_280509_(x + 4, y, x + w - 4, y + 1, edge);
        graphics.m_280509_(x + 4, y + h - 1, x + w - 4, y + h, withAlpha(accent, 76));
        graphics.m_280509_(x + 30, y + 3, x + 31, y + h - 3, withAlpha(accent, 125));

        graphics.m_280509_(x, y + 5, x + 2, y + 9, edge);
        graphics.m_280509_(x + w - 2, y + 5, x + w, y + 9, edge);
        graphics.m_280509_(x, y + h - 9, x + 2, y + h - 5, withAlpha(accent, 86));
        graphics.m_280509_(x + w - 2, y + h - 9, x + w, y + h - 5, withAlpha(accent, 86));

        if (active || enthroned) {
            // When enthroned, the slower wave rate 0.095 and its own glow color win over active.
            int glow = 17 + Math.round(smoothWave(time * (enthroned ? 0.095F : 0.21F)) * 31.0F);
            graphics.m_280509_(x + 32, y + 2, x + w - 3, y + h - 3,
                    withAlpha(enthroned ? -13990 : -25052, glow));
        } else if (preparing) {
            // The scan line wraps over w - 37 units from x + 32.
            int scan = x + 32 + Math.floorMod(Math.round(time * 0.22F), w - 37);
            graphics.m_280509_(scan, y + 2, scan + 1, y + h - 3, withAlpha(-2508691, 35));
        }
    }

    /**
     * Crown icon: five stepped shadow blocks, gold blocks on top, a band, three gems that light in
     * turn with authority, and a top jewel lit whenever authority is above 0.
     */
    private static void drawKingCrown(GuiGraphics graphics, int cx, int cy,
            float authority, float time, boolean active, boolean enthroned) {
        int gold = active ? -251673521 : enthroned ? -387598252 : -793082062;
        int shadow = active ? -526752739 : -797420771;
        int highlight = active ? -8328 : -388454585;
        if (active) {
            // The halo alpha is 18 plus 20 times the wave, and it is drawn first so the crown
            // lands on top of it.
            int halo = 18 + Math.round(smoothWave(time * 0.21F) * 20.0F);
            graphics.m_280509_(cx - 11, cy - 9, cx + 12, cy + 9,
                    withAlpha(-19155, halo));
        }
        // Shadow blocks come first, each one unit larger than the gold block above it, so they
        // show as an outline.
        graphics.m_280509_(cx - 11, cy - 2, cx - 6, cy + 5, shadow);
        graphics.m_280509_(cx - 7, cy - 5, cx - 2, cy + 5, shadow);
        graphics.m_280509_(cx - 3, cy - 8, cx + 4, cy + 5, shadow);
        graphics.m_280509_(cx + 3, cy - 5, cx + 8, cy + 5, shadow);
        graphics.m_280509_(cx + 7, cy - 2, cx + 12, cy + 5, shadow);
        graphics.m_280509_(cx - 10, cy - 1, cx - 7, cy + 4, gold);
        graphics.m_280509_(cx - 6, cy - 4, cx - 3, cy + 4, gold);
        graphics.m_280509_(cx - 2, cy - 7, cx + 3, cy + 4, gold);
        graphics.m_280509_(cx + 4, cy - 4, cx + 7, cy + 4, gold);
        graphics.m_280509_(cx + 8, cy - 1, cx + 11, cy + 4, gold);
        graphics.m_280509_(cx - 11, cy + 3, cx + 12, cy + 7, shadow);
        graphics.m_280509_(cx - 10, cy + 3, cx + 11, cy + 5, gold);
        graphics.m_280509_(cx - 9, cy + 3, cx + 10, cy + 4, highlight);

        int[][] gems = {{-6, 5}, {0, 5}, {6, 5}};
        for (int index = 0; index < gems.length; index++) {
            // authority is split over three gems. For example, 0.5 gives 1.5: the first gem is
            // full, the second half, the third dark.
            float local = Mth.m_14036_(authority * gems.length - index, 0.0F, 1.0F);
            int ruby = local > 0.0F ? mix(-9957105, -47822, local) : -13890807;
            // The enthroned shimmer touches only lit gems. Dark gems keep the unlit color.
            if (enthroned && local > 0.0F) {
                ruby = mix(ruby, -9866, smoothWave(time * 0.095F) * 0.28F);
            }
            drawDiamond(graphics, cx + gems[index][0], cy + gems[index][1], 1,
                    withAlpha(ruby, 230));
        }
        graphics.m_280509_(cx - 1, cy - 6, cx + 2, cy - 4,
                withAlpha(authority > 0.0F ? -2806748 : -13299699, 220));
    }

    /**
     * Eye icon that opens wider while active. The iris color follows the adaptation, and guard
     * adds a white pupil and two side marks.
     */
    private static void drawLivingEye(GuiGraphics graphics, int cx, int cy,
            int adaptation, float time, boolean active, boolean guard) {
        // The idle opening is 3 plus the wave rounded, so it is 3 or 4. Active eyes are held open
        // at 5.
        int opening = active ? 5 : 3 + Math.round(smoothWave(time * 0.045F));
        int shell = active ? -796243564 : guard ? -656878630 : -1201383320;
        graphics.m_280509_(cx - 11, cy - 1, cx + 12, cy + 2, shell);
        graphics.m_280509_(cx - 8, cy - opening, cx + 9, cy + opening + 1, shell);
        graphics.m_280509_(cx - 10, cy - 2, cx + 11, cy + 3, shell);
        graphics.m_280509_(cx - 7, cy - opening + 1, cx + 8, cy + opening, -267843830);
        graphics.m_280509_(cx - 9, cy - 1, cx + 10, cy + 2, -267843830);

        int iris = adaptationColor(adaptation);
        int irisRadius = active ? 4 : 3;
        drawDiamond(graphics, cx, cy, irisRadius, withAlpha(iris, active ? 230 : 190));
        graphics.m_280509_(cx - 1, cy - irisRadius, cx + 2, cy + irisRadius + 1, -267778293);
        graphics.m_280509_(cx, cy - 1, cx + 1, cy + 2,
                guard ? 0xFFFFFFFF : -2306080);
        if (guard) {
            graphics.m_280509_(cx - 12, cy - 5, cx - 8, cy - 4, -1125521685);
            graphics.m_280509_(cx + 8, cy + 4, cx + 12, cy + 5, -1125521685);
        }
    }

    /**
     * Maps adaptation 1 to 5 to its own color. 0, negatives and anything above 5 all get the
     * default.
     */
    private static int adaptationColor(int adaptation) {
        return switch (adaptation) {
            case 1 -> -3093550;
            case 2 -> -6440526;
            case 3 -> -2781850;
            case 4 -> -1741752;
            case 5 -> -4687164;
            default -> -10331800;
        };
    }

    /**
     * Small glyph for each adaptation value 1 to 5, each built from lines, blocks or diamonds in
     * the adaptation color. Other values draw a plain dim diamond. Only case 3 uses the accent.
     */
    private static void drawAdaptationGlyph(GuiGraphics graphics, int cx, int cy,
            int adaptation, int accent) {
        int color = withAlpha(adaptationColor(adaptation), 210);
        switch (adaptation) {
            case 1 -> {
                drawLine(graphics, cx - 3, cy + 3, cx + 2, cy - 2, color);
                graphics.m_280509_(cx + 1, cy - 3, cx + 3, cy - 1, color);
                graphics.m_280509_(cx - 3, cy + 1, cx - 1, cy + 4, color);
            }
            case 2 -> {
                drawLine(graphics, cx - 3, cy + 2, cx + 3, cy - 2, color);
                graphics.m_280509_(cx + 1, cy - 3, cx + 4, cy - 2, color);
                graphics.m_280509_(cx + 2, cy - 2, cx + 4, cy + 1, color);
            }
            case 3 -> {
                graphics.m_280509_(cx - 4, cy, cx + 5, cy + 1, color);
                graphics.m_280509_(cx, cy - 4, cx + 1, cy + 5, color);
                drawDiamond(graphics, cx, cy, 2, withAlpha(accent, 220));
            }
            case 4 -> {
                drawDiamond(graphics, cx, cy + 1, 3, color);
                graphics.m_280509_(cx, cy - 4, cx + 2, cy, color);
                graphics.m_280509_(cx - 1, cy, cx + 1, cy + 3, -14281446);
            }
            case 5 -> {
                drawDiamond(graphics, cx, cy, 4, color);
                drawDiamond(graphics, cx, cy, 2, -536213749);
                graphics.m_280509_(cx, cy, cx + 1, cy + 1, color);
            }
            default -> drawDiamond(graphics, cx, cy, 2, -1704962716);
        }
    }

    /**
     * Riveted panel with fixed colors, two dim side strips and a short accent mark at the top
     * left.
     */
    private static void drawMechanicalPanel(GuiGraphics graphics, Panel panel, int accent) {
        drawRivetedPanel(graphics, panel, -267842032, -13023926, -9338744);
        graphics.m_280509_(panel.x() + 1, panel.y() + 10, panel.x() + 2,
                panel.y() + 20, -1702404561);
        graphics.m_280509_(panel.x() + panel.width() - 2, panel.y() + 10,
                panel.x() + panel.width() - 1, panel.y() + 20, -1702404561);
        graphics.m_280509_(panel.x() + 3, panel.y() + 1, panel.x() + 8, panel.y() + 2,
                withAlpha(accent, 105));
    }

    /**
     * Compact Titan frame. It has layered fills, chamfered top corners, a divider at x + 27 and a
     * text rule. The left strip is stronger when ready (145 against 75), and a scan line shows
     * when ready.
     */
    private static void drawTitanPanel(GuiGraphics graphics, Panel panel,
            int accent, float time, boolean ready) {
        int x = panel.x();
        int y = panel.y();
        int w = panel.width();
        int h = panel.height();
        graphics.m_280509_(x + 3, y, x + w - 3, y + h, -402126067);
        graphics.m_280509_(x + 1, y + 2, x + w - 1, y + h - 2, -402126067);
        graphics.m_280509_(x, y + 5, x + w, y + h - 5, -402126067);
        graphics.m_280509_(x + 3, y + 2, x + w - 3, y + h - 2, -451535840);

        int frame = withAlpha(-10062726, 158);
        graphics.m_280509_(x + 4, y, x + w - 4, y + 1, frame);
        graphics.m_280509_(x + 4, y + h - 1, x + w - 4, y + h, withAlpha(-12037030, 120));
        drawLine(graphics, x + 1, y + 4, x + 4, y + 1, frame);
        drawLine(graphics, x + w - 5, y + 1, x + w - 2, y + 4, frame);
        graphics.m_280509_(x + 27, y + 3, x + 28, y + h - 3, -1454548642);
        graphics.m_280509_(x + 29, y + 8, x + w - 4, y + 9, 1160722749);
        graphics.m_280509_(x + 2, y + 10, x + 3, y + h - 10,
                withAlpha(accent, ready ? 145 : 75));
        if (ready) {
            // The scan wraps over w - 36 units, at least 1, from x + 31.
            int scanWidth = Math.max(1, w - 36);
            int scan = x + 31 + Math.floorMod(Math.round(time * 0.34F), scanWidth);
            graphics.m_280509_(scan, y + 2, scan + 1, y + h - 2, withAlpha(accent, 24));
        }
    }

    /**
     * Mask icon drawn from fixed steel blocks with a small light block at the centre. The light
     * pulses when ready, otherwise it brightens with recovery.
     */
    private static void drawTitanCompactMask(GuiGraphics graphics, int cx, int cy,
            int accent, float time, boolean ready, float recovery) {
        int shell = -10062726;
        int darkSteel = -14208713;
        // Ready uses a time-based blend, and recharging uses recovery. The light never uses both.
        int live = ready
                ? mix(-3830229, -11174, smoothWave(time * 0.16F) * 0.52F)
                : mix(-11318727, -5143238, recovery);
        graphics.m_280509_(cx - 10, cy - 9, cx + 11, cy - 6, darkSteel);
        graphics.m_280509_(cx - 8, cy - 8, cx + 9, cy - 4, shell);
        graphics.m_280509_(cx - 5, cy - 4, cx + 6, cy - 1, darkSteel);
        graphics.m_280509_(cx - 3, cy - 1, cx + 4, cy + 9, shell);
        graphics.m_280509_(cx - 1, cy, cx + 2, cy + 8, darkSteel);
        graphics.m_280509_(cx - 9, cy + 6, cx - 3, cy + 9, -12695218);
        graphics.m_280509_(cx + 4, cy + 6, cx + 10, cy + 9, -12695218);
        graphics.m_280509_(cx - 11, cy - 5, cx - 9, cy + 5, -12826804);
        graphics.m_280509_(cx + 9, cy - 5, cx + 11, cy + 5, -12826804);
        graphics.m_280509_(cx - 1, cy + 2, cx + 2, cy + 5, withAlpha(live,
                ready ? 238 : 165));
        graphics.m_280509_(cx - 7, cy - 7, cx - 5, cy - 5, withAlpha(accent, 125));
        graphics.m_280509_(cx + 5, cy - 7, cx + 7, cy - 5, withAlpha(accent, 125));
    }

    /**
     * Compact Titan text column, 31 units in and 4 units short of the right edge. When ready, the
     * value and state lines both give up 13 units for the key badge. A recovery rail runs along
     * the bottom.
     */
    private static void drawTitanReadout(GuiGraphics graphics, Font font, Panel panel,
            Component value, Component state, boolean ready, float recovery,
            int accent, float time) {
        int textX = panel.x() + 31;
        int textWidth = panel.width() - 35;
        drawFitted(graphics, font, Component.m_237115_("hud.mivaren.titan.title"),
                textX, panel.y() + 2, textWidth, 0.68F, -4602680);
        int valueWidth = ready ? textWidth - 13 : textWidth;
        drawFitted(graphics, font, value, textX, panel.y() + 10, valueWidth,
                0.82F, ready ? -1457060 : -5129796);
        drawFitted(graphics, font, state, textX, panel.y() + 19,
                ready ? textWidth - 13 : textWidth, 0.55F,
                ready ? -4681149 : -8944503);
        if (ready) {
            drawTitanKey(graphics, panel.x() + panel.width() - 12,
                    panel.y() + 9, accent);
        }
        drawTitanRecoveryRail(graphics, textX, panel.y() + panel.height() - 4,
                textWidth, recovery, accent, ready, time);
    }

    /**
     * Key badge 11 by 11 with crossed blocks, a dark face and a "G" in the accent at alpha 245.
     */
    private static void drawTitanKey(GuiGraphics graphics, int x, int y, int accent) {
        graphics.m_280509_(x + 1, y, x + 10, y + 11, -1067291021);
        graphics.m_280509_(x, y + 2, x + 11, y + 9, -1067291021);
        graphics.m_280509_(x + 2, y + 2, x + 9, y + 9, -267776753);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, "G", x + 2, y + 1,
                withAlpha(accent, 245), false);
    }

    /**
     * Ten-cell recovery rail. Ready cells ripple toward the accent; recharging cells blend by
     * index.
     */
    private static void drawTitanRecoveryRail(GuiGraphics graphics, int x, int y,
            int width, float recovery, int accent, boolean ready, float time) {
        int cells = 10;
        int gap = 1;
        // Cell width is at least 2. For the 77-wide column, (77 - 9) / 10 = 6, so cells start
        // every 7 units and the last one stretches from x + 63 to x + 77.
        int cellWidth = Math.max(2, (width - gap * (cells - 1)) / cells);
        float filledCells = Mth.m_14036_(recovery, 0.0F, 1.0F) * cells;
        for (int index = 0; index < cells; index++) {
            int sx = x + index * (cellWidth + gap);
            int ex = index == cells - 1 ? x + width
                    : Math.min(x + width, sx + cellWidth);
            float local = Mth.m_14036_(filledCells - index, 0.0F, 1.0F);
            graphics.m_280509_(sx, y + 1, ex, y + 3, 1883261518);
            if (local > 0.0F) {
                int lit = Math.max(1, Math.round((ex - sx) * local));
                // The ready ripple offsets each cell by 0.18 of phase, so the shimmer travels
                // along the rail. The recharging blend runs by index / 9.
                int cellColor = ready
                        ? mix(-6656478, accent, smoothWave(time * 0.12F - index * 0.18F) * 0.45F)
                        : mix(-10260360, -5141949,
                                (float) index / Math.max(1, cells - 1));
                graphics.m_280509_(sx, y + 1, sx + lit, y + 3,
                        withAlpha(cellColor, ready ? 178 : 145));
            }
        }
    }

    /**
     * Frame for one powered Titan module: a dark margin 2 units outside the panel, a body fill, a
     * header band over the first 11 rows, an accent line just above the top edge, and a pulsing
     * top strip in critical time.
     */
    private static void drawTitanPoweredFrame(GuiGraphics graphics, Panel panel,
            int accent, boolean criticalTime, float time) {
        int x = panel.x();
        int y = panel.y();
        int w = panel.width();
        int h = panel.height();
        graphics.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, -1610217205);
        graphics.m_280509_(x, y, x + w, y + h, -602596320);
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + 11, -804647407);
        // The accent line sits at y - 1, above the panel body, and is stronger in critical time
        // (210 against 132).
        graphics.m_280509_(x + 4, y - 1, x + w - 4, y, withAlpha(accent,
                criticalTime ? 210 : 132));
        graphics.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, -2143204528);
        if (criticalTime) {
            // The pulse alpha is 25 plus 22 times the wave.
            int pulse = Math.round(25.0F + 22.0F * smoothWave(time * 0.30F));
            graphics.m_280509_(x + 1, y + 1, x + w - 1, y + 2,
                    withAlpha(accent, pulse));
        }
    }

    /**
     * Left module: a health line with exact numbers and absorption, a health bar, and an armor and
     * food line.
     */
    private static void drawTitanVitals(GuiGraphics graphics, Font font, Panel panel,
            LocalPlayer player, float health, float absorption, float food) {
        int x = panel.x() + 7;
        int width = panel.width() - 14;
        int y = panel.y();
        // The health color steps at fractions of 0.25 and 0.55. For example, 0.5 takes the middle
        // color.
        int healthColor = health <= 0.25F
                ? -42168
                : health <= 0.55F ? -1792952 : -7358572;
        // Locale.ROOT keeps a dot as the decimal mark whatever the user's locale. For example,
        // 14.5 of 20 prints "14.5 / 20".
        String healthValue = String.format(Locale.ROOT, "%.1f / %.0f",
                player.m_21223_(), player.m_21233_());
        // Absorption is added only above 0.05, so float dust does not print " +0.0". A value of 4
        // adds " +4.0".
        if (player.m_6103_() > 0.05F) {
            healthValue += String.format(Locale.ROOT, " +%.1f",
                    player.m_6103_());
        }
        drawFitted(graphics, font,
                Component.m_237110_("hud.mivaren.titan.power.health",
                        healthValue),
                x, y + 3, width, 0.84F, healthColor);
        drawTitanHealthBar(graphics, x, y + 14, width, health,
                absorption, healthColor);
        // The food fraction is multiplied back by 20 and rounded for display, next to the value of
        // player.m_21230_().
        drawFitted(graphics, font,
                Component.m_237110_("hud.mivaren.titan.power.armor_food",
                        player.m_21230_(), Math.round(food * 20.0F)),
                x, y + 24, width, 0.54F, -8220522);
    }

    /**
     * Bar with health filled from the left and absorption as a one-row strip growing from the
     * right end along the top edge, plus four dividers at fifths.
     */
    private static void drawTitanHealthBar(GuiGraphics graphics, int x, int y,
            int width, float health, float absorption, int healthColor) {
        graphics.m_280509_(x, y, x + width, y + 5, -1339148228);
        // For example, width 82 at health 0.5 fills 41 units. No fill is drawn when the rounded
        // width is 0.
        int healthWidth = Math.round(width * health);
        if (healthWidth > 0) {
            graphics.m_280509_(x, y + 1, x + healthWidth, y + 4,
                    withAlpha(healthColor, 220));
        }
        // The absorption strip is capped at the bar width, so it never starts left of x.
        int absorptionWidth = Math.min(width, Math.round(width * absorption));
        if (absorptionWidth > 0) {
            graphics.m_280509_(x + width - absorptionWidth, y,
                    x + width, y + 1, -252591537);
        }
        for (int tick = 1; tick < 5; tick++) {
            int tx = x + tick * width / 5;
            graphics.m_280509_(tx, y, tx + 1, y + 5, 1882274366);
        }
    }

    /**
     * Centre module: remaining active time, a duration rail, and a thruster line whose text and
     * color depend on player.m_20096_().
     */
    private static void drawTitanCoreStatus(GuiGraphics graphics, Font font,
            Panel panel, LocalPlayer player, int activeTicks, float duration,
            int accent, boolean criticalTime, float time) {
        int x = panel.x() + 7;
        int width = panel.width() - 14;
        int y = panel.y();
        // The time turns the pulsing accent in critical time, otherwise it keeps a fixed color.
        int timeColor = criticalTime ? accent : -11414;
        drawFitted(graphics, font,
                Component.m_237110_("hud.mivaren.titan.power.time",
                        seconds(activeTicks)),
                x, y + 3, width, 0.84F, timeColor);
        drawTitanDurationRail(graphics, x, y + 14, width,
                duration, accent, criticalTime, time);
        Component thruster = Component.m_237115_(
                player.m_20096_()
                        ? "hud.mivaren.titan.power.thruster_ready"
                        : "hud.mivaren.titan.power.thruster_airborne");
        drawFitted(graphics, font, thruster, x, y + 24, width, 0.56F,
                player.m_20096_() ? -6507334 : -9337459);
    }

    /**
     * Twelve-cell duration rail. Cells empty from the right as duration falls, and in critical
     * time they ripple toward the accent.
     */
    private static void drawTitanDurationRail(GuiGraphics graphics, int x, int y,
            int width, float duration, int accent, boolean critical, float time) {
        int cells = 12;
        int gap = 1;
        // For width 82, (82 - 11) / 12 = 5, so cells start every 6 units and the last one
        // stretches from x + 66 to x + 82.
        int cellWidth = Math.max(2, (width - gap * (cells - 1)) / cells);
        float filled = duration * cells;
        for (int index = 0; index < cells; index++) {
            int sx = x + index * (cellWidth + gap);
            int ex = index == cells - 1 ? x + width
                    : Math.min(x + width, sx + cellWidth);
            float local = Mth.m_14036_(filled - index, 0.0F, 1.0F);
            graphics.m_280509_(sx, y, ex, y + 5, -2026159032);
            if (local > 0.0F) {
                // The critical ripple offsets each cell by 0.15 of phase. Otherwise cells blend by
                // index / 11.
                int color = critical
                        ? mix(-3582158, accent, smoothWave(time * 0.28F - index * 0.15F) * 0.55F)
                        : mix(-7835587, -1921213,
                                (float) index / Math.max(1, cells - 1));
                graphics.m_280509_(sx, y + 1, sx + Math.max(1, Math.round((ex - sx) * local)),
                        y + 5, withAlpha(color, critical ? 230 : 186));
            }
        }
    }

    /**
     * Right module: a current action or idle prompt, a three-cell action rail, a queued-action or
     * controls hint, and a fixed retract hint at the bottom.
     */
    private static void drawTitanCombatStatus(GuiGraphics graphics, Font font,
            Panel panel, TitanCombat.Action action, float progress, boolean holding,
            int accent, int entityId) {
        int x = panel.x() + 7;
        int width = panel.width() - 14;
        int y = panel.y();
        boolean idle = action == TitanCombat.Action.IDLE;
        int holdTicks = ClientTitanState.holdTicksRemaining(entityId);
        // A running action shows its name. Idle while holding shows the hold time left. Idle
        // otherwise shows the next strike as a numeral: "II" for PUNCH_RIGHT, "III" for
        // PUNCH_FINISHER, "I" for anything else.
        Component actionLabel = !idle
                ? Component.m_237115_(titanActionTranslation(action))
                : holding
                        ? Component.m_237110_("hud.mivaren.titan.power.hold_remaining",
                        seconds(holdTicks))
                        : Component.m_237110_(
                                "hud.mivaren.titan.power.next_strike",
                                switch (ClientTitanState.nextPunch(entityId)) {
                                    case PUNCH_RIGHT -> "II";
                                    case PUNCH_FINISHER -> "III";
                                    default -> "I";
                                });
        // Holding while idle switches to a warning color at 10 ticks or fewer. Idle without
        // holding is neutral, and a running action uses the accent.
        drawFitted(graphics, font, actionLabel,
                x, y + 3, width, 0.82F,
                holding && idle
                        ? holdTicks <= 10 ? -30641 : -10646
                        : idle ? -3681836 : accent);
        drawTitanActionRail(graphics, x, y + 14, width, action, progress,
                holding, accent);

        TitanCombat.Action queued = ClientTitanState.queuedAction(entityId);
        // A queued action outranks the controls hint and is tinted. With nothing queued, the hint
        // switches between held and normal controls.
        Component controls = queued != TitanCombat.Action.IDLE
                ? Component.m_237110_("hud.mivaren.titan.power.queued",
                Component.m_237115_(titanActionTranslation(queued)))
                : Component.m_237115_(holding
                ? "hud.mivaren.titan.power.held_controls"
                : "hud.mivaren.titan.power.controls");
        drawFitted(graphics, font, controls, x, y + 22, width, 0.50F,
                queued == TitanCombat.Action.IDLE ? -7364957 : -10646);
        drawFitted(graphics, font,
                Component.m_237115_("hud.mivaren.titan.power.retract"),
                x, y + 28, width, 0.42F, -7364957);
    }

    /**
     * Translation key for each action. IDLE and any constant not listed fall to the ready key.
     */
    private static String titanActionTranslation(TitanCombat.Action action) {
        return switch (action) {
            case PUNCH_LEFT -> "hud.mivaren.titan.power.action.left";
            case PUNCH_RIGHT -> "hud.mivaren.titan.power.action.right";
            case PUNCH_FINISHER -> "hud.mivaren.titan.power.action.finisher";
            case GRAB -> "hud.mivaren.titan.power.action.grab";
            case THROW -> "hud.mivaren.titan.power.action.throw";
            case SLAM -> "hud.mivaren.titan.power.action.slam";
            case SHOVE -> "hud.mivaren.titan.power.action.shove";
            default -> "hud.mivaren.titan.power.action.ready";
        };
    }

    /**
     * Three cells that track the punch combo. The matching punch cell fills with progress, other
     * actions fill all three cells together, and holding while idle shows all three full.
     */
    private static void drawTitanActionRail(GuiGraphics graphics, int x, int y,
            int width, TitanCombat.Action action, float progress, boolean holding,
            int accent) {
        int cells = 3;
        int gap = 3;
        // For width 82, (82 - 6) / 3 = 25, so cells start at x, x + 28 and x + 56, and the last
        // one stretches to x + 82.
        int cellWidth = Math.max(2, (width - gap * (cells - 1)) / cells);
        // Only the three punches map to cells, numbered from 1. Every other action gives 0.
        int activeCell = switch (action) {
            case PUNCH_LEFT -> 1;
            case PUNCH_RIGHT -> 2;
            case PUNCH_FINISHER -> 3;
            default -> 0;
        };
        for (int index = 0; index < cells; index++) {
            int sx = x + index * (cellWidth + gap);
            int ex = index == cells - 1 ? x + width
                    : Math.min(x + width, sx + cellWidth);
            graphics.m_280509_(sx, y, ex, y + 5, -1942272695);
            // For example, PUNCH_RIGHT at progress 0.1 fills cell 2 to the minimum 0.22 and leaves
            // the others empty, while GRAB at 0.5 half-fills all three.
            float local = holding && action == TitanCombat.Action.IDLE
                    ? 1.0F
                    : activeCell == index + 1
                            ? Math.max(0.22F, progress)
                            : activeCell == 0 && action != TitanCombat.Action.IDLE
                                    ? progress : 0.0F;
            if (local > 0.0F) {
                graphics.m_280509_(sx + 1, y + 1,
                        sx + 1 + Math.max(1, Math.round((ex - sx - 2) * local)),
                        y + 4, withAlpha(accent, holding ? 225 : 185));
            }
        }
    }

    /**
     * Angular panel with organic colors plus four short accent marks at the corners that twitch by
     * one unit while active.
     */
    private static void drawOrganicPanel(GuiGraphics graphics, Panel panel,
            int accent, float time, boolean active) {
        drawAngularPanel(graphics, panel, -268040952, -14147284, -11846320);
        int twitch = active ? Math.round(smoothWave(time * 0.22F)) : 0;
        int quiet = withAlpha(accent, active ? 126 : 82);
        graphics.m_280509_(panel.x() + 2, panel.y() + 5, panel.x() + 5 + twitch,
                panel.y() + 6, quiet);
        graphics.m_280509_(panel.x() + 2, panel.y() + 24 - twitch, panel.x() + 6,
                panel.y() + 25, quiet);
        graphics.m_280509_(panel.x() + panel.width() - 5 - twitch, panel.y() + 5,
                panel.x() + panel.width() - 2, panel.y() + 6, quiet);
        graphics.m_280509_(panel.x() + panel.width() - 6, panel.y() + 24 - twitch,
                panel.x() + panel.width() - 2, panel.y() + 25, quiet);
    }

    /**
     * Angular panel with judge colors, a dark icon block, an accent strip on the left edge, and a
     * moving scan mark near the bottom while active.
     */
    private static void drawJudgePanel(GuiGraphics graphics, Panel panel,
            int accent, float time, boolean active) {
        drawAngularPanel(graphics, panel, -267777783, -13028043, -4673878);
        graphics.m_280509_(panel.x() + 3, panel.y() + 3, panel.x() + 21,
                panel.y() + 27, -1810558189);
        graphics.m_280509_(panel.x() + 1, panel.y() + 10, panel.x() + 2,
                panel.y() + 20, withAlpha(accent, 105));
        if (active) {
            // The scan wraps over panel width - 31 units from x + 25.
            int scan = panel.x() + 25 + Math.floorMod(
                    Math.round(time * 0.55F), panel.width() - 31);
            graphics.m_280509_(scan, panel.y() + 22, scan + 2, panel.y() + 28,
                    1442794045);
        }
    }

    /**
     * Angular panel with royal colors, a dark icon block, a short accent mark at the top left, and
     * a top glow line while active or enthroned. The glow alpha is 32 plus 42 times the wave.
     */
    private static void drawRoyalPanel(GuiGraphics graphics, Panel panel,
            int accent, float time, boolean active, boolean enthroned) {
        drawAngularPanel(graphics, panel, -267581180, -12176356, -4158928);
        graphics.m_280509_(panel.x() + 3, panel.y() + 3, panel.x() + 21,
                panel.y() + 27, -1810427898);
        graphics.m_280509_(panel.x() + 3, panel.y() + 1, panel.x() + 8,
                panel.y() + 2, withAlpha(accent, 104));
        if (active || enthroned) {
            int glow = withAlpha(accent, 32 + Math.round(42.0F * smoothWave(time * 0.08F)));
            graphics.m_280509_(panel.x() + 25, panel.y() + 1, panel.x()
                    + panel.width() - 4, panel.y() + 2, glow);
        }
    }

    /**
     * Graviton core icon. Eight rim nodes light in turn with fill, a ring of twelve points orbits
     * around the core, and nested discs and diamonds form the centre.
     */
    private static void drawGravityCore(GuiGraphics graphics, int cx, int cy,
            float fill, float time, boolean ready, boolean cooling,
            boolean fullSet) {
        int shell = cooling ? -12110251 : -11851160;
        int core = cooling
                ? mix(-13360066, -8559712, fill)
                : mix(-10867838, -11149313, fill);

        // Offsets for the eight nodes, clockwise from the top at distances of 8 and 12 units from
        // the centre.
        int[][] nodes = {{0, -12}, {8, -8}, {12, 0}, {8, 8},
                {0, 12}, {-8, 8}, {-12, 0}, {-8, -8}};
        // For example, fill 0.4 gives 3.2: nodes 0 to 2 are fully lit, and node 3 is at 0.2 with
        // alpha 130 + round(18) = 148.
        float lit = fill * nodes.length;
        for (int index = 0; index < nodes.length; index++) {
            int nx = cx + nodes[index][0];
            int ny = cy + nodes[index][1];
            float local = Mth.m_14036_(lit - index, 0.0F, 1.0F);
            // Unlit nodes use a dimmer color when the set is incomplete.
            int empty = fullSet ? 1883712605 : 1345727039;
            int nodeColor = local <= 0.0F ? empty
                    : withAlpha(mix(-9158496, -9115137,
                    (index + local) / nodes.length), 130 + Math.round(local * 90.0F));
            drawDiamond(graphics, nx, ny, 1, nodeColor);
        }

        // While cooling, the phase rate is negative, so the orbit turns the other way and slower.
        double phase = time * (cooling ? -0.045D : 0.075D);
        for (int point = 0; point < 12; point++) {
            double angle = phase + point * Math.PI * 2.0D / 12.0D;
            int ox = cx + (int) Math.round(Math.cos(angle) * 9.0D);
            // The orbit is an ellipse, 9 units wide and 5 tall. Every third point is brighter (118
            // against 54).
            int oy = cy + (int) Math.round(Math.sin(angle) * 5.0D);
            int alpha = point % 3 == 0 ? 118 : 54;
            graphics.m_280509_(ox, oy, ox + 1, oy + 1,
                    withAlpha(ready ? -1574145 : -6458686, alpha));
        }
        // The centre is drawn after the orbit, so it covers any orbit points that pass behind it.
        drawDisc(graphics, cx, cy, 7, withAlpha(shell, 175));
        drawDisc(graphics, cx, cy, 5, -284685806);
        drawDiamond(graphics, cx, cy, 4, withAlpha(core, 205));
        drawDiamond(graphics, cx, cy, 1, -16250352);
        graphics.m_280509_(cx, cy, cx + 1, cy + 1,
                ready ? -852481 : -2704663);
    }

    /**
     * Forge core icon: nested diamonds, an inner diamond that grows with heat, two crack strokes,
     * and a spark when hot.
     */
    private static void drawForgeCore(GuiGraphics graphics, int cx, int cy,
            float heat, float time, boolean cooling) {
        drawDiamond(graphics, cx, cy, 8, -1065913493);
        drawDiamond(graphics, cx, cy, 6, -266856166);
        int color = cooling ? -10795968 : mix(-9954800, -18883, heat);
        // The radius is 3 + round(heat). Heat 0.5 already rounds up to 4, while 0.49 stays at 3.
        drawDiamond(graphics, cx, cy, 3 + Math.round(heat), withAlpha(color, 210));
        int crack = cooling ? -8561323 : -11654;
        drawLine(graphics, cx - 6, cy - 5, cx - 2, cy - 1,
                withAlpha(crack, 175));
        drawLine(graphics, cx + 1, cy + 1, cx + 6, cy + 5,
                withAlpha(crack, 175));
        // The spark needs heat above 0.74 and no cooling, and shows only on frames where the wave
        // is above 0.65.
        if (!cooling && heat > 0.74F && smoothWave(time * 0.23F) > 0.65F) {
            graphics.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, 905965754);
        }
    }

    /**
     * Smaller pressure dial using the same -140 to +140 degree needle mapping as the gauge, with a
     * radius of 5. It adds alternating steam puffs in overdrive, which turn the redline color when
     * redline is set.
     */
    private static void drawPressureDial(GuiGraphics graphics, int cx, int cy,
            float pressure, float time, boolean overdrive, boolean redline,
            boolean overheat) {
        drawDiamond(graphics, cx, cy, 8, -1064989812);
        drawDiamond(graphics, cx, cy, 6, -267118051);
        graphics.m_280509_(cx - 5, cy + 4, cx + 6, cy + 6, -1332057038);
        double angle = Math.toRadians(-140.0D + pressure * 280.0D);
        int nx = cx + (int) Math.round(Math.cos(angle) * 5.0D);
        int ny = cy + (int) Math.round(Math.sin(angle) * 5.0D);
        int needle = overheat ? -41679
                : redline ? -30155 : overdrive ? -6882561 : -2706323;
        drawLine(graphics, cx, cy, nx, ny, needle);
        graphics.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, -2042443);
        if (overdrive) {
            // puff cycles 0 to 4. The two puffs rise by puff / 2 and (4 - puff) / 2, so they move
            // in opposite phase.
            int puff = Math.floorMod(Math.round(time * 0.4F), 5);
            graphics.m_280509_(cx - 5, cy - 8 - puff / 2, cx - 3, cy - 7 - puff / 2,
                    redline ? 1895795260 : 1287255796);
            graphics.m_280509_(cx + 3, cy - 7 - (4 - puff) / 2, cx + 5,
                    cy - 6 - (4 - puff) / 2,
                    redline ? 1627348261 : 982833885);
        }
    }

    /**
     * Symbiote eye icon: two diamonds, an eye bar that widens with the beat while active, a
     * central pupil stripe darker for adaptation 0, and two tendril lines.
     */
    private static void drawSymbioteEye(GuiGraphics graphics, int cx, int cy,
            int adaptation, float time, boolean active, boolean guard) {
        int shell = active ? -9751690 : -11516077;
        drawDiamond(graphics, cx, cy, 8, withAlpha(shell, 190));
        drawDiamond(graphics, cx, cy, 6, -267843574);
        int beat = active ? Math.round(smoothWave(time * 0.25F)) : 0;
        // Guard forces a white eye, ahead of the active tint.
        int eye = guard ? 0xFFFFFFFF : active ? -3962926 : -4805447;
        graphics.m_280509_(cx - 4 - beat, cy - 1, cx + 5 + beat, cy + 2,
                withAlpha(eye, 205));
        graphics.m_280509_(cx - 2, cy - 2, cx + 3, cy + 3, withAlpha(eye, 205));
        graphics.m_280509_(cx, cy - 2, cx + 1, cy + 3,
                adaptation == 0 ? -15264999 : -11783851);
        drawLine(graphics, cx - 6, cy + 4, cx - 8, cy + 6,
                withAlpha(shell, 145));
        drawLine(graphics, cx + 6, cy - 4, cx + 8, cy - 6,
                withAlpha(shell, 145));
    }

    /**
     * Reticle with four corner brackets and a central beam whose width grows with energy. While
     * active, the bracket color changes and a spark flickers above.
     */
    private static void drawJudgeReticle(GuiGraphics graphics, int cx, int cy,
            float energy, float time, boolean active) {
        int ring = active ? -50640 : -4673620;
        int quietRing = withAlpha(ring, active ? 205 : 150);
        graphics.m_280509_(cx - 7, cy - 6, cx - 3, cy - 5, quietRing);
        graphics.m_280509_(cx - 7, cy - 6, cx - 6, cy - 2, quietRing);
        graphics.m_280509_(cx + 3, cy - 6, cx + 7, cy - 5, quietRing);
        graphics.m_280509_(cx + 6, cy - 6, cx + 7, cy - 2, quietRing);
        graphics.m_280509_(cx - 7, cy + 5, cx - 3, cy + 6, quietRing);
        graphics.m_280509_(cx - 7, cy + 2, cx - 6, cy + 6, quietRing);
        graphics.m_280509_(cx + 3, cy + 5, cx + 7, cy + 6, quietRing);
        graphics.m_280509_(cx + 6, cy + 2, cx + 7, cy + 6, quietRing);
        // The beam half-width is 1 + round(energy * 3). Energy 0.5 gives 1 + 2 = 3, so it spans cx
        // - 3 to cx + 4.
        int beam = 1 + Math.round(energy * 3.0F);
        graphics.m_280509_(cx - beam, cy - 1, cx + beam + 1, cy + 2,
                active ? -654317857 : -1193777056);
        if (active && smoothWave(time * 0.35F) > 0.55F) {
            graphics.m_280509_(cx, cy - 8, cx + 1, cy - 6, 1895782733);
        }
    }

    /**
     * Simpler crown icon: five gold blocks, a dark band, a centre gem and two side studs that
     * share the gem color.
     */
    private static void drawCrown(GuiGraphics graphics, int cx, int cy,
            float authority, float time, boolean active, boolean enthroned) {
        int gold = active ? -654328261 : -1059742408;
        graphics.m_280509_(cx - 7, cy - 4, cx - 5, cy + 4, gold);
        graphics.m_280509_(cx + 5, cy - 4, cx + 7, cy + 4, gold);
        graphics.m_280509_(cx - 1, cy - 7, cx + 2, cy + 4, gold);
        graphics.m_280509_(cx - 5, cy - 1, cx - 1, cy + 4, gold);
        graphics.m_280509_(cx + 2, cy - 1, cx + 6, cy + 4, gold);
        graphics.m_280509_(cx - 7, cy + 4, cx + 7, cy + 7, -1064607968);
        // When enthroned, the gem pulses with time, ahead of the fixed active color. Otherwise it
        // blends with authority.
        int ruby = enthroned
                ? mix(-11859189, -51156, smoothWave(time * 0.095F))
                : active ? -52181 : mix(-11267565, -5036510, authority);
        drawDiamond(graphics, cx, cy + 4, 2, withAlpha(ruby, 215));
        graphics.m_280509_(cx - 6, cy + 5, cx - 5, cy + 6,
                withAlpha(ruby, 190));
        graphics.m_280509_(cx + 5, cy + 5, cx + 6, cy + 6,
                withAlpha(ruby, 190));
    }

    /**
     * Segmented bar with 2-unit gaps whose segments fill in turn and blend from start to end
     * across the bar. When ready, a highlight steps from segment to segment over lit segments
     * only.
     */
    private static void drawSegmentedEnergy(GuiGraphics graphics, int x, int y,
            int width, int segments, float fill, int empty, int start,
            int end, float time, boolean ready) {
        int gap = 2;
        // For width 80 and 6 segments, (80 - 10) / 6 = 11. segments must be above zero, or this
        // division fails.
        int segmentWidth = (width - (segments - 1) * gap) / segments;
        for (int index = 0; index < segments; index++) {
            int sx = x + index * (segmentWidth + gap);
            float local = Mth.m_14036_(fill * segments - index, 0.0F, 1.0F);
            graphics.m_280509_(sx, y, sx + segmentWidth, y + 5,
                    withAlpha(empty, 115));
            if (local > 0.0F) {
                int color = mix(start, end, (index + local) / segments);
                int fw = Math.max(1, Math.round((segmentWidth - 2) * local));
                graphics.m_280509_(sx + 1, y + 1, sx + 1 + fw, y + 4,
                        withAlpha(color, 185));
                // The highlight segment comes from floorMod of time, so it wraps around the bar.
                // It shows only when that segment is lit.
                if (ready && Math.floorMod(Math.round(time * 0.28F), segments) == index) {
                    graphics.m_280509_(sx + 1, y, sx + segmentWidth - 1, y + 1, -1831077121);
                }
            }
        }
    }

    /**
     * Ten fissure columns of fixed heights, filled upward in turn by `fill`. When hits is
     * positive, a spark marks one column, moving with time.
     */
    private static void drawForgeFissures(GuiGraphics graphics, int x, int y,
            int width, float fill, int hits, boolean cooling, float time) {
        int cells = 10;
        int gap = 2;
        int cellWidth = (width - gap * (cells - 1)) / cells;
        // One height per cell. The array length must match cells, or indexing past 9 would throw.
        int[] heights = {3, 6, 4, 7, 5, 7, 4, 6, 3, 5};
        for (int index = 0; index < cells; index++) {
            int sx = x + index * (cellWidth + gap);
            int height = heights[index];
            float local = Mth.m_14036_(fill * cells - index, 0.0F, 1.0F);
            graphics.m_280509_(sx, y + 7 - height, sx + cellWidth, y + 7,
                    -1976489175);
            if (local > 0.0F) {
                int color = cooling
                        ? -8825010 : mix(-7592169, -14514,
                        (index + 1) / 10.0F);
                // The filled height is at least 1 once a column has any share, and it grows up
                // from the shared baseline at y + 7.
                int filledHeight = Math.max(1, Math.round(height * local));
                graphics.m_280509_(sx + 1, y + 7 - filledHeight, sx + cellWidth,
                        y + 7, withAlpha(color, 185));
            }
        }
        if (hits > 0) {
            int spark = Math.floorMod(Math.round(time * 0.24F), cells);
            int sx = x + spark * (cellWidth + gap);
            graphics.m_280509_(sx, y - 1, sx + 1, y, -1593839432);
        }
    }

    /**
     * Framed pipe filled by `fill` with a gradient toward the accent, four ticks at fifths, and in
     * overdrive a moving head.
     */
    private static void drawPressurePipe(GuiGraphics graphics, int x, int y,
            int width, float fill, int accent, float time, boolean overdrive) {
        graphics.m_280509_(x, y, x + width, y + 6, -1603636363);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 5, -804185829);
        // The fill uses width - 4 and is then capped at width - 2. For example, width 80 at fill 1
        // fills 76 units.
        int filled = Math.round((width - 4) * fill);
        if (filled > 0) {
            fillHorizontalGradient(graphics, x + 1, y + 1, Math.min(filled, width - 2),
                    4, -1199154131, withAlpha(accent, 190));
        }
        for (int tick = 1; tick < 5; tick++) {
            int tx = x + tick * width / 5;
            graphics.m_280509_(tx, y, tx + 1, y + 6, 2024901199);
        }
        if (overdrive) {
            // The head wraps over width - 5 units from x + 2.
            int head = x + 2 + Math.floorMod(Math.round(time * 1.1F), width - 5);
            graphics.m_280509_(head, y + 1, head + 2, y + 5, withAlpha(accent, 150));
        }
    }

    /**
     * Twelve wavy cells, each width / 12 wide, that fill in turn. While active they ripple and
     * blend by index / 11. When guard is set, a line is added above the bar.
     */
    private static void drawLivingTendrilBar(GuiGraphics graphics, int x, int y,
            int width, float fill, float time, boolean active, boolean guard) {
        int cells = 12;
        int cellWidth = width / cells;
        for (int index = 0; index < cells; index++) {
            int sx = x + index * cellWidth;
            // Idle cells take a fixed wave of 1, so they all sit at the same lowered height.
            int wave = active
                    ? Math.round(smoothWave(time * 0.28F - index * 0.34F) * 2.0F)
                    : 1;
            float local = Mth.m_14036_(fill * cells - index, 0.0F, 1.0F);
            graphics.m_280509_(sx, y + wave, sx + cellWidth - 1,
                    y + 5 - wave / 2, -1876352212);
            if (local > 0.0F) {
                int color = active
                        ? mix(-9816460, -3831087, index / 11.0F)
                        : -10332569;
                graphics.m_280509_(sx + 1, y + 1 + wave,
                        sx + Math.max(2, Math.round((cellWidth - 2) * local)),
                        y + 4, withAlpha(color, 175));
            }
        }
        if (guard) {
            graphics.m_280509_(x, y - 1, x + width, y, -2133010721);
        }
    }

    /**
     * Eight cells filled upward by `fill`. While active, a scan highlights one lit cell at a time.
     */
    private static void drawLaserCells(GuiGraphics graphics, int x, int y,
            int width, float fill, float time, boolean active) {
        int cells = 8;
        int gap = 2;
        int cellWidth = (width - gap * (cells - 1)) / cells;
        // The scan index wraps over the 8 cells with floorMod. Only a cell that is lit and matches
        // the index takes the highlight color.
        int scan = Math.floorMod(Math.round(time * 0.32F), cells);
        for (int index = 0; index < cells; index++) {
            int sx = x + index * (cellWidth + gap);
            float local = Mth.m_14036_(fill * cells - index, 0.0F, 1.0F);
            graphics.m_280509_(sx, y, sx + cellWidth, y + 6, -1876154585);
            if (local > 0.0F) {
                int color = active && scan == index
                        ? -11060
                        : mix(-8642530, -48328, index / 7.0F);
                int height = Math.max(1, Math.round(5.0F * local));
                graphics.m_280509_(sx + 1, y + 5 - height, sx + cellWidth - 1,
                        y + 5, withAlpha(color, active ? 195 : 165));
            }
        }
    }

    /**
     * Rail with five gems that light in turn by `fill`. Active gems ripple toward a bright color,
     * and enthroned gems all pulse with one shared wave.
     */
    private static void drawRoyalGems(GuiGraphics graphics, int x, int y,
            int width, float fill, float time, boolean active, boolean enthroned) {
        graphics.m_280509_(x, y + 3, x + width, y + 5, -1604698084);
        graphics.m_280509_(x + 2, y + 3, x + width - 2, y + 4, -1596876489);
        int gems = 5;
        for (int index = 0; index < gems; index++) {
            // Gems are spread over width - 16 from x + 8. For width 96, they sit at x + 8, 28, 48,
            // 68 and 88.
            int cx = x + 8 + index * (width - 16) / (gems - 1);
            float local = Mth.m_14036_(fill * gems - index, 0.0F, 1.0F);
            int ruby = local <= 0.0F ? -13496304
                    : mix(-9890024, -46792, local);
            if (active) {
                float wave = smoothWave(time * 0.16F - index * 0.7F);
                ruby = mix(ruby, -8027, wave * 0.55F);
            } else if (enthroned) {
                ruby = mix(-11923440, -44736, smoothWave(time * 0.095F));
            }
            drawDiamond(graphics, cx, y + 4, 2, withAlpha(ruby, active || enthroned ? 195 : 165));
        }
    }

    /**
     * Centre lock for Graviton: four corner brackets of radius 10 plus four small ticks just
     * outside each side. It is drawn only with the helmet worn.
     */
    private static void renderTargetLock(GuiGraphics graphics, LocalPlayer player,
            float time, boolean requireEntity) {
        if (!GravitonSet.hasHelmet(player)) {
            return;
        }
        // With requireEntity set, GravityTargeting.find must return an entity. renderGraviton
        // clears this flag during relocation.
        if (requireEntity && GravityTargeting.find(player).entity() == null) {
            return;
        }

        int cx = graphics.m_280182_() / 2;
        int cy = graphics.m_280206_() / 2;
        int radius = 10;
        // Both colors share a pulsing alpha of 178 plus 58 times the wave.
        int pulse = 178 + Math.round(smoothWave(time * 0.18F) * 58.0F);
        int color = withAlpha(-6400526, pulse);
        int highlight = withAlpha(-7410945, pulse);
        int left = cx - radius;
        int right = cx + radius;
        int top = cy - radius;
        int bottom = cy + radius;
        graphics.m_280509_(left, top, left + 5, top + 1, color);
        graphics.m_280509_(left, top, left + 1, top + 5, color);
        graphics.m_280509_(right - 5, top, right, top + 1, color);
        graphics.m_280509_(right - 1, top, right, top + 5, color);
        graphics.m_280509_(left, bottom - 1, left + 5, bottom, color);
        graphics.m_280509_(left, bottom - 5, left + 1, bottom, color);
        graphics.m_280509_(right - 5, bottom - 1, right, bottom, color);
        graphics.m_280509_(right - 1, bottom - 5, right, bottom, color);
        // The four ticks sit 1 to 3 units outside the brackets, one on each side of the centre.
        graphics.m_280509_(cx - 1, top - 3, cx + 1, top - 1, highlight);
        graphics.m_280509_(cx - 1, bottom + 1, cx + 1, bottom + 3, highlight);
        graphics.m_280509_(left - 3, cy - 1, left - 1, cy + 1, highlight);
        graphics.m_280509_(right + 1, cy - 1, right + 3, cy + 1, highlight);
    }

    /**
     * Filled circle drawn row by row, each row spanning twice the floor of sqrt(r² - row²) plus
     * one. For radius 2 the row widths are 1, 3, 5, 3, 1; for radius 3 they are 1, 5, 5, 7, 5, 5,
     * 1.
     */
    private static void drawDisc(GuiGraphics graphics, int cx, int cy,
            int radius, int color) {
        int radiusSquared = radius * radius;
        for (int row = -radius; row <= radius; row++) {
            int half = (int) Math.floor(Math.sqrt(radiusSquared - row * row));
            graphics.m_280509_(cx - half, cy + row, cx + half + 1, cy + row + 1, color);
        }
    }

    private static void drawDiamond(GuiGraphics graphics, int cx, int cy,
            int radius, int color) {
        // Each row's half-width shrinks by one per row from the centre. Radius 3 gives widths 1,
        // 3, 5, 7, 5, 3, 1, and radius 0 gives a single unit.
        for (int row = -radius; row <= radius; row++) {
            int half = radius - Math.abs(row);
            graphics.m_280509_(cx - half, cy + row, cx + half + 1, cy + row + 1, color);
        }
    }

    /** Bresenham line, one pixel per step. */
    private static void drawLine(GuiGraphics graphics, int x0, int y0,
            int x1, int y1, int color) {
        // dy is stored negative, so one error term tracks both axes. For (0,0) to (3,1), the error
        // starts at 2 and the points drawn are (0,0), (1,0), (2,1), (3,1).
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        while (true) {
            graphics.m_280509_(x0, y0, x0 + 1, y0 + 1, color);
            // The loop ends only on reaching the exact end point. It always gets there because
            // each step moves at least one coordinate toward it.
            if (x0 == x1 && y0 == y1) {
                return;
            }
            // Both tests can pass in one iteration, which gives a diagonal step. Checking them
            // separately instead of with else keeps lines at 45 degrees one unit per step.
            int doubled = 2 * error;
            if (doubled >= dy) {
                error += dy;
                x0 += sx;
            }
            if (doubled <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Draws one column per unit of width, each with its own blended color, from start at the left
     * to end at the right. Width 0 or less draws nothing.
     */
    private static void fillHorizontalGradient(GuiGraphics graphics, int x, int y,
            int width, int height, int start, int end) {
        // The denominator is width - 1, at least 1, so the last column gets end exactly. For width
        // 5, the blend amounts are 0, 0.25, 0.5, 0.75, 1. A single column gets start.
        int denominator = Math.max(1, width - 1);
        for (int offset = 0; offset < width; offset++) {
            graphics.m_280509_(x + offset, y, x + offset + 1, y + height,
                    mix(start, end, offset / (float) denominator));
        }
    }

    /**
     * Eases a display value toward a target, with the target first passed through Mth.m_14036_
     * with bounds 0 and 1. It runs once per rendered frame, so how many steps the value takes to
     * settle depends on the frame rate.
     */
    private static float animate(float current, float target) {
        target = Mth.m_14036_(target, 0.0F, 1.0F);
        // Within 0.002 of the target, the target itself is returned. This lets the value reach
        // exact endpoints such as 0 and 1 instead of creeping toward them.
        if (Math.abs(current - target) < 0.002F) {
            return target;
        }
        return Mth.m_14179_(0.08F, current, target);
    }

    /**
     * Wave used by every pulse in this class. phase is fed to Mth.m_14031_, shifted by half, and
     * then shaped by a cubic.
     */
    private static float smoothWave(float phase) {
        float wave = 0.5F + 0.5F * Mth.m_14031_(phase);
        // For wave values from 0 to 1, the cubic keeps 0, 0.5 and 1 fixed and flattens the ends.
        // For example, 0.25 becomes 0.15625.
        return wave * wave * (3.0F - 2.0F * wave);
    }

    /**
     * Blends two colors one channel at a time, with amount first passed through Mth.m_14036_ with
     * bounds 0 and 1. Each channel is combined by Mth.m_269140_ with that amount.
     */
    private static int mix(int from, int to, float amount) {
        amount = Mth.m_14036_(amount, 0.0F, 1.0F);
        // The unsigned shift keeps alpha between 0 and 255 even for colors whose top bit is set,
        // which are stored as negative ints. The other channels use a signed shift followed by a
        // 0xFF mask.
        int alpha = Mth.m_269140_(amount, from >>> 24, to >>> 24);
        int red = Mth.m_269140_(amount, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int green = Mth.m_269140_(amount, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int blue = Mth.m_269140_(amount, from & 0xFF, to & 0xFF);
        // The channels are packed back with alpha in the top byte, the same layout that withAlpha
        // writes.
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int withAlpha(int color, int alpha) {
        // Only the low 24 bits of color survive, so any alpha it already had is replaced. The new
        // alpha goes through Mth.m_14045_ with bounds 0 and 255 before being shifted into the top
        // byte.
        return Mth.m_14045_(alpha, 0, 255) << 24 | (color & 0x00FFFFFF);
    }

    private static String seconds(int ticks) {
        // Ticks are divided by 20 and printed with one decimal under Locale.ROOT. For example, 30
        // ticks prints "1.5" and 100 prints "5.0".
        return String.format(Locale.ROOT, "%.1f", ticks / 20.0F);
    }

    private static int gravitonPieces(LocalPlayer player) {
        // Counts the worn Graviton pieces, from 0 to 4, one for each slot check that passes.
        return (GravitonSet.hasHelmet(player) ? 1 : 0)
                + (GravitonSet.hasChestplate(player) ? 1 : 0)
                + (GravitonSet.hasLeggings(player) ? 1 : 0)
                + (GravitonSet.hasBoots(player) ? 1 : 0);
    }

    private static int forgePieces(LocalPlayer player) {
        // Same count for the Living Forge slots, used for the "n/4" text.
        return (LivingForgeSet.hasHelmet(player) ? 1 : 0)
                + (LivingForgeSet.hasChestplate(player) ? 1 : 0)
                + (LivingForgeSet.hasLeggings(player) ? 1 : 0)
                + (LivingForgeSet.hasBoots(player) ? 1 : 0);
    }

    /**
     * Screen rectangle given as its top-left corner plus size. The panel helpers fill it in, and
     * the painters read it to anchor their offsets.
     */
    private record Panel(int x, int y, int width, int height) {
    }

    /**
     * The three module rectangles for the powered Titan view, built together so they share one row
     * and one width.
     */
    private record TitanPoweredPanels(Panel left, Panel center, Panel right) {
    }

}
