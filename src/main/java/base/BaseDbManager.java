package base;

import android.content.Context;

/**
 * Base of the database managers: holds the context their database is opened with.
 */
public abstract class BaseDbManager {

    private Context context;

    public BaseDbManager(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final boolean isContextNull() {
        return this.context == null;
    }
}
