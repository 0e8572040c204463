/*
 * Writes event log entries both to logcat and to the event log content provider, and queries them
 * back through filters. logSession builds an EventLogEntry with formatted text and this app's
 * package name, prints it at the matching logcat priority, then inserts its ContentValues. The
 * severity shortcuts route through log into logSession with no session id. getInstance caches one
 * instance behind a weak reference. read turns an EventLogFilter into a provider query.
 */
package com.ralvenex.myco.eventlog;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.IllegalFormatException;
import java.util.Locale;

public class AscomEventLog {

    /**
     * Lower numbers are more severe: EventLogFilter.includeSeverityTo keeps rows whose severity is
     * at or below the given level.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Severity {
        int FATAL = 1;
        int ERROR = 2;
        int WARNING = 3;
        int INFO = 4;
        int EVENT = 5;
    }

    public static final String ACCESS_PERMISSION = "com.ralvenex.myco.permission.EVENT_LOG";

    private static final String LOG_TAG = "AscomEventLog";
    /**
     * The weak reference lets the garbage collector reclaim the shared instance once no caller
     * holds it, and getInstance then builds a new one.
     */
    private static WeakReference<AscomEventLog> sInstance;
    private final Context mContext;

    @NonNull
    public static Uri getContentUri() {
        return EventLogContract.EventLog.CONTENT_URI;
    }

    @NonNull
    public static synchronized AscomEventLog getInstance(@NonNull Context context) {
        // The cached instance keeps the context of the caller that created it; later calls that
        // pass another context still get that instance.
        AscomEventLog ascomEventLog = sInstance != null ? (AscomEventLog) sInstance.get() : null;
        if (ascomEventLog != null) {
            return ascomEventLog;
        }
        AscomEventLog ascomEventLog2 = new AscomEventLog(context);
        sInstance = new WeakReference(ascomEventLog2);
        return ascomEventLog2;
    }

    public AscomEventLog(@NonNull Context context) {
        this.mContext = context;
    }

    @NonNull
    private static String format(String str, Object... objArr) {
        if (str == null) {
            return "";
        }
        try {
            return String.format(Locale.US, str, objArr);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(str + " IllegalFormatException: ");
            sb.append(e.getMessage());
            return sb.toString();
        }
    }

    @Nullable
    public EventLogEntry logSession(@Nullable String str, int i, @NonNull String str2, Object... objArr) {
        EventLogEntry eventLogEntry = new EventLogEntry()
                .setSeverity(i)
                .setSessionId(str)
                .setText(format(str2, objArr))
                .setPackageName(this.mContext.getPackageName());

        // Printing before the insert means the message reaches logcat even when the provider
        // rejects or fails the insert.
        Log.println(eventLogEntry.getSeverityAsLogPriority(), LOG_TAG, eventLogEntry.getText());
        try {
            this.mContext.getContentResolver().insert(EventLogContract.EventLog.CONTENT_URI, eventLogEntry.toContentValues());
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "Not allowed to insert log entry: " + e.getMessage());
            return null;
        } catch (Exception e2) {
            Log.e(LOG_TAG, "Failed to insert: " + eventLogEntry.getText(), e2);
        }
        return eventLogEntry;
    }

    @Nullable
    public EventLogEntry log(int i, @NonNull String str, Object... objArr) {
        return logSession(null, i, str, objArr);
    }

    @Nullable
    public EventLogEntry logError(@NonNull String str, Object... objArr) {
        // 2 is Severity.ERROR; the sibling shortcuts pass 5 (EVENT), 4 (INFO) and 3 (WARNING).
        return log(2, str, objArr);
    }

    @Nullable
    public EventLogEntry logEvent(@NonNull String str, Object... objArr) {
        return log(5, str, objArr);
    }

    @Nullable
    public EventLogEntry logInfo(@NonNull String str, Object... objArr) {
        return log(4, str, objArr);
    }

    @Nullable
    public EventLogEntry logWarning(@NonNull String str, Object... objArr) {
        return log(3, str, objArr);
    }

    @Nullable
    public Cursor read() {
        // NONE supplies no selection and no arguments, so every row is returned in _id order.
        return read(EventLogFilter.NONE);
    }

    @Nullable
    public Cursor read(@NonNull EventLogFilter eventLogFilter) {
        try {
            // A null projection returns all columns. The caller owns the returned cursor and must
            // close it. Java evaluates the arguments left to right, so getSelection builds the
            // selection before getSelectionArgs reads it.
            return this.mContext.getContentResolver().query(EventLogContract.EventLog.CONTENT_URI, null, eventLogFilter.getSelection(), eventLogFilter.getSelectionArgs(), eventLogFilter.getSortOrder());
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "Not allowed to read event log: " + e.getMessage());
            return null;
        } catch (Exception e2) {
            Log.e(LOG_TAG, "Failed to query event log", e2);
            return null;
        }
    }
}
