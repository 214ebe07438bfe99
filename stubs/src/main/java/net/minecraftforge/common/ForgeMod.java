// Stand-in for the host class net.minecraftforge.common.ForgeMod.
package net.minecraftforge.common;

import net.minecraft.world.entity.ai.attributes.Attribute;

import java.util.function.Supplier;

/** Forge's own registered content. */
public class ForgeMod {
    /**
     * Never registered here, unlike Forge's.
     */
    private static final Attribute STEP_HEIGHT = new Attribute("forge.stepHeight", 0.0D, -512.0D, 512.0D);

    /** Extra step-up height in blocks, added to the entity's base step height. */
    public static final Supplier<Attribute> STEP_HEIGHT_ADDITION = () -> STEP_HEIGHT;
}
