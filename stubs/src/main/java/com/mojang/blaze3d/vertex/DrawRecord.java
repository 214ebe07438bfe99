// Stand-in helper (no host class): tallies the vertices drawn per render type or draw name so the launcher can print them.
package com.mojang.blaze3d.vertex;

import java.util.Map;
import java.util.TreeMap;

public final class DrawRecord {
    private static final Map<String, Integer> VERTICES = new TreeMap<>();

    private DrawRecord() {
    }

    public static synchronized void add(String name, int vertices) {
        VERTICES.merge(name, vertices, Integer::sum);
    }

    public static synchronized Map<String, Integer> snapshot() {
        return new TreeMap<>(VERTICES);
    }

    public static synchronized void clear() {
        VERTICES.clear();
    }
}
