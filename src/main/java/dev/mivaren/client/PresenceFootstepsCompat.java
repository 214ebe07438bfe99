/*
 * Reads, through reflection, whether the Presence Footsteps step generator for a player stepped
 * this frame, and returns null whenever that answer cannot be obtained. initialize resolves the
 * mod's classes, the getInstance method, the engine field and the isRunning and getStepGenerator
 * methods once. steppedThisTick then calls them in that order on each query. The stepThisFrame
 * field is resolved lazily from the first generator seen and then cached. A reflective failure
 * clears available, and since initialize never runs again, the integration stays off for the rest
 * of the session.
 */
package dev.mivaren.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

final class PresenceFootstepsCompat {
    private static final String MOD_ID = "presencefootsteps";

    /**
     * initialized makes the lookup run only once. available is set only after every lookup
     * succeeds, and later failures clear it for good.
     */
    private static boolean initialized;
    private static boolean available;
    private static Method getInstance;
    private static Field engineField;
    private static Method isRunning;
    private static Method getStepGenerator;
    private static Field stepThisFrame;

    private PresenceFootstepsCompat() {
    }

    // null means Presence Footsteps is unavailable, not running, or has no step generator for the player.
    static Boolean steppedThisTick(Minecraft minecraft, Player player) {
        initialize();
        if (!available) {
            return null;
        }

        try {
            Object presenceFootsteps = getInstance.invoke(null);
            Object engine = engineField.get(presenceFootsteps);
            if (engine == null || !(boolean) isRunning.invoke(engine, minecraft)) {
                return null;
            }

            @SuppressWarnings("unchecked")
            Optional<Object> stepGenerator = (Optional<Object>) getStepGenerator.invoke(player, engine);
            if (stepGenerator.isEmpty()) {
                return null;
            }

            Object generator = stepGenerator.get();
            Field field = stepThisFrame;
            // The cached field is reused only while the generator is an instance of the field's
            // declaring class. Otherwise the field is looked up again along the generator's class
            // hierarchy.
            if (field == null || !field.getDeclaringClass().isInstance(generator)) {
                field = findField(generator.getClass(), "stepThisFrame");
                if (field == null || !field.trySetAccessible()) {
                    available = false;
                    return null;
                }
                stepThisFrame = field;
            }
            return field.getBoolean(generator);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            available = false;
            return null;
        }
    }

    /**
     * initialized is set before the lookups, so a mod that is absent or lacks a member is never
     * probed twice.
     */
    private static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (!ModList.get().isLoaded(MOD_ID)) {
            return;
        }

        try {
            Class<?> presenceFootstepsClass = Class.forName("eu.ha3.presencefootsteps.PresenceFootsteps");
            Class<?> engineClass = Class.forName("eu.ha3.presencefootsteps.sound.SoundEngine");
            Class<?> stepSoundSourceClass = Class.forName("eu.ha3.presencefootsteps.sound.StepSoundSource");
            getInstance = presenceFootstepsClass.getMethod("getInstance");
            engineField = presenceFootstepsClass.getField("engine");
            isRunning = engineClass.getMethod("isRunning", Minecraft.class);
            getStepGenerator = stepSoundSourceClass.getMethod("getStepGenerator", engineClass);
            available = true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            available = false;
        }
    }

    /**
     * Walks from start up through the superclasses and returns the first declared field with that
     * name, or null once the hierarchy is exhausted.
     */
    private static Field findField(Class<?> start, String name) {
        Class<?> current = start;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException exception) {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
