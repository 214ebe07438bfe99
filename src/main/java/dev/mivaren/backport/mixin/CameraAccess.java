/*
 * Lets outside code call Camera's setPosition and setRotation through invokers, placing and
 * turning a camera directly.
 */
package dev.mivaren.backport.mixin;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Camera.class)
public interface CameraAccess {
    @Invoker("setPosition")
    void aegis$position(Vec3 pos);

    /**
     * The arguments keep the target's order, with yaw first and then pitch.
     */
    @Invoker("setRotation")
    void aegis$rotation(float yRot, float xRot);
}
