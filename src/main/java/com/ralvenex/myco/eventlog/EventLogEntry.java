/*
 * Models one event log row. It is either built with chained setters and written out by
 * toContentValues, or read back from a cursor by createFrom, and toString renders it as one line.
 * The timestamp defaults to the creation time, and setText caps the text length. Severity numbers
 * map both to logcat priorities and to one-letter tags.
 */
package com.ralvenex.myco.eventlog;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EventLogEntry {

    @VisibleForTesting
    static final int MAX_TEXT_LENGTH = 512;

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private long mId;
    private String mPackageName;
    private String mSessionId;
    private int mSeverity;
    private String mText;
    /**
     * The time is taken when the object is built, not when the provider stores the row.
     */
    private long mTimeStampMs = System.currentTimeMillis();

    public EventLogEntry() {
    }

    public EventLogEntry(long j) {
        this.mTimeStampMs = j;
    }

    @Nullable
    public static EventLogEntry createFrom(Cursor cursor) {
        // The cursor must already sit on a row, for example after moveToNext returns true;
        // otherwise the method returns null.
        if (cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }

        EventLogEntry eventLogEntry = new EventLogEntry();
        // Each column is read only if it is present and non-null. With a partial projection the
        // other fields keep their defaults: severity 0, id 0, and the current time as the
        // timestamp.
        int columnIndex = cursor.getColumnIndex("timestamp");
        if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
            eventLogEntry.mTimeStampMs = cursor.getLong(columnIndex);
        }
        int columnIndex2 = cursor.getColumnIndex("severity");
        if (columnIndex2 >= 0 && !cursor.isNull(columnIndex2)) {
            eventLogEntry.mSeverity = cursor.getInt(columnIndex2);
        }
        int columnIndex3 = cursor.getColumnIndex("package_name");
        if (columnIndex3 >= 0 && !cursor.isNull(columnIndex3)) {
            eventLogEntry.mPackageName = cursor.getString(columnIndex3);
        }
        int columnIndex4 = cursor.getColumnIndex("text");
        if (columnIndex4 >= 0 && !cursor.isNull(columnIndex4)) {
            eventLogEntry.mText = cursor.getString(columnIndex4);
        }
        int columnIndex5 = cursor.getColumnIndex("session_id");
        if (columnIndex5 >= 0 && !cursor.isNull(columnIndex5)) {
            eventLogEntry.mSessionId = cursor.getString(columnIndex5);
        }
        int columnIndex6 = cursor.getColumnIndex("_id");
        if (columnIndex6 >= 0 && !cursor.isNull(columnIndex6)) {
            eventLogEntry.mId = cursor.getLong(columnIndex6);
        }
        return eventLogEntry;
    }

    /**
     * toString uses these tags. EVENT (5) shows as 'V', and an unknown severity such as 0 shows as
     * a blank.
     */
    private char getSeverityId() {
        switch (this.mSeverity) {
            case 1:
                return 'F';
            case 2:
                return 'E';
            case 3:
                return 'W';
            case 4:
                return 'I';
            case 5:
                return 'V';
            default:
                return ' ';
        }
    }

    public long getId() {
        return this.mId;
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    @Nullable
    public String getSessionId() {
        return this.mSessionId;
    }

    public int getSeverity() {
        return this.mSeverity;
    }

    public int getSeverityAsLogPriority() {
        // Returns android.util.Log priorities: FATAL maps to 7 (ASSERT), ERROR to 6, WARNING to 5,
        // INFO to 4, and EVENT to 2 (VERBOSE). Any other value maps to 3 (DEBUG).
        switch (this.mSeverity) {
            case 1:
                return 7;
            case 2:
                return 6;
            case 3:
                return 5;
            case 4:
                return 4;
            case 5:
                return 2;
            default:
                return 3;
        }
    }

    public String getText() {
        return this.mText;
    }

    public long getTimeStamp() {
        return this.mTimeStampMs;
    }

    public String getTimeString() {
        // A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared. The time is shown in the device's default time zone.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(this.mTimeStampMs));
    }

    public EventLogEntry setPackageName(String str) {
        this.mPackageName = str;
        return this;
    }

    public EventLogEntry setSessionId(String str) {
        this.mSessionId = str;
        return this;
    }

    public EventLogEntry setSeverity(int i) {
        this.mSeverity = i;
        return this;
    }

    public EventLogEntry setText(String str) {
        // Passing null keeps any earlier text rather than clearing it.
        if (str == null) {
            return this;
        }
        // For example, a 600-character string keeps its first 512 characters, then gets "..."
        // added, giving 515.
        if (str.length() <= MAX_TEXT_LENGTH) {
            this.mText = str;
            return this;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(str.substring(0, MAX_TEXT_LENGTH));
        sb.append("...");
        this.mText = sb.toString();
        return this;
    }

    @NonNull
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("timestamp", Long.valueOf(this.mTimeStampMs));
        values.put("severity", Integer.valueOf(this.mSeverity));
        values.put("package_name", this.mPackageName);
        values.put("text", this.mText);
        // A null or empty session id is left out, so the row is inserted without a session_id
        // value.
        if (!TextUtils.isEmpty(this.mSessionId)) {
            values.put("session_id", this.mSessionId);
        }
        return values;
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTimeString());
        sb.append(" [");
        sb.append(getSeverityId());
        sb.append("] ");
        sb.append(this.mPackageName);
        // The output looks like "<time> [E] app.pkg/s1: text"; the "/s1" part appears only when a
        // session id is set.
        if (!TextUtils.isEmpty(this.mSessionId)) {
            sb.append('/');
            sb.append(this.mSessionId);
        }
        sb.append(": ");
        sb.append(this.mText);
        return sb.toString();
    }
}
