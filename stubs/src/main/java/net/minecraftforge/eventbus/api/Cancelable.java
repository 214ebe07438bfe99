// Stand-in for the host class net.minecraftforge.eventbus.api.Cancelable.
package net.minecraftforge.eventbus.api;


@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Cancelable {
}
