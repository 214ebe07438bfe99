/*
 * Builds and draws the commander armor status panel from the synced client state of the local
 * player. `layout` picks a size and position: beside the hotbar when that leaves room at 75% scale
 * or more, otherwise centred above the hotbar at 60% scale at most. `render` picks one status line
 * and then draws at unscaled panel coordinates inside a translate-and-scale push, so every offset
 * below is in 198×72 panel units. Lanes, the timer and the progress bar all read the same command
 * age and masks, so they change together from one frame to the next.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.client.DeltaTracker;
import dev.mivaren.commander.CommanderCommand;
import dev.mivaren.commander.CommanderMotion;
import dev.mivaren.network.CommanderStatePayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Status panel for the commander armor set, drawn beside or above the hotbar.
 */
public final class CommanderHud {
    private static final int WIDTH = 198;
    private static final int HEIGHT = 72;
    private static final int GOLD = 0xD8BD79;
    private static final int PALE = 0xE5E8E4;
    private static final int MUTED = 0x9CABA8;

    public record Layout(int x, int y, float scale) {
        public int width() { return (int) Math.ceil(WIDTH * scale); }
        public int height() { return (int) Math.ceil(HEIGHT * scale); }
    }

    /**
     * First the panel shrinks to fit the screen, leaving a 12-pixel margin sideways and 86 pixels
     * for the hotbar area, but never below 0.40. On a 427×240 screen the shrink is 1, besideX is
     * 314 and besideScale is 107/198 ≈ 0.54, so the panel is not placed beside. The scale then
     * caps at 0.60, giving 119×44 at x 154 and y 118. On a 640-wide screen besideScale reaches 1,
     * so the panel sits beside the hotbar at full size.
     */
    public static Layout layout(int screenWidth, int screenHeight) {
        float shrink = Math.min(1.0F, Math.min(
                (screenWidth - 12.0F) / WIDTH,
                (screenHeight - 86.0F) / HEIGHT));
        shrink = Math.max(0.40F, shrink);
        int besideX = screenWidth / 2 + 101;
        float besideScale = Math.min(shrink,
                (screenWidth - besideX - 6.0F) / WIDTH);
        boolean beside = besideScale >= 0.75F;
        shrink = beside ? besideScale : Math.min(shrink, 0.60F);
        int width = (int) Math.ceil(WIDTH * shrink);
        int height = (int) Math.ceil(HEIGHT * shrink);
        int x = beside ? besideX : (screenWidth - width) / 2;
        // The side placement sits 5 pixels off the bottom, while the centred one clears 78 pixels
        // for the hotbar and the bars above it. The top is clamped to 4 so a tall panel never
        // leaves the screen.
        int y = Math.max(4, screenHeight - (beside ? 5 : 78) - height);
        return new Layout(x, y, shrink);
    }

    private CommanderHud() {}

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("hud.mivaren.commander." + key, args);
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Only shown for a living, non-spectating player wearing the full set while the GUI is visible.
        if (p == null || !p.m_6084_() || p.m_5833_() || mc.f_91066_.f_92062_
                || !CommanderCommand.hasFullSet(p)) return;
        // Skip screens too small to fit the panel.
        if (g.m_280182_() < 130 || g.m_280206_() < 116) return;

        CommanderStatePayload s = CommanderClient.state(p);
        boolean active = CommanderClient.active(p);
        int recovery = CommanderClient.recovery(p), remaining = CommanderClient.remaining(p);
        int reload = CommanderClient.orderRecovery(p);
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        float age = CommanderClient.commandAge(p, partialTick);
        int queued = active && s != null ? s.queued() : 0;
        // A squared distance above 90.25 means the player is more than 9.5 blocks from the anchor.
        boolean far = active && s != null && p.m_20182_().m_82557_(s.anchor()) > 90.25D;

        Component status;
        int statusColor = GOLD;
        // The status text is chosen in priority order: inactive, then queued orders, then
        // reloading, then under 48 ticks left, then out of range, and finally lanes ready.
        if (!active) {
            // When inactive, no payload reads as syncing. Otherwise leftover time reads as ending,
            // then recovery as recovering, else ready.
            status = tr(s == null ? "syncing" : s.remaining() > 0 ? "ending" : recovery > 0 ? "recovering" : "ready");
            statusColor = recovery > 0 ? MUTED : GOLD;
        } else if (queued > 0) {
            status = tr("queued", tr(queued == 1 ? "focus" : "spread"));
        } else if (reload > 0) {
            // A negative age means the command has not started yet. The aiming window ends at age
            // 22 for primary orders and at age 26 for the others.
            status = tr(age < 0 ? "forming" : age <= (s.primary() ? 22 : 26) ? "aiming" : "reloading");
        } else if (remaining < 48) {
            status = tr("ending");
            statusColor = MUTED;
        } else if (far) {
            status = tr("leash");
            statusColor = 0xE7A375;
        } else {
            status = tr("lanes_ready", key(mc.f_91066_.f_92096_),
                    Integer.bitCount(s.readyMask()), Integer.bitCount(s.presentMask()));
            // Orange warns that no present lane is ready to take an order.
            if (s.readyMask() == 0) statusColor = 0xE7A375;
        }

