/*
 * Builds the streak badge from ClientAuraState's streak and its age. render fades the badge in
 * over the first 3 units and out over the last 12 of 56, then passes one alpha to both draw and
 * text so the icon and the words fade together. draw stacks skulls resampled from one 17x17 glyph,
 * under an optional glow halo and at tier 5 beneath a crown of bars. The halo intensities are
 * computed once at class initialisation. Colours stay plain RGB until color attaches the alpha
 * byte.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Kill-streak badge drawn above the aura plate: a procedural skull stack
 * (with a glow halo and crown at higher tiers) plus the streak title.
 */
public final class AuraKillBadge {
    /**
     * Badge canvas size; the halo tables hold one entry per canvas pixel.
     */
    private static final int WIDTH = 55;
    private static final int HEIGHT = 38;
    // Accent colour per streak tier.
    private static final int[] ACCENTS = {0x63e8ff, 0xba91ff, 0xf477e8, 0xb18aff, 0xffd171};
    /**
     * Indexed by tier - 1; streaks above five use "KILL STREAK" instead.
     */
    private static final String[] NAMES = {"KILL", "DOUBLE KILL", "TRIPLE KILL", "QUADRA KILL", "PENTA KILL"};

    // 17x17 skull glyph; '.' is transparent, every other letter selects a shade.
    private static final String[] SKULL = {
            ".....DDDDDDD.....", "...DDWWWWWWWDD...", "..DWWWWWWWWWWWD..",
            ".DWFFFFFFFFFFFSD.", ".DFFFFFFFFFFFSSD.", "DFFFFFFFFFFFFFSSD",
            "DFEEEEFFFFFEEEESD", "DEEEEEFFFFFEEEEED", "DSEEEEFFNFFEEEESD",
            ".DSEEFFNNNFFEESD.", ".DSFFFFNNNFFFFSD.", "..DSFFFFFFFFFSD..",
            "...DFFFFFFFFFD...", "...DSFDFDFDFSD...", "....DWDFDFDSD....",
            "....DSSSSSSSD....", ".....DDDDDDD....."
    };

    // Crown bars: x, y, width, height, colour.
    private static final int[][] CROWN = {
            {19, 10, 17, 3, 0xc48b38}, {20, 9, 15, 2, 0xffd171},
            {19, 7, 3, 4, 0xf0b94f}, {26, 5, 3, 6, 0xffd171},
            {33, 7, 3, 4, 0xf0b94f},
    };

    private AuraKillBadge() {
    }

    /**
     * width is the aura panel's width and y its top edge, both in the panel's translated space.
     */
    public static void render(GuiGraphics g, int width, int y, boolean compact, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        int streak = ClientAuraState.streak();
        float age = ClientAuraState.streakAge(partial);
        if (!ClientAuraState.present() || streak <= 0 || age >= 56.0f) {
            return;
        }
        float join = Mth.m_14036_(age / 3.0f, 0.0f, 1.0f);
        // join ramps 0 to 1 over the first 3 units; the second factor fades over the last 12; e.g.
        // age 50 gives 1 * 0.5, so alpha 128.
        int alpha = Math.round(255.0f * join * Mth.m_14036_((56.0f - age) / 12.0f, 0.0f, 1.0f));
        if (alpha <= 8) {
            return;
        }
        int tier = Math.min(5, streak);
        String action = streak > 5 ? "KILL STREAK" : NAMES[tier - 1];
        String count = "\u00d7" + streak;
        Component name = Component.m_237110_("hud.mivaren.aura.streak", streak);
        int actionWidth = mc.f_91062_.m_92895_(action);
        int infoWidth = Math.max(actionWidth, mc.f_91062_.m_92852_(name));
        // The side-by-side layout needs the text, starting at x 63, plus 2 px to fit in the panel.
        // Otherwise the icon is centred and two text lines go below it, raising the stack height
        // to 62; e.g. width 150 and info 90 gives 155, so vertical.
        boolean vertical = 63 + infoWidth + 2 > width;
        int stackHeight = vertical ? 62 : HEIGHT;
        int top = y - (compact ? 31 : 21) - stackHeight;
        // Slides up 2 px into place while fading in.
        top -= Math.round((1.0f - join) * 2.0f);
        int accent = color(ACCENTS[tier - 1], alpha);
        int iconX = vertical ? (width - WIDTH) / 2 : 0;

        draw(g, iconX, top, tier, alpha);
        if (vertical) {
            // "DOUBLE KILL" becomes "DOUBLE" over "KILL" plus the count, "KILL" alone keeps the
            // count on line two, and streaks above five show "STREAK" over the count.
            String[] parts = action.split(" ");
            String line1 = streak > 5 ? "STREAK" : parts[0];
            String line2 = streak > 5 || parts.length == 1 ? count : parts[1] + " " + count;
            text(g, Component.m_237113_(line1), (width - mc.f_91062_.m_92895_(line1)) / 2, top + HEIGHT + 2, accent, alpha);
            text(g, Component.m_237113_(line2), (width - mc.f_91062_.m_92895_(line2)) / 2, top + HEIGHT + 12, color(0xf4e8ff, alpha), alpha);
        } else {
            int x = 63;
            text(g, Component.m_237113_(action), x, top + 10, accent, alpha);
            text(g, name, x, top + 22, color(0xe2d1eb, alpha), alpha);
        }
    }

