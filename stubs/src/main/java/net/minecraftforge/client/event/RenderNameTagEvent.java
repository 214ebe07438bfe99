// Stand-in for the host class net.minecraftforge.client.event.RenderNameTagEvent.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;

/** Posted before an entity's name tag is drawn; a DENY result hides it, ALLOW forces it, DEFAULT leaves it to the game. */
public class RenderNameTagEvent extends EntityEvent {
    /**
     * Unlike Forge's, this stub holds no name text.
     */
    public RenderNameTagEvent(Entity entity) {
        super(entity);
    }
}
