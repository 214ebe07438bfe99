// Stand-in for the host class com.mojang.blaze3d.vertex.DefaultVertexFormat.
package com.mojang.blaze3d.vertex;


public class DefaultVertexFormat {
}
