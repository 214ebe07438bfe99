// Stand-in for the host class net.minecraftforge.fml.common.Mod.
package net.minecraftforge.fml.common;


@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Mod {
    String value();
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface EventBusSubscriber {
        String modid() default "";
        Bus bus() default Bus.FORGE;
        /**
         * Defaults to no sides here, whereas Forge's EventBusSubscriber defaults to both CLIENT
         * and DEDICATED_SERVER.
         */
        net.minecraftforge.api.distmarker.Dist[] value() default {};
        public enum Bus {
            FORGE, MOD;
        }
    }
}
