package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mexer.ivorytyrant.RoyalGuardEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side fade for royal guards that stand in front of the first-person camera.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalGuardVisibility {
    private static final class Fade {
        float old = 1f;
        float value = 1f;
    }

    /**
     * Weak keys let unloaded guards drop out even if the cleanup pass misses them.
     */
    private static final Map<RoyalGuardEntity, Fade> FADES = new WeakHashMap<>();

    private RoyalGuardVisibility() {
    }

    /** Opacity a guard should fade towards for the given eye position and look direction. */
    static float target(RoyalGuardEntity guard, Vec3 eye, Vec3 look) {
        // Offset from the eye to a point 1.3 above the guard's feet; along is its distance along
        // the look vector.
        Vec3 relative = guard.m_20182_().m_82520_(0, 1.3, 0).m_82546_(eye);
        double along = relative.m_82526_(look);
        // The eye inside the guard's box hides it completely.
        if (guard.m_20191_().m_82400_(0.17).m_82390_(eye)) return 0f;
        // Outside the corridor ahead of the camera the guard stays opaque.
        if (along < -0.35 || along > 2.8 || (relative.m_82556_() - along * along) > 1.2) return 1f;
        // Very close to the guard's upper body it is hidden, otherwise half-visible.
        double body = guard.m_20182_().m_82520_(0, 1.6, 0).m_82554_(eye);
        return body < 0.45 ? 0f : 0.4f;
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        var mc = Minecraft.m_91087_();
        // Without a world or player all fades are dropped, so a new world starts from full
        // opacity.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            FADES.clear();
            return;
        }
        final boolean first = mc.f_91066_.m_92176_().m_90612_();
        final Entity camera = mc.m_91288_();
        for (var candidate : mc.f_91073_.m_104735_()) {
            if (!(candidate instanceof RoyalGuardEntity guard)) continue;
            final var fade = FADES.computeIfAbsent(guard, ignored -> new Fade());
            // old keeps last tick's value so alpha can interpolate by partial tick.
            fade.old = fade.value;
            float desired = first && camera != null && !guard.isReserved()
                    ? target(guard, camera.m_146892_(), camera.m_20252_(1f)) : 1f;
            // Reserved guards owned by the local player stay partly visible in first person.
            if (guard.isReserved() && first
                    && guard.ownerId().filter(mc.f_91074_.m_20148_()::equals).isPresent()) {
                desired = 0.4f;
            }
            // Fade out faster than back in.
            fade.value += Mth.m_14036_(desired - fade.value, -0.24f, 0.12f);
        }
        // Removed guards and guards from another level are dropped.
        FADES.keySet().removeIf(guard -> guard.m_213877_() || guard.m_9236_() != mc.f_91073_);
    }

    public static float alpha(RoyalGuardEntity guard, float partial) {
        var mc = Minecraft.m_91087_();
        // Outside first person guards are always opaque.
        if (!mc.f_91066_.m_92176_().m_90612_()) return 1f;
        var camera = mc.m_91288_();
        if (camera == null) return 1f;
        Fade fade = FADES.get(guard);
        // A guard not yet ticked gets its target directly, without smoothing.
        float value = fade == null
                ? target(guard, camera.m_20299_(partial), camera.m_20252_(partial))
                : Mth.m_14179_(partial, fade.old, fade.value);
        // A camera inside the guard's box always hides it, regardless of the fade.
        if (guard.m_20191_().m_82400_(0.12).m_82390_(camera.m_20299_(partial))) {
            return 0f;
        }
        return value;
    }

    static VertexConsumer tint(VertexConsumer buffer, float alpha) {
        return new VertexConsumerWrapper(buffer) {
            @Override
            public VertexConsumer m_6122_(int r, int g, int b, int a) {
                // Only alpha is scaled; colour channels pass through.
                return super.m_6122_(r, g, b, Math.round(a * alpha));
            }
        };
    }
}
