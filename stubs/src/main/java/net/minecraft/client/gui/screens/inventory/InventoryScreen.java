// Stand-in for the host class net.minecraft.client.gui.screens.inventory.InventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen extends Screen {
    public InventoryScreen(Player player) {
        super(Component.m_237115_("container.crafting"));
    }

    // Draws the entity into the GUI; recorded on the graphics.
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translation,
            Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
        // Both rotations are ignored here; the game's method turns the drawn entity by them.
        graphics.recordEntity(entity, x + translation.x() * scale, y + translation.y() * scale, scale);
    }
}
