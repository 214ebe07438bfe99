/*
 * Lets client code ask the optional Punchy mod to hide or show its first-person arms, reaching its
 * API by reflection so that nothing is linked when Punchy is absent. update() resolves the method
 * once, then forwards only changes to the requested state. Any reflective failure logs a warning
 * and turns the bridge off for the rest of the session.
 */
package dev.mivaren.taran.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/** Optional Punchy integration looked up by class name and disabled on reflection errors. */
final class PunchyCompat {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static boolean initialized;
	private static Method setFirstPersonHidden;
	/**
	 * Last value passed successfully; a repeated request returns early without a call.
	 */
	private static boolean hidden;

	static void update(boolean shouldHide) {
		initialize();
		if (setFirstPersonHidden == null || hidden == shouldHide) return;
		try {
			setFirstPersonHidden.invoke(null, shouldHide);
			hidden = shouldHide;
			if (Boolean.getBoolean("aegis.titan.combat-preview"))
				LOGGER.info("AEGIS Punchy hands hidden: {}", shouldHide);
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.warn("AEGIS disabled Punchy first-person compatibility after an API error", exception);
			// Nulling the method makes every later update() return early; initialized stays true,
			// so the lookup is never retried.
			setFirstPersonHidden = null;
			hidden = false;
		}
	}

	private static void initialize() {
		if (initialized) return;
		// Set before the lookup so that a failed or skipped lookup is not retried on every call.
		initialized = true;
		if (!ModList.get().isLoaded("punchy")) return;
		try {
			var renderer = Class.forName("punchy.client.render.PunchyArmRenderer");
			setFirstPersonHidden = renderer.getMethod("setFirstPersonHidden", boolean.class);
			LOGGER.info("AEGIS enabled Punchy first-person compatibility");
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.warn("Punchy is loaded, but its first-person visibility API is unavailable", exception);
		}
	}

	private PunchyCompat() {
	}
}
