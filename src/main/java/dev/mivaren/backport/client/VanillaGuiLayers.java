package dev.mivaren.backport.client;

import net.minecraft.resources.ResourceLocation;

/**
 * Layer-style names for the vanilla GUI overlays. Each value equals the id of the matching Forge
 * vanilla overlay, so it can be compared with an overlay's id() and passed to registerAbove.
 */
public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = id("crosshair");
    public static final ResourceLocation HOTBAR = id("hotbar");
    /**
     * Several paths differ from the field names, as jump_bar does here. The paths must equal the
     * Forge overlay ids for comparisons and registerAbove to match, so renaming a field is
     * harmless but changing a path is not.
     */
    public static final ResourceLocation JUMP_METER = id("jump_bar");
    public static final ResourceLocation EXPERIENCE_BAR = id("experience_bar");
    public static final ResourceLocation PLAYER_HEALTH = id("player_health");
    public static final ResourceLocation ARMOR_LEVEL = id("armor_level");
    public static final ResourceLocation FOOD_LEVEL = id("food_level");
    public static final ResourceLocation VEHICLE_HEALTH = id("mount_health");
    public static final ResourceLocation AIR_LEVEL = id("air_level");
    public static final ResourceLocation SELECTED_ITEM_NAME = id("item_name");
    public static final ResourceLocation EFFECTS = id("potion_icons");
    public static final ResourceLocation BOSS_OVERLAY = id("boss_event_progress");
    public static final ResourceLocation SCOREBOARD_SIDEBAR = id("scoreboard");
    public static final ResourceLocation OVERLAY_MESSAGE = id("record_overlay");
    public static final ResourceLocation TITLE = id("title_text");

    private VanillaGuiLayers() {
    }

    private static ResourceLocation id(String path) {
        // Namespace minecraft, the namespace of the vanilla overlay ids these mirror.
        return new ResourceLocation("minecraft", path);
    }
}
