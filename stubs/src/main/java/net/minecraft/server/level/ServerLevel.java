// Stand-in for the host class net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
public class ServerLevel extends Level {
}
