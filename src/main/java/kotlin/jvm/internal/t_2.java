/*
 * Concrete getter reference that reads a value by calling the reflected getter with the receiver.
 */
package kotlin.jvm.internal;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.meta.runtime.KFunctionImpl;
import app.reflect.model.KDeclarationContainer;
import app.reflect.model.FunctionMember;

/**
 * The implementation of {@link s_2}
 */
public class t_2 extends s_2 {
    public t_2(KDeclarationContainer owner, String name, String signature) {
        // flags is 1 unless owner is a FunctionMember; owner is cast to c to get the class.
        super(b_2.NO_RECEIVER, ((c) owner).d(), name, signature, (!(owner instanceof FunctionMember)) ? 1 : 0);
    }

    public t_2(String name, String signature) {
        // Without an owner, SupportSQLiteDatabase.class is used as the owner class and flags is 0.
        super(b_2.NO_RECEIVER, SupportSQLiteDatabase.class, name, signature, 0);
    }

    @Override
    public Object get(Object receiver) {
        // The receiver is passed straight to the getter; a getter that is not a KFunctionImpl
        // throws ClassCastException here.
        return ((KFunctionImpl) getGetter()).call(receiver);
    }
}
