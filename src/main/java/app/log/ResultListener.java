/*
 * Callback receiving an EntryBuffer together with an ErrorInfo in one call.
 */
package app.log;

import app.entries.EntryBuffer;
import app.error.ErrorInfo;

public interface ResultListener {
	void deliver(EntryBuffer entries, ErrorInfo error);

}
