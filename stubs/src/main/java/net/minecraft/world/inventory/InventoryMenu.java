// Stand-in for the host class net.minecraft.world.inventory.InventoryMenu.
package net.minecraft.world.inventory;

/** The player's own inventory screen state; there is no client to send slot changes to. */
public class InventoryMenu {
    public int changesBroadcast;

    public void broadcastChanges() {
        // Only counts calls.
        changesBroadcast++;
    }
}
