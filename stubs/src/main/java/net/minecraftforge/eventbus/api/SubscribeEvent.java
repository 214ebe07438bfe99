// Stand-in for the host class net.minecraftforge.eventbus.api.SubscribeEvent.
package net.minecraftforge.eventbus.api;


@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SubscribeEvent {
    net.minecraftforge.eventbus.api.EventPriority priority() default net.minecraftforge.eventbus.api.EventPriority.NORMAL;
    boolean receiveCanceled() default false;
}
