/*
 * Carries the Player being ticked. TickBridge posts Pre for Forge's START phase and Post for the
 * other phase.
 */
package dev.mivaren.backport.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class PlayerTickEvent extends Event {
    private final Player value;
    public PlayerTickEvent(Player value) { this.value = value; }
    public Player getEntity() { return value; }
    public static class Pre extends PlayerTickEvent { public Pre(Player value) { super(value); } }
    public static class Post extends PlayerTickEvent { public Post(Player value) { super(value); } }
}
