/*
 * Helpers for attribute modifiers keyed by a UUID derived from a resource location. A modifier
 * made by modifier(id, ...) can later be found through has(instance, id) or replaced through
 * update using the same id. The identity uuid overloads let callers pass an existing UUID or
 * modifier through the same call shape.
 */
package dev.mivaren.backport;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class AttributesCompat {
    /** Replaces any modifier with the same UUID by the given one. */
    public static void update(AttributeInstance instance, AttributeModifier replacement) {
        // Removal comes first, so the add is made after any modifier found by that lookup is gone.
        instance.m_22120_(replacement.m_22209_());
        instance.m_22118_(replacement);
    }

    /** Deterministic modifier UUID derived from the identifier. */
    public static UUID uuid(ResourceLocation id) {
        // nameUUIDFromBytes gives a name-based UUID, so the same id string yields the same UUID on
        // every run.
        return UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static UUID uuid(UUID uuid) {
        return uuid;
    }

    public static AttributeModifier uuid(AttributeModifier modifier) {
        return modifier;
    }

    public static AttributeModifier modifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        return new AttributeModifier(uuid(id), id.toString(), amount, operation);
    }

    public static boolean has(AttributeInstance instance, ResourceLocation id) {
        return instance.m_22111_(uuid(id)) != null;
    }

    public static boolean has(AttributeInstance instance, UUID uuid) {
        return instance.m_22111_(uuid) != null;
    }

    public static boolean has(AttributeInstance instance, AttributeModifier modifier) {
        return instance.m_22109_(modifier);
    }
}
