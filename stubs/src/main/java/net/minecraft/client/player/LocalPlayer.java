// Stand-in for the host class net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

/** The client's own player: reads its movement input every tick and moves itself. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();
    public Input input; // the readable name of f_108618_ (standin.mixin.FieldNames)

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    protected boolean isControlledLocally() {
        return true;
    }

    /** Input (sneaking slows it to 30%), Forge's input event, then the impulses drive strafe/forward, jump and sneak. */
    @Override
    protected void aiStep() {
        // Always 0.3 here; the game adds the Swift Sneak bonus to it.
        f_108618_.update(m_6047_(), 0.3F);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        f_20900_ = f_108618_.f_108566_ * 0.98F;
        f_20902_ = f_108618_.f_108567_ * 0.98F;
        f_20899_ = f_108618_.f_108572_;
        m_20260_(f_108618_.f_108573_);
        super.aiStep();
    }
}
