// Stand-in for the host class com.mojang.blaze3d.vertex.BufferUploader.
package com.mojang.blaze3d.vertex;


public class BufferUploader {
}
