/*
 * Property reference with no receiver argument. Its getter and setter are read from the reflected
 * object, which is cast to AccessorProperty. invoke returns c, which calls that getter with no
 * arguments. computeReflected hands this reference to z_2.a.d.
 */
package kotlin.jvm.internal;

import app.meta.runtime.KFunctionImpl;
import app.reflect.model.AccessorProperty;
import app.reflect.model.CallableMember;
import app.reflect.model.GetterDefault;
import app.reflect.model.SetterFunction;

/**
 * The implementation of {@link AccessorProperty}
 */
public final class m_2 extends p_2 implements AccessorProperty {
    public m_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public final Object c() {
        // The getter must be a KFunctionImpl at run time, or this cast throws ClassCastException.
        return ((KFunctionImpl) this.getGetter()).call();
    }

    @Override
    public final Object invoke() {
        return c();
    }

    @Override
    public final GetterDefault getGetter() {
        // getReflected is cast to AccessorProperty here and in getSetter, so the reflected object
        // must implement it.
        return ((AccessorProperty) getReflected()).getGetter();
    }

    @Override
    public final SetterFunction getSetter() {
        return ((AccessorProperty) getReflected()).getSetter();
    }

    @Override
    public final CallableMember computeReflected() {
        return z_2.a.d(this);
    }
}
