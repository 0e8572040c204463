package kotlin.jvm.internal;

import app.reflect.model.CallableMember;
import app.reflect.model.GetterFunction;
import app.reflect.model.GetterVariant;
import app.reflect.model.MutablePropertyMember;

/**
 * Base class for mutable property references with one receiver.
 */
public abstract class n_2 extends p_2 implements MutablePropertyMember {

    /**
     * Implemented by the {@link o_2}.
     *
     * @param receiver  Receiver
     * @param owner     Property owner
     * @param name      Property name
     * @param signature JVM Class signature
     * @param flags     Flags
     */
    public n_2(Object receiver, Class owner, String name, String signature, int flags) {
        // All five arguments pass through p_2 unchanged.
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public CallableMember computeReflected() {
        return z_2.a.e(this);
    }

    @Override
    public GetterVariant getGetter() {
        return ((MutablePropertyMember) getReflected()).getGetter();
    }

    @Override
    public GetterFunction getSetter() {
        return ((MutablePropertyMember) getReflected()).getSetter();
    }

    @Override
    public Object invoke(Object receiver) {
        // Calling the reference as a function reads the property for that receiver.
        return get(receiver);
    }

    @Override
    public Object getDelegate(Object receiver) {
        // The getter, setter and delegate all come from the reflected object, cast to
        // MutablePropertyMember.
        return ((MutablePropertyMember) getReflected()).getDelegate(receiver);
    }
}
