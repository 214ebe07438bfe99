package dev.mivaren.client;

import dev.mivaren.item.AuraArmorItem;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Skips drawing the entity's own model parts (and, for players, the skin's outer layer)
 * where aura armour is worn, so the armour's geometry shows instead. Legs are only hidden
 * when both leggings and boots are worn. {@link #restore} puts the original flags back.
 */
public final class AuraSkinVisibility {
    /** Original skip flag of a hidden part. */
    private record Saved(ModelPart part, boolean skip) {
    }

    /**
     * Keyed by identity so each model instance keeps its own saved flags; holds an entry only
     * between an apply that hid something and the next restore.
     */
    private static final Map<HumanoidModel<?>, Saved[]> SAVED = new IdentityHashMap<>();

    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        // Undo any earlier apply first, otherwise the saved flags would be the already-forced true
        // values and restore could never bring back the originals.
        restore(model);
        ArrayList<ModelPart> parts = new ArrayList<>();
        if (wears(entity, EquipmentSlot.HEAD)) {
            parts.add(model.f_102808_); // head
            parts.add(model.f_102809_); // hat
        }
        if (wears(entity, EquipmentSlot.CHEST)) {
            parts.add(model.f_102810_); // body
            parts.add(model.f_102812_); // left_arm
            parts.add(model.f_102811_); // right_arm
            if (model instanceof PlayerModel<?> p) {
                parts.add(p.f_103378_); // jacket
                parts.add(p.f_103374_); // left_sleeve
                parts.add(p.f_103375_); // right_sleeve
            }
        }
        // Legs need both pieces, since hiding the legs while only one is worn would leave the rest
        // of the leg missing.
        if (wears(entity, EquipmentSlot.LEGS) && wears(entity, EquipmentSlot.FEET)) {
            parts.add(model.f_102814_); // left_leg
            parts.add(model.f_102813_); // right_leg
            if (model instanceof PlayerModel<?> p) {
                parts.add(p.f_103376_); // left_pants
                parts.add(p.f_103377_); // right_pants
            }
        }
        // Nothing worn means nothing to save, so the model gets no entry and restore is a no-op.
        if (parts.isEmpty()) {
            return;
        }
        // Capture every original flag before any is changed, so a part listed twice still records
        // its pre-apply value.
        SAVED.put(model, parts.stream().map(p -> new Saved(p, p.f_233556_)).toArray(Saved[]::new));
        for (ModelPart p : parts) {
            p.f_233556_ = true;
        }
    }

    private static boolean wears(LivingEntity e, EquipmentSlot slot) {
        return e.m_6844_(slot).m_41720_() instanceof AuraArmorItem;
    }

    public static void restore(HumanoidModel<?> model) {
        // Removing the entry makes a second restore do nothing and lets apply store fresh values.
        Saved[] parts = SAVED.remove(model);
        if (parts != null) {
            for (Saved s : parts) {
                s.part.f_233556_ = s.skip;
            }
        }
    }

    private AuraSkinVisibility() {
    }
}
