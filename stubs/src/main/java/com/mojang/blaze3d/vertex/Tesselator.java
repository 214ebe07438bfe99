// Stand-in for the host class com.mojang.blaze3d.vertex.Tesselator.
package com.mojang.blaze3d.vertex;


public class Tesselator {
}
