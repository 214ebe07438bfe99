// Stand-in for the host class net.minecraftforge.client.gui.overlay.ForgeGui: the in-game GUI handed to each overlay.
package net.minecraftforge.client.gui.overlay;

/**
 * Unlike Forge's, this stub does not extend Gui.
 */
public class ForgeGui {
    public ForgeGui() {
    }
}
