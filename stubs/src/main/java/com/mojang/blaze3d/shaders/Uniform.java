// Stand-in for the host class com.mojang.blaze3d.shaders.Uniform.
package com.mojang.blaze3d.shaders;


public class Uniform {
}
