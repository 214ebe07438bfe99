// Stand-in for MixinExtras' generated Operation: performs the wrapped call (or the original method body) through a method handle.
package standin.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import java.lang.invoke.MethodHandle;

public final class MixinOperation<R> implements Operation<R> {
    private final MethodHandle handle;

    /** The receiver, when not null, is bound as the first argument (the original body of a wrapped method). */
    public MixinOperation(MethodHandle handle, Object receiver) {
        this.handle = receiver == null ? handle : handle.bindTo(receiver);
    }

    @Override
    @SuppressWarnings("unchecked")
    public R call(Object... args) {
        try {
            return (R) handle.invokeWithArguments(args);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new RuntimeException(failure);
        }
    }
}
