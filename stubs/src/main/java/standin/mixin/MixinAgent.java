// Stand-in for the host's Mixin service: a Java agent that applies the mod's mixin configs to the stand-in classes as they load.
package standin.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MixinAgent implements ClassFileTransformer {
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);
    private final Map<ClassLoader, Map<String, List<MixinApplier.Mixin>>> configs = new WeakHashMap<>();

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new MixinAgent());
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // A failure is only logged and the class loads untransformed; Mixin instead stops the
        // class from loading.
        if (loader == null || name == null || redefined != null || BUSY.get()) return null;
        BUSY.set(true);
        try {
            Map<String, List<MixinApplier.Mixin>> targets;
            synchronized (configs) {
                targets = configs.computeIfAbsent(loader, MixinApplier::read);
            }
            List<MixinApplier.Mixin> mixins = targets.get(name);
            byte[] mixed = mixins == null ? bytes : MixinApplier.apply(loader, bytes, mixins);
            byte[] renamed = FieldNames.apply(loader, mixed);
            return renamed != null ? renamed : mixins == null ? null : mixed;
        } catch (Throwable failure) {
            System.err.println("[mixin] " + name + " not transformed: " + failure);
            failure.printStackTrace();
            return null;
        } finally {
            BUSY.set(false);
        }
    }
}
