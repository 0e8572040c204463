package kotlin.jvm.internal;

import app.reflect.model.CallableMember;
import app.reflect.model.DelegatedGetter;
import app.reflect.model.GetterVariant;

/**
 * Base class for delegated getters with one receiver.
 */
public abstract class s_2 extends u_2 implements DelegatedGetter {

    /**
     * Implemented for the {@link t_2}.
     *
     * @param receiver  Receiver
     * @param owner     Property owner
     * @param name      Property name
     * @param signature JVM Class signature
     * @param flags     Flags
     */
    public s_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public CallableMember computeReflected() {
        return z_2.a.g(this);
    }

    @Override
    public GetterVariant getGetter() {
        // The getter and delegate are both looked up from the reflected object, cast to
        // DelegatedGetter.
        return ((DelegatedGetter) getReflected()).getGetter();
    }

    @Override
    public Object invoke(Object receiver) {
        // Calling the reference reads the value for the receiver through get, which subclasses
        // supply.
        return get(receiver);
    }

    @Override
    public Object getDelegate(Object receiver) {
        return ((DelegatedGetter) getReflected()).getDelegate(receiver);
    }

}
