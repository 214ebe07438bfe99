// Stand-in for the host class com.mojang.blaze3d.pipeline.TextureTarget.
package com.mojang.blaze3d.pipeline;


public class TextureTarget extends RenderTarget {
}
