// Stand-in for the host class com.mojang.blaze3d.platform.GlStateManager.
package com.mojang.blaze3d.platform;


public class GlStateManager {
}
