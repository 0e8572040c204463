/*
 * A KotlinBuiltIns singleton backed by its own lock-based storage manager, which returns
 * ClassFilter.ACCEPT_ALL as its filter.
 */
package builtins;

import app.scope.ClassFilter;
import app.scope.MemberFilter;
import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns;
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager;
import kotlin.reflect.jvm.internal.impl.storage.StorageManager;

public final class FallbackBuiltIns extends KotlinBuiltIns {
    /**
     * Built once in the static initializer; its built-ins module is made before it is published.
     */
    public static final FallbackBuiltIns INSTANCE;

    static {
        // The string only labels the storage manager, and the instance gets no other setup before
        // its module is created.
        FallbackBuiltIns fallbackBuiltIns = new FallbackBuiltIns(new LockBasedStorageManager("FallbackBuiltIns"));
        fallbackBuiltIns.createBuiltInsModule(true);
        INSTANCE = fallbackBuiltIns;
    }

    public FallbackBuiltIns(StorageManager storageManager) {
        super(storageManager);
    }

    /**
     * The same ACCEPT_ALL filter is returned on every call.
     */
    public final MemberFilter getFilter() {
        return ClassFilter.ACCEPT_ALL;
    }
}
