// Stand-in for the host class net.bettercombat.logic.PlayerAttackHelper.
package net.bettercombat.logic;


public class PlayerAttackHelper {
    /** The weapon pose for the player's held items; the stand-in has no weapon attributes, so no pose. */
    public static Pose poseForPlayer(net.minecraft.world.entity.player.Player player) {
        return new Pose("", "");
    }
}
