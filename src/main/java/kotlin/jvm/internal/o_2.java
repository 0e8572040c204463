/*
 * Concrete property reference that reads and writes through the getter and setter of its reflected
 * form, passing the receiver to each call.
 */
package kotlin.jvm.internal;

import app.meta.runtime.KFunctionImpl;
import app.reflect.model.FunctionMember;

import app.collections.ViewUtils;

/**
 * The implementation of {@link n_2}
 */
public class o_2 extends n_2 {
    public o_2(FunctionMember owner, String name, String signature) {
        // flags is 1 when ViewUtils.isTopLevel reports false for owner and 0 otherwise; owner is
        // cast to c to get the owner class.
        super(b_2.NO_RECEIVER, ((c) owner).d(), name, signature, (!ViewUtils.isTopLevel(owner) ? 1 : 0));
    }

    /**
     * With a plain Class owner, flags is always 0.
     */
    public o_2(Class owner, String name, String signature) {
        super(b_2.NO_RECEIVER, owner, name, signature, 0);
    }

    @Override
    public Object get(Object receiver) {
        return ((KFunctionImpl) getGetter()).call(receiver);
    }

    @Override
    public void set(Object receiver, Object value) {
        ((KFunctionImpl) getSetter()).call(receiver, value);
    }

}
