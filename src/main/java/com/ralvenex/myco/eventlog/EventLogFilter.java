/*
 * Builds the SQL selection, arguments and sort order that AscomEventLog.read passes to the
 * provider query. The include methods record time bounds, package and session choices and a
 * severity ceiling, and each of them clears the cached SelectionBuilder. getSelection rebuilds
 * that builder on demand by ANDing the time, package and severity clauses. getSelectionArgs only
 * reads the cached builder, so it must be called after getSelection.
 */
package com.ralvenex.myco.eventlog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventLogFilter {
    /**
     * Both overrides return null, so the query has no WHERE clause and no arguments; the sort
     * order is still _id ascending.
     */
    public static final EventLogFilter NONE = new EventLogFilter() {
        @Override
        public String getSelection() {
            return null;
        }

        @Override
        public String[] getSelectionArgs() {
            return null;
        }
    };
    private long mEndTimeStampMs;
    /**
     * Cached result of getSelection; null means it must be rebuilt.
     */
    private SelectionBuilder mSelectionBuilder;
    private int mSeverityLevel;
    private long mStartTimeStampMs;
    /**
     * Maps a package name to its sessions. A null value matches any session of that package, while
     * a non-empty set matches only those sessions.
     */
    private final Map<String, Set<String>> mPackageSessions = new HashMap();

    public static final class SelectionBuilder {
        private List<String> mArgsList;
        private StringBuilder mStringBuilder;

        /**
         * The first call starts the clause, and each later call adds " AND " first, so clauses
         * never need separators of their own. The argument list is created at the same time so
         * callers can add to it.
         */
        @NonNull
        private StringBuilder prepareForAppend() {
            if (this.mStringBuilder == null) {
                this.mStringBuilder = new StringBuilder();
            } else {
                this.mStringBuilder.append(" AND ");
            }
            if (this.mArgsList == null) {
                this.mArgsList = new ArrayList();
            }
            return this.mStringBuilder;
        }

        /**
         * For example, ("session_id", "s1") adds "(session_id=?)" and the argument "s1". A null
         * value adds "(session_id IS NULL)" and no argument.
         */
        public SelectionBuilder appendEquals(@NonNull String str, @Nullable String str2) {
            prepareForAppend().append('(').append(str);
            if (str2 != null) {
                this.mStringBuilder.append("=?)");
                this.mArgsList.add(str2);
            } else {
                this.mStringBuilder.append(" IS NULL)");
            }
            return this;
        }

        public SelectionBuilder appendGreaterThanOrEquals(@NonNull String str, long j) {
            // Numbers are written into the SQL as literals, for example "(timestamp>=1000)", so
            // these clauses add no arguments.
            prepareForAppend().append('(').append(str).append(">=").append(j).append(')');
            return this;
        }

        public SelectionBuilder appendLessThanOrEquals(@NonNull String str, long j) {
            prepareForAppend().append('(').append(str).append("<=").append(j).append(')');
            return this;
        }

        @Nullable
        public String getSelection() {
            if (this.mStringBuilder == null) {
                return null;
            }
            return this.mStringBuilder.toString();
        }

        @Nullable
        public String[] getSelectionArgs() {
            // An empty list also yields null, as when only time or severity limits are set.
            if (this.mArgsList == null || this.mArgsList.isEmpty()) {
                return null;
            }
            return (String[]) this.mArgsList.toArray(new String[0]);
        }
    }

    public static EventLogFilter createInstance() {
        return new EventLogFilter();
    }

    private void appendPackageNameSelectionTo(@NonNull SelectionBuilder selectionBuilder) {
        if (this.mPackageSessions.isEmpty()) {
            return;
        }
        // Each package, or package and session pair, is one group, and the groups are ORed
        // together. HashMap order makes the group order vary,
        // but each argument is added together with its placeholder, so they stay matched.
        StringBuilder sb = selectionBuilder.prepareForAppend().append('(');
        String separator = "";
        // For example, includePackageName("a") plus includeSessionIdFrom("b", "s1") gives
        // "((package_name=?) OR (package_name=? AND session_id=?))". Its arguments are a, b and
        // s1, with the group order following the map.
        for (Map.Entry<String, Set<String>> entry : this.mPackageSessions.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            // A null set comes from includePackageName and matches the whole package; the empty
            // check treats an empty set the same way.
            if (value == null || value.isEmpty()) {
                sb.append(separator).append('(').append(EventLogContract.EventLog.PACKAGE_NAME).append("=?)");
                selectionBuilder.mArgsList.add(key);
                separator = " OR ";
            } else {
                Iterator<String> it = value.iterator();
                while (it.hasNext()) {
                    sb.append(separator).append('(').append(EventLogContract.EventLog.PACKAGE_NAME).append("=? AND ").append(EventLogContract.EventLog.SESSION_ID).append("=?)");
                    selectionBuilder.mArgsList.add(key);
                    selectionBuilder.mArgsList.add(it.next());
                    separator = " OR ";
                }
            }
        }
        sb.append(')');
    }

    private void appendSeveritySelectionTo(@NonNull SelectionBuilder selectionBuilder) {
        // A level of zero or less adds no limit. A level of 3 keeps FATAL, ERROR and WARNING.
        if (this.mSeverityLevel <= 0) {
            return;
        }
        selectionBuilder.appendLessThanOrEquals(EventLogContract.EventLog.SEVERITY, this.mSeverityLevel);
    }

    private void appendTimeIntervalSelectionTo(@NonNull SelectionBuilder selectionBuilder) {
        // A bound of zero or less leaves that side of the interval open; both bounds are
        // inclusive.
        if (this.mStartTimeStampMs > 0) {
            selectionBuilder.appendGreaterThanOrEquals(EventLogContract.EventLog.TIMESTAMP, this.mStartTimeStampMs);
        }
        if (this.mEndTimeStampMs > 0) {
            selectionBuilder.appendLessThanOrEquals(EventLogContract.EventLog.TIMESTAMP, this.mEndTimeStampMs);
        }
    }

    /**
     * The argument is ignored; each package gets its own new set.
     */
    private static Set<String> newSessionSet(String str) {
        return new HashSet();
    }

    public String getSelection() {
        if (this.mSelectionBuilder == null) {
            this.mSelectionBuilder = new SelectionBuilder();
            // The clause order is fixed as time, package, severity. For example:
            // "(timestamp>=1000) AND ((package_name=?)) AND (severity<=3)".
            appendTimeIntervalSelectionTo(this.mSelectionBuilder);
            appendPackageNameSelectionTo(this.mSelectionBuilder);
            appendSeveritySelectionTo(this.mSelectionBuilder);
        }
        return this.mSelectionBuilder.getSelection();
    }

    public String[] getSelectionArgs() {
        // This stays null until getSelection has built the builder.
        if (this.mSelectionBuilder == null) {
            return null;
        }
        return this.mSelectionBuilder.getSelectionArgs();
    }

    public String getSortOrder() {
        // Rows come oldest-inserted first, by provider row id.
        return "_id ASC";
    }

    public EventLogFilter includePackageName(@NonNull String str) {
        this.mSelectionBuilder = null;
        // Replaces any session set already held for this package, widening the filter to all of
        // its sessions.
        this.mPackageSessions.put(str, null);
        return this;
    }

    public EventLogFilter includeSeverityTo(int i) {
        this.mSelectionBuilder = null;
        this.mSeverityLevel = i;
        return this;
    }

    public EventLogFilter includeSessionIdFrom(@NonNull String str, @NonNull String str2) {
        this.mSelectionBuilder = null;
        // computeIfAbsent also replaces a null value, so this narrows a package added by
        // includePackageName to the listed sessions. A repeated session id is stored only once in
        // the HashSet.
        this.mPackageSessions.computeIfAbsent(str, new StringMapper(0)).add(str2);
        return this;
    }

    public EventLogFilter includeTimeStampFrom(long j) {
        this.mSelectionBuilder = null;
        this.mStartTimeStampMs = j;
        return this;
    }

    public EventLogFilter includeTimeStampUntil(long j) {
        this.mSelectionBuilder = null;
        this.mEndTimeStampMs = j;
        return this;
    }

    /**
     * Public entry point that StringMapper opcode 0 calls to create each package's session set.
     */
    public static Set createSessionSet(String str) {
        return newSessionSet(str);
    }
}
