/*
 * Spawns one casing particle and, on even shot ordinals, one belt-link particle at an ejection
 * port. Velocities are built along the caller's right, up and forward vectors, so the ejection
 * follows the gun's orientation. Each velocity sums a random range along each of those vectors
 * plus a small random jitter on the three world axes.
 */
package dev.mivaren.client;

import dev.mivaren.registry.ModParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

final class JuggernautEjectionEffects {

    private JuggernautEjectionEffects() {
    }

    static void spawn(
            ClientLevel level,
            RandomSource random,
            Vec3 port,
            Vec3 right,
            Vec3 up,
            Vec3 forward,
            int shotOrdinal) {
        // The casing flies mostly right (0.135 to 0.2) and up (0.07 to 0.125). Its forward term
        // runs from −0.025 to −0.005, so it always drifts slightly backward.
        Vec3 casingVelocity = right.m_82490_(
                0.135
                        + random.m_188500_()
                                * 0.065)
                .m_82549_(up.m_82490_(
                        0.070
                                + random.m_188500_()
                                        * 0.055))
                .m_82549_(forward.m_82490_(
                        -0.025
                                + random.m_188500_()
                                        * 0.020))
                .m_82549_(jitter(
                        random,
                        0.018));
        level.m_7106_(
                ModParticles.JUGGERNAUT_CASING.get(),
                port.f_82479_,
                port.f_82480_,
                port.f_82481_,
                casingVelocity.f_82479_,
                casingVelocity.f_82480_,
                casingVelocity.f_82481_);

        // A belt link drops on every other shot.
        if ((shotOrdinal & 1) == 0) {
            // The bit test also treats 0 and negative even ordinals as even. The link is slower
            // than the casing: right 0.082 to 0.117, up 0.025 to 0.06, forward −0.04 to −0.022.
            Vec3 linkVelocity = right.m_82490_(
                    0.082
                            + random.m_188500_()
                                    * 0.035)
                    .m_82549_(up.m_82490_(
                            0.025
                                    + random.m_188500_()
                                            * 0.035))
                    .m_82549_(forward.m_82490_(
                            -0.040
                                    + random.m_188500_()
                                            * 0.018))
                    .m_82549_(jitter(
                            random,
                            0.014));
            // The link starts 0.035 to the left of and 0.025 below the casing port, scaled by the
            // right and up vectors.
            Vec3 linkPort = port.m_82549_(right.m_82490_(-0.035))
                    .m_82549_(up.m_82490_(-0.025));
            level.m_7106_(
                    ModParticles.JUGGERNAUT_BELT_LINK.get(),
                    linkPort.f_82479_,
                    linkPort.f_82480_,
                    linkPort.f_82481_,
                    linkVelocity.f_82479_,
                    linkVelocity.f_82480_,
                    linkVelocity.f_82481_);
        }
    }

    /**
     * Each axis gets an offset in [−amount/2, amount/2). For example, 0.018 gives at most ±0.009.
     */
    private static Vec3 jitter(
            RandomSource random,
            double amount) {
        return new Vec3(
                (random.m_188500_() - 0.5) * amount,
                (random.m_188500_() - 0.5) * amount,
                (random.m_188500_() - 0.5) * amount);
    }
}
