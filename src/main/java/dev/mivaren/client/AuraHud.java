/*
 * Draws the aura panel that sits just right of the screen centre along the bottom edge: a glowing
 * plate with an emblem, a title and value, a layered bar, a status line, gain toasts with sparkles
 * and a ready burst, and then the streak badge from AuraKillBadge. Every frame, render reads its
 * numbers from ClientAuraState and AuraCombatClient, interpolated by the partial tick. Colours
 * move from fixed tints toward a cycling spectrum as activeBlend rises from 0 to 1. The origin and
 * scale are set once before drawing and undone in a finally block, so the transform and blend
 * state are restored even if a draw throws.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.client.DeltaTracker;
import dev.mivaren.mechanic.AuraProgress;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class AuraHud {
    /**
     * Half-widths of the emblem's eleven rows from top to bottom; auraEmblem places row i at y + i
     * - 5, so the widest row (5) falls on the emblem's centre row.
     */
    private static final int[] EMBLEM_ROWS = {0, 0, 1, 2, 3, 5, 3, 2, 1, 0, 0};

    private AuraHud() {
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || !p.m_6084_() || p.m_5833_() || mc.f_91066_.f_92062_ || !AuraProgress.hasFullSet(p)) {
            return;
        }

        float partial = delta.getGameTimeDeltaPartialTick(false);
        int margin = 3;
        // Space from the anchor (96 px right of centre) to the screen's right edge, minus a 3 px
        // margin on each side, floored at 1 so the scale division below stays positive; e.g. width
        // 480 gives 480 - 6 - 336 = 138.
        int availableWidth = Math.max(1, g.m_280182_() - margin * 2 - (g.m_280182_() / 2 + 96));
        int baseWidth = 150;
        int anchorX = g.m_280182_() / 2 + 96;
        int minimumWidth = 58;
        // Clamped to 58..150, so 138 available gives a 138 px panel.
        int width = Math.max(minimumWidth, Math.min(baseWidth, availableWidth));
        // Compact mode lowers the plate to 26 px, hides the status line and splits the gain toast
        // into two lines.
        boolean compact = availableWidth < baseWidth;
        int height = compact ? 26 : 36;
        // Below 1 only when availableWidth is under the 58 px minimum; e.g. 40 available gives 40
        // / 58 ≈ 0.69.
        float layoutScale = Math.min(1f, (float) availableWidth / (float) width);
        int x = 0;
        // The panel extends upward from the origin, which is placed 1 px above the bottom edge.
        int y = -height;
        boolean present = ClientAuraState.present();
        boolean ready = ClientAuraState.fullReady();
        boolean active = AuraCombatClient.active(p);
        float activeBlend = active ? 1f : ClientAuraState.fullBlend(partial);
        float time = ClientAuraState.time(partial);
        float gainAge = ClientAuraState.gainAge(partial);
        float readyAge = ClientAuraState.fullAge(partial);
        float breath = 0.5f + 0.5f * Mth.m_14031_(time * 0.055f);
        float flash = ClientAuraState.gainPulse(partial);

        int accent = mix(0xffca74ff, spectrum(time / 140f), activeBlend);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(anchorX, g.m_280206_() - 1, 0.0f);
        g.m_280168_().m_85841_(layoutScale, layoutScale, 1.0f);
        try {
            // Underglow and background plate.
            for (int i = 5; i >= 1; i--) {
                // Rings run from outermost (i = 5) inward. Idle alpha is (6 - i) * (2 + 3 *
                // flash), so 2 outside up to 10 inside with no flash. Active alpha is (7 - i) * (4
                // + 2 * breath), so the inner ring reaches 24..36, and activeBlend selects between
                // the two.
                int glow = (int) Mth.m_14179_(activeBlend, (6 - i) * (2.0f + flash * 3.0f), (7 - i) * (4.0f + breath * 2.0f));
                outline(g, x - i, y - i, width + i * 2, height + i * 2, alpha(accent, glow));
            }
            g.m_280509_(x, y, x + width, y + height, 0xea100f21);
            g.m_280024_(x + 1, y + 1, x + width - 1, y + height - 1, 0x982d1747, 0x18201135);
            outline(g, x, y, width, height, 0xff69527e);

        // Neon edge accents.
        for (int i = 0; i < width; i++) {
            // Cyan-to-pink gradient across the width, pulled toward the moving spectrum by
            // activeBlend.
            int top = mix(mix(0xff6de8ff, 0xffe879ff, (float) i / (float) width), spectrum(time / 140f + (float) i / (float) width * 0.8f), activeBlend);
            g.m_280509_(x + i, y, x + i + 1, y + 1, top);
            // Same colour as the top edge, but with alpha 0x82 when idle rising to 0xff when
            // active.
            int bottom = alpha(top, Math.round(Mth.m_14179_(activeBlend, 0x82, 0xff)));
            g.m_280509_(x + i, y + height - 1, x + i + 1, y + height, bottom);
        }
        // Starts at 1 and stops at height - 2 because the top and bottom edges already cover the
        // corner rows.
        for (int i = 1; i < height - 1; i++) {
            int side = mix(0xff9060c9, spectrum(time / 140f + (float) i / (float) height * 0.45f), activeBlend);
            g.m_280509_(x, y + i, x + 1, y + i + 1, side);
            g.m_280509_(x + width - 1, y + i, x + width, y + i + 1, side);
        }
        corners(g, x, y, width, height, mix(0xffe0ccff, 0xfffff1de, activeBlend));

        int emblemX = x + 11;
        int emblemY = y + 8;
        // Charge is normalised to 0..1 and stays 0 until state is present.
        float charge = present ? ClientAuraState.charge() / 100f : 0f;
        auraEmblem(g, emblemX, emblemY, charge, activeBlend, time, flash);

        // While active, shows the remaining ticks as seconds (130 ticks gives "6.5s"); otherwise
        // the charge as a whole percent, or "--" before the state arrives.
        String value = active
                ? String.format(Locale.ROOT, "%.1fs", AuraCombatClient.remaining(p, partial) / 20f)
                : present ? (int) ClientAuraState.charge() + "%" : "--";
        int titleX = x + 20;
        Component title = Component.m_237115_("hud.mivaren.aura.title");
        int valueWidth = mc.f_91062_.m_92895_(value);
        // Reserve room for the widest possible value so the title does not flicker.
        boolean showTitle = titleX + mc.f_91062_.m_92852_(title) + 5
                <= x + width - 8 - mc.f_91062_.m_92895_(active ? "10.0s" : "100%");
        if (showTitle) {
            g.m_280614_(mc.f_91062_, title, titleX, y + 4, 0xfff6e8ff, true);
        }
        // Right-aligned so the text ends 8 px inside the right edge.
        g.m_280056_(mc.f_91062_, value, x + width - 8 - valueWidth, y + 4, mix(0xffb6f4ff, accent, activeBlend), true);

        // Layered progress bar.
        int railX = x + 9;
        int railY = y + 16;
        int railW = width - 18;
        int railH = 6;
        g.m_280509_(railX - 1, railY - 1, railX + railW + 1, railY + railH + 1, 0xff6b5085);
        g.m_280509_(railX, railY, railX + railW, railY + railH, 0xff20172f);
        // While active, the bar counts down over 200 ticks (100 remaining fills half); otherwise
        // it follows the displayed charge, e.g. a 132 px rail at 50 gives 66 px.
        int fill = Math.round(railW * (active
                ? AuraCombatClient.remaining(p, partial) / 200f
                : ClientAuraState.displayed(partial) / 100f));
        for (int i = 0; i < fill; i++) {
            float k = (float) i / (float) railW;
            int c = mix(mix(0xff8157ff, 0xffff6edb, k), spectrum(time / 140f + k * 0.8f), activeBlend);
            g.m_280509_(railX + i, railY, railX + i + 1, railY + railH, c);
            // Upper 2 rows are lightened 45% toward white and lower 2 rows darkened 35%, giving a
            // bevel.
            g.m_280509_(railX + i, railY, railX + i + 1, railY + 2, mix(c, 0xffffffff, 0.45f));
            g.m_280509_(railX + i, railY + railH - 2, railX + i + 1, railY + railH, mix(c, 0xff281941, 0.35f));
        }
        // Up to eight gain highlights overlay the filled part. The start is floored and the end
        // rounded, both clipped to fill; e.g. railW 132 from 20 to 30 covers pixels 26 to 40.
        for (int i = 0; i < 8; i++) {
            float glow = ClientAuraState.gainGlow(i, partial);
            if (glow <= 0.01f) {
                continue;
            }
            int from = Math.min(fill, (int) Math.floor((float) railW * ClientAuraState.gainFrom(i) / 100f));
            int to = Math.min(fill, Math.round((float) railW * ClientAuraState.gainTo(i) / 100f));
            if (to <= from) {
                continue;
            }
            // Kill gains are gold and damage gains pale cyan.
            int segment = ClientAuraState.gainKill(i) ? 0xffffe9aa : 0xffbbf7ff;
            g.m_280509_(railX + from, railY, railX + to, railY + railH, alpha(segment, Math.round(glow * 155f)));
            g.m_280509_(railX + from, railY, railX + to, railY + 1, alpha(0xffffffff, Math.round(glow * 230f)));
        }
        // Nine notches at each tenth of the rail.
        for (int i = 1; i < 10; i++) {
            int notchX = railX + railW * i / 10;
            g.m_280509_(notchX, railY + railH - 2, notchX + 1, railY + railH, 0xa0151024);
        }
        if (fill > 0 && flash > 0f) {
            // Tip marker straddles the last filled column and fades with the gain pulse.
            int tipX = railX + fill - 1;
            g.m_280509_(tipX - 1, railY - 2, tipX + 1, railY + railH + 2, alpha(0xfff3e8ff, (int) (flash * 210f)));
        }
        if (ready || active) {
            int sweepSpan = railW + 20;
            // Advances 0.65 px per time unit and wraps over railW + 20, so it enters 10 px before
            // the rail and leaves 10 px after it; e.g. span 152 at time 300 gives 195 % 152 - 10 =
            // 33. The loop clips it to the rail, and brightness falls linearly over 4 px from the
            // centre.
            int sweepX = (int) (time * 0.65f % sweepSpan) - 10;
            for (int i = Math.max(0, sweepX - 4); i < Math.min(railW, sweepX + 4); i++) {
                float k = 1.0f - Math.abs((float) (i - sweepX)) / 4.0f;
                g.m_280509_(railX + i, railY, railX + i + 1, railY + railH, alpha(0xffffffff, (int) (activeBlend * 45f * k)));
            }
        }

        // Before sync shows the sync key. While active it shows the startup, recovery or active
        // phase in that order of precedence. Otherwise it shows ready or earn.
        Component status = Component.m_237115_(
                !present ? "hud.mivaren.aura.sync"
                        : active ? AuraCombatClient.startup(p) > 0 ? "hud.mivaren.aura.startup"
                        : AuraCombatClient.recovery(p) > 0 ? "hud.mivaren.aura.recovery"
                        : "hud.mivaren.aura.active"
                        : ready ? "hud.mivaren.aura.ready" : "hud.mivaren.aura.earn");
        if (!compact) {
            int statusColor = ready ? 0xffffe6a1 : 0xffd6bfef;
            g.m_280614_(mc.f_91062_, status, x + (width - mc.f_91062_.m_92852_(status)) / 2, y + 25, statusColor, true);
        }

            float gainAmount = ClientAuraState.damageGain() + ClientAuraState.killGain();
            if (gainAmount > 0f && gainAge < 32f) {
                // Full opacity until age 22, then linear fade to 0 at 32; e.g. age 27 gives 0.5,
                // so alpha 127.
                int gainAlpha = (int) (255f * Mth.m_14036_((32f - gainAge) / 10f, 0f, 1f));
                // Rises 0.12 px per unit of age; compact mode starts 10 px higher to fit the
                // second line.
                int toastY = y - (compact ? 23 : 13) - (int) (gainAge * 0.12f);
                boolean kill = ClientAuraState.killGain() > 0f;
                Component gain = compact
                        ? Component.m_237113_("+" + number(gainAmount))
                        : Component.m_237110_(kill ? "hud.mivaren.aura.gain_kill"
                        : "hud.mivaren.aura.gain_damage", number(gainAmount));
                Component cause = Component.m_237115_(kill ? "hud.mivaren.aura.kill" : "hud.mivaren.aura.damage");
                int toastWidth = compact ? Math.max(mc.f_91062_.m_92852_(gain), mc.f_91062_.m_92852_(cause)) : mc.f_91062_.m_92852_(gain);
                int toastX = x + (width - toastWidth) / 2;
                int textHeight = compact ? 20 : 10;
                g.m_280509_(toastX - 4, toastY - 2, toastX + toastWidth + 4, toastY + textHeight, alpha(0xff181025, (int) (gainAlpha * 0.8f)));
                if (gainAlpha > 8) {
                    int color = alpha(kill ? 0xffffdb75 : 0xff9df4ff, gainAlpha);
                    g.m_280614_(mc.f_91062_, gain, x + (width - mc.f_91062_.m_92852_(gain)) / 2, toastY, color, true);
                    if (compact) {
                        g.m_280614_(mc.f_91062_, cause, x + (width - mc.f_91062_.m_92852_(cause)) / 2, toastY + 10, color, true);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    float age = gainAge / 32f;
                    // Four sparkles at 1/8, 3/8, 5/8 and 7/8 of the rail. Odd ones rise 10 px over
                    // the toast's life and even ones 7 px, fading as they go.
                    int sx = railX + (int) ((float) railW * (i + 0.5f) / 4f);
                    int sy = railY - (int) (3f + age * (7 + i % 2 * 3));
                    star(g, sx, sy, alpha(ready ? spectrum(time / 140f + i * 0.17f) : 0xffe4adff, (int) (gainAlpha * (1f - age))), 1);
                }
            }

            // Six stars spread from the left edge to the right edge (i / 5, so the last lands on x
            // + width), rising 9 px and fading out over 24 units.
            if (ready && readyAge < 24f) {
                float burst = readyAge / 24f;
                for (int i = 0; i < 6; i++) {
                    int sx = x + width * i / 5;
                    int sy = y - 3 - (int) (burst * 9f);
                    int color = spectrum(i / 6f + time / 140f);
                    star(g, sx, sy, alpha(color, (int) (180f * (1f - burst))), 2);
                }
            }
            AuraKillBadge.render(g, width, y, compact, partial);
        } finally {
            g.m_280168_().m_85849_();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Positive values below 0.1 show as "<0.1". Values within 0.05 of a whole number print as an
     * integer, otherwise with one decimal; e.g. 2.96 gives "3" and 2.5 gives "2.5".
     */
    private static String number(float value) {
        if (value > 0f && value < .1f) return "<0.1";
        return Math.abs(value - Math.round(value)) < .05f
                ? Integer.toString(Math.round(value)) : String.format(Locale.ROOT, "%.1f", value);
    }

    private static void auraEmblem(GuiGraphics g, int x, int y, float charge, float activeBlend, float time, float flash) {
        int base = mix(0xff796694, 0xffb6f4ff, .25f + charge * .75f);
        // Glow alpha is 10 + 14 * charge + 32 * flash, plus up to 12 of breathing while active;
        // e.g. full charge, no flash, idle gives 24.
        int glow = Math.round(10 + charge * 14 + flash * 32 + activeBlend * (.5f + .5f * Mth.m_14031_(time * .055f)) * 12);
        for (int i = 0; i < EMBLEM_ROWS.length; i++) {
            int half = EMBLEM_ROWS[i], py = y + i - 5;
            int color = mix(mix(base, 0xffeedbff, i / 10f * .35f), spectrum(time / 140f + i * .045f), activeBlend);
            // Each row is drawn twice: a halo 1 px wider on each side at the glow alpha, then the
            // opaque body lightened by the flash.
            g.m_280509_(x - half - 1, py, x + half + 2, py + 1, alpha(color, glow));
            g.m_280509_(x - half, py, x + half + 1, py + 1, mix(color, 0xffffffff, flash * .30f));
        }
        // Dark 3x3 core with a 1x2 spark above it.
        g.m_280509_(x - 1, y - 1, x + 2, y + 2, 0xff171126);
        g.m_280509_(x, y - 4, x + 1, y - 2, mix(mix(base, 0xffffffff, .55f), 0xfff4f4ff, activeBlend));
    }

    private static int spectrum(float h) {
        // Only the fractional part of h is used, so an ever-growing time cycles the hue; the
        // result is forced opaque.
        return 0xff000000 | Mth.m_14169_(h - (float) Math.floor(h), 0.62f, 1.0f);
    }

    private static int alpha(int color, int alpha) {
        // Clamps alpha to 0..255 and replaces the top byte; e.g. 300 becomes 0xff and -5 becomes
        // 0x00, while the RGB bits are kept.
        return MathCompat.clamp(alpha, 0, 255) << 24 | color & 0x00ffffff;
    }

    /**
     * Per-channel linear blend with t clamped to 0..1. The input alphas are dropped and the result
     * is always opaque, so callers apply alpha afterwards; e.g. black and white at 0.5 give
     * 0xff808080.
     */
    private static int mix(int from, int to, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        int r = Math.round(((from >> 16) & 255) * (1 - t) + ((to >> 16) & 255) * t);
        int gg = Math.round(((from >> 8) & 255) * (1 - t) + ((to >> 8) & 255) * t);
        int b = Math.round((from & 255) * (1 - t) + (to & 255) * t);
        return 0xff000000 | r << 16 | gg << 8 | b;
    }

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.m_280509_(x, y, x + w, y + 1, c);
        g.m_280509_(x, y + h - 1, x + w, y + h, c);
        // Side edges skip the first and last rows so the corner pixels are not drawn twice with a
        // translucent colour.
        g.m_280509_(x, y + 1, x + 1, y + h - 1, c);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, c);
    }

    private static void corners(GuiGraphics g, int x, int y, int w, int h, int c) {
        for (int cx : new int[]{0, w - 1})
            for (int cy : new int[]{0, h - 1}) {
                int px = x + cx, py = y + cy;
                // At each corner two 4 px arms point inward along the edges, for example from px
                // to px + 4 on the left side and from px - 3 to px + 1 on the right.
                g.m_280509_(px - (cx == 0 ? 0 : 3), py, px + (cx == 0 ? 4 : 1), py + 1, c);
                g.m_280509_(px, py - (cy == 0 ? 0 : 3), px + 1, py + (cy == 0 ? 4 : 1), c);
            }
    }

    /**
     * Plus-shaped sparkle with arms of r pixels; r = 1 gives a 3x3 cross.
     */
    private static void star(GuiGraphics g, int x, int y, int c, int r) {
        g.m_280509_(x - r, y, x + r + 1, y + 1, c);
        g.m_280509_(x, y - r, x + 1, y + r + 1, c);
    }
}
