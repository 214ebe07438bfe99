// Stand-in for the host class com.mojang.math.Axis.
package com.mojang.math;


public interface Axis {
}
