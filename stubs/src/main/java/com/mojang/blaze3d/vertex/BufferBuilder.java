// Stand-in for the host class com.mojang.blaze3d.vertex.BufferBuilder.
package com.mojang.blaze3d.vertex;


public class BufferBuilder {
}
