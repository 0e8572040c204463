/*
 * Holds the provider authority, table URI, MIME types and column names that the event log writer,
 * the entry model and the filter share. EventLog combines these columns with Android's _id column.
 */
package com.ralvenex.myco.eventlog;

import android.net.Uri;

final class EventLogContract {
    static final String AUTHORITY = "com.ralvenex.myco.eventlog.provider";
    static final Uri AUTHORITY_URI = Uri.parse("content://com.ralvenex.myco.eventlog.provider");

    /**
     * EventLogEntry reads and writes these columns by literal strings, so renaming one here also
     * needs the same change there.
     */
    public interface BaseColumns {
        String PACKAGE_NAME = "package_name";
        String SESSION_ID = "session_id";
        String SEVERITY = "severity";
        String TEXT = "text";
        String TIMESTAMP = "timestamp";
    }

    private EventLogContract() {
    }

    public static final class EventLog implements BaseColumns, android.provider.BaseColumns {
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ascom.myco.EventLogEntry";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ascom.myco.EventLog";
        static final String TABLE_NAME = "event_log";
        /**
         * The result is the authority URI with the event_log path segment appended; inserts and
         * queries both use it.
         */
        static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

        private EventLog() {
        }
    }
}
