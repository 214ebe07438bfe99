package dev.mivaren.backport.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.mivaren.backport.event.DamageBridge;
import dev.mivaren.backport.event.DamageContainer;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.LivingShieldBlockEvent;
import dev.mexer.ivorytyrant.RoyalGuardProtection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class DamageSequenceMixin {

    // LivingIncomingDamageEvent: wrap the whole hurt so cancelling the event cancels the hit.
    @WrapMethod(method = "hurt")
    private boolean aegis$sequence(DamageSource source, float amount,
            Operation<Boolean> original) {
        // The container is pushed before the event and popped in finally, so nested hurt calls see
        // their own container and an exception never leaves a stale one.
        LivingEntity self = (LivingEntity) (Object) this;
        DamageContainer container = DamageBridge.push(self, source, amount);
        try {
            LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(self, container);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                // Returning false reports the hit as not taken, as vanilla does for ignored
                // damage.
                return false; // cancelled before any damage is applied
            }
            // Vanilla runs with the damage listeners may have changed, not the original amount.
            boolean result = original.call(source, container.getNewDamage());
            // Apply the invulnerability ticks set by listeners; a negative
            // value keeps vanilla's.
            if (result && container.invulnerability >= 0) {
                // Only written on a successful hit, so a failed hurt never changes the entity's
                // invulnerability timer.
                self.f_19802_ = container.invulnerability;
            }
            return result;
        } finally {
            DamageBridge.pop();
        }
    }

    // LivingShieldBlockEvent at vanilla's isDamageSourceBlocked check; the
    // vanilla result is passed to the event as the default outcome.
    @WrapOperation(method = "hurt", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/LivingEntity;isDamageSourceBlocked(Lnet/minecraft/world/damagesource/DamageSource;)Z"))
    private boolean aegis$shield(LivingEntity self, DamageSource source,
            Operation<Boolean> original, @Local(argsOnly = true) float amount) {
        // Vanilla's verdict is computed first and becomes the event's default.
        boolean vanilla = original.call(self, source);
        DamageContainer container = DamageBridge.current(self);
        // No container means hurt was entered outside the wrapper, so vanilla's answer stands.
        if (container == null) return vanilla;
        // Records the amount reaching the shield check so listeners see the current damage.
        container.setNewDamage(amount);
        LivingShieldBlockEvent event = new LivingShieldBlockEvent(self, container, vanilla, amount);
        MinecraftForge.EVENT_BUS.post(event);
        // Stored so the later ShieldBlockEvent wrapper can read the blocked amount from it.
        container.shield = event;
        // A cancelled event counts as not blocked, whatever the blocked flag says.
        return !event.isCanceled() && event.getBlocked();
    }

    // Forge's ShieldBlockEvent; for a royal guard block the blocked amount
    // comes from the shield event and the shield takes no durability damage
    @WrapOperation(method = "hurt", at = @At(value = "INVOKE",
        target = "Lnet/minecraftforge/common/ForgeHooks;onShieldBlock(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)Lnet/minecraftforge/event/entity/living/ShieldBlockEvent;",
        remap = false))
    private ShieldBlockEvent aegis$guardShield(LivingEntity self, DamageSource source,
            float amount, Operation<ShieldBlockEvent> original) {
        ShieldBlockEvent result = original.call(self, source, amount);
        DamageContainer container = DamageBridge.current(self);
        if (container != null && container.shield != null
                && RoyalGuardProtection.isGuardBlock(container)) {
            // Clamped to the incoming amount so a block never absorbs more than the hit.
            result.setBlockedDamage(Math.min(amount, container.shield.getBlockedDamage()));
            result.setShieldTakesDamage(false);
        }
        return result;
    }

    // ARMOR reduction modifiers where armor reduces the damage.
    @WrapOperation(method = "actuallyHurt", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/LivingEntity;getDamageAfterArmorAbsorb(Lnet/minecraft/world/damagesource/DamageSource;F)F"))
    private float aegis$armor(LivingEntity self, DamageSource source, float amount, Operation<Float> original) {
        return DamageBridge.armor(self, amount, original.call(self, source, amount));
    }

    // LivingDamageEvent.Pre where the reduced damage goes to absorption and health.
    @WrapOperation(method = "actuallyHurt", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/LivingEntity;getDamageAfterMagicAbsorb(Lnet/minecraft/world/damagesource/DamageSource;F)F"))
    private float aegis$pre(LivingEntity self, DamageSource source, float amount, Operation<Float> original) {
        return DamageBridge.pre(self, source, original.call(self, source, amount));
    }

    // A hit with nothing left (a shield took it whole) returns from actuallyHurt before the
    // reductions, so its LivingDamageEvent.Pre is posted here; Post follows at the return.
    @Inject(method = "actuallyHurt", at = @At("HEAD"))
    private void aegis$preNothing(DamageSource source, float amount, CallbackInfo ci) {
        if (amount <= 0F) DamageBridge.pre((LivingEntity) (Object) this, source, amount);
    }

    // LivingDamageEvent.Post once health has changed.
    @Inject(method = "actuallyHurt", at = @At("RETURN"))
    private void aegis$post(DamageSource source, float amount, CallbackInfo ci) {
        DamageBridge.post((LivingEntity) (Object) this);
    }
}
