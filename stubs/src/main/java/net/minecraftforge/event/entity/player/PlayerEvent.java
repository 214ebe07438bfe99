// Stand-in for the host class net.minecraftforge.event.entity.player.PlayerEvent.
package net.minecraftforge.event.entity.player;

import net.minecraftforge.event.entity.living.LivingEvent;
public class PlayerEvent extends LivingEvent {
    public static class Clone extends PlayerEvent {
    }
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
    }
    public static class PlayerLoggedInEvent extends PlayerEvent {
    }
    public static class PlayerLoggedOutEvent extends PlayerEvent {
    }
    public static class StartTracking extends PlayerEvent {
    }
}
