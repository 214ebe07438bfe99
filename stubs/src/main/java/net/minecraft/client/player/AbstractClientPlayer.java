// Stand-in for the host class net.minecraft.client.player.AbstractClientPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Always placed at the origin, where the game uses the level's shared spawn position.
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
    }

    /** No skins are looked up in the stand-in; subclasses may supply one. */
    public PlayerSkin getSkin() {
        return null;
    }
}
