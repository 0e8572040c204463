/*
 * Read-only counterpart of m_2: invoke returns c, which calls the reflected getter with no
 * arguments. getGetter and invoke are final, but c can be overridden, and computeReflected passes
 * this reference to z_2.a.f.
 */
package kotlin.jvm.internal;

import app.reflect.model.CallableMember;
import app.reflect.model.GetterDefault;
import app.reflect.model.GetterWithInvoke;

import app.meta.runtime.KFunctionImpl;

/**
 * The implementation of {@link GetterWithInvoke}
 *
 */
public class r_2 extends u_2 implements GetterWithInvoke {
    public r_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public Object c() {
        // Throws ClassCastException if the reflected getter is not a KFunctionImpl.
        return ((KFunctionImpl) this.getGetter()).call();
    }

    @Override
    public final Object invoke() {
        return c();
    }

    @Override
    public final GetterDefault getGetter() {
        return ((GetterWithInvoke) getReflected()).getGetter();
    }

    @Override
    public final CallableMember computeReflected() {
        return z_2.a.f(this);
    }
}
