/*
 * Supplies the ids for the ivory armor textures and builds two of them in code. register paints a
 * 16x16 eyes image and a 16x16 laser image pixel by pixel and hands each to m_118495_ under
 * EYES_ID and LASER_ID. ID names a texture file path instead.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class IvoryTexture {
    public static final ResourceLocation ID =
            new ResourceLocation("mivaren", "textures/models/armor/judge_reimagined.png");
    public static final ResourceLocation EYES_ID =
            new ResourceLocation("mivaren", "dynamic/ivory_tyrant_eyes");
    public static final ResourceLocation LASER_ID =
            new ResourceLocation("mivaren", "dynamic/ivory_tyrant_laser");

    private static boolean ready;

    private IvoryTexture() {}

    public static void register() {
        // The ready guard makes later calls do nothing, so repeated AddLayers events never rebuild
        // or re-upload either texture.
        if (ready) return;
        NativeImage eyes = new NativeImage(16, 16, true);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // d is the distance to the nearest edge. Pixels with d below 2 form a two-pixel
                // border in the first colour: x=1, y=8 gives d=1 (border), while x=5, y=5 gives
                // d=5 (inner colour).
                int d = Math.min(Math.min(x, 15 - x), Math.min(y, 15 - y));
                eyes.m_84988_(x, y, d < 2 ? 0xFF0808B8 : 0xFF1818FF);
            }
        }
        Minecraft.m_91087_().m_91097_().m_118495_(EYES_ID, new DynamicTexture(eyes));

        NativeImage laser = new NativeImage(16, 16, true);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // core falls linearly from the middle rows to 0 at rows 0 and 15. Row 7 gives core
                // about 0.933, so a=230, g=221 (226 on columns divisible by 4) and b=162. Row 0
                // gives a=0.
                double core = Math.max(0, 1.0 - Math.abs(y - 7.5) / 7.5);
                double flicker = (x % 4 == 0) ? 0.13 : 0.0;
                int a = (int)(255.0 * Math.pow(core, 1.45));
                int r = 255;
                int g = (int)Math.min(255, 30 + 205 * core + 40*flicker);
                int b = (int)Math.min(255, 18 + 155 * core);
                // pixels are packed as ABGR
                laser.m_84988_(x, y, (a << 24) | (b << 16) | (g << 8) | r);
            }
        }
        Minecraft.m_91087_().m_91097_().m_118495_(LASER_ID, new DynamicTexture(laser));
        ready = true;
    }
}
