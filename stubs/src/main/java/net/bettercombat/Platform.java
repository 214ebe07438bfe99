// Stand-in for the host class net.bettercombat.Platform.
package net.bettercombat;

import net.minecraft.world.entity.player.Player;

/** Better Combat's view of other mods on the platform. */
public class Platform {
    /** Whether a spell-casting mod reports the player casting; no such mod runs with the stand-in. */
    public static boolean isCastingSpell(Player player) {
        return false;
    }
}
