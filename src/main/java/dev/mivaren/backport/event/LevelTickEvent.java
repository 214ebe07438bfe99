/*
 * Carries the Level being ticked. TickBridge posts Pre for the START phase and Post otherwise.
 */
package dev.mivaren.backport.event;

import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class LevelTickEvent extends Event {
    private final Level value;
    public LevelTickEvent(Level value) { this.value = value; }
    public Level getLevel() { return value; }
    public static class Pre extends LevelTickEvent { public Pre(Level value) { super(value); } }
    public static class Post extends LevelTickEvent { public Post(Level value) { super(value); } }
}
