/*
 * Holds the last roadwarden payload per entity id together with a locally eased draw value. accept
 * stores the packet and resets its age. Each client tick ages entries, drops stale ones and moves
 * draw toward a target built from the packet's draw count plus or minus the age. The getters read
 * the packet and subtract age from its tick counts.
 */
package dev.mivaren.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.network.RoadwardenStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ClientRoadwardenState {
    private static final Map<Integer, Entry> STATES = new HashMap<>();
    private static Object level;

    private ClientRoadwardenState() {
    }

    private static void checkLevel() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            STATES.clear();
            level = current;
        }
    }

    public static void accept(RoadwardenStatePayload payload) {
        checkLevel();
        Entry entry = STATES.computeIfAbsent(payload.entityId(), ignored -> new Entry());
        // On the first payload both draw values start at the received draw divided by 8, so the
        // animation does not begin from zero.
        if (entry.packet == null) {
            entry.previous = entry.draw = payload.draw() / 8.0F;
        }
        entry.packet = payload;
        entry.age = 0;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        checkLevel();
        if (Minecraft.m_91087_().m_91104_()) {
            return;
        }
        // An entry without a new payload is removed on its 202nd tick. Because ages rise here
        // first, the loop below sees age 1 on the first tick after a payload.
        STATES.values().removeIf(entry -> entry.age++ > 200);
        for (Entry entry : STATES.values()) {
            entry.previous = entry.draw;
            // Active packets count age up from the received draw and inactive ones count it down,
            // in eighths. Example: draw 4, active, at age 2 gives (4 + 2) / 8 = 0.75, which is
            // then passed through m_14036_ with bounds 0 and 1.
            float target = Mth.m_14036_((entry.packet.draw()
                    + (entry.packet.active() ? entry.age : -entry.age)) / 8.0F,
                    0.0F, 1.0F);
            entry.draw = Mth.m_14121_(entry.draw, target, 0.125F);
        }
    }

    public static RoadwardenStatePayload get(int playerId) {
        Entry entry = STATES.get(playerId);
        return entry == null ? null : entry.packet;
    }

    public static float draw(int playerId, float partialTick) {
        Entry entry = STATES.get(playerId);
        return entry == null ? 0.0F : Mth.m_14179_(partialTick, entry.previous, entry.draw);
    }

    public static int age(int playerId) {
        Entry entry = STATES.get(playerId);
        return entry == null ? 0 : entry.age;
    }

    public static int actionTicks(int playerId) {
        RoadwardenStatePayload payload = get(playerId);
        // The action count falls by one per tick of age and stops at 0.
        return payload == null ? 0 : Math.max(0, payload.actionTicks() - age(playerId));
    }

    public static boolean counterReady(int playerId) {
        RoadwardenStatePayload payload = get(playerId);
        // Example: counter 5 stays ready up to age 4 and stops at age 5.
        return payload != null && payload.active() && payload.counter() > age(playerId);
    }

    private static final class Entry {
        /**
         * Never null in a stored entry, since entries are created only in accept, which sets it.
         */
        RoadwardenStatePayload packet;
        float previous;
        float draw;
        int age;
    }
}
