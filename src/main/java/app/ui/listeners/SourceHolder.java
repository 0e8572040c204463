/*
 * Wraps one CrashContext in a final field set at construction.
 */
package app.ui.listeners;

import crash.CrashContext;

public final class SourceHolder {
    public final CrashContext source;

    public SourceHolder(CrashContext crash) {
        this.source = crash;
    }
}
