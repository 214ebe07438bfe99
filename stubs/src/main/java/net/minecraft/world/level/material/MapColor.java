// Stand-in for the host class net.minecraft.world.level.material.MapColor.
package net.minecraft.world.level.material;

public class MapColor {
    public final int f_283871_;

    public MapColor(int rgb) {
        this.f_283871_ = rgb;
    }
}
