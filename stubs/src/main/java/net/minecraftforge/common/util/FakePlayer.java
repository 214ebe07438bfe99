// Stand-in for the host class net.minecraftforge.common.util.FakePlayer.
package net.minecraftforge.common.util;

import net.minecraft.server.level.ServerPlayer;
public class FakePlayer extends ServerPlayer {
}