    /**
     * Tier is clamped to 1..5. The halo is drawn first so the skulls cover it. Tier 3 and above
     * draws two smaller rear skulls and then a larger front skull overlapping them.
     */
    public static void draw(GuiGraphics g, int x, int y, int tier, int alpha) {
        if (alpha <= 0) {
            return;
        }
        tier = MathCompat.clamp(tier, 1, 5);
        if (tier >= 3) {
            halo(g, x, y, tier, alpha);
        }
        if (tier == 1) {
            skull(g, x + 19, y + 10, 17, false, alpha);
        } else if (tier == 2) {
            skull(g, x + 8, y + 10, 17, false, alpha);
            skull(g, x + 30, y + 10, 17, false, alpha);
        } else {
            skull(g, x + 8, y + 9, 15, true, alpha);
            skull(g, x + 32, y + 9, 15, true, alpha);
            skull(g, x + 18, y + 13, 19, false, alpha);
        }
        if (tier == 5) {
            // All shadows are drawn in the first pass and all bars in the second, so no shadow
            // lands on top of a neighbouring bar.
            for (int pass = 0; pass < 2; pass++) {
                for (int[] b : CROWN) {
                    bar(g, x + b[0], y + b[1], b[2], b[3], b[4], alpha, pass == 0);
                }
            }
            pixel(g, x + 20, y + 7, 0xfff1b3, alpha);
            pixel(g, x + 27, y + 5, 0xfff1b3, alpha);
            pixel(g, x + 34, y + 7, 0xfff1b3, alpha);
            pixel(g, x + 27, y + 11, 0x9c3a70, alpha);
        }
    }

    private static void halo(GuiGraphics g, int x, int y, int tier, int alpha) {
        int[] shape = tier == 5 ? CROWN_HALO : CLUSTER_HALO;
        // Peak halo strength grows with tier; tiers 3 and 4 share the cluster shape and tier 5
        // uses the crown shape.
        int core = tier == 3 ? 55 : tier == 4 ? 80 : 100;
        for (int py = 0; py < HEIGHT; py++) {
            for (int px = 0; px < WIDTH; px++) {
                // Dividing by 65025 (255 * 255) normalises both 0..255 factors; e.g. shape 255 at
                // full alpha on tier 3 gives 55.
                int level = Math.round(shape[py * WIDTH + px] * core * alpha / 65025.0f);
                if (level > 0) {
                    pixel(g, x + px, y + py, ACCENTS[tier - 1], level);
                }
            }
        }
    }

    /**
     * Static fields initialise in textual order, so these must stay below SKULL and CROWN, which
     * buildHalo reads.
     */
    private static final int[] CLUSTER_HALO = buildHalo(false);
    private static final int[] CROWN_HALO = buildHalo(true);

