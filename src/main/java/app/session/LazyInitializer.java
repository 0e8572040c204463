package app.session;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.RuntimeModuleData;

/**
 * Makes a value when it is first asked for. Kind 8 builds the runtime module data of the class
 * loader in target; any other kind holds target itself until then.
 */
public final class LazyInitializer implements Function0<Object> {
    public final int kind;
    public final Object target;

    public LazyInitializer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        if (this.kind == 8) {
            return RuntimeModuleData.Companion.create((ClassLoader) this.target);
        }
        return this.target;
    }
}
