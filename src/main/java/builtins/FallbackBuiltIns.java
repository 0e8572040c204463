package builtins;

import app.scope.ClassFilter;
import app.scope.MemberFilter;
import platform.BuiltIns;
import storage.StorageManager;

public final class FallbackBuiltIns extends BuiltIns {
    /**
     * Built once in the static initializer; setUp() runs before the instance is published.
     */
    public static final FallbackBuiltIns INSTANCE;

    static {
        FallbackBuiltIns fallbackBuiltIns = new FallbackBuiltIns(new StorageManager("FallbackBuiltIns"));
        fallbackBuiltIns.setUp();
        INSTANCE = fallbackBuiltIns;
    }

    public FallbackBuiltIns(StorageManager storageManager) {
        super(storageManager);
    }

    /**
     * Accepts every member.
     */
    @Override
    public final MemberFilter getFilter() {
        return ClassFilter.ACCEPT_ALL;
    }
}
