/*
 * Keeps a single process-wide store bound to the application context and created lazily by
 * getInstance. Creating it also purges old rows from the crash database's exceptions table, so the
 * purge runs once for each new instance, not on every call. Later calls reuse the instance and
 * reattach a context only when the stored one reports it is gone and a new one is supplied.
 */
package app.error;

import app.archive.Logger2;

import app.dialog.ContextHolderBase;

import android.content.Context;

import com.dorsaza.commonlib.exception.CrashDatabase;

import java.util.Locale;

/**
 * Pending sync exceptions
 */
public final class SyncExceptionStore extends ContextHolderBase {
    public static SyncExceptionStore instance;
    public static SyncExceptionStore fallbackInstance;

    public SyncExceptionStore(Context context) {
        super(context);
    }

    /**
     * Get instance singleton
     *
     * @return SyncExceptionStore
     */
    public static SyncExceptionStore getInstance(Context context) {
        // A first call with a null context creates nothing and returns null; a later call with a
        // context can still create the instance.
        if (SyncExceptionStore.instance == null) {
            if (context != null) {
                // Storing the application context rather than the caller's context keeps the
                // singleton from holding a short-lived context.
                SyncExceptionStore.instance =
                    new SyncExceptionStore(context.getApplicationContext());

                CrashDatabase crashDatabase =
                    CrashDatabase.getInstance(SyncExceptionStore.instance.getContext());

                // drop exceptions already synced to the server and older than 7 days
                String where = String.format(Locale.US, "%s = %s AND %s <= DATE('now', '-%d DAY')",
                        "is_server_sync", "1", "date_lastchange", Integer.valueOf(7));
                Logger2.verbose("b", "removeAllSyncExceptionsOlderThan: where=".concat(where));
                // A null argument list is passed because the where clause has no placeholders; the
                // returned row count is only logged.
                int deleted = crashDatabase.database.delete("exceptions", where, null);
                Logger2.debug("b",
                        String.format(Locale.getDefault(), "removeAllSyncExceptionsOlderThan: deleted %d record(s).",
                        Integer.valueOf(deleted)));
            }
        } else if (SyncExceptionStore.instance.isContextGone() && context != null) {
            // Reattaches only when a context is supplied; with a null context the stale instance
            // is returned as it is.
            SyncExceptionStore.instance.attachContext(context.getApplicationContext());
        }
        return SyncExceptionStore.instance;
    }

}
