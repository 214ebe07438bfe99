package dev.mivaren.backport.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.mivaren.backport.client.CalculatePlayerTurnEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.OptionInstance;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * CalculatePlayerTurnEvent seam: {@code MouseHandler.turnPlayer} reads
 * {@code options.sensitivity().get()} to compute the turn delta; the value
 * it sees is replaced by the sensitivity the event ends up with.
 */
@Mixin(MouseHandler.class)
public abstract class MouseSensitivityMixin {

    /**
     * Every OptionInstance.get in turnPlayer passes through here, so the option is matched by
     * identity below.
     */
    @WrapOperation(method = "turnPlayer", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/OptionInstance;get()Ljava/lang/Object;"))
    private Object aegis$sensitivity(OptionInstance<?> option, Operation<Object> original) {
        Object value = original.call(option);
        // Only the sensitivity option holding a Double is replaced; any other option value passes
        // through unchanged.
        if (option == Minecraft.m_91087_().f_91066_.m_231964_()
                && value instanceof Double sensitivity) {
            CalculatePlayerTurnEvent event = new CalculatePlayerTurnEvent(sensitivity);
            MinecraftForge.EVENT_BUS.post(event);
            // The event's final sensitivity replaces the option value only for this computation;
            // the stored option is left alone.
            return event.getMouseSensitivity();
        }
        return value;
    }
}
