// Stand-in for the host class com.mojang.blaze3d.vertex.VertexSorting.
package com.mojang.blaze3d.vertex;


public class VertexSorting {
}
