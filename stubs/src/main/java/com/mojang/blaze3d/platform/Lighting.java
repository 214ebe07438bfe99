// Stand-in for the host class com.mojang.blaze3d.platform.Lighting.
package com.mojang.blaze3d.platform;

// Keeps which light setup was chosen last.
public class Lighting {
    public static String current = "level";

    public static void setupForEntityInInventory() {
        current = "entity_in_inventory";
    }

    public static void setupFor3DItems() {
        current = "3d_items";
    }
}
