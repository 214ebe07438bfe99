// Stand-in for the host class net.minecraft.client.gui.GuiGraphics.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector4f;

// Records what is drawn (strings, fills, items, entities) instead of drawing; positions are on screen, after the pose.
public class GuiGraphics {
    public record Op(String kind, String text, int x1, int y1, int x2, int y2, int colour) {
        @Override
        public String toString() {
            return switch (this.kind) {
                case "string" -> String.format(Locale.ROOT, "string \"%s\" at %d,%d colour %08X", this.text, this.x1, this.y1, this.colour);
                case "fill", "gradient" -> String.format(Locale.ROOT, "%s %d,%d..%d,%d colour %08X%s", this.kind, this.x1, this.y1,
                        this.x2, this.y2, this.colour, this.text.isEmpty() ? "" : " " + this.text);
                default -> String.format(Locale.ROOT, "%s %s at %d,%d", this.kind, this.text, this.x1, this.y1);
            };
        }
    }

    /**
     * Every draw call lands here as an Op, and nothing in this stub writes vertices into the
     * buffer source, unlike the game's GuiGraphics, which renders into it.
     */
    public final List<Op> ops = new ArrayList<>();
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final ArrayDeque<int[]> scissors = new ArrayDeque<>();
    private final int width;
    private final int height;

    // Sized to the client's scaled GUI.
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
        this.width = minecraft.guiWidth;
        this.height = minecraft.guiHeight;
    }

    public int m_280182_() {
        return this.width;
    }

    public int guiWidth() {
        return m_280182_();
    }

    public int m_280206_() {
        return this.height;
    }

    public int guiHeight() {
        return m_280206_();
    }

    public PoseStack m_280168_() {
        return this.pose;
    }

    public PoseStack pose() {
        return m_280168_();
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return this.bufferSource;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return m_280091_();
    }

    public void m_280262_() {
        if (this.bufferSource != null) this.bufferSource.m_109911_();
    }

    public void flush() {
        m_280262_();
    }

    // Scissor areas nest: each one is cut to the one around it.
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] a = screen(x1, y1), b = screen(x2, y2);
        int[] area = {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1])};
        if (!this.scissors.isEmpty()) {
            int[] outer = this.scissors.peek();
            area = new int[]{Math.max(area[0], outer[0]), Math.max(area[1], outer[1]), Math.min(area[2], outer[2]), Math.min(area[3], outer[3])};
        }
        this.scissors.push(area);
        // Later ops are not clipped to this area, unlike the game, which turns on the GL scissor
        // box.
        this.ops.add(new Op("scissor", "on", area[0], area[1], area[2], area[3], 0));
    }

    public void disableScissor() {
        if (this.scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        this.scissors.pop();
        this.ops.add(new Op("scissor", "off", 0, 0, 0, 0, 0));
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {
        fillOp("fill", "", x1, y1, x2, y2, colour);
    }

    public void fill(int x1, int y1, int x2, int y2, int colour) {
        m_280509_(x1, y1, x2, y2, colour);
    }

    public void m_285944_(RenderType type, int x1, int y1, int x2, int y2, int colour) {
        fillOp("fill", String.valueOf(type), x1, y1, x2, y2, colour);
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colourFrom, int colourTo) {
        fillOp("gradient", String.format(Locale.ROOT, "to %08X", colourTo), x1, y1, x2, y2, colourFrom);
    }

    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        if (text == null) return 0;
        int[] at = screen(x, y);
        // As the font draws it: a colour given without alpha (top six bits clear) is opaque.
        if ((colour & 0xFC000000) == 0) colour |= 0xFF000000;
        this.ops.add(new Op("string", text, at[0], at[1], at[0] + font.m_92895_(text), at[1] + 9, colour));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280614_(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, colour, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, text.text(), x, y, colour, shadow);
    }

    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, text, x, y, colour, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return m_280614_(font, text, x, y, colour, shadow);
    }

    public int drawString(Font font, String text, int x, int y, int colour) {
        return m_280056_(font, text, x, y, colour, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int colour) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, colour, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {
        drawCenteredString(font, text.getString(), x, y, colour);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        int[] at = screen(x, y);
        // Only a 16 by 16 box at the moved corner is recorded; the game renders the item's model
        // there.
        this.ops.add(new Op("item", String.valueOf(stack), at[0], at[1], at[0] + 16, at[1] + 16, 0));
    }

    // An entity drawn into the GUI (as the inventory screen does).
    public void recordEntity(LivingEntity entity, float x, float y, float scale) {
        int[] at = screen(Math.round(x), Math.round(y));
        this.ops.add(new Op("entity", entity + " scale " + scale, at[0], at[1], at[0], at[1], 0));
    }

    private void fillOp(String kind, String note, int x1, int y1, int x2, int y2, int colour) {
        int[] a = screen(x1, y1), b = screen(x2, y2);
        this.ops.add(new Op(kind, note, Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]), colour));
    }

    private int[] screen(int x, int y) {
        Vector4f v = new Vector4f(x, y, 0.0F, 1.0F).mul(this.pose.m_85850_().m_252922_());
        return new int[]{Math.round(v.x()), Math.round(v.y())};
    }
}
