/*
 * Member scope for function classes that builds its declared function list from the FunctionKind
 * of the containing class.
 */
package app.reflect.kinds;

import java.util.List;

import kotlin.collections.EmptyList;

import v7.GivenFunctionsMemberScope;

public final class FunctionTypeSupertypes extends GivenFunctionsMemberScope {
    // Only Function and SuspendFunction kinds get a supertype; the others have none.
    @Override
    public final List computeDeclaredFunctions() {

        // The containing class must be a FunctionClass, otherwise the cast throws
        // ClassCastException.
        final FunctionClass b = (FunctionClass)super.containingClass;

        List list;

        // The switch is on ordinal, so reordering the FunctionKind constants would change which
        // branch each kind takes. Ordinal 1 (SuspendFunction) passes true and ordinal 0 (Function)
        // passes false to the same builder call.
        switch (b.kind.ordinal()) {
            case 1: {
                list = a.a_2.J(h6.a_2.u(b, true));
                break;
            }
            case 0: {
                list = a.a_2.J(h6.a_2.u(b, false));
                break;
            }
            default: {
                list = EmptyList.INSTANCE;

            }
        }

        return list;
    }

    public FunctionTypeSupertypes(B7.m_2 storageManager, Q6.b_2 classDescriptor) {

        super(storageManager, classDescriptor);
    }

}
