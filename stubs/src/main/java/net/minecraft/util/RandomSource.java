// Stand-in for the host class net.minecraft.util.RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Here the source is backed by java.util.Random, whereas the game's create() returns its own
     * generator class.
     */
    static RandomSource m_216327_() {
        return new Simple(new Random());
    }

    static RandomSource m_216335_(long seed) {
        return new Simple(new Random(seed));
    }

    void m_188584_(long seed);

    double m_188500_();

    float m_188501_();

    int m_188503_(int bound);

    boolean m_188499_();

    double m_188583_();

    default double nextDouble() {
        return m_188500_();
    }

    default float nextFloat() {
        return m_188501_();
    }

    // Plain java.util.Random-backed source.
    final class Simple implements RandomSource {
        private final Random random;

        public Simple(Random random) {
            this.random = random;
        }

        @Override public void m_188584_(long seed) { random.setSeed(seed); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
    }
}
