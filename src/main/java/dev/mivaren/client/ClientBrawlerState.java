/*
 * Holds Brawler state per entity id on the client. Each server payload replaces the entry
 * outright, with no serial check, and tick ages the entries and drops them after 200 ticks. The
 * getters derive live counts by subtracting an entry's age from the payload's tick values, and
 * return defaults when no state exists. predictThrow advances the phase locally until the next
 * payload overwrites it.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.network.BrawlerStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-local Brawler state. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ClientBrawlerState {
    private static final Map<Integer, Entry> STATES = new HashMap<>();

    private static Object level;

    private ClientBrawlerState() {
    }

    private static void checkLevel() {
        Object current = Minecraft.m_91087_().f_91073_;
        if (current != level) { STATES.clear(); level = current; }
    }

    public static void accept(BrawlerStatePayload payload) {
        checkLevel();
        STATES.put(payload.entityId(), new Entry(payload));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        checkLevel();
        if (Minecraft.m_91087_().m_91104_()) return;
        // An entry survives at most 200 ticks without a new payload. Ages stand still while the
        // game is paused.
        STATES.values().removeIf(state -> ++state.age > 200);
    }

    public static BrawlerStatePayload get(int entityId) {
        checkLevel();
        Entry entry = STATES.get(entityId);
        return entry == null ? null : entry.payload;
    }

    public static int age(int entityId) {
        Entry entry = STATES.get(entityId);
        return entry == null ? 0 : entry.age;
    }

    public static int available(int entityId) {
        BrawlerStatePayload payload = get(entityId);
        // With no state, all 3 are available. Server values are clamped to the range 0 to 3.
        return payload == null ? 3 : MathCompat.clamp(payload.available(), 0, 3);
    }

    public static int phase(int entityId) {
        BrawlerStatePayload payload = get(entityId);
        return payload == null ? 0 : payload.phase();
    }

    public static int phaseTicks(int entityId) {
        BrawlerStatePayload payload = get(entityId);
        // Counts down from the payload's value by the age of the entry, floored at 0. The other
        // tick getters below work the same way.
        return payload == null ? 0 : Math.max(0, payload.phaseTicks() - age(entityId));
    }

    /** Short draw when at most one part is left. */
    public static int drawDuration(int entityId) {
        return available(entityId) <= 1 ? 2 : 8;
    }

    public static int boostTicks(int entityId) {
        BrawlerStatePayload payload = get(entityId);
        return payload == null ? 0 : Math.max(0, payload.boostTicks() - age(entityId));
    }

    public static int cooldownTicks(int entityId) {
        BrawlerStatePayload payload = get(entityId);
        return payload == null ? 0 : Math.max(0, payload.cooldownTicks() - age(entityId));
    }

    public static int activeTicks(int entityId) {
        BrawlerStatePayload payload = get(entityId);
        return payload == null ? 0 : Math.max(0, payload.activeTicks() - age(entityId));
    }

    public static boolean hasHandBottle(int entityId) {
        int phase = phase(entityId);
        // Phases 1 to 3 keep the bottle in hand. In phase 4 it stays while more than 8 phase ticks
        // remain, which is the first 5 ticks of a predicted 13-tick throw.
        return phase == 1 || phase == 2
                || phase == 3
                || phase == 4 && phaseTicks(entityId) > 8;
    }

    /**
     * Any non-zero phase catches the attack.
     */
    public static boolean catchesAttack(int entityId) { return phase(entityId) != 0; }

    /** Locally predicts the throw; the next state from the server replaces it. */
    public static void predictThrow(int entityId) {
        Entry entry = STATES.get(entityId);
        // Only an entry in phase 3 can throw.
        if (entry != null && entry.payload.phase() == 3) {
            BrawlerStatePayload old = entry.payload;
            // The remaining timers are read before age is reset. This way they keep counting from
            // where they were instead of jumping back to the payload's values.
            entry.payload = new BrawlerStatePayload(entityId, old.available(), 4,
                    13, old.boostStacks(), boostTicks(entityId), cooldownTicks(entityId),
                    activeTicks(entityId));
            entry.age = 0;
        }
    }

    private static final class Entry {
        BrawlerStatePayload payload; int age; Entry(BrawlerStatePayload payload) { this.payload = payload; }
    }
}
