// Stand-in for the host class com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;


public class InputConstants {
    public static class Key {
    }
    public enum Type {
        KEYSYM, MOUSE;
    }
}
