/*
 * Fills both images pixel by pixel on the first register() call, uploads them through Minecraft's
 * texture manager under fixed ids, and sets a flag so later calls return at once.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Procedurally generated textures registered at runtime: a 4x4 palette atlas with
 * 64 px cells and a small edge-faded gold mask for dominion effects.
 */
public final class RoyalTexture {

    public static final ResourceLocation ID = new ResourceLocation("mivaren", "dynamic/absolute_tsar_atlas");

    /** 16x16 gold mask whose edges fade out. */
    public static final ResourceLocation DOMINION_ID = new ResourceLocation("mivaren", "dynamic/royal_dominion_effect");

    private static boolean ready;

    private RoyalTexture() { }

    public static void register() {
        if (ready) {
            return;
        }
        final NativeImage image = new NativeImage(256, 256, true);
        final int[][][] quadrant = {
                {{45, 48, 54}, {38, 41, 47}, {31, 34, 40}, {132, 17, 29}},
                {{103, 111, 122}, {86, 94, 105}, {69, 76, 86}, {91, 13, 25}},
                {{218, 224, 229}, {197, 205, 213}, {169, 179, 190}, {235, 235, 229}},
                {{184, 132, 48}, {159, 108, 34}, {130, 84, 25}, {8, 9, 12}}
        };
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                // The first index is the 64 px column, the second the row.
                final int[] base = quadrant[x / 64][y / 64];
                // Grain is +8 where (x/3 + y/5) % 11 is 0, else -5 where (x/7 + y/4) % 9 is 0.
                // Clamp keeps each channel within 0 to 255.
                final int grain = ((x / 3 + y / 5) % 11 == 0) ? 8 : ((x / 7 + y / 4) % 9 == 0) ? -5 : 0;
                image.m_84988_(x, y, rgba(clamp(base[0] + grain), clamp(base[1] + grain), clamp(base[2] + grain)));
            }
        }
        Minecraft.m_91087_().m_91097_().m_118495_(ID, new DynamicTexture(image));

        final NativeImage dominion = new NativeImage(16, 16, true);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            // Distance to the nearest border: the outer ring gets alpha 80, the next ring 170, and
            // the interior 255.
            final int edge = Math.min(Math.min(x, 15 - x), Math.min(y, 15 - y));
            final int alpha = edge == 0 ? 80 : edge == 1 ? 170 : 255;
            // The noise takes only the values 0, 5, 10 or 15.
            final int goldNoise = ((x * 3 + y * 5) & 3) * 5;
            dominion.m_84988_(x, y, rgba(255, 235 - goldNoise, 166 - goldNoise, alpha));
        }
        Minecraft.m_91087_().m_91097_().m_118495_(DOMINION_ID, new DynamicTexture(dominion));
        ready = true;
    }

    // ABGR in little-endian native-image storage.
    private static int rgba(int red, int green, int blue) {
        // Red sits in the lowest byte and alpha is fixed at 255.
        return 0xFF000000 | (blue << 16) | (green << 8) | red;
    }

    private static int rgba(int red, int green, int blue, int alpha) {
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