        Layout layout = layout(g.m_280182_(), g.m_280206_());
        g.m_280168_().m_85836_();
        // The try/finally keeps the pose push paired with its pop even if drawing throws.
        try {
            g.m_280168_().m_252880_(layout.x(), layout.y(), 0);
            g.m_280168_().m_85841_(layout.scale(), layout.scale(), 1);
            g.m_280509_(0, 0, WIDTH, HEIGHT, 0xD9111D20);
            g.m_280509_(0, 0, WIDTH, 1, 0xCFBFA066);
            g.m_280509_(0, HEIGHT - 1, WIDTH, HEIGHT, 0x806B785F);
            g.m_280509_(0, 1, 2, HEIGHT - 1, 0xFF9D814F);
            g.m_280509_(6, 6, 9, 9, 0xFFD8BD79);
            text(g, tr("title"), 14, 5, 123, GOLD);
            // Adding 19 before dividing by 20 rounds ticks up to whole seconds, so 21 ticks show 2
            // and 20 ticks show 1.
            Component timer = active
                    ? tr("seconds", Integer.valueOf((remaining + 19) / 20))
                    : recovery > 0 ? tr("seconds", Integer.valueOf((recovery + 19) / 20)) : tr("standby");
            right(g, timer, WIDTH - 7, 5, PALE);
            text(g, status, 8, 17, WIDTH - 16, statusColor);

            // Remaining time fills against a 300-tick span and recovery empties against a 200-tick
            // span. For example, 150 ticks remaining fills half the bar, and 50 ticks of recovery
            // leaves it at 0.75.
            float progress = active ? remaining / 300.0F
                    : recovery > 0 ? 1.0F - recovery / 200.0F : 1.0F;
            g.m_280509_(8, 29, 190, 32, 0xFF334349);
            g.m_280509_(8, 29, 8 + (int) ((WIDTH - 16) * progress), 32,
                    active ? 0xFFD0B977 : 0xFF779590);

            if (active) {
                // Three lanes are laid out 61 units apart, at x = 8, 69 and 130.
                for (int i = 0; i < 3; i++) {
                    int x = 8 + i * 61;
                    int fireTick = CommanderMotion.fireTick(s.primary(), i);
                    float activityAge = age;
                    // A lane's bar is empty until its fire tick and then refills linearly until
                    // age 48. With a fire tick of 10 at age 29, it shows (29 − 10) / 38 = 0.5. It
                    // stays full outside the 0–48 window.
                    float cycle = activityAge < 0.0F || activityAge >= 48.0F
                            ? 1.0F
                            : activityAge < fireTick ? 0f
                                : MathCompat.clamp((activityAge - fireTick) / (48 - fireTick), 0f, 1f);
                    // A lane flashes bright for the two ticks after it fires, stays dim while it
                    // reloads, and shows gold otherwise.
                    int recovered = activityAge >= fireTick && activityAge < fireTick + 2
                            ? 0xFFFFE7A4 : activityAge >= fireTick && activityAge < 48.0F
                            ? 0xFF85938D : 0xFFCFB778;
                    boolean present = (s.presentMask() & (1 << i)) != 0;
                    // During the 48-tick command a lane counts as ready by the order mask, and
                    // outside that window by the ready mask.
                    boolean ready = ((activityAge >= 0.0F && activityAge < 48.0F
                            ? s.orderMask() : s.readyMask()) & (1 << i)) != 0;
                    int color = recovered;
                    float shown = cycle;
                    if (!present) {
                        color = 0xFF435052;
                        shown = 0;
                    } else if (!ready) {
                        color = 0xFFD58C67;
                        shown = 0;
                    }
                    g.m_280509_(x, 38, x + 8, 41, color);
                    g.m_280509_(x + 7, 37, x + 29, 39, color);
                    g.m_280509_(x + 11, 39, x + 13, 43, color);
                    g.m_280509_(x, 45, x + 54, 47, 0xFF334349);
                    g.m_280509_(x, 45, x + (int) (54 * shown), 47, color);
                    // Absent and unready lanes get an extra mark next to the rifle shape.
                    if (!present || !ready) g.m_280509_(x + 34, 39, x + 43, 41, color);
                }
                text(g, tr("orders", key(mc.f_91066_.f_92096_), key(mc.f_91066_.f_92095_)), 8, 51, WIDTH - 16, PALE);
                text(g, tr("dismiss_count", ClientModEvents.abilityKeyLabel(),
                        Integer.bitCount(s.presentMask())),
                        8, 60, WIDTH - 16, MUTED);
            } else {
                text(g, tr(recovery > 0 ? "weapons_free" : "summon", ClientModEvents.abilityKeyLabel()),
                        8, 38, WIDTH - 16, PALE);
                text(g, tr("limits"), 8, 51, WIDTH - 16, MUTED);
                text(g, tr("damage"), 8, 60, WIDTH - 16, MUTED);
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Text wider than the given width is cut so that the trimmed text plus "…" fits. The width
     * budget never goes below zero.
     */
    private static void text(GuiGraphics g, Component c, int x, int y, int width, int color) {
        Font font = Minecraft.m_91087_().f_91062_;
        String value = c.getString();
        if (font.m_92895_(value) > width) {
            value = font.m_92834_(value, Math.max(0, width - font.m_92895_("…"))) + "…";
        }
        g.m_280056_(font, value, x, y, color, false);
    }

    private static Component key(KeyMapping key) {
        // Bindings that match mouse button 0 or 1 get the short lmb/rmb labels, and any other
        // binding shows its own key name.
        return key.m_90830_(0) ? tr("lmb") : key.m_90830_(1) ? tr("rmb") : key.m_90863_();
    }

    private static void right(GuiGraphics g, Component c, int x, int y, int color) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Here x is the right edge, so the text starts its own width to the left of it.
        g.m_280614_(font, c, x - font.m_92852_(c), y, color, false);
    }
}
