// Stand-in for the host class net.minecraft.network.syncher.SynchedEntityData.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Item<?>> items = new TreeMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    // Next free id for the class: one past the last id its class or nearest superclass took.
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = -1;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer last = LAST_IDS.get(c);
            if (last != null) {
                id = last;
                break;
            }
        }
        id++;
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_IDS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        items.put(key.m_135015_(), new Item<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> Item<T> item(EntityDataAccessor<T> key) {
        Item<?> item = items.get(key.m_135015_());
        if (item == null) throw new IllegalArgumentException("Unknown synched data key " + key + " for " + entity);
        return (Item<T>) item;
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    // Stores a new value; the entity hears of every change.
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        Item<T> item = item(key);
        if (!Objects.equals(item.value, value)) {
            item.value = value;
            entity.m_7350_(key);
        }
    }

    // Takes every value the other entity's data holds, as the game's data sync does for a client copy.
    @SuppressWarnings("unchecked")
    public void copyFrom(SynchedEntityData other) {
        for (Item<?> item : other.items.values()) {
            if (items.containsKey(item.key.m_135015_())) m_135381_((EntityDataAccessor<Object>) item.key, item.value);
        }
    }

    private static final class Item<T> {
        final EntityDataAccessor<T> key;
        T value;

        Item(EntityDataAccessor<T> key, T value) {
            this.key = key;
            this.value = value;
        }
    }
}
