/*
 * Optional bridge to a third-party camera library, reached only through reflection so this code
 * still loads when the library is absent. initialize() looks up its classes, methods and fields
 * once. Any failure, during lookup or in a later call, sets available to false for good, after
 * which every entry point returns null. cameraRotation() reads the custom camera's yaw and pitch,
 * and holdAimMode() also writes the aim and keyboard-yaw fields and copies that rotation onto the
 * player.
 */
package dev.mivaren.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.player.LocalPlayer;

final class BetterThirdPersonCompat {
    /**
     * Set before the lookup starts, so a failed lookup is never retried.
     */
    private static boolean initialized;
    private static boolean available;
    private static Method getCameraManager;
    private static Method hasCustomCamera;
    private static Method getCustomCamera;
    private static Method getYaw;
    private static Method getPitch;
    private static Field aimTicks;
    private static Field keyboardInputYaw;
    private static Field targetKeyboardInputYaw;

    private BetterThirdPersonCompat() {
    }

    /**
     * Returns null when no custom camera is active or the bridge is disabled.
     */
    static ViewRotation holdAimMode(LocalPlayer player) {
        Object camera = customCamera();
        if (camera == null) {
            return null;
        }
        try {
            aimTicks.setLong(camera, 3L);
            keyboardInputYaw.setFloat(camera, 0.0F);
            targetKeyboardInputYaw.setFloat(camera, 0.0F);
            ViewRotation rotation = readRotation(camera);
            // The player's yaw, pitch and f_20885_ are all set from the camera, so the player
            // faces the way the camera looks.
            player.m_146922_(rotation.yaw());
            player.m_146926_(rotation.pitch());
            player.f_20885_ = rotation.yaw();
            return rotation;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            available = false;
            return null;
        }
    }

    static ViewRotation cameraRotation() {
        Object camera = customCamera();
        if (camera == null) {
            return null;
        }
        try {
            return readRotation(camera);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            available = false;
            return null;
        }
    }

    private static ViewRotation readRotation(Object camera) throws ReflectiveOperationException {
        return new ViewRotation(((Number) getYaw.invoke(camera)).floatValue(),
                ((Number) getPitch.invoke(camera)).floatValue());
    }

    private static Object customCamera() {
        initialize();
        if (!available) {
            return null;
        }
        try {
            Object manager = getCameraManager.invoke(null);
            // A null result here would fail on unboxing, and the catch below would also disable
            // the bridge.
            if (!(Boolean) hasCustomCamera.invoke(manager)) {
                return null;
            }
            return getCustomCamera.invoke(manager);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            available = false;
            return null;
        }
    }

    /**
     * synchronized so that concurrent first calls resolve the lookup only once. getDeclaredField
     * finds only fields declared on that exact class, and setAccessible lets them be written.
     */
    private static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            Class<?> entrypoint = Class.forName("io.socol.betterthirdperson.BetterThirdPerson");
            Class<?> manager = Class.forName("io.socol.betterthirdperson.api.CustomCameraManager");
            Class<?> camera = Class.forName("io.socol.betterthirdperson.api.CustomCamera");
            getCameraManager = entrypoint.getMethod("getCameraManager");
            hasCustomCamera = manager.getMethod("hasCustomCamera");
            getCustomCamera = manager.getMethod("getCustomCamera");
            getYaw = camera.getMethod("getYaw");
            getPitch = camera.getMethod("getPitch");
            aimTicks = camera.getDeclaredField("aimTicks");
            keyboardInputYaw = camera.getDeclaredField("keyboardInputYaw");
            targetKeyboardInputYaw = camera.getDeclaredField("targetKeyboardInputYaw");
            aimTicks.setAccessible(true);
            keyboardInputYaw.setAccessible(true);
            targetKeyboardInputYaw.setAccessible(true);
            available = true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            available = false;
        }
    }

    record ViewRotation(float yaw, float pitch) {
    }
}
