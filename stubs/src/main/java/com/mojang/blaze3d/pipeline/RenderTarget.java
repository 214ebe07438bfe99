// Stand-in for the host class com.mojang.blaze3d.pipeline.RenderTarget.
package com.mojang.blaze3d.pipeline;


public class RenderTarget {
}