    /**
     * Rasterizes the three-skull silhouette (plus the crown when requested) and
     * returns a 0-255 glow intensity per badge pixel that decays with squared
     * distance to the nearest solid pixel.
     */
    private static int[] buildHalo(boolean crown) {
        boolean[] solid = new boolean[WIDTH * HEIGHT];
        // Same positions and sizes as the tier-3+ skulls in draw, so the glow follows the drawn
        // silhouette.
        int[][] skullBoxes = {{8, 9, 15}, {32, 9, 15}, {18, 13, 19}};
        for (int[] s : skullBoxes) {
            for (int py = 0; py < s[2]; py++) {
                for (int px = 0; px < s[2]; px++) {
                    if (glyph(px, py, s[2]) != '.') {
                        solid[(s[1] + py) * WIDTH + s[0] + px] = true;
                    }
                }
            }
        }
        if (crown) {
            for (int[] b : CROWN) {
                // Each crown bar is grown by 1 px on every side to match its shadow.
                for (int yy = b[1] - 1; yy <= b[1] + b[3]; yy++) {
                    for (int xx = b[0] - 1; xx <= b[0] + b[2]; xx++) {
                        solid[yy * WIDTH + xx] = true;
                    }
                }
            }
        }
        int[] dist = new int[WIDTH * HEIGHT];
        double s2 = 12.5;
        // exp(-36 / 12.5) equals this cutoff, so subtracting it and renormalising makes the glow
        // hit exactly zero at 6 px; a 1 px neighbour gets about 234.
        double cutoff = Math.exp(-2.88);     // glow reaches zero at 6px
        for (int py = 0; py < HEIGHT; py++) {
            for (int px = 0; px < WIDTH; px++) {
                if (solid[py * WIDTH + px]) {
                    continue;
                }
                // Starting at 36 gives zero glow when nothing solid lies within the ±6 window;
                // corner distances beyond 36 can never win.
                int best = 36;                // search radius 6
                for (int yy = Math.max(0, py - 6); yy <= Math.min(HEIGHT - 1, py + 6); yy++) {
                    for (int xx = Math.max(0, px - 6); xx <= Math.min(WIDTH - 1, px + 6); xx++) {
                        if (solid[yy * WIDTH + xx]) {
                            best = Math.min(best, (yy - py) * (yy - py) + (xx - px) * (xx - px));
                        }
                    }
                }
                // Pixels on the canvas border get 0 and those 1 px in get half, so the glow never
                // ends in a hard edge.
                double gain = Math.min(1.0, Math.min(Math.min(px, WIDTH - 1 - px),
                        Math.min(py, HEIGHT - 1 - py)) / 2.0);   // soft canvas edge
                dist[py * WIDTH + px] = (int) Math.round(255.0 * gain * (Math.exp(-best / s2) - cutoff) / (1.0 - cutoff));
            }
        }
        return dist;
    }

    private static char glyph(int px, int py, int size) {
        // Nearest-neighbour resample of the 17x17 skull to the requested size.
        int sy = Math.min(16, (2 * py + 1) * 17 / (2 * size));
        // Samples at pixel centres; e.g. size 15 maps px 0 to 0 and px 14 to 16, and size 19 maps
        // px 9 to 8.
        int sx = Math.min(16, (2 * px + 1) * 17 / (2 * size));
        return SKULL[sy].charAt(sx);
    }

    private static void skull(GuiGraphics g, int x, int y, int size, boolean rear, int alpha) {
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                char glyph = glyph(px, py, size);
                // Rear skulls use dimmer W, F and S shades; '.' and unknown letters map to -1,
                // which no 24-bit shade can equal, so they are skipped.
                int rgb = switch (glyph) {
                    case 'W' -> rear ? 0xd8cdd9 : 0xfffaea;
                    case 'F' -> rear ? 0xbbafbf : 0xe8dfcf;
                    case 'S' -> rear ? 0x83768f : 0xa69dae;
                    case 'D' -> 0x191725;
                    case 'E', 'N' -> 0x24212e;
                    default -> -1;
                };
                if (rgb != -1) {
                    pixel(g, x + px, y + py, rgb, alpha);
                }
            }
        }
    }

    private static void bar(GuiGraphics g, int x, int y, int w, int h, int rgb, int alpha, boolean shadow) {
        if (shadow) {
            // Shadow extends 1 px past the bar on each side.
            g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, color(0x191725, alpha));
        } else {
            g.m_280509_(x, y, x + w, y + h, color(rgb, alpha));
        }
    }

    private static void text(GuiGraphics g, Component text, int x, int y, int rgb, int alpha) {
        Font font = Minecraft.m_91087_().f_91062_;
        int edge = color(0x17121d, alpha);
        // Four copies offset by 1 px in each direction form a dark outline, drawn before the
        // coloured text on top.
        g.m_280614_(font, text, x - 1, y, edge, false);
        g.m_280614_(font, text, x + 1, y, edge, false);
        g.m_280614_(font, text, x, y - 1, edge, false);
        g.m_280614_(font, text, x, y + 1, edge, false);
        g.m_280614_(font, text, x, y, rgb, false);
    }

    private static void pixel(GuiGraphics g, int x, int y, int rgb, int alpha) {
        g.m_280509_(x, y, x + 1, y + 1, color(rgb, alpha));
    }

    private static int color(int rgb, int alpha) {
        // Same packing as AuraHud.alpha: clamped alpha in the top byte, RGB kept below it.
        return MathCompat.clamp(alpha, 0, 255) << 24 | rgb & 0xffffff;
    }
}
