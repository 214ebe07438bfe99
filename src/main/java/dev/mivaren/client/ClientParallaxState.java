/*
 * Caches the last parallax status per entity id and ages it locally. accept replaces an entry with
 * a fresh one at age 0, and tick increments every age and drops stale entries. The getters
 * subtract age from the received tick counts, so those counts keep falling between payloads. Both
 * accept and tick call checkLevel first, so entries never outlive the client level they came from.
 */
package dev.mivaren.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.network.ParallaxStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ClientParallaxState {
    private static final Map<Integer, Entry> STATES = new HashMap<>();
    private static Object level;

    private ClientParallaxState() {
    }

    private static void checkLevel() {
        Object current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            STATES.clear();
            level = current;
        }
    }

    public static void accept(ParallaxStatePayload payload) {
        checkLevel();
        STATES.put(payload.entityId(), new Entry(
                payload.activeTicks(),
                payload.cooldownTicks(),
                payload.intercepts()));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        checkLevel();
        if (Minecraft.m_91087_().m_91104_()) {
            return;
        }
        // Post-increment compares the old age, so an entry with no new payload is removed on its
        // 32nd tick.
        STATES.values().removeIf(entry -> entry.age++ > 30);
    }

    public static int activeTicks(int playerId) {
        Entry entry = STATES.get(playerId);
        // Example: 40 active ticks received and age 10 give 30; the result never goes below 0.
        return entry == null ? 0 : Math.max(0, entry.active - entry.age);
    }

    public static int cooldownTicks(int playerId) {
        Entry entry = STATES.get(playerId);
        return entry == null ? 0 : Math.max(0, entry.cooldown - entry.age);
    }

    public static int intercepts(int playerId) {
        Entry entry = STATES.get(playerId);
        // The intercept count is returned as received, without aging.
        return entry == null ? 0 : entry.intercepts;
    }

    private static final class Entry {
        final int active;
        final int cooldown;
        final int intercepts;
        int age;

        Entry(int active, int cooldown, int intercepts) {
            this.active = active;
            this.cooldown = cooldown;
            this.intercepts = intercepts;
        }
    }
}
